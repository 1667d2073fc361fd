/*
 * Plain bean describing one approval step for display. Every field is a String, ids and the date
 * included, starts as null and is set only through its setter. There is no logic, validation or
 * conversion here, so formatting of ids and dates is up to whoever fills it.
 */
package kd.ssc.task.dto;

/**
 * One approval step of a bill's shared-service history, as returned to the bill's approval record.
 */
public class ApprovalRecordDTO {

    /**
     * Text, not a number, so a missing person stays null rather than 0.
     */
    private String personId;
    private String personName;
    private String personNumber;
    private String userName;
    private String approvalResult;
    private String taskType;
    /**
     * Held as already formatted text; nothing here parses or checks it.
     */
    private String approvalDate;
    private String approvalMessage;
    /**
     * Text, like the decisionValue argument that TaskFacadeImpl.approve receives.
     */
    private String decisionValue;
    private String failedReason;
    private String operationType;
    /**
     * Text, unlike the long task ids used by the task services.
     */
    private String historyTaskId;

    /**
     * Needed alongside the setters for bean-style construction; no fields are filled here.
     */
    public ApprovalRecordDTO() {
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getApprovalResult() {
        return approvalResult;
    }

    public void setApprovalResult(String approvalResult) {
        this.approvalResult = approvalResult;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    public String getApprovalMessage() {
        return approvalMessage;
    }

    public void setApprovalMessage(String approvalMessage) {
        this.approvalMessage = approvalMessage;
    }

    public String getDecisionValue() {
        return decisionValue;
    }

    public void setDecisionValue(String decisionValue) {
        this.decisionValue = decisionValue;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getHistoryTaskId() {
        return historyTaskId;
    }

    public void setHistoryTaskId(String historyTaskId) {
        this.historyTaskId = historyTaskId;
    }
}
