/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.task;

public class ThirdCommentInfo {
    private Long id;
    private Long taskId;
    private Long userId;
    private long auditTime;
    private String sourceSystem;
    private String resultNumber;
    private String resultName;
    private String decisiontype;
    private String auditMesssage;
    private String businesskey;
    private String subactivityName;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public long getAuditTime() { return auditTime; }
    public void setAuditTime(long auditTime) { this.auditTime = auditTime; }
    public String getSourceSystem() { return sourceSystem; }
    public void setSourceSystem(String sourceSystem) { this.sourceSystem = sourceSystem; }
    public String getResultNumber() { return resultNumber; }
    public void setResultNumber(String resultNumber) { this.resultNumber = resultNumber; }
    public String getResultName() { return resultName; }
    public void setResultName(String resultName) { this.resultName = resultName; }
    public String getDecisiontype() { return decisiontype; }
    public void setDecisiontype(String decisiontype) { this.decisiontype = decisiontype; }
    public String getAuditMesssage() { return auditMesssage; }
    public void setAuditMesssage(String auditMesssage) { this.auditMesssage = auditMesssage; }
    public String getBusinesskey() { return businesskey; }
    public void setBusinesskey(String businesskey) { this.businesskey = businesskey; }
    public String getSubactivityName() { return subactivityName; }
    public void setSubactivityName(String subactivityName) { this.subactivityName = subactivityName; }
}
