package kd.ssc.task.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;

/**
 * Keeps the node records of multi-level tasks (task_partaskinstnode) in step with their tasks,
 * so the workflow transfer can report the handler and the result of each node.
 */
public class ParTaskAuditMsgUpdateUtil {

    private ParTaskAuditMsgUpdateUtil() {
    }

    /**
     * Whether the bill's workflow task hangs on a multi-level task instance.
     */
    public static boolean isParTask(long billId, long assignId) {
        return QueryServiceHelper.exists("task_partaskinst", new QFilter[]{
                new QFilter("billid", "=", String.valueOf(billId)), new QFilter("workflowid", "=", assignId)});
    }

    /**
     * The tasks were distributed: their nodes are in process by the new handler.
     */
    public static void updateNodeInfoAfterDist(DynamicObject[] tasks) {
        if (tasks == null) {
            return;
        }
        for (DynamicObject task : tasks) {
            TaskWorkFlowUtil.updateWfAuditMsg(task);
        }
    }

    /**
     * The task was returned to the shared service centre: its node is finished with the return
     * and the opinion, by the current user.
     */
    public static void updateNodeInfoAfterRtnBack(Long taskId, String auditMsg) {
        DynamicObject[] nodes = BusinessDataServiceHelper.load("task_partaskinstnode",
                "personid,dealdate,taskstate,auditmsg,state", new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (nodes == null || nodes.length == 0) {
            return;
        }
        for (DynamicObject node : nodes) {
            node.set("personid", RequestContext.get().getCurrUserId());
            node.set("dealdate", new Date());
            node.set("taskstate", AuditStateEnum.RETURN.getState());
            node.set("auditmsg", auditMsg);
            node.set("state", InstNodeEnum.COMPLETED.getValue());
        }
        SaveServiceHelper.save(nodes);
    }
}
