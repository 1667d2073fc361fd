package kd.ssc.task.ierp;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.task.bill.TaskBillHandler;
import kd.ssc.task.bill.TaskBillHandlerFactory;
import kd.ssc.task.face.TaskFacade;

/**
 * The task facade of bills that live in this system (external system KDCC). Their bills are shown
 * in their own forms and their workflow is this system's, so approving a task completes the
 * workflow task it hangs on; the operations an external system needs (its view URLs, attachments,
 * assignee changes, flow-back...) have nothing to do here. Subclasses serve external systems.
 */
public class TaskFacadeImpl implements TaskFacade {

    private static final Log log = LogFactory.getLog(TaskFacadeImpl.class);

    /**
     * No external page: the bill is opened in its own form.
     */
    @Override
    public String getEmbedViewUrl(String billId, String taskId, boolean isHis) {
        return null;
    }

    /**
     * Completes the workflow task of the shared-service task: "Consent" when passed, else
     * "Reject", with the opinion, by the handler (userName is the handler's user id; the current
     * user when it is none). A task without a workflow task has nothing to complete.
     */
    @Override
    public boolean approve(long taskId, String userName, boolean isPass, String msg, DynamicObject data, int decision,
                           String decisionValue, boolean isTaskAdministor, IFormView view) throws Exception {
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "id,assignid",
                new QFilter[]{new QFilter("id", "=", taskId)});
        if (task == null) {
            task = QueryServiceHelper.queryOne("task_taskhistory", "id,assignid",
                    new QFilter[]{new QFilter("sourcetaskid", "=", taskId)});
        }
        String assignId = task == null ? null : task.getString("assignid");
        if (assignId == null || assignId.trim().isEmpty() || "0".equals(assignId.trim())) {
            log.info("TaskFacadeImpl.approve: task " + taskId + " has no workflow task");
            return true;
        }
        WorkflowServiceHelper.completeTask(Long.valueOf(assignId.trim()), userId(userName),
                isPass ? "Consent" : "Reject", msg);
        return true;
    }

    @Override
    public boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData,
                           int decision, String decisionValue, boolean isTaskAdministor, IFormView subView,
                           Map<String, Object> paramMap) throws Exception {
        return approve(jobID, handlerID, isPass, messages, bizData, decision, decisionValue, isTaskAdministor, subView);
    }

    @Override
    public boolean embedApprove(long taskId, String userName, boolean isPass, String msg, DynamicObject data,
                                int decision, String decisionValue, boolean isTaskAdministor, IFormView view)
            throws RemoteException {
        try {
            return approve(taskId, userName, isPass, msg, data, decision, decisionValue, isTaskAdministor, view);
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public boolean workDone(String userName, BigInteger billId, String msg) {
        return notExternal("workDone");
    }

    @Override
    public boolean flowBack(BigInteger billId, String userName, String msg, int billDataId, int loginUserId) {
        return notExternal("flowBack");
    }

    @Override
    public boolean discard(BigInteger billId, String userName, String msg) {
        return notExternal("discard");
    }

    @Override
    public boolean pause(BigInteger jobId, String assignId, String userName, String customData) {
        return notExternal("pause");
    }

    /**
     * None: the approval history of a bill of this system is read from its own workflow.
     */
    @Override
    public String getApprovalOpinion(String taskId, String userName, long assignId) throws Exception {
        return null;
    }

    /**
     * None: the attachments are the bill's own.
     */
    @Override
    public Map getAttachment(Map<String, Object> jobMap) {
        return new HashMap<String, Object>(0);
    }

    @Override
    public void synAttachmentToExternal(String billId, long imageId, String sscId, Map<String, Object> attachData) {
        log.info("TaskFacadeImpl.synAttachmentToExternal: bill " + billId + " keeps its attachments in this system");
    }

    @Override
    public void updateAssignmentPerformer(Long assignmentId, String userName, long orgID) throws Exception {
        log.info("TaskFacadeImpl.updateAssignmentPerformer: workflow task " + assignmentId
                + " is assigned by this system's workflow");
    }

    /**
     * None: the flow chart is shown by the workflow of this system.
     */
    @Override
    public String getEmbedWFUrl(Long taskId, boolean isHis) {
        return null;
    }

    /**
     * The external system this facade serves (subclasses name theirs).
     */
    protected String getErpNumber() {
        return "KDCC";
    }

    /**
     * The bill data written back to the external system on approval, as JSON: the bill handler of
     * this facade's system for the task's bound bill validates and packs it; a bill without a
     * handler sends its plain fields. Empty when there is no bill data.
     */
    protected String getBillReturnJson(DynamicObject bizData, String billId, boolean isPass) {
        if (bizData == null) {
            return "";
        }
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "billtype.bindbill.number bindbill",
                new QFilter[]{new QFilter("billid", "=", billId)});
        TaskBillHandler handler = null;
        if (task != null) {
            try {
                handler = TaskBillHandlerFactory.getBillHandlerFactory(getErpNumber(), task.getString("bindbill"));
            } catch (KDException e) {
                log.info("TaskFacadeImpl.getBillReturnJson: " + e.getMessage());
            }
        }
        if (handler != null) {
            handler.validate(bizData, isPass);
            return SerializationUtils.toJsonString(handler.pack(bizData, isPass));
        }
        Map<String, Object> plain = new HashMap<>(32);
        for (IDataEntityProperty prop : bizData.getDataEntityType().getProperties()) {
            Object value = bizData.get(prop.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Iterable) {
                continue;
            }
            plain.put(prop.getName(), value);
        }
        return SerializationUtils.toJsonString(plain);
    }

    private static boolean notExternal(String operation) {
        log.info("TaskFacadeImpl." + operation + ": only bills of an external system have it");
        return false;
    }

    private static Long userId(String userName) {
        try {
            return Long.valueOf(userName.trim());
        } catch (RuntimeException e) {
            return RequestContext.get().getCurrUserId();
        }
    }
}
