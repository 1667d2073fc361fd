/*
 * Handles the data side of a workflow withdraw check for shared-service tasks. It finds the task
 * bill types bound to a business entity, tests whether a task for the bill still exists under
 * those types, and loads the bill's task-workflow exception records. It then closes those records
 * out: each open record is marked not compensated and stopped, with the workflow-withdraw deal
 * type, and gets a matching exception-history object. The updates and history inserts are written
 * in one transaction. All methods are static and share no state, so callers set the order; the
 * withdraw service calls lookup, pending check, record load, then close out.
 */
package kd.ssc.task.withdraw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.enums.DealTypeEnum;
import kd.ssc.exception.enums.ExceptionTypeEnum;
import kd.ssc.exception.enums.NotCompensateEnum;

/**
 * 校验工作流节点撤回辅助类，用于校验与更新补偿任务
 */
public class TaskWithdrawHelper {

    private static final Log log = LogFactory.getLog(TaskWithdrawHelper.class);

    /**
     * 校验是否存在补偿任务，存在则更新异常表为已处理并作废&异常表记录转换为历史记录
     * （1）更新补偿任务为已处理并作废
     * （2）补偿任务记录转换为历史记录
     */
    public static boolean updateTaskExcRecAndAddHisRec(String billId, List<DynamicObject> taskExceptionRecords) {
        // Both lists grow in step: every record that passes the skip check adds one entry to each,
        // so their sizes always match.
        List<DynamicObject> exceptionHistoryList = new ArrayList<>(10);
        List<DynamicObject> exceptionList = new ArrayList<>(10);
        for (DynamicObject taskExceptionRecord : taskExceptionRecords) {
            //已处理并作废的补偿任务，则不需要更新任务与添加历史任务
            if (taskExceptionRecord.getString("iscompensate").equals(NotCompensateEnum.N_COMPENSATE.getValue())
                    && taskExceptionRecord.getString("compensatestatus").equals(CompensateStatusEnum.STOP.getValue())) {
                continue;
            }
            // The record is changed in memory before its history object is built, so
            // packageTaskHistoryRecord copies the new workflow-withdraw dealtype; building history
            // first would store the earlier deal type instead.
            taskExceptionRecord.set("iscompensate", NotCompensateEnum.N_COMPENSATE.getValue());
            taskExceptionRecord.set("compensatestatus", CompensateStatusEnum.STOP.getValue());
            taskExceptionRecord.set("dealtype", DealTypeEnum.WorkFlowWithdraw.getValue());
            exceptionList.add(taskExceptionRecord);

            DynamicObject exceptionHistory = packageTaskHistoryRecord(billId, taskExceptionRecord);
            exceptionHistoryList.add(exceptionHistory);
        }
        // When every record was already not compensated and stopped, nothing is written and the
        // method still returns true.
        if (exceptionList.size() != 0 && exceptionHistoryList.size() != 0) {
            // The update and the history insert share one required transaction, so a failure in
            // either leaves neither applied.
            try (TXHandle txHandle = TX.required("kd.ssc.task.service.TaskService.canWithdraw")) {
                try {
                    SaveServiceHelper.update(exceptionList.toArray(new DynamicObject[0]));

                    // 添加历史任务
                    SaveServiceHelper.save(exceptionHistoryList.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    // Any throwable, errors included, rolls back both writes, and false goes back
                    // to canWithdraw, which returns it as its own answer and so refuses the
                    // withdraw.
                    txHandle.markRollback();
                    log.error(String.format("工作流节点撤回校验，异常表更新&异常历史表新增失败，返回false=>billId:%s", billId), e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 查询绑定该单据的任务单据类型id
     */
    public static List<Object> getTaskBillTypeNumbers(String entityNumber) {
        // Collects the id value of each task_taskbill whose bound bill number equals entityNumber;
        // the list is empty when none match.
        List<Object> taskBillTypeNumberList = new ArrayList<>();
        QFilter bindBillFilter = new QFilter("bindbill.number", "=", entityNumber);
        QFilter[] qFilters = new QFilter[]{bindBillFilter};
        QueryServiceHelper.query("task_taskbill", "id", qFilters).stream().forEach(e -> {
            taskBillTypeNumberList.add(e.get("id"));
        });
        return taskBillTypeNumberList;
    }

    /**
     * 校验相关待处理任务
     *
     * @return 存在有效待处理任务
     */
    public static boolean isExistsPendingTask(String billId, List<Object> taskBillTypeIds) {
        // Reports whether any task_task row has this billid and a billtype among the given ids;
        // canWithdraw only calls this with a non-empty list, since it returns early on an empty
        // one.
        QFilter parentBillFilter = new QFilter("billid", "=", billId);
        QFilter BillTypeFilter = new QFilter("billtype", "in", taskBillTypeIds);
        QFilter[] qFilters = new QFilter[]{parentBillFilter, BillTypeFilter};
        return QueryServiceHelper.exists("task_task", qFilters);
    }

    /**
     * 查询相关异常记录
     */
    public static List<DynamicObject> getTaskExceptionRecords(String billId, String entityNumber) {
        // Only records of the task-workflow exception type for this bill and entity are loaded,
        // with just the fields that updateTaskExcRecAndAddHisRec and packageTaskHistoryRecord read
        // or set.
        ORM exceptionORM = ORM.create();
        QFilter parentBillFilter = new QFilter("billid", "=", billId);
        QFilter billTypeFilter = new QFilter("billtype", "=", entityNumber);
        QFilter exceptionTypeFilter = new QFilter("exceptiontype", "=", ExceptionTypeEnum.EXCEPTION_TYPE_TASK_WF.getCode());
        QFilter[] taskQFilter = new QFilter[]{parentBillFilter, billTypeFilter, exceptionTypeFilter};
        String selectProperties = "id,billno,billtype,exceptiontype,requestparam_tag,failurereason,failurereason_tag,dealtype,iscompensate,compensatestatus";
        return exceptionORM.query("task_exceptionrecord", selectProperties, taskQFilter);
    }

    /**
     * 组装创建异常历史表对象
     */
    public static DynamicObject packageTaskHistoryRecord(String billId, DynamicObject exceptionRecord) {
        // The history compensatestatus is always set to stopped, whatever the record held; the
        // other fields are copied from the record as it stands at call time.
        DynamicObject taskHistory = BusinessDataServiceHelper.newDynamicObject("task_exceptionhistory");
        taskHistory.set("billid", billId);
        taskHistory.set("billno", exceptionRecord.getString("billno"));
        taskHistory.set("exceptiontype", exceptionRecord.getString("exceptiontype"));
        taskHistory.set("failurereason", exceptionRecord.getString("failurereason"));
        taskHistory.set("failurereason_tag", exceptionRecord.get("failurereason_tag"));
        taskHistory.set("compensatestatus", CompensateStatusEnum.STOP.getValue());
        taskHistory.set("dealtype", exceptionRecord.getString("dealtype"));
        // The full tag text goes to requestparam_tag and a shortened copy to requestparam: a
        // 250-character value is cut to its first 199 characters, while a 200-character value is
        // kept whole. Neither field is set when the tag is null.
        Object requestParam_tag = exceptionRecord.get("requestparam_tag");
        if (requestParam_tag != null) {
            String requestParamStr = requestParam_tag.toString();
            taskHistory.set("requestparam_tag", requestParamStr);
            if (requestParamStr.length() > 200) {
                requestParamStr = StringUtils.substring(requestParamStr, 0, 199);
            }
            taskHistory.set("requestparam", requestParamStr);
        }
        return taskHistory;
    }
}
