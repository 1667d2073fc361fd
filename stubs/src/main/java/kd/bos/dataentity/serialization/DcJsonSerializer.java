/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.dataentity.entity.DynamicObject;

public class DcJsonSerializer {
    private final IDataEntityBinder binder;
    private boolean isLocaleValueFull;

    public DcJsonSerializer(IDataEntityBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
        this.isLocaleValueFull = isLocaleValueFull;
    }

    public String serializeToString(Object dataEntity, Object baseEntity) {
        if (dataEntity instanceof DynamicObject) {
            return JSON.toJSONString(DataEntityJson.toMap((DynamicObject) dataEntity, null), JSONWriter.Feature.WriteMapNullValue);
        }
        return JSON.toJSONString(dataEntity);
    }

    public Object deserializeFromString(String text, Object baseEntity) {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = JSON.parseObject(text);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = binder instanceof DynamicObjectSerializationBinder
                ? ((DynamicObjectSerializationBinder) binder).getDataEntityType() : null;
        return DataEntityJson.fromMap(m, t);
    }
}
