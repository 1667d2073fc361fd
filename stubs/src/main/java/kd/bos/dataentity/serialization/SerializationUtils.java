/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** JSON text of plain objects (fastjson); DynamicObjects are written as maps of their values. */
public class SerializationUtils {
    public static String toJsonString(Object obj) {
        // standard JSON: map keys that are not strings (ids) are written as strings
        return JSON.toJSONString(plain(obj), com.alibaba.fastjson2.JSONWriter.Feature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        if (ILocaleString.class.isAssignableFrom(type) && text.trim().startsWith("\"")) {
            // a multi-language text written as its plain text: that text in the current language
            try {
                T s = type.getDeclaredConstructor().newInstance();
                ((ILocaleString) s).setLocaleValue(JSON.parseObject(text, String.class));
                return s;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + type.getName(), e);
            }
        }
        return JSON.parseObject(text, type);
    }

    /** A raw list, so callers may take it as the list type they need. */
    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String text, Class<?> type) {
        if (text == null) {
            return null;
        }
        return new ArrayList<>(JSON.parseArray(text, type));
    }

    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            return DataEntityJson.toMap((DynamicObject) o, null);
        }
        if (o instanceof ILocaleString) {
            return new LinkedHashMap<>((ILocaleString) o);
        }
        if (o instanceof Map) {
            boolean hasEntities = false;
            for (Object v : ((Map<?, ?>) o).values()) {
                hasEntities |= v instanceof DynamicObject || v instanceof Collection;
            }
            if (!hasEntities) {
                return o;
            }
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object v : (Collection<?>) o) {
                l.add(plain(v));
            }
            return l;
        }
        return o;
    }
}
