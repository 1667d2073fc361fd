/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.basedata;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

/** Whether a stored row of another entity refers to this base-data row (scans the store's rows). */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        Collection<String> entities;
        try {
            @SuppressWarnings("unchecked")
            Collection<String> names = (Collection<String>) stubhost.Store.class.getMethod("entityNames").invoke(null);
            entities = names;
        } catch (ReflectiveOperationException e) {
            return false;
        }
        for (String other : entities) {
            for (DynamicObject row : Orgs.safeRows(other)) {
                if (refers(row, entity, pk, 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject row, String entity, Object pk, int depth) {
        if (depth > 2) {
            return false;
        }
        for (Object v : values(row)) {
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                if (entity.equals(d.getDataEntityType().getName()) && String.valueOf(pk).equals(String.valueOf(d.getPkValue()))) {
                    return true;
                }
            } else if (v instanceof Collection) {
                for (Object e : (Collection<?>) v) {
                    if (e instanceof DynamicObject && refers((DynamicObject) e, entity, pk, depth + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Collection<Object> values(DynamicObject row) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            out.add(Orgs.value(row, p.getName()));
        }
        return out;
    }
}
