/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import stubhost.Store;

/** Reads whole entity rows (with entries) from the store as copies; changes persist only when saved. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0);
    }

    /**
     * selectProperties is ignored here: each returned row is a full copy carrying every field and
     * entry, while the platform loads only the listed properties, so code that reads an unlisted
     * field works in this stub but not on the platform.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.match(entityName, filters, orderBy, top);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = CloneUtils.copy(rows.get(i), false);
        }
        return out;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy, 0);
        List<DynamicObject> page = new ArrayList<>();
        for (int i = pageIndex * pageSize; i < all.length && page.size() < pageSize; i++) {
            page.add(all[i]);
        }
        return page.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject r = Store.find(type.getName(), pk);
                if (r != null) {
                    out.add(CloneUtils.copy(r, false));
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, Object[] pks) {
        return load(pks, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        if (pks != null) {
            for (Object pk : pks) {
                Store.delete(type.getName(), pk);
            }
        }
    }

    /** Replaces references held as ids (or as bare objects) by the stored referenced rows. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        if (dataEntities == null) {
            return;
        }
        for (Object o : dataEntities) {
            DynamicObject d = (DynamicObject) o;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty && d.values().get(p.getName()) != null) {
                    DynamicObject ref = d.getDynamicObject(p.getName());
                    if (ref != null) {
                        DynamicObject stored = Store.find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                        d.values().put(p.getName(), stored == null ? ref : CloneUtils.copy(stored, false));
                    }
                }
            }
        }
    }

    /** The row with this id, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject r = Store.find(entityName, pk);
        return r == null ? null : CloneUtils.copy(r, false);
    }

    /**
     * The selectProperties argument is ignored and the whole row is returned, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * No cache is kept: this reads the store directly, so the result is always current, while the
     * platform's cache read can return an older copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            out.put(d.getPkValue(), d);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(entityName, selectProperties, filters)) {
            out.put(d.getPkValue(), d);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(entityName, selectProperties, filters, orderBy)) {
            out.put(d.getPkValue(), d);
        }
        return out;
    }
}
