/* Stand-in for the host platform: the JSON form of DynamicObjects used by the serializers. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;

/**
 * An object as a map: "_entity" names its type, references are nested maps, entries are lists of
 * maps, multi-language texts are maps of language to text.
 */
public final class DataEntityJson {
    private DataEntityJson() {
    }

    public static Map<String, Object> toMap(DynamicObject obj, DataEntitySerializerOption option) {
        return toMap(obj, option, new IdentityHashMap<>(), true);
    }

    private static Map<String, Object> toMap(DynamicObject obj, DataEntitySerializerOption option,
            IdentityHashMap<Object, Boolean> seen, boolean withType) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (withType && (option == null || option.isIncludeType())) {
            m.put("_entity", obj.getDynamicObjectType().getName());
        }
        if (seen.put(obj, Boolean.TRUE) != null) {
            m.put("id", obj.getPkValue());
            return m;
        }
        IDataEntityBinder binder = option == null ? null : option.getDataEntityBinder();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            if (p != null && option != null) {
                boolean write = binder != null ? binder.isSerializProperty(p, option)
                        : new IDataEntityBinder() { }.isSerializProperty(p, option);
                if (!write) {
                    continue;
                }
            }
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(toMap(r, option, seen, false));
                }
                m.put(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                m.put(e.getKey(), toMap((DynamicObject) v, option, seen, true));
            } else if (v instanceof ILocaleString) {
                m.put(e.getKey(), new LinkedHashMap<>((ILocaleString) v));
            } else {
                m.put(e.getKey(), v);
            }
        }
        seen.remove(obj);
        return m;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(Map<String, Object> m, DynamicObjectType type) {
        DynamicObjectType t = type;
        Object entity = m.get("_entity");
        if (entity != null && (t == null || !(t instanceof EntryType) && !String.valueOf(entity).equals(t.getName()))) {
            t = EntityMetadataCache.getDataEntityType(String.valueOf(entity));
        }
        DynamicObject obj = new DynamicObject(t);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("_entity".equals(k)) {
                continue;
            }
            if (v instanceof List) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(k);
                for (Object o : (List<Object>) v) {
                    if (o instanceof Map) {
                        c.add(fromMap((Map<String, Object>) o, c.getDynamicObjectType()));
                    }
                }
            } else if (v instanceof Map && ((Map<String, Object>) v).containsKey("_entity")) {
                obj.set(k, fromMap((Map<String, Object>) v, null));
            } else if (v instanceof Map) {
                OrmLocaleValue s = new OrmLocaleValue();
                for (Map.Entry<String, Object> l : ((Map<String, Object>) v).entrySet()) {
                    s.put(l.getKey(), l.getValue() == null ? null : String.valueOf(l.getValue()));
                }
                obj.set(k, s);
            } else {
                if ("id".equals(k) && v instanceof Integer) {
                    v = ((Integer) v).longValue();
                }
                obj.set(k, v);
            }
        }
        obj.getDataEntityState().setBizChanged(false);
        return obj;
    }
}
