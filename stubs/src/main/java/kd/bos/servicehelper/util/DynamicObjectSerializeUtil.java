/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntityJson;

/** Objects to and from a JSON array of their maps. */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Object> out = new ArrayList<>();
        for (Object o : objects) {
            out.add(DataEntityJson.toMap((DynamicObject) o, null));
        }
        return JSON.toJSONString(out);
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String text, DynamicObjectType type) {
        List<Object> maps = JSON.parseArray(text);
        Object[] out = new Object[maps.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = DataEntityJson.fromMap((Map<String, Object>) maps.get(i), type);
        }
        return out;
    }
}
