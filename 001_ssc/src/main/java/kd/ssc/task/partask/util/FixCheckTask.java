/*
 * Rebuilds the review task that should have followed an approved history task in a multi-level
 * flow. fixNextCheckTask loads the history record and rejects it unless it has an assignment id,
 * passed audit, and belongs to an instance. It then finds the target node in the instance's flow
 * definition and runs validParam, validTask and validJump. Every check runs before any data
 * changes. recoverData then rewrites instance, node and current-node state. Finally a
 * ParTaskMessage goes to CreateNewPartask.createNewTask. recoverData runs in its own requiresNew
 * transaction, so its changes are not undone if the later task creation throws.
 */
package kd.ssc.task.partask.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.CurNodeEnum;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

public class FixCheckTask {

    /**
     * Map keys shared by getTargetNode and its single caller; the values are a String node id and
     * a Long task type id.
     */
    private static final String TARGET_NODE_ID = "target_node_id";
    private static final String TARGET_TYPE_ID = "target_type_id";

    /*  1、当前任务是历史复核任务（并且该任务为审批通过的状态，不能是提交驳回的状态）
        2、当前任务对应的多级任务已经做了异常处理，即当前任务已经从多级实例的流程流转到复核任务的network，多级流程实例处于处理失败
        3、该数据已经走完了多级任务流程的流转，且多级任务异常信息为空
    */

    public static long fixNextCheckTask(long hisTaskId) {
        // 1 获取TaskHistory数据，并根据sourcetaskid查询多级实例对应的流程实例（此处会判定是否走工作流跳转-优化）
        DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory",
                "sscid,billtype,billid,assignid,sourcetaskid,tasktypeid,state", new QFilter("id", "=", hisTaskId).toArray());
        // 2、已流转到工作流，无法恢复，并返回错误信息
        long assignid = hisTask.getLong("assignid");
        // assignid is later used both for the wf_task lookup and in the outgoing message, so a
        // zero value cannot proceed.
        if (assignid == 0) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("由于历史原因，该任务无法下推生成复核任务，请通过工作流跳转，重新审批", "FixCheckTask_0", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }

        // 3、已审批不通过，则返回错误信息
        if (!TaskStateEnum.AUDIT_PASSED.getValue().equals(hisTask.getString("state"))) {
            // Any state other than AUDIT_PASSED is rejected, including a null state, since equals
            // is called on the enum value.
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("该任务审核不通过，无法下推生成复核任务", "FixCheckTask_1", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }

        long sscid = hisTask.getLong("sscid");
        long billTypeId = hisTask.getLong("billtype");
        String billId = hisTask.getString("billid");
        // sourcetaskid is the task id recorded on the instance node; it links the history record
        // back to its multi-level instance.
        long sourceTaskId = hisTask.getLong("sourcetaskid");

        ParTaskNodeService nodeService = new ParTaskNodeServiceImpl();

        // 3、非多级任务生成的历史复核任务，记录错误信息
        long instanceId = nodeService.getInstIdByTaskId(sourceTaskId);
        // A zero instance id is taken to mean the source task was never part of a multi-level
        // instance.
        if (instanceId == 0) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("当前任务不属于多级任务，无法生成复核任务", "FixCheckTask_2", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }

        ParTaskFlowInstService instService = new ParTaskFlowInstServiceImpl();
        long defId = instService.getFlowIdWithInsId(instanceId);

        // 4、已在多级任务下推中，则重新下推，否则更新多级任务实例的当前节点到下一个节点
        long taskTypeId = hisTask.getLong("tasktypeid");
        // Passes the history task's type id, which getTargetNode matches against the definition
        // entry's source type to find the next node.
        Map<String, Object> targetNode = getTargetNode(defId, taskTypeId);
        // These casts match the value types getTargetNode puts into the map.
        String targetNodeId = (String) targetNode.get(TARGET_NODE_ID);
        Long targetNodeType = (Long) targetNode.get(TARGET_TYPE_ID);

        // 5、验证结果
        validParam(sscid, billTypeId, billId, defId, targetNodeType, targetNodeId);
        validTask(sscid, billTypeId, billId, targetNodeType, assignid, instanceId);
        validJump(assignid);

        // modify data
        recoverData(instanceId, sourceTaskId, taskTypeId, targetNodeId);

        // After recoverData sets the instance to PROCESSING, createNewTask's status check passes
        // as long as no node of the target type exists, which validTask has already confirmed.
        ParTaskMessage message = new ParTaskMessage(sscid, billTypeId, billId, defId,
                instanceId, targetNodeType, targetNodeId, assignid);
        long taskId = CreateNewPartask.createNewTask(message);
        // createNewTask starts from a task id of 0 and returns what node creation gives, so 0 here
        // is treated as a failed push.
        if (taskId == 0) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("复核任务下推失败，请检查业务单据配置", "FixCheckTask_3", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }
        return taskId;
    }

