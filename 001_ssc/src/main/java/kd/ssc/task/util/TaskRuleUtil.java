package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the task rule documents configured per bill type and task type: processing opinions
 * (task_dealopinionsopen) and workload coefficients (task_taskquantcoefficient).
 */
public class TaskRuleUtil {

    private static final String ENTITY_OPINION = "task_dealopinionsopen";

    private TaskRuleUtil() {
    }

    /**
     * The opinion document of the bill type that has an opinion-type row for the task type; null
     * when there is none.
     */
    public static DynamicObject queryOpinion(long billTypeId, long taskTypeId) {
        return loadFull(ENTITY_OPINION, new QFilter[]{new QFilter("basetype", "=", billTypeId),
                new QFilter("opiniontypeentry.tasktype", "=", taskTypeId)});
    }

    /**
     * The coefficient document of the bill type that has a row for the task type; null when there
     * is none.
     */
    public static DynamicObject queryTaskCoefficients(long billTypeId, long taskTypeId) {
        return CoeffieientsEdit.queryTaskCoefficients(billTypeId, taskTypeId);
    }

    /**
     * The business dimension an opinion document is kept by, from the bill bound to its bill type:
     * trip bills by trip type, daily loan and reimbursement bills by expense item, other bills by
     * expense type.
     */
    public static String getDistemsionType(DynamicObject opinion) {
        String bindNumber = "";
        if (opinion != null) {
            DynamicObject baseType = opinion.getDynamicObject("basetype");
            DynamicObject bindBill = baseType == null ? null : baseType.getDynamicObject("bindbill");
            if (bindBill != null) {
                bindNumber = bindBill.getString("number");
            }
        }
        if ("er_tripreimbursebill".equals(bindNumber) || "er_tripreqbill".equals(bindNumber)) {
            return "triptype";
        }
        if ("er_dailyloanbill".equals(bindNumber) || "er_dailyreimbursebill".equals(bindNumber)) {
            return "expenseitem";
        }
        return "expensetype";
    }

    private static DynamicObject loadFull(String entity, QFilter[] filters) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filters);
        if (row == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
    }
}
