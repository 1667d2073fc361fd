/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getActivityName();

    String getAssignee();

    String getResult();

    void setResult(String result);

    String getState();

    String getTime();
}
