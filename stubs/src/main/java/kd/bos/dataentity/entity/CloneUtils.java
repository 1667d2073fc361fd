/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** Deep copy of a DynamicObject with its entries; referenced objects are shared, not copied. */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /**
     * This stub ignores onlyDbProperty and copies every stored value, whereas the platform copies
     * only properties that have a database column when it is set.
     */
    public Object clone(DataEntityBase dataEntity) {
        return copy((DynamicObject) dataEntity, clearPrimaryKeyValue);
    }

    public Object clone(DynamicObject dataEntity) {
        return copy(dataEntity, clearPrimaryKeyValue);
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public static DynamicObject copy(DynamicObject src, boolean clearPk) {
        return copy(src, clearPk, new HashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, boolean clearPk, Map<DynamicObject, DynamicObject> done) {
        if (src == null) {
            return null;
        }
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        done.put(src, dst);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (clearPk && "id".equals(e.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection sc = (DynamicObjectCollection) v;
                DynamicObjectCollection dc = new DynamicObjectCollection(sc.getDynamicObjectType(), dst);
                for (DynamicObject r : sc) {
                    dc.add(copy(r, clearPk, done));
                }
                v = dc;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue o = new OrmLocaleValue();
                o.putAll((OrmLocaleValue) v);
                v = o;
            }
            dst.values().put(e.getKey(), v);
        }
        dst.getDataEntityState().setFromDatabase(!clearPk && src.getDataEntityState().getFromDatabase());
        return dst;
    }
}
