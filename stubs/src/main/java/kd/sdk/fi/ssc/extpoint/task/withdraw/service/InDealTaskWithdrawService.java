/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.task.withdraw.service;

public interface InDealTaskWithdrawService {
    boolean withdraw(String billId, String wfTaskId);
}
