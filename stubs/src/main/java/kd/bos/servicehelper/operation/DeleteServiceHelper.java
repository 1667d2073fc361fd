/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stubhost.Store;

/** Deletes stored rows; answers how many were deleted. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject r : Store.match(entityName, filters, null, 0)) {
            if (Store.delete(entityName, r.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        if (pks != null) {
            for (Object pk : pks) {
                Store.delete(type.getName(), pk);
            }
        }
    }

    public static void delete(String entityName, Object[] pks) {
        if (pks != null) {
            for (Object pk : pks) {
                Store.delete(entityName, pk);
            }
        }
    }
}
