/*
 * Resolves the entity number of the bill bound to a task by reading the task's billtype id from
 * task_task and then bindbill.number from task_taskbill.
 */
package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务通用工具类
 */

public class TaskCommonUtil {
    /**
     * 查询任务绑定单据的实体编码
     *
     * @param taskId
     * @return
     */
    public static String getBillEntityNumberByTask(Long taskId) {
        // A null or zero task id, or a missing row at either step, gives null rather than an
        // exception.
        if (taskId == null || taskId == 0) {
            return null;
        }
        DynamicObject task =
                QueryServiceHelper.queryOne("task_task", "billtype", new QFilter[]{new QFilter("id", "=",
                        taskId)});
        if (task == null) {
            return null;
        }
        Long bizBillId = task.getLong("billtype");
        DynamicObject bizBill = QueryServiceHelper.queryOne("task_taskbill", "bindbill.number",
                new QFilter[]{new QFilter("id", "=", bizBillId)});
        if (bizBill == null) {
            return null;
        }
        return bizBill.getString("bindbill.number");
    }
}
