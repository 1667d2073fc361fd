package kd.ssc.task.create;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.Source;

/**
 * Creates a task for a bill that lives in an external business system. The system hands in the
 * parameters: taskTypeId, billTypeId, billId, billNumber, applier (the external user as a map,
 * resolved through getBaseData) and, for a workflow task, taskId (a map of assignId and
 * procinstId, read by the subclass).
 */
public class CreateTask4ExternalSystem extends AbstractCreateTask {

    private long taskTypeID;

    private long billTypeID;

    /**
     * Creates the task from the parameters; returns its id.
     */
    public long createTask(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>(16) : param;
        this.taskTypeID = toLong(this.param.get("taskTypeId"));
        this.billTypeID = toLong(this.param.get("billTypeId"));
        this.billID = this.param.get("billId") == null ? null : String.valueOf(this.param.get("billId"));
        this.executeOprt = (String) this.param.get("executeOprtNumber");
        this.reverseOprt = (String) this.param.get("reverseOprtNumber");
        this.isFromExternalSystem = true;
        return super.createTask();
    }

    @Override
    protected void afterPrepareTaskData() {
        this.source = Source.ExternalSystem.getValue();
        this.extenderp = this.billType.getDynamicObject("externalerp");
        Object applierValue = this.param.get("applier");
        DynamicObject user = null;
        if (applierValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> applierMap = (Map<String, Object>) applierValue;
            user = getBaseData(ORM.create(), "bos_user", applierMap);
        }
        this.applier = user != null ? user.getPkValue() : RequestContext.get().getCurrUserId();
    }

    @Override
    protected void packTask() {
        super.packTask();
        Object billNumber = this.param.get("billNumber");
        if (billNumber != null) {
            this.task.set("billnumber", String.valueOf(billNumber));
            this.task.set("subject", this.billType.getString("name") + " " + billNumber);
        }
    }

    /**
     * The local base data row the external value stands for, found by its number; null when there
     * is none. Subclasses map the data of their system.
     */
    public DynamicObject getBaseData(ORM orm, String entityKey, Map<String, Object> orginValue) {
        if (orginValue == null || orginValue.get("number") == null) {
            return null;
        }
        return orm.queryOne(entityKey, new QFilter[]{new QFilter("number", "=", orginValue.get("number"))});
    }

    @Override
    protected DynamicObject getBillType() {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(this.billTypeID), "task_taskbill");
    }

    @Override
    protected DynamicObject getTaskType() {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(this.taskTypeID), "task_tasktype");
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
