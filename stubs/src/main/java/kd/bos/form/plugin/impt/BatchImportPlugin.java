/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Batch import of bills of one entity: save turns each bill row into an object of the entity
 * (plain values; a nested object with an id refers to that stored row) and saves them. Its result
 * holds one map per saved bill: success, id and number.
 */
public abstract class BatchImportPlugin {
    protected ImportContext ctx = new ImportContext();

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    public void setBillFormId(String billFormId) {
        ctx.setBillFormId(billFormId);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String billFormId = ctx.getBillFormId();
        if (billFormId == null) {
            return ApiResult.fail("no bill form id");
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData b : rowdatas) {
            if (b.isEmpty()) {
                continue;
            }
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(billFormId);
            for (Map.Entry<String, Object> e : b.getData().entrySet()) {
                Object v = e.getValue();
                if (v instanceof Map) {
                    Object id = ((Map<?, ?>) v).get("id");
                    if (id != null) {
                        o.set(e.getKey() + "_id", id);
                    }
                } else if (!(v instanceof List)) {
                    o.set(e.getKey(), v);
                }
            }
            objs.add(o);
        }
        // One result row per saved bill: its success, id and number, as the callers read them.
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        for (Object saved : SaveServiceHelper.save(objs.toArray(new DynamicObject[0]))) {
            DynamicObject o = (DynamicObject) saved;
            HashMap<String, Object> row = new HashMap<>();
            row.put("success", Boolean.TRUE);
            row.put("id", o.getPkValue());
            row.put("number", o.get("number"));
            rows.add(row);
        }
        return ApiResult.success(rows);
    }
}
