/*
 * Replays a workflow status write-back for a task whose earlier write-back failed. The task id,
 * audit message and checkPerson flag come from the record's JSON parameters. The task is loaded
 * from the active task table or, failing that, the history table, then passed as a one-element
 * array to one of two TaskWorkFlowUtil updates. SUCCESS is recorded only when the write-back
 * returns without throwing.
 */
package kd.ssc.exception.compensate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * 工作流回写工作流状态补偿异常
 */
public class WfSynCompensateHandler extends CompensateHandler {


    public WfSynCompensateHandler(ExceptionDTO dto) {
        super(dto);
    }

    @Override
    public boolean exceptionCompensate() {
        try {
            synStatus2Workflow();
            ExceptionHelperUtil.updateTableAfterCompensate(CompensateStatusEnum.SUCCESS, dto);
            return true;
        } catch (Exception e) {
            ExceptionHelperUtil.updateTableAfterCompensateException(e, dto);
        }
        return false;
    }

    /**
     * 回写工作流状态
     */
    private void synStatus2Workflow() {
        Map<String, String> queryParam = (Map<String, String>) SerializationUtils.fromJsonString(this.dto.getRequestParam(), Map.class);
        // Long.parseLong throws on a missing or non-numeric taskId; exceptionCompensate catches
        // this and records it.
        long taskId = Long.parseLong(queryParam.get("taskId"));
        DynamicObject task = getTaskById(taskId);
        String auditMsg = queryParam.get("msg");
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
        // which selects the else branch.
        boolean isCheckPerson = Boolean.parseBoolean(queryParam.get("checkPerson"));
        if (isCheckPerson) {
            // When the flag is set, the person and the message are both updated on the task.
            TaskWorkFlowUtil.updatePersonAndMsgDisTask(new DynamicObject[]{task}, auditMsg);
        } else {
            TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[]{task}, auditMsg);
        }
    }

    /**
     * 根据id 获取单据，可能来源于已完成任务历史表
     *
     * @param taskId
     * @return
     */
    private DynamicObject getTaskById(Long taskId) {
        DynamicObject dynamicObject;
        // Checks the active table first, because finished tasks move to "task_taskhistory"; an id
        // in neither table reaches loadSingle on the history table.
        if (QueryServiceHelper.exists("task_task", taskId)) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(taskId, "task_taskhistory");
        }
        return dynamicObject;
    }
}
