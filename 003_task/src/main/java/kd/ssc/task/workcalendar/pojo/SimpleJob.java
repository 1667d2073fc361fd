/*
 * Carries one job's timing inputs: receive, first-receive, completion and state-change timestamps,
 * a tip limit, a task duration, a priority rank and value, and the share center, user group and
 * person ids. Each constructor fills a different subset and leaves the rest null or zero, so a
 * reader must know which construction path built the object before trusting a field. receiveTime
 * and changeTime pass through ObjectCloneUtil.cloneObject in the constructors, in their setters
 * and in their getters. completeTime and firstreceiveTime use it only in the constructors; their
 * getters and setters pass the reference straight through.
 */
package kd.ssc.task.workcalendar.pojo;

import java.math.BigDecimal;
import java.sql.Timestamp;

import kd.ssc.task.util.ObjectCloneUtil;

public class SimpleJob {

	private Timestamp firstreceiveTime;//首次接收时间

	private Timestamp receiveTime;// 接收时间

	private Timestamp completeTime;// 办结时间

	private BigDecimal taskDuration;// 任务时长

	private BigDecimal tipLimit;

	private String jobPriority;// 作业计划的优先级排名

	private BigDecimal priorityValue;// 优先级对应的数值

	private Timestamp changeTime = null;// 状态变更时间

	private long shareCenterId;// 共享中心

	private long userGroupId;// 用户组

	private long personId;// 执行人

	public SimpleJob() {

	}

