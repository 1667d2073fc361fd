/*
 * Retries creating a task from a workflow, using the workflow id and the bill and task-type ids
 * stored as JSON on the exception record. Creation is skipped when a task already exists for the
 * bill and task type. The resulting id is mapped to a compensation status.
 */
package kd.ssc.exception.compensate;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.task.create.CreateTaskByWorkflow;

/**
 * 工作流建单补偿异常
 */
public class WfTaskCompensateHandler extends CompensateHandler {


    public WfTaskCompensateHandler(ExceptionDTO dto) {
        super(dto);
    }


    @Override
    public boolean exceptionCompensate() {

        try {
            long taskId = createWfTaskByParam();
            // An id of 0 is recorded as FAILURE, while -1 from an existing task is recorded as
            // SUCCESS.
            if (taskId == 0) {
                ExceptionHelperUtil.updateTableAfterCompensate(CompensateStatusEnum.FAILURE, dto);
                return false;
            }
            ExceptionHelperUtil.updateTableAfterCompensate(CompensateStatusEnum.SUCCESS, dto);
            return true;
        } catch (Exception e) {
            ExceptionHelperUtil.updateTableAfterCompensateException(e, dto);
        }
        return false;
    }

    /**
     * 工作流根据参数创建任务
     *
     * @return
     */
    private long createWfTaskByParam() {
        Map<String, String> queryParam = (Map<String, String>) SerializationUtils.fromJsonString(this.dto.getRequestParam(), Map.class);
        // Unlike the rule handler's toLong, parseLong throws on a missing id, so bad parameters go
        // to the exception branch instead of a 0 id.
        long taskTypeId = Long.parseLong(queryParam.get("taskTypeId"));
        String billId = queryParam.get("billId");
        long billTypeId = Long.parseLong(queryParam.get("billTypeId"));
        String workFlowId = queryParam.get("workflowId");
        //如果已经存在任务则，不创建
        if (ExceptionHelperUtil.taskIsExisted(billId, taskTypeId)) {
            return -1;
        }
        CreateTaskByWorkflow createTaskByWorkflow = new CreateTaskByWorkflow();
        // sscId and taskSubjectId are passed as 0 and both operation numbers as empty, leaving the
        // workflow id to drive creation.
        return createTaskByWorkflow.createTask(taskTypeId, billTypeId, billId, 0L, "", "", 0L, workFlowId);
    }
}
