/*
 * Decides whether a bill may be withdrawn from a workflow node, returning true to allow it. A
 * canWithdraw task parameter of "true" allows it at once. Otherwise the helper checks run in
 * order: no bound task bill types allows, an existing task for the bill refuses, and no
 * task-workflow exception records allows. Any remaining records are closed out and archived, and
 * the result of that write decides.
 */
package kd.ssc.task.withdraw.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.ssc.extpoint.task.withdraw.service.TaskWithdrawService;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.withdraw.helper.TaskWithdrawHelper;

/**
 * 工作流节点撤回校验
 */
public class TaskWithdrawServiceImpl implements TaskWithdrawService {
    private static final Log log = LogFactory.getLog(TaskWithdrawServiceImpl.class);

    @Override
    public boolean canWithdraw(String billId, String entityNumber, long workFlowId) {
        // 是否允许单据撤回功能
        String canWithDraw = TaskParamHelper.getTaskParamByName("canWithdraw");
        log.info("是否允许共享撤回： "+ billId+"： "+canWithDraw);
        // A null or any other parameter value falls through to the checks below.
        if ("true".equals(canWithDraw)) {
            return true;
        }
        // 1. 查询是否存在相关待处理任务,存在则不允许撤回
        List<Object> taskBillTypeIds = TaskWithdrawHelper.getTaskBillTypeNumbers(entityNumber);
        if (taskBillTypeIds.size() == 0) {
            log.debug(String.format("工作流节点撤回校验，没有业务单据，返回true=>billId:%s,entityNumber:%s", billId, entityNumber));
            return true;
        }
        // 存在有效待处理任务，不允许撤回
        if (TaskWithdrawHelper.isExistsPendingTask(billId, taskBillTypeIds)) {
            log.debug(String.format("工作流节点撤回校验，存在相关待处理任务，返回false=>billId:%s,entityNumber:%s", billId, entityNumber));
            return false;
        }
        // 2. 查询异常中记录，不存在直接放开撤回，存在则更新补偿任务与添加补偿任务历史
        List<DynamicObject> taskExceptionRecords = TaskWithdrawHelper.getTaskExceptionRecords(billId, entityNumber);
        // Without records there is nothing to close out, so the withdraw is allowed without
        // opening a transaction or writing anything.
        if (taskExceptionRecords == null || taskExceptionRecords.size() == 0) {
            log.debug(String.format("工作流节点撤回校验，异常表中不存在相关补偿任务，返回true=>billId:%s,entityNumber:%s", billId, entityNumber));
            return true;
        }
        return TaskWithdrawHelper.updateTaskExcRecAndAddHisRec(billId, taskExceptionRecords);
    }
}
