package kd.ssc.task.create;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.Source;
import kd.ssc.task.partask.ParTaskConsumer;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskFlowService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

/**
 * Starts a multi-level task flow for a bill that reached the shared service centre through a
 * workflow, and creates the task of each flow node when its message is consumed.
 */
public class CreateParTaskByWorkFlow extends AbstractCreateTask {

    private static final Log log = LogFactory.getLog(CreateParTaskByWorkFlow.class);

    private long taskTypeID;

    private long billTypeID;

    /**
     * Starts a new instance of the bill type's published flow definition and publishes one message
     * per start node whose task type is among taskTypeIds (all start nodes when none are given).
     * False when the bill type has no published definition, the instance cannot be created, or no
     * start node matches.
     */
    public boolean publishInialMessage(String billId, long billTypeId, Long[] taskTypeIds, Long wfTaskId) {
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(billTypeId), "task_taskbill");
        if (taskBill == null) {
            log.error("CreateParTaskByWorkFlow: bill type " + billTypeId + " does not exist");
            return false;
        }
        long sscId = taskBill.getLong("ssccenter.id");
        ParTaskFlowService flowService = new ParTaskFlowServiceImpl();
        Long defId = flowService.findParTaskFlowDef(sscId, billTypeId);
        if (defId == null || defId <= 0L) {
            log.error("CreateParTaskByWorkFlow: no published multi-level flow for bill type " + billTypeId);
            return false;
        }
        List<String> startNodes;
        try {
            startNodes = flowService.getStartNode(defId);
        } catch (Exception e) {
            log.error("CreateParTaskByWorkFlow: reading the start nodes of flow " + defId + " failed", e);
            return false;
        }
        ParTaskFlowInstService instService = new ParTaskFlowInstServiceImpl();
        Long instId = instService.CreateParTaskIns(sscId, billTypeId, billId, defId, wfTaskId);
        if (instId == null || instId <= 0L) {
            return false;
        }
        List<Long> wanted = taskTypeIds == null ? null : Arrays.asList(taskTypeIds);
        ParTaskNodeServiceImpl nodeService = new ParTaskNodeServiceImpl();
        int published = 0;
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("ssc", ParTaskConsumer.QUEUE);
        try {
            for (String startNode : startNodes) {
                long typeId = nodeService.getTaskTypeIdFromNodeDefId(startNode);
                if (wanted != null && !wanted.isEmpty() && !wanted.contains(typeId)) {
                    continue;
                }
                publisher.publish(new ParTaskMessage(sscId, billTypeId, billId, defId, instId, typeId, startNode,
                        wfTaskId));
                published++;
            }
        } finally {
            publisher.close();
        }
        return published > 0;
    }

    /**
     * Creates the task of one flow node; workflowId is the workflow task the flow hangs on.
     */
    public long createNodeTask(long taskTypeID, long billTypeID, String billID, long sscID, String workflowId) {
        this.taskTypeID = taskTypeID;
        this.billTypeID = billTypeID;
        this.billID = billID;
        this.assignID = workflowId;
        this.executeOprt = "";
        this.reverseOprt = "";
        this.isFromExternalSystem = false;
        return super.createTask();
    }

    @Override
    protected void afterPrepareTaskData() {
        this.source = Source.ParTask.getValue();
        this.extenderp = CreateTaskByWorkflow.setExtendErp(this.billTypeID);
        this.billData = BusinessDataServiceHelper.loadSingle(Long.valueOf(this.billID),
                this.billType.getString("bindbill.number"));
        super.doSetApplier();
    }

    @Override
    protected DynamicObject getBillType() {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(this.billTypeID), "task_taskbill");
    }

    @Override
    protected DynamicObject getTaskType() {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(this.taskTypeID), "task_tasktype");
    }
}
