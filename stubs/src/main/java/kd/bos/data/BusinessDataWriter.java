/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubhost.Store;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = Store.save((DynamicObject) dataEntities[i]);
        }
        return pks;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
