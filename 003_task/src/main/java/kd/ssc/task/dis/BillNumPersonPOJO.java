/*
 * Holds one assignment record for a bill: which executor and user group handle it, the task type,
 * when the task finished and its auto-processing result. The five-argument constructor leaves
 * billId and autoProcessResult null, and the seven-argument one sets every field. The getters and
 * setters read and write each field with no checks.
 */
package kd.ssc.task.dis;

import java.util.Date;

/**
 * 用户同一单据此单据当前分配任务
 *
 */
public class BillNumPersonPOJO {

	/**
	 * Holds the bill number, which is null only when null is passed in.
	 */
	private String billNumber = null;
	/**
	 * Set only by the seven-argument constructor or by setBillId.
	 */
	private String billId;
	private long taskTypeId;
	/**
	 * 任务执行者id
	 */
	private long person;
	/**
	 * 用户组id
	 */
	private long usergroup;
	/**
	 * 任务结束时间
	 */
	private Date finishTime = null;

	/**
	 * 自动处理结果
	 */
	private String autoProcessResult;

	/**
	 * Used when only the bill number is known; billId and autoProcessResult stay null. Its
	 * argument order differs from the other constructor's.
	 */
	public BillNumPersonPOJO(String billNumber, long person, Date finishTime, long usergroup, long taskTypeId) {

		this.billNumber = billNumber;
		this.person = person;
		this.finishTime = finishTime;
		this.usergroup = usergroup;
		this.taskTypeId = taskTypeId;
	}

	public BillNumPersonPOJO(String billNumber, String billId,
							 long person, Date finishTime, long usergroup, long taskTypeId, String autoProcessResult) {
		this.billNumber = billNumber;
		this.billId = billId;
		this.taskTypeId = taskTypeId;
		this.person = person;
		this.usergroup = usergroup;
		this.finishTime = finishTime;
		this.autoProcessResult = autoProcessResult;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public long getPerson() {
		return person;
	}

	public void setPerson(long person) {
		this.person = person;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}

	public long getUsergroup() {
		return usergroup;
	}

	public void setUsergroup(long usergroup) {
		this.usergroup = usergroup;
	}

	public long getTaskTypeId() {
		return taskTypeId;
	}

	public void setTaskTypeId(long taskTypeId) {
		this.taskTypeId = taskTypeId;
	}

	public String getAutoProcessResult() {
		return autoProcessResult;
	}

	public void setAutoProcessResult(String autoProcessResult) {
		this.autoProcessResult = autoProcessResult;
	}

	
	
}
