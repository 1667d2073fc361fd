/*
 * Mutable holder for one task audit record: task id and type, bill id, workflow id, a numeric
 * person id, handling date, task state and audit message. Fields start as null and are filled
 * through the setters. toString prints every field and quotes the three string fields.
 */
package kd.ssc.task.dto;

import java.util.Date;

public class AuditRecordDTO {
    private Long taskId;
    private String taskType;
    private Long billId;
    private Long workflowId;
    /**
     * Holds a numeric id rather than a name.
     */
    private Long person;
    /**
     * The Date is kept by reference, so the caller and this object share one instance.
     */
    private Date dealDate;

    private String taskState;
    private String auditMsg;

    public Long getTaskId() {
        return this.taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return this.taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getBillId() {
        return this.billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getWorkflowId() {
        return this.workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public Long getPerson() {
        return this.person;
    }

    public void setPerson(Long person) {
        this.person = person;
    }

    public Date getDealDate() {
        return this.dealDate;
    }

    public void setDealDate(Date dealDate) {
        this.dealDate = dealDate;
    }

    public String getTaskState() {
        return this.taskState;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }

    public String getAuditMsg() {
        return this.auditMsg;
    }

    public void setAuditMsg(String auditMsg) {
        this.auditMsg = auditMsg;
    }

    @Override
    public String toString() {
        // Null fields print as the word null.
        return "AuditRecordDTO{" +
                "taskId=" + taskId +
                ", taskType='" + taskType + '\'' +
                ", billId=" + billId +
                ", workflowId=" + workflowId +
                ", person=" + person +
                ", dealDate=" + dealDate +
                ", taskState='" + taskState + '\'' +
                ", auditMsg='" + auditMsg + '\'' +
                '}';
    }
}
