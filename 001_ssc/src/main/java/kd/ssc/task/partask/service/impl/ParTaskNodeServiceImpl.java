package kd.ssc.task.partask.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.CurNodeEnum;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskFlowService;
import kd.ssc.task.partask.service.ParTaskNodeService;

/**
 * The nodes of a multi-level task instance. Each created node task is kept in
 * task_partaskinstnode (instantid, type, taskid, nodedefid, parenttaskid, state, workflowid,
 * personid, taskstate, dealdate, auditmsg); each finished edge of the flow, from a completed node to
 * one of its next nodes, in task_partaskcurnode (instid, curtaskid, curnodedefid, status,
 * nextnodedefid). A next node is due once every one of its parent nodes has finished its edge to
 * it, and the instance is complete once every node of the definition has been completed.
 */
public class ParTaskNodeServiceImpl implements ParTaskNodeService {

    private static final Log log = LogFactory.getLog(ParTaskNodeServiceImpl.class);

    private static final String ENTITY_INST = "task_partaskinst";

    private static final String ENTITY_INST_NODE = "task_partaskinstnode";

    private static final String ENTITY_CUR_NODE = "task_partaskcurnode";

    private final ParTaskFlowService flowService = new ParTaskFlowServiceImpl();

    private final ParTaskFlowInstService instService = new ParTaskFlowInstServiceImpl();