    /**
     * Throws when no wf_task row has the history task's assignid, so recovery is only allowed
     * while the workflow task still exists.
     */
    private static void validJump(long assignid) {
        //2、已流转到工作流，无法恢复，并返回错误信息
        if (!QueryServiceHelper.exists("wf_task", new QFilter("id", "=", assignid).toArray())) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("当前任务已经在工作流跳转，不能生成复核任务", "FixCheckTask_4", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }
    }

    /**
     * Makes three writes inside one requiresNew transaction. The instance goes back to PROCESSING,
     * the instance node of the source task is marked COMPLETED, and the current-node record
     * linking the source task to the target node is completed or created.
     */
    private static void recoverData(long instanceId, long sourceTaskId, long taskTypeId, String targetNodeId) {
        try (TXHandle h = TX.requiresNew("ssc_task_FixCheckTask")) {
            try {
                // 修改实例数据：ptStatus = processing
                DynamicObject instDyo = BusinessDataServiceHelper.loadSingle("task_partaskinst",
                        "ptstatus", new QFilter("id", "=", instanceId).toArray());
                // PROCESSING is the only instance status under which createNewTask will add
                // another node without a -3 error.
                instDyo.set("ptstatus", FlowInstEnum.PROCESSING.getValue());
                SaveServiceHelper.save(new DynamicObject[]{instDyo});

                // 修改实例节点数据:state=已完成
                DynamicObject insNodeDyo = BusinessDataServiceHelper.loadSingle("task_partaskinstnode",
                        "state", new QFilter[]{new QFilter("instantid", "=", instanceId),
                                new QFilter("type", "=", taskTypeId),
                                new QFilter("taskid", "=", sourceTaskId)});
                // The node is located by instance, task type and the exact source task id, so only
                // the node that produced the history task is completed.
                insNodeDyo.set("state", InstNodeEnum.COMPLETED.getValue());
                SaveServiceHelper.save(new DynamicObject[]{insNodeDyo});

                // 多级任务当前节点数据：已存在则将其状态改为已完成，否则新建一条已完成的当前节点数据，
                // 以便后续的多级任务能流转到下一个节点
                QFilter[] filters = {new QFilter("instid", "=", instanceId),
                        new QFilter("curtaskid", "=", sourceTaskId),
                        new QFilter("nextnodedefid", "=", targetNodeId)};
                // The lookup includes nextnodedefid, so a current-node record pointing to a
                // different next node does not count and a new one is created.
                if (QueryServiceHelper.exists("task_partaskcurnode", filters)) {
                    DynamicObject curNodeDyo = BusinessDataServiceHelper.loadSingle("task_partaskcurnode",
                            "status", filters);
                    // The status is only set when it differs, but the record is saved either way.
                    if (!curNodeDyo.get("status").equals(CurNodeEnum.COMPLETED.getValue())) {
                        curNodeDyo.set("status", CurNodeEnum.COMPLETED.getValue());
                    }
                    SaveServiceHelper.save(new DynamicObject[]{curNodeDyo});
                } else {

                    DynamicObject taskType = QueryServiceHelper.queryOne("task_tasktype", "name",
                            new QFilter("id", "=", taskTypeId).toArray());
                    // The source node id joins name and type id with a double underscore. For
                    // example, a type named "Audit" with id 100 gives "Audit__100", unlike the
                    // single-underscore target id format.
                    String soureNodeDefId = taskType.get("name") + "__" + taskTypeId;

                    DynamicObject curNodeDyo = BusinessDataServiceHelper.newDynamicObject("task_partaskcurnode");
                    curNodeDyo.set("instid", instanceId);
                    curNodeDyo.set("curtaskid", sourceTaskId);
                    curNodeDyo.set("curnodedefid", soureNodeDefId);
                    curNodeDyo.set("status", CurNodeEnum.COMPLETED.getValue());
                    curNodeDyo.set("nextnodedefid", targetNodeId);
                    SaveServiceHelper.save(new DynamicObject[]{curNodeDyo});
                }
            } catch (Throwable e) {
                // Marking rollback before rethrowing discards all three saves and still lets the
                // caller see the original error.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Passes only when no live task of the target type exists for this bill and assignment, and no
     * instance node of the target type exists. Whether a matching history record exists changes
     * only which message is thrown.
     */
    private static void validTask(long sscid, long billTypeId, String billId, long targetNodeType, long assignid, long instanceId) {
        List<QFilter> filterList = new ArrayList<>(5);
        filterList.add(new QFilter("sscid", "=", sscid));
        filterList.add(new QFilter("billtype", "=", billTypeId));
        filterList.add(new QFilter("billid", "=", billId));
        // assignid is concatenated into a string for this filter, and the same filter array is
        // reused for the history lookup below.
        filterList.add(new QFilter("assignid", "=", assignid + ""));
        filterList.add(new QFilter("tasktypeid", "=", targetNodeType));
        QFilter[] filters = filterList.toArray(new QFilter[0]);
        // 5、如果生成的复核任务已经存在，则记录错误信息
        if (QueryServiceHelper.exists("task_task", filters)) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("已生成复核任务，请勿重复生成", "FixCheckTask_5", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }

        // 附加条件判定
        // 6、如果生成的复核任务非法进入多级任务下推，则记录错误信息
        //  6.1、复核任务已在历史中，且多级任务实例节点中已存在该节点
        if (QueryServiceHelper.exists("task_taskhistory", filters)) {
            // A review task already moved to history whose instance node still exists means the
            // review was already generated once.
            QFilter[] parNodeFilters = new QFilter[2];
            parNodeFilters[0] = new QFilter("instantid", "=", instanceId);
            parNodeFilters[1] = new QFilter("type", "=", targetNodeType);
            if (QueryServiceHelper.exists("task_partaskinstnode", parNodeFilters)) {
                ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("已生成复核任务，请勿重复生成", "FixCheckTask_5", "ssc-task-common", new Object[0]));
                throw new KDException(code, new Object[0]);
            }

            // 6.2、复核任务已被删除，但多级任务实例节点中仍存在该节点，不能重复生成
        } else {
            // With no live or history task but an instance node present, the generated task was
            // deleted, and regeneration is refused.
            QFilter[] parNodeFilters = new QFilter[2];
            parNodeFilters[0] = new QFilter("instantid", "=", instanceId);
            parNodeFilters[1] = new QFilter("type", "=", targetNodeType);
            if (QueryServiceHelper.exists("task_partaskinstnode", parNodeFilters)) {
                ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("生成的复核任务被删除，不能重复生成", "FixCheckTask_8", "ssc-task-common", new Object[0]));
                throw new KDException(code, new Object[0]);
            }
        }
    }

    /**
     * Every field is checked before a single error is thrown. An id of zero or below, or a blank
     * bill id or node id, fails the call.
     */
    private static void validParam(long sscid, long billTypeId, String billId, long defId, long targetNodeType, String targetNodeId) {
        boolean legal = true;

        if (sscid <= 0 || billTypeId <= 0 || defId <= 0 || targetNodeType <= 0) {
            legal = false;
        }

        if (StringUtils.isBlank(billId) || StringUtils.isBlank(targetNodeId)) {
            legal = false;
        }

        if (!legal) {
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("任务相关信息缺失，无法下推生成复核任务，请通过工作流跳转，重新审批", "FixCheckTask_6", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[0]);
        }
    }

    /**
     * Reads the first definition entry row whose source type equals the given type and whose
     * target type is non-zero. That row's target type name, id and node are combined into the
     * target node id.
     */
    private static Map<String, Object> getTargetNode(long defId, long billTypeId) {
        //1、查询出targetTaskDefId(流程节点定义)、targetTypeId(任务类型)
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("id", "=", defId);
        filters[1] = new QFilter("entryentity.ptsourcetype", "=", billTypeId);
        filters[2] = new QFilter("entryentity.pttargettype", "!=", 0L);
        String selectField = "entryentity.pttargettype.name, entryentity.pttargettype.id, entryentity.pttargetnode";

        DynamicObject targetNode = QueryServiceHelper.queryOne("task_partaskflowdef", selectField, filters);
        // 主子表下的主子实体同一行index值相同，故可查出
        if (targetNode == null) {
            // No matching row means the definition has no downstream node for this type, so
            // nothing can be pushed from it.
            ErrorCode errorCode = new ErrorCode("-1", ResManager.loadKDString("当前任务是复核任务，不能下推", "FixCheckTask_7", "ssc-task-common", new Object[0]));
            throw new KDException(errorCode, new Object[0]);
        }
        Long targetTypeId = targetNode.getLong("entryentity.pttargettype.id");
        String targetTypeName = targetNode.getString("entryentity.pttargettype.name");
        // 流程定义的节点id为：任务类型name_目标节点_任务类型id
        String target = targetNode.getString("entryentity.pttargetnode");
        // For example, type name "Review", node "node2" and type id 200 give "Review_node2_200".
        String targetNodeId = targetTypeName + "_" + target + "_" + targetTypeId;

        Map<String, Object> rtnMap = new HashMap<>(2);
        rtnMap.put(TARGET_NODE_ID, targetNodeId);
        rtnMap.put(TARGET_TYPE_ID, targetTypeId);

        return rtnMap;
    }
}
