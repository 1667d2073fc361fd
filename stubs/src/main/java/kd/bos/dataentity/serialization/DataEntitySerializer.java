/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;

public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        if (dataEntity instanceof DynamicObject) {
            return JSON.toJSONString(DataEntityJson.toMap((DynamicObject) dataEntity, option), JSONWriter.Feature.WriteMapNullValue);
        }
        return JSON.toJSONString(dataEntity);
    }

    public static String serializerToString(Object dataEntity) {
        return serializerToString(dataEntity, new DataEntitySerializerOption());
    }

    /** A DynamicObject of the type; for a type made from a Java class, an object of that class. */
    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        if (type instanceof OrmUtils.ClassType) {
            return JSON.parseObject(text, ((OrmUtils.ClassType) type).getJavaClass());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = JSON.parseObject(text);
        return DataEntityJson.fromMap(m, type);
    }
}
