/*
 * Retries creating a task through the rule path, using parameters stored as JSON on the exception
 * record. createTaskByParam reads the ids and operation numbers, skips creation when a task for
 * the bill and task type already exists, and otherwise calls CreateTask4Rule. exceptionCompensate
 * maps the returned id to a status.
 */
package kd.ssc.exception.compensate;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.task.create.CreateTask4Rule;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 规则建单异常补偿
 */
public class RuleTaskCompensateHandler extends CompensateHandler {

    public RuleTaskCompensateHandler(ExceptionDTO dto) {
        super(dto);
    }

    @Override
    public boolean exceptionCompensate() {
        try {
            long taskId = createTaskByParam();
            // Only 0 counts as failure; -1, returned when the task already exists, falls through
            // and is marked SUCCESS.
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
     * 根据参数创建任务
     *
     * @return
     * @throws Exception
     */
    private long createTaskByParam() throws Exception {
        String requestParam = this.dto.getRequestParam();
        // The stored parameter is expected to be a JSON object with string values.
        Map<String, String> param = (Map<String, String>) SerializationUtils.fromJsonString(requestParam, Map.class);
        // NumberUtils.toLong yields 0 for missing or unparseable values instead of throwing; for
        // example, an absent "sscId" becomes 0.
        long taskTypeId = NumberUtils.toLong(param.get("taskTypeId"));
        long billTypeId = NumberUtils.toLong(param.get("billTypeId"));
        String billId = param.get("billId");
        long sscId = NumberUtils.toLong(param.get("sscId"));
        String executeOpNumber = param.get("executeOpNumber");
        String reverseOpNumber = param.get("reverseOpNumber");
        long taskSubjectId = NumberUtils.toLong(param.get("taskSubjectId"));
        //如果已经存在任务则，不创建
        if (ExceptionHelperUtil.taskIsExisted(billId, taskTypeId)) {
            return -1;
        }
        CreateTask4Rule createTaskByRule = new CreateTask4Rule();
        return createTaskByRule.createTask(taskTypeId, billTypeId, billId, sscId, executeOpNumber, reverseOpNumber, taskSubjectId);
    }
}
