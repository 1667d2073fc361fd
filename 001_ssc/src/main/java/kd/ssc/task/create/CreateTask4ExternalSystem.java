package kd.ssc.task.create;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.Source;
import kd.ssc.task.face.ICreateTask4ExternalSystem;

/**
 * Creates a task for a bill that lives in an external business system. The system hands in the
 * parameters: taskTypeId, billTypeId, billId, billNumber, applier (the external user as a map,
 * resolved through getBaseData), billData (the business bill: field to value, a reference as the
 * system's value map of id, number and name, an entry as a list of such maps) and, for a workflow
 * task, taskId (a map of assignId and procinstId, read by the subclass).
 */
public class CreateTask4ExternalSystem extends AbstractCreateTask implements ICreateTask4ExternalSystem {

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
        Object billValues = this.param.get("billData");
        if (billValues instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> billMap = (Map<String, Object>) billValues;
            // the bill is of the bind bill's type; its references are resolved to local base data
            ORM orm = ORM.create();
            this.billData = orm.newDynamicObject(this.billType.getDynamicObject("bindbill").getString("number"));
            fillBill(orm, this.billData, billMap);
        }
    }

    @SuppressWarnings("unchecked")
    private void fillBill(ORM orm, DynamicObject bill, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            String field = value.getKey();
            if (value.getValue() instanceof List) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(field);
                for (Object row : (List<Object>) value.getValue()) {
                    fillBill(orm, rows.addNew(), (Map<String, Object>) row);
                }
            } else if (value.getValue() instanceof Map) {
                IDataEntityProperty property = bill.getDynamicObjectType().getProperty(field);
                if (property instanceof BasedataProp) {
                    bill.set(field, getBaseData(orm, ((BasedataProp) property).getBaseEntityId(),
                            (Map<String, Object>) value.getValue()));
                }
            } else {
                bill.set(field, value.getValue());
            }
        }
    }

    @Override
    protected void packTask() {
        super.packTask();
        Object billNumber = this.param.get("billNumber");
        if (billNumber != null) {
            this.task.set("billnumber", String.valueOf(billNumber));
            this.task.set("subject", this.billType.getString("name") + " " + billNumber);
        }
        if (this.billData != null) {
            // the bill serialized as the approval page stores it, where the bill handlers read it
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(this.billData.getDynamicObjectType());
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            this.task.set("bizdata_tag", jser.serializeToString(this.billData, null));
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
