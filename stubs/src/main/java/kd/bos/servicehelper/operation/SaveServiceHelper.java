/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubhost.Store;

/** Writes objects to the store (insert or update; ids assigned to new rows and entry rows). */
public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        if (dataEntities != null) {
            for (DynamicObject d : dataEntities) {
                if (d != null) {
                    Store.save(d);
                }
            }
        }
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        if (dataEntities != null) {
            for (Object d : dataEntities) {
                Store.save((DynamicObject) d);
            }
        }
        return dataEntities;
    }

    /** Runs the entity's save operation on the objects. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }

    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities) {
        return saveOperate(entityNumber, dataEntities, OperateOption.create());
    }

    /**
     * Updates stored rows. An object made new (not loaded) that carries the pk of a stored row
     * writes only the fields set on it; the row keeps its other values.
     */
    public static void update(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return;
        }
        String entity = dataEntity.getDataEntityType().getName();
        DynamicObject stored = dataEntity.getDataEntityState().getFromDatabase() ? null
                : Store.find(entity, dataEntity.getPkValue());
        if (stored == null) {
            Store.save(dataEntity);
            return;
        }
        DynamicObject merged = kd.bos.dataentity.entity.CloneUtils.copy(stored, false);
        for (java.util.Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            merged.values().put(e.getKey(), e.getValue());
        }
        Store.save(merged);
        dataEntity.getDataEntityState().setFromDatabase(true);
    }

    public static void update(DynamicObject[] dataEntities) {
        if (dataEntities != null) {
            for (DynamicObject d : dataEntities) {
                update(d);
            }
        }
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }
}
