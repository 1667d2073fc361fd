/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.task.withdraw.service;

public interface TaskWithdrawService {
    boolean canWithdraw(String billId, String entityNumber, long workFlowId);
}
