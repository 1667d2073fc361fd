package kd.ssc.task.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.createrule.CreateTask4RuleBosImpl;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * 任务服务（服务名 ITaskService）：供其他应用和消息队列调用，
 * 按单据操作创建共享任务，以及给任务所在的工作流节点写入审批意见。
 */
public class TaskService {

    private static final Log log = LogFactory.getLog(TaskService.class);

    /**
     * 单据操作成功后创建共享任务，与单据操作插件的创建规则一致：
     * 单据和操作在任务生成规则中配置了，才为每张操作成功的单据创建任务。
     *
     * @param billTypeKey 单据标识
     * @param operationKey 操作标识
     * @param dataEntities 操作的单据（可为空）
     * @param successPkIds 操作成功的单据id
     */
    public void execute(String billTypeKey, String operationKey, DynamicObject[] dataEntities, List<Object> successPkIds) {
        log.info("TaskService.execute: " + billTypeKey + "," + operationKey + "," + successPkIds);
        if (successPkIds == null || successPkIds.isEmpty()) {
            return;
        }
        OperationContext context = new OperationContext();
        context.setEntityTypeId(billTypeKey);
        context.setOperationKey(operationKey);
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(new ArrayList<>(successPkIds));
        new CreateTask4RuleBosImpl().execute(context, dataEntities == null ? new DynamicObject[0] : dataEntities, result);
    }

    /**
     * 给每个任务所在的工作流节点写入一条共享中心的审批意见。
     *
     * @param tasks 任务（需含 id、billid、assignid）
     * @param resultName 处理结果名称，空时不写
     * @param auditMessage 意见内容
     * @param userId 处理人
     */
    public void addWFCommon(DynamicObject[] tasks, String resultName, String auditMessage, long userId) {
        if (tasks == null) {
            return;
        }
        for (DynamicObject task : tasks) {
            // tasks without a workflow node are skipped there
            TaskWorkFlowUtil.addComment(task, userId, resultName, auditMessage);
        }
    }
}
