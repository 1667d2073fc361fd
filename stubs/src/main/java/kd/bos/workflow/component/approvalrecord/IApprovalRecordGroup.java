/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    List<IApprovalRecordItem> getChildren();
}