    /**
     * Creates the task of one node and records the node. As called from CreateNewPartask the
     * arguments are: ssc, bill type, bill id, the workflow task id (as text), the flow definition,
     * the instance, the node's task type and the node definition id.
     */
    @Override
    public long createNewNode(long sscId, long billTypeId, String billId, String workflowId,
                              long flowCode, long instid, long taskTypeId, String nodeDefId) throws Exception {
        CreateParTaskByWorkFlow createTask = new CreateParTaskByWorkFlow();
        long taskId = createTask.createNodeTask(taskTypeId, billTypeId, billId, sscId, workflowId);
        if (taskId <= 0L) {
            throw new KDException(new ErrorCode("-4", String.format(ResManager.loadKDString("多级任务节点的任务未创建：%s", "ParTaskNodeServiceImpl_0", "ssc-task-common", new Object[0]), nodeDefId)),
                    new Object[0]);
        }
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject(ENTITY_INST_NODE);
        node.set("instantid", instid);
        node.set("type", taskTypeId);
        node.set("taskid", taskId);
        node.set("nodedefid", nodeDefId);
        node.set("parenttaskid", findParentTaskId(instid, nodeDefId));
        node.set("state", InstNodeEnum.PROCESSING.getValue());
        node.set("workflowid", toLong(workflowId));
        node.set("personid", 0L);
        node.set("taskstate", AuditStateEnum.TODEL.getState());
        node.set("dealdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{node});
        return taskId;
    }

    /**
     * Marks the node of the task completed and records its edges to every next node of the
     * definition; when that completes the whole flow the instance is finished.
     */
    @Override
    public void updateTableAfterNodeTaskComplete(long taskId) {
        DynamicObject node = loadNodeByTaskId(taskId);
        if (node == null) {
            return;
        }
        long instId = node.getLong("instantid");
        String nodeDefId = node.getString("nodedefid");
        if (node.getInt("state") != InstNodeEnum.COMPLETED.getValue()) {
            node.set("state", InstNodeEnum.COMPLETED.getValue());
            node.set("dealdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{node});
        }
        try {
            long defId = instService.getFlowIdWithInsId(instId);
            List<DynamicObject> edges = new ArrayList<>();
            for (String child : flowService.getChildId(defId, nodeDefId)) {
                QFilter[] edgeFilters = {new QFilter("instid", "=", instId), new QFilter("curtaskid", "=", taskId),
                        new QFilter("nextnodedefid", "=", child)};
                if (QueryServiceHelper.exists(ENTITY_CUR_NODE, edgeFilters)) {
                    continue;
                }
                DynamicObject edge = BusinessDataServiceHelper.newDynamicObject(ENTITY_CUR_NODE);
                edge.set("instid", instId);
                edge.set("curtaskid", taskId);
                edge.set("curnodedefid", nodeDefId);
                edge.set("status", CurNodeEnum.COMPLETED.getValue());
                edge.set("nextnodedefid", child);
                edges.add(edge);
            }
            if (!edges.isEmpty()) {
                SaveServiceHelper.save(edges.toArray(new DynamicObject[0]));
            }
            if (isAllNodeComplete(instId, taskId)) {
                flowInstFinish(instId, FlowInstEnum.COMPLETED);
            }
        } catch (Exception e) {
            log.error("ParTaskNodeServiceImpl.updateTableAfterNodeTaskComplete, taskId " + taskId, e);
            throw new KDException(e, new ErrorCode("-1", e.getMessage()), new Object[0]);
        }
    }

    @Override
    public void flowInstFinish(long instid, FlowInstEnum flowInstEnum) {
        instService.updateInstStatus(instid, flowInstEnum);
    }

    /**
     * Whether every node of the instance's flow definition has a completed node record.
     */
    @Override
    public boolean isAllNodeComplete(long instid, long taskId) throws Exception {
        long defId = instService.getFlowIdWithInsId(instid);
        Integer nodeNumber = flowService.getNodeNumber(defId);
        DynamicObjectCollection completed = QueryServiceHelper.query(ENTITY_INST_NODE, "nodedefid",
                new QFilter[]{new QFilter("instantid", "=", instid),
                        new QFilter("state", "=", InstNodeEnum.COMPLETED.getValue())});
        long completedNodes = completed.stream().map(row -> row.getString("nodedefid")).distinct().count();
        return nodeNumber != null && completedNodes >= nodeNumber;
    }

    /**
     * Whether the node of the task is an end node of the flow definition.
     */
    @Override
    public boolean isLastNode(long instid, long taskId) throws Exception {
        DynamicObject node = loadNodeByTaskId(taskId);
        if (node == null) {
            return false;
        }
        long defId = instService.getFlowIdWithInsId(instid);
        return Boolean.TRUE.equals(flowService.isEndNode(defId, node.getString("nodedefid")));
    }

    /**
     * Whether the instance already has a node record for the node definition.
     */
    @Override
    public boolean isNextNodeExists(long instid, String nodeDefId) {
        return QueryServiceHelper.exists(ENTITY_INST_NODE,
                new QFilter[]{new QFilter("instantid", "=", instid), new QFilter("nodedefid", "=", nodeDefId)});
    }

    /**
     * Marks the task's node failed with the message and fails the instance.
     */
    @Override
    public void updateTableAfterCreateParTaskFailed(long taskId, String msg) {
        DynamicObject node = loadNodeByTaskId(taskId);
        if (node == null) {
            return;
        }
        node.set("state", InstNodeEnum.FAILED.getValue());
        node.set("auditmsg", msg);
        node.set("dealdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{node});
        flowInstFinish(node.getLong("instantid"), FlowInstEnum.FAILED);
    }

    /**
     * The instance the task's node belongs to; 0 when the task is no multi-level node.
     */
    @Override
    public long getInstIdByTaskId(long taskId) {
        DynamicObject node = QueryServiceHelper.queryOne(ENTITY_INST_NODE, "instantid",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        return node == null ? 0L : node.getLong("instantid");
    }

    /**
     * Called when the workflow task of a finished node task is completed (TaskApprevalUtil passes
     * the finished task id and its workflow task id): completes that node and returns one message
     * per next node that is now due, that is not created yet and whose parents have all finished.
     * An empty list when the task is no multi-level node or the instance is no longer processing.
     */
    @Override
    public List<ParTaskMessage> getNextNodeMsg(long taskId, long workflowId) {
        DynamicObject node = loadNodeByTaskId(taskId);
        if (node == null) {
            return Collections.emptyList();
        }
        long instId = node.getLong("instantid");
        DynamicObject inst = QueryServiceHelper.queryOne(ENTITY_INST, "id,sscid,billtype,billid,flowcode,ptstatus",
                new QFilter[]{new QFilter("id", "=", instId)});
        if (inst == null || inst.getInt("ptstatus") != FlowInstEnum.PROCESSING.getValue()) {
            return Collections.emptyList();
        }
        updateTableAfterNodeTaskComplete(taskId);
        long defId = inst.getLong("flowcode");
        List<ParTaskMessage> messages = new ArrayList<>();
        try {
            for (String child : flowService.getChildId(defId, node.getString("nodedefid"))) {
                if (isNextNodeExists(instId, child) || !allParentsFinished(defId, instId, child)) {
                    continue;
                }
                messages.add(new ParTaskMessage(inst.getLong("sscid"), inst.getLong("billtype"),
                        inst.getString("billid"), defId, instId, getTaskTypeIdFromNodeDefId(child), child, workflowId));
            }
        } catch (Exception e) {
            log.error("ParTaskNodeServiceImpl.getNextNodeMsg, taskId " + taskId, e);
            throw new KDException(e, new ErrorCode("-1", e.getMessage()), new Object[0]);
        }
        return messages;
    }

    /**
     * The task type id a node definition id ends with ("name_node_tasktypeid"); 0 when it has
     * none.
     */
    @Override
    public long getTaskTypeIdFromNodeDefId(String nodeDefId) {
        if (nodeDefId == null) {
            return 0L;
        }
        return toLong(nodeDefId.substring(nodeDefId.lastIndexOf('_') + 1));
    }

    /**
     * Copies the handler, the handling time, the audit result and the opinion of the node's task.
     */
    @Override
    public DynamicObject updateNodeInfo(DynamicObject nodeInfo, DynamicObject taskInfo, AuditStateEnum auditState) {
        Object person = taskInfo.get("personid");
        nodeInfo.set("personid", person instanceof DynamicObject ? ((DynamicObject) person).getPkValue() : person);
        Date completeTime = taskInfo.getDate("completetime");
        nodeInfo.set("dealdate", completeTime == null ? new Date() : completeTime);
        nodeInfo.set("taskstate", auditState.getState());
        nodeInfo.set("auditmsg", taskInfo.getString("apprevalmessage"));
        return nodeInfo;
    }

    @Override
    public void updateNodeTaskIdAfterApproval(Long nodeId, Long taskId) {
        DynamicObject node = BusinessDataServiceHelper.loadSingle(nodeId, ENTITY_INST_NODE, "taskid");
        if (node == null) {
            return;
        }
        node.set("taskid", taskId);
        SaveServiceHelper.save(new DynamicObject[]{node});
    }

    private boolean allParentsFinished(long defId, long instId, String nodeDefId) throws Exception {
        for (String parent : flowService.getParentId(defId, nodeDefId)) {
            QFilter[] filters = {new QFilter("instid", "=", instId), new QFilter("curnodedefid", "=", parent),
                    new QFilter("nextnodedefid", "=", nodeDefId),
                    new QFilter("status", "=", CurNodeEnum.COMPLETED.getValue())};
            if (!QueryServiceHelper.exists(ENTITY_CUR_NODE, filters)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The task that finished last on an edge into the node; 0 for a start node.
     */
    private long findParentTaskId(long instId, String nodeDefId) {
        DynamicObjectCollection edges = QueryServiceHelper.query(ENTITY_CUR_NODE, "curtaskid",
                new QFilter[]{new QFilter("instid", "=", instId), new QFilter("nextnodedefid", "=", nodeDefId)},
                "id desc", 1);
        return edges == null || edges.isEmpty() ? 0L : edges.get(0).getLong("curtaskid");
    }

    private DynamicObject loadNodeByTaskId(long taskId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_INST_NODE,
                "instantid,type,taskid,nodedefid,parenttaskid,state,workflowid,personid,taskstate,dealdate,auditmsg",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    private static long toLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
