/*
 * Reports the result of a task state change, keyed by an operation key. It holds an overall
 * success flag, the number of tasks completed and failed, and an error message. Until set, the
 * counts are 0 and the flag is false.
 */
package kd.ssc.task.formplugin.pojo;

public class TaskStateChangeResult {

	private String opKey;
	/**
	 * The field is named isSuccess but is read through isSuccess() and written through
	 * setSuccess().
	 */
	private boolean isSuccess;
	private int completedNum;
	private int failedNum;
	private String errorMsg;

	public String getOpKey() {
		return opKey;
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public int getCompletedNum() {
		return completedNum;
	}

	public void setCompletedNum(int completedNum) {
		this.completedNum = completedNum;
	}

	public int getFailedNum() {
		return failedNum;
	}

	public void setFailedNum(int failedNum) {
		this.failedNum = failedNum;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
