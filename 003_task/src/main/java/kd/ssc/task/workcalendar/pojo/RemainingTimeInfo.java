package kd.ssc.task.workcalendar.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable holder of time amounts for one task. Every BigDecimal starts at 0.00 (scale 2), so
 * getters return zero rather than null until a setter replaces the value; setters store the
 * reference as given, including null.
 */
public class RemainingTimeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 剩余提醒时间
	 */
	private BigDecimal reminderTime = new BigDecimal("0.00");
	/**
	 * 剩余预期时间
	 */
	private BigDecimal waitTime = new BigDecimal("0.00");
	/**
	 * 预期时长
	 */
	private BigDecimal tipLimit = new BigDecimal("0.00");

	/**
	 * 暂停的等待时间
	 */
	private BigDecimal pauseWaitTimes = new BigDecimal("0.00");
	
	//指定责任人后的等待时间
	private BigDecimal reScanWaitTime = new BigDecimal("0.00");
	
	/**
	 * 实际花费工作时长
	 */
	private BigDecimal costWorkTime = new BigDecimal("0.00");
	
	/*
	 * 首次接收起花费的工作时长
	 */
	private BigDecimal firstCostWorkTime = new BigDecimal("0.00");

	/**
	 * @return the pauseWaitTimes
	 */
	public BigDecimal getPauseWaitTimes() {
		return pauseWaitTimes;
	}

	/**
	 * @param pauseWaitTimes
	 *            the pauseWaitTimes to set
	 */
	public void setPauseWaitTimes(BigDecimal pauseWaitTimes) {
		this.pauseWaitTimes = pauseWaitTimes;
	}

	public BigDecimal getReScanWaitTime() {
		return reScanWaitTime;
	}

	public void setReScanWaitTime(BigDecimal rescanWaitTime) {
		this.reScanWaitTime = rescanWaitTime;
	}

	/**
	 * @return the costWorkTime
	 */
	public BigDecimal getCostWorkTime() {
		return costWorkTime;
	}

	/**
	 * @param costWorkTime
	 *            the costWorkTime to set
	 */
	public void setCostWorkTime(BigDecimal costWorkTime) {
		this.costWorkTime = costWorkTime;
	}

	/**
	 * Unlike the BigDecimal fields, this has no default and stays null until set.
	 */
	private String expireState;

	/**
	 * @return the reminderTime
	 */
	public BigDecimal getReminderTime() {
		return reminderTime;
	}

	/**
	 * @param reminderTime
	 *            the reminderTime to set
	 */
	public void setReminderTime(BigDecimal reminderTime) {
		this.reminderTime = reminderTime;
	}

	/**
	 * @return the waitTime
	 */
	public BigDecimal getWaitTime() {
		return waitTime;
	}

	/**
	 * @param waitTime
	 *            the waitTime to set
	 */
	public void setWaitTime(BigDecimal waitTime) {
		this.waitTime = waitTime;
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

	public String getExpireState() {
		return expireState;
	}

	public void setExpireState(String expireState) {
		this.expireState = expireState;
	}

	/**
	 * Kept apart from costWorkTime so time counted from the first receipt can differ from time
	 * counted from the latest receipt.
	 */
	public BigDecimal getFirstCostWorkTime() {
		return firstCostWorkTime;
	}

	public void setFirstCostWorkTime(BigDecimal firstCostWorkTime) {
		this.firstCostWorkTime = firstCostWorkTime;
	}

}
