/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public interface IWorkflowPlugin {
    default IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
        return item;
    }
}
