/*
 * Fills in the creation steps for a bill-operation rule: createTask stores the ids and operation
 * numbers, the base createTask loads the bill type and task type from them, and
 * afterPrepareTaskData loads the bill and sets the applier.
 */
package kd.ssc.task.create;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.Source;
import kd.ssc.task.face.ICreateTask4Rule;

/**
 * Creates a task when a bill operation matches a task rule (bill saved, submitted...), and when
 * such a failed creation is compensated.
 */
public class CreateTask4Rule extends AbstractCreateTask implements ICreateTask4Rule {

    private long taskTypeID;

    private long billTypeID;

    @Override
    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
                           String reverseOprtNumber, long taskSubjectID) {
        // These must be set before super.createTask, since getBillType and getTaskType read the
        // two ids and afterPrepareTaskData reads billID.
        this.taskTypeID = taskTypeID;
        this.billTypeID = billTypeID;
        this.billID = billID;
        this.executeOprt = executeOprtNumber;
        this.reverseOprt = reverseOprtNumber;
        this.isFromExternalSystem = false;
        return super.createTask();
    }

    @Override
    protected void afterPrepareTaskData() {
        this.source = Source.BillOperation.getValue();
        this.extenderp = CreateTaskByWorkflow.setExtendErp(this.billTypeID);
        // billID must parse as a long; the entity key comes from the bill type, and doSetApplier
        // reads billData, so it has to run after this load.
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
