/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String activityId;
    private String activityName;
    private String assignee;
    private String result;
    private String state;
    private String time;
    private String message;

    public String getActivityId() { return activityId; }
    public void setActivityId(String activityId) { this.activityId = activityId; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
    public String getAssignee() { return assignee; }
    public void setAssignee(String assignee) { this.assignee = assignee; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String toString() {
        return activityName + "/" + assignee + "/" + result + "@" + time;
    }
}
