/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import stubhost.Effects;
import stubhost.Store;

/**
 * Runs an entity operation on the store. By its type: save writes the objects; submit, unsubmit,
 * audit and unaudit set the bill status (billstatus, or status on base data) to B, A, C and A; enable
 * and disable set enable to 1 and 0; delete removes the rows. Other operations change nothing. A
 * successful one then runs the operation tasks bound to it (OperationServicePlugins.runTasks). Each
 * run is recorded as an operation effect.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return record(operationKey, entityNumber, run(operationKey, entityNumber, dataEntities), option);
    }

    private static OperationResult record(String operationKey, String entityNumber, OperationResult result, OperateOption option) {
        Effects.record("operation", "key", operationKey, "entity", entityNumber, "type",
                operationType(entityNumber, operationKey), "ids", result.getSuccessPkIds(), "success", result.isSuccess(),
                "errors", String.valueOf(result.getAllErrorInfo()), "option", option == null ? null : option.getVariables());
        return result;
    }

    /** Runs the operation through the plugins bound to it (validators first), then on the store. */
    private static OperationResult run(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        String type = operationType(entityNumber, operationKey);
        List<OperateErrorInfo> errors = new ArrayList<>();
        DynamicObject[] rows = dataEntities == null ? new DynamicObject[0] : dataEntities;
        OperationResult result = kd.bos.entity.plugin.OperationServicePlugins.run(entityNumber, operationKey, rows, todo -> {
            List<Object> ok = new ArrayList<>();
            for (DynamicObject d : todo) {
                if (d == null) {
                    continue;
                }
                try {
                    Object pk = apply(type, entityNumber, d);
                    if (pk != null) {
                        ok.add(pk);
                    } else {
                        errors.add(new OperateErrorInfo("no data " + d.getPkValue() + " of " + entityNumber, d.getPkValue()));
                    }
                } catch (RuntimeException e) {
                    errors.add(new OperateErrorInfo(String.valueOf(e.getMessage()), d.getPkValue()));
                }
            }
            return ok;
        });
        for (OperateErrorInfo e : errors) {
            result.addErrorInfo(e);
        }
        result.setSuccess(result.isSuccess() && errors.isEmpty());
        if (result.isSuccess()) {
            kd.bos.entity.plugin.OperationServicePlugins.runTasks(entityNumber, operationKey, rows, result);
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject d = Store.find(entityNumber, pk);
                if (d == null) {
                    missing.add(pk);
                } else {
                    // Rows come from this stub's in-memory Store, where the platform reads its
                    // database. The operation changes the store only through Store.save or
                    // Store.delete in apply.
                    objs.add(kd.bos.dataentity.entity.CloneUtils.copy(d, false));
                }
            }
        }
        OperationResult r = run(operationKey, entityNumber, objs.toArray(new DynamicObject[0]));
        for (Object pk : missing) {
            r.addErrorInfo(new OperateErrorInfo("no data " + pk + " of " + entityNumber, pk));
        }
        r.setBillCount(pks == null ? 0 : pks.length);
        r.setSuccess(r.getAllErrorInfo().isEmpty());
        return record(operationKey, entityNumber, r, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks) {
        return executeOperate(operationKey, entityNumber, pks, null);
    }

    private static String operationType(String entity, String key) {
        try {
            Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entity, key);
            return String.valueOf(op.get("type"));
        } catch (RuntimeException e) {
            return key;
        }
    }

    /** Applies the operation to one object; answers its pk, or null when it is not stored (and not saved now). */
    private static Object apply(String type, String entity, DynamicObject d) {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "save":
                return Store.save(d);
            case "delete":
                return Store.delete(entity, d.getPkValue()) ? d.getPkValue() : null;
            case "submit":
                return setStatus(entity, d, "B");
            case "unsubmit":
            case "unaudit":
                return setStatus(entity, d, "A");
            case "audit":
                return setStatus(entity, d, "C");
            case "enable":
                return setField(entity, d, "enable", "1");
            case "disable":
                return setField(entity, d, "enable", "0");
            default:
                return Store.find(entity, d.getPkValue()) == null ? null : d.getPkValue();
        }
    }

    private static Object setStatus(String entity, DynamicObject d, String status) {
        String field;
        if (d.values().containsKey("billstatus")) {
            field = "billstatus";
        } else if (d.values().containsKey("status")) {
            field = "status";
        } else {
            field = EntityMetadataCache.getDataEntityType(entity) instanceof BasedataEntityType ? "status" : "billstatus";
        }
        return setField(entity, d, field, status);
    }

    private static Object setField(String entity, DynamicObject d, String field, Object value) {
        d.set(field, value);
        return Store.save(d);
    }
}
