package kd.ssc.task.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.ssc.enums.AuditStateEnum;

/**
 * Keeps the workflow node a shared-service task hangs on (its assignid) informed of what happens
 * to the task: each step writes one shared-service comment (source system "ssc") on the node, and
 * the multi-level node records (task_partaskinstnode) follow the task's handler.
 */
public class TaskWorkFlowUtil {

    private static final Log log = LogFactory.getLog(TaskWorkFlowUtil.class);

    private TaskWorkFlowUtil() {
    }

    /**
     * The task was created: its node is told the task waits to be distributed.
     */
    public static void updateMsgCreateTask(DynamicObject[] tasks, String resultName) {
        String message = ResManager.loadKDString("已进入共享中心，等待分配", "TaskWorkFlowUtil_0", "ssc-task-common", new Object[0]);
        for (DynamicObject task : tasks) {
            addComment(task, RequestContext.get().getCurrUserId(), resultName, message);
        }
    }

    /**
     * The tasks were distributed: each node is told who handles the task now.
     */
    public static void updatePersonAndMsgDisTask(DynamicObject[] tasks, String resultName) {
        String message = ResManager.loadKDString("已分配，共享中心处理中", "TaskWorkFlowUtil_1", "ssc-task-common", new Object[0]);
        for (DynamicObject task : tasks) {
            long personId = getPersonID(task);
            addComment(task, personId > 0L ? personId : RequestContext.get().getCurrUserId(), resultName, message);
        }
    }

    /**
     * The task was recycled (true: back to the pool, waiting to be distributed again) or taken by
     * a handler (false).
     */
    public static void updateWfMsg(DynamicObject task, boolean isRecycle) {
        String message = isRecycle
                ? ResManager.loadKDString("任务已收回，等待重新分配", "TaskWorkFlowUtil_2", "ssc-task-common", new Object[0])
                : ResManager.loadKDString("已分配，共享中心处理中", "TaskWorkFlowUtil_1", "ssc-task-common", new Object[0]);
        long personId = getPersonID(task);
        addComment(task, !isRecycle && personId > 0L ? personId : RequestContext.get().getCurrUserId(), null, message);
    }

    /**
     * The multi-level node records of the task follow its handler: in process by the handler, or
     * waiting to be distributed when it has none.
     */
    public static void updateWfAuditMsg(DynamicObject task) {
        Object taskId = task.getPkValue();
        DynamicObject[] nodes = BusinessDataServiceHelper.load("task_partaskinstnode", "personid,dealdate,taskstate",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (nodes == null || nodes.length == 0) {
            return;
        }
        long personId = getPersonID(task);
        for (DynamicObject node : nodes) {
            node.set("personid", personId);
            node.set("dealdate", new Date());
            node.set("taskstate", personId > 0L ? AuditStateEnum.INPROCESS.getState() : AuditStateEnum.TODEL.getState());
        }
        SaveServiceHelper.save(nodes);
    }

    /**
     * The handler of the task; 0 when it has none.
     */
    public static long getPersonID(DynamicObject task) {
        Object person = task.get("personid");
        if (person instanceof DynamicObject) {
            Object pk = ((DynamicObject) person).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        if (person instanceof Number) {
            return ((Number) person).longValue();
        }
        return 0L;
    }

    public static void addComment(DynamicObject task, long userId, String resultName, String message) {
        String assignId = task.getString("assignid");
        if (assignId == null || assignId.trim().isEmpty() || "0".equals(assignId.trim())) {
            return;
        }
        try {
            ThirdCommentInfo comment = WorkflowServiceHelper.createNewTrdComment();
            comment.setId(task.getLong("id"));
            comment.setTaskId(Long.valueOf(assignId.trim()));
            comment.setBusinesskey(task.getString("billid"));
            comment.setUserId(userId);
            comment.setAuditTime(System.currentTimeMillis());
            comment.setSourceSystem("ssc");
            if (resultName != null && !resultName.isEmpty()) {
                comment.setResultName(resultName);
            }
            comment.setAuditMesssage(message);
            WorkflowServiceHelper.addTrdComment(comment);
        } catch (Exception e) {
            log.error("TaskWorkFlowUtil: updating workflow node " + assignId + " failed", e);
        }
    }
}