	/**
	 * Fills the receive time, the change time and the share center. completeTime,
	 * firstreceiveTime, the two priority fields, userGroupId and personId stay unset. tipLimit
	 * comes before taskDuration and both are BigDecimal, so swapped arguments still compile.
	 */
	public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration, Timestamp changeTime,
			long shareCenterId) {
		this.receiveTime = (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
		this.tipLimit = tipLimit;
		this.taskDuration = taskDuration;
		this.changeTime = (Timestamp) ObjectCloneUtil.cloneObject(changeTime);
		this.shareCenterId = shareCenterId;

	}
	/**
	 * Delegates to the four-argument constructor for the common fields, then adds
	 * firstreceiveTime; changeTime is left null on this path.
	 */
	public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration, long shareCenterId,
			Timestamp firstreceiveTime) {
		this(receiveTime, tipLimit, taskDuration, shareCenterId);
		this.firstreceiveTime = (Timestamp) ObjectCloneUtil.cloneObject(firstreceiveTime);

	}
	

	public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration, long shareCenterId) {
		this.receiveTime = (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
		this.tipLimit = tipLimit;
		this.taskDuration = taskDuration;
		this.shareCenterId = shareCenterId;

	}
	

	/**
	 * Delegates to the five-argument constructor that takes a completion time, then sets
	 * firstreceiveTime, so every timestamp except changeTime is filled.
	 */
	public SimpleJob(Timestamp receiveTime, Timestamp completeTime, BigDecimal tipLimit, BigDecimal taskDuration,
			long shareCenterId, Timestamp firstreceiveTime) {
		this(receiveTime, completeTime, tipLimit, taskDuration, shareCenterId);
		this.firstreceiveTime = (Timestamp) ObjectCloneUtil.cloneObject(firstreceiveTime);
	}
	
	/**
	 * For jobs that already have a completion time; changeTime stays null and the priority and
	 * user fields are not set.
	 */
	public SimpleJob(Timestamp receiveTime, Timestamp completeTime, BigDecimal tipLimit, BigDecimal taskDuration,
			long shareCenterId) {
		this.receiveTime = (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
		this.completeTime = (Timestamp) ObjectCloneUtil.cloneObject(completeTime);
		this.tipLimit = tipLimit;
		this.taskDuration = taskDuration;
		this.shareCenterId = shareCenterId;
	}

	/**
	 * The only constructor that sets userGroupId and personId; on every other path both stay 0
	 * unless their setters are called.
	 */
	public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration, Timestamp changeTime,
			long shareCenterId, long userGroupId, long personId) {
		this.receiveTime = (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
		this.tipLimit = tipLimit;
		this.taskDuration = taskDuration;
		this.changeTime = (Timestamp) ObjectCloneUtil.cloneObject(changeTime);
		this.shareCenterId = shareCenterId;
		this.userGroupId = userGroupId;
		this.personId = personId;

	}

	/**
	 * Fills only shareCenterId; every timestamp and BigDecimal field is null until it is set.
	 */
	public SimpleJob(long shareCenterId) {
		this.shareCenterId = shareCenterId;
	}

	/**
	 * The only constructor that sets jobPriority and priorityValue. priorityValue, tipLimit and
	 * taskDuration are three BigDecimal parameters in a row, so a swapped argument still compiles.
	 */
	public SimpleJob(Timestamp receiveTime, String jobPriority, BigDecimal priorityValue, BigDecimal tipLimit,
			BigDecimal taskDuration, Timestamp changeTime, long shareCenterId) {
		this.receiveTime = (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
		this.jobPriority = jobPriority;
		this.tipLimit = tipLimit;
		this.taskDuration = taskDuration;
		this.priorityValue = priorityValue;
		this.changeTime = (Timestamp) ObjectCloneUtil.cloneObject(changeTime);
		this.shareCenterId = shareCenterId;
	}

	/**
	 * @return the receiveTime
	 */
	public Timestamp getReceiveTime() {
		// Hands back the result of ObjectCloneUtil.cloneObject, as the matching setter does on the
		// way in, rather than the stored field itself.
		return (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
	}

	/**
	 * @param receiveTime
	 *            the receiveTime to set
	 */
	public void setReceiveTime(Timestamp receiveTime) {
		this.receiveTime = (Timestamp) ObjectCloneUtil.cloneObject(receiveTime);
	}

	/**
	 * @return the jobPriority
	 */
	public String getJobPriority() {
		return jobPriority;
	}

	/**
	 * @param jobPriority
	 *            the jobPriority to set
	 */
	public void setJobPriority(String jobPriority) {
		this.jobPriority = jobPriority;
	}

	/**
	 * @return the tipLimit
	 */
	public BigDecimal getTipLimit() {
		return tipLimit;
	}

	/**
	 * @param tipLimit
	 *            the tipLimit to set
	 */
	public void setTipLimit(BigDecimal tipLimit) {
		this.tipLimit = tipLimit;
	}

	/**
	 * @return the taskduration
	 */
	public BigDecimal getTaskduration() {
		// The accessor pair is spelled getTaskduration/setTaskduration, which does not follow the
		// field's capitalisation.
		return taskDuration;
	}

	/**
	 * @param taskduration
	 *            the taskduration to set
	 */
	public void setTaskduration(BigDecimal taskduration) {
		this.taskDuration = taskduration;
	}

	/**
	 * @return the priorityValue
	 */
	public BigDecimal getPriorityValue() {
		return priorityValue;
	}

	/**
	 * @return the changeTime
	 */
	public Timestamp getChangeTime() {
		return (Timestamp) ObjectCloneUtil.cloneObject(changeTime);
	}

	/**
	 * @param changeTime
	 *            the changeTime to set
	 */
	public void setChangeTime(Timestamp changeTime) {
		this.changeTime = (Timestamp) ObjectCloneUtil.cloneObject(changeTime);
	}

	/**
	 * @param priorityValue
	 *            the priorityValue to set
	 */
	public void setPriorityValue(BigDecimal priorityValue) {
		this.priorityValue = priorityValue;
	}

	/**
	 * 
	 * 功能：获取 shareCenterId
	 */
	public long getShareCenterId() {
		return shareCenterId;
	}

	/**
	 * 
	 * 功能：设置 shareCenterId
	 */
	public void setShareCenterId(long shareCenterId) {
		this.shareCenterId = shareCenterId;
	}

	/**
	 * 
	 * 功能：获取 userGroupId
	 */
	public long getUserGroupId() {
		return userGroupId;
	}

	/**
	 * 
	 * 功能：设置 userGroupId
	 */
	public void setUserGroupId(long userGroupId) {
		this.userGroupId = userGroupId;
	}

	/**
	 * 
	 * 功能：获取 personId
	 */
	public long getPersonId() {
		return personId;
	}

	/**
	 * 
	 * 功能：设置 personId
	 */
	public void setPersonId(long personId) {
		this.personId = personId;
	}

	/**
	 * Returns the stored field directly, without the ObjectCloneUtil call used for receiveTime and
	 * changeTime, although the constructors pass completeTime through it.
	 */
	public Timestamp getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Timestamp completeTime) {
		this.completeTime = completeTime;
	}

	/**
	 * Like completeTime, the constructors route firstreceiveTime through ObjectCloneUtil, but this
	 * getter and its setter do not.
	 */
	public Timestamp getFirstreceiveTime() {
		return firstreceiveTime;
	}

	public void setFirstreceiveTime(Timestamp firstreceiveTime) {
		this.firstreceiveTime = firstreceiveTime;
	}

}
