package kd.ssc.task.create;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;

/**
 * Creates one shared-service task (task_task) for a bill. The steps are fixed here and the ways
 * of creating a task (workflow, bill operation rule, multi-level flow, external system) fill them
 * in: prepareTaskData loads the bill type and task type and lets the subclass load the bill
 * (afterPrepareTaskData), packTask builds the task from them, beforeSaveTask may veto it, and
 * afterCreateTask runs once it is saved.
 */
public abstract class AbstractCreateTask {

    private static final Log log = LogFactory.getLog(AbstractCreateTask.class);

    /** Bill id of the business bill the task is created for. */
    protected String billID;

    /** Operation number run on the bill when the task is approved, and its reverse. */
    protected String executeOprt;

    protected String reverseOprt;

    protected boolean isFromExternalSystem;

    /** How the task came about, a kd.ssc.enums.Source value. */
    protected int source;

    /** The external business system (bas_extenderp) the bill comes from. */
    protected DynamicObject extenderp;

    /** The business bill. */
    protected DynamicObject billData;

    /** The bill type (task_taskbill) and the task type (task_tasktype). */
    protected DynamicObject billType;

    protected DynamicObject taskType;

    /** Workflow task and process instance the task hangs on, when created from a workflow. */
    protected String assignID;

    protected String procinstID;

    /** Who applied for the bill: the applier of the bill, else its creator, else the current user. */
    protected Object applier;

    /** Parameters handed in by an external system. */
    protected Map<String, Object> param = new HashMap<>(16);

    /** The task being created; its id is set once it is saved. */
    protected DynamicObject task;

    /**
     * Creates and saves the task; returns its id, or 0 when beforeSaveTask refused it.
     */
    protected long createTask() {
        prepareTaskData();
        packTask();
        if (!beforeSaveTask(this.task)) {
            log.info("AbstractCreateTask: task not saved for bill " + billID);
            return 0L;
        }
        SaveServiceHelper.save(new DynamicObject[]{this.task});
        afterCreateTask();
        return this.task.getLong("id");
    }

    /**
     * Loads the bill type and the task type, then lets the subclass load the bill.
     */
    protected void prepareTaskData() {
        this.billType = getBillType();
        if (this.billType == null) {
            throw new KDException(new ErrorCode("fi.ssc.billTypeEmpty",
                    ResManager.loadKDString("业务单据类型不存在", "AbstractCreateTask_0", "ssc-task-common", new Object[0])),
                    new Object[0]);
        }
        this.taskType = getTaskType();
        if (this.taskType == null) {
            throw new KDException(new ErrorCode("fi.ssc.taskTypeEmpty",
                    ResManager.loadKDString("任务类型不存在", "AbstractCreateTask_1", "ssc-task-common", new Object[0])),
                    new Object[0]);
        }
        afterPrepareTaskData();
    }

    /**
     * Builds the task: bill, bill type, task type, shared service centre, organisation, applier
     * and subject, waiting to be distributed (or for its images, when the bill type needs them).
     */
    protected void packTask() {
        Date now = new Date();
        String billNumber = this.billData == null ? "" : getBillNumber(this.billData);
        DynamicObject newTask = BusinessDataServiceHelper.newDynamicObject("task_task");
        newTask.set("billid", this.billID);
        newTask.set("billnumber", billNumber);
        newTask.set("billtype", this.billType.getPkValue());
        newTask.set("tasktypeid", this.taskType.getPkValue());
        newTask.set("sscid", getSscId());
        newTask.set("orgid", getBillOrg());
        newTask.set("creator", this.applier);
        newTask.set("subject", this.billType.getString("name") + " " + billNumber);
        // imageok: the bill's image is uploaded (0 to upload, 1 uploaded). A bill type that needs
        // images waits for them before the task can be distributed.
        boolean imageUploaded = QueryServiceHelper.exists("task_billimagemap", new QFilter[]{
                new QFilter("billid", "=", this.billID), new QFilter("imagestate", "in", new String[]{"2", "4"})});
        boolean waitImage = hasProperty(this.billType, "isneedimage") && this.billType.getBoolean("isneedimage")
                && !imageUploaded;
        newTask.set("state", waitImage ? TaskStateEnum.TO_UPLOAD_IMAGE.getValue() : TaskStateEnum.TO_BE_DIS.getValue());
        newTask.set("pooltype", waitImage ? TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue() : TaskPoolTypeEnum.TO_BE_DIS.getValue());
        newTask.set("imageok", imageUploaded);
        newTask.set("source", this.source);
        newTask.set("assignid", this.assignID);
        newTask.set("procinstid", this.procinstID);
        newTask.set("executeoprtnumber", this.executeOprt);
        newTask.set("reverseoprtnumber", this.reverseOprt);
        newTask.set("createtime", now);
        newTask.set("taskcreatetime", now);
        newTask.set("receivetime", now);
        newTask.set("applytime", now);
        this.task = newTask;
    }

    /**
     * Sets the applier from the bill: its applier field, else its creator, else the current user.
     */
    protected void doSetApplier() {
        Object found = null;
        if (this.billData != null) {
            for (String field : new String[]{"applier", "creator"}) {
                if (hasProperty(this.billData, field) && this.billData.get(field) != null) {
                    found = this.billData.get(field);
                    break;
                }
            }
        }
        if (found instanceof DynamicObject) {
            found = ((DynamicObject) found).getPkValue();
        }
        this.applier = found != null ? found : RequestContext.get().getCurrUserId();
    }

    /**
     * The bill number: billno, else number; empty when the bill has neither.
     */
    protected String getBillNumber(DynamicObject bill) {
        if (bill == null) {
            return "";
        }
        for (String field : new String[]{"billno", "number"}) {
            if (hasProperty(bill, field) && bill.get(field) != null) {
                return bill.getString(field);
            }
        }
        return "";
    }

    /**
     * Veto before the task is saved; true saves it.
     */
    protected boolean beforeSaveTask(DynamicObject task) {
        return task != null;
    }

    /**
     * Runs once the task is saved.
     */
    protected void afterCreateTask() {
        log.info("AbstractCreateTask: task " + this.task.getLong("id") + " created for bill " + billID);
    }

    protected abstract void afterPrepareTaskData();

    protected abstract DynamicObject getBillType();

    protected abstract DynamicObject getTaskType();

    private Object getSscId() {
        DynamicObject ssc = this.billType.getDynamicObject("ssccenter");
        return ssc == null ? 0L : ssc.getPkValue();
    }

    /**
     * The bill's organisation: its org field, else its company or cost company.
     */
    private Object getBillOrg() {
        if (this.billData == null) {
            return 0L;
        }
        for (String field : new String[]{"org", "company", "costcompany"}) {
            if (hasProperty(this.billData, field) && this.billData.get(field) != null) {
                Object org = this.billData.get(field);
                return org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            }
        }
        return 0L;
    }

    private static boolean hasProperty(DynamicObject obj, String name) {
        return obj.getDataEntityType().getProperties().containsKey(name);
    }
}
