/*
 * Turns DynamicObjects into JSON text and back, and wraps that conversion in a file round trip.
 * entity2Json serialises with entity state and nested data but without type info, so json2Entity
 * must be told the entity type by name to rebuild the object. exportEntityFile stores the JSON as
 * a ".dts" file in the temporary file cache and returns its URL. importEntityFile reads such a
 * stream as UTF-8 and hands it to json2Entity.
 */
package kd.ssc.workbill.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

import org.apache.commons.io.IOUtils;

/**
 * 实体json转换工具类
 */
public class EntityJsonTransferUtil {

    /**
     * 动态对象转换为json
     *
     * @param cacheObject
     * @return
     */
    public static String entity2Json(DynamicObject cacheObject) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Including DataEntityState carries change flags and similar state across the round trip.
        option.setIncludeDataEntityState(true);
        option.setIncludeComplexProperty(true);
        option.setIncludeCollectionProperty(true);
        // Type info is left out of the JSON, which is why json2Entity needs an entity type name.
        option.setIncludeType(false);
        return DataEntitySerializer.serializerToString(cacheObject, option);
    }

    /**
     * json 新生成动态对象
     *
     * @param jsonStr
     * @param entityType
     * @return
     */
    public static DynamicObject json2Entity(String jsonStr, String entityType) {
        MainEntityType subMainType = EntityMetadataCache.getDataEntityType(entityType);
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(jsonStr, subMainType);
    }

    /**
     * 导出文件工具
     *
     * @param fileName
     * @param dynObj
     * @return
     */
    public static String exportEntityFile(String fileName, DynamicObject dynObj) {
        String jsonStr = EntityJsonTransferUtil.entity2Json(dynObj);
        InputStream in = IOUtils.toInputStream(jsonStr, StandardCharsets.UTF_8);
        // The ".dts" suffix is appended here, so callers pass the bare file name; the JSON is
        // encoded as UTF-8, matching importEntityFile.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".dts", in, 5000);
    }

    /**
     * 解析导入DTS文件
     *
     * @param inputStream
     * @param entityType
     * @return
     */
    public static DynamicObject importEntityFile(InputStream inputStream, String entityType) throws IOException {
        String result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        return json2Entity(result, entityType);
    }
}
