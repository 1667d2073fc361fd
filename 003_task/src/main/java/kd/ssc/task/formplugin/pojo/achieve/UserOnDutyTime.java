/*
 * Plain record of one user's duty figures in a group and an ssc for a date. The duty, over and
 * leave times are floats, and WorkDay and dutytimeBitSet are strings. The id fields are boxed
 * Longs and default to null, while the float times default to 0.
 */
package kd.ssc.task.formplugin.pojo.achieve;

import java.util.Date;

public class UserOnDutyTime {
	private Long sscId;
	private Long userId;
	private Long groupId;
	private Date date;
	/**
	 * The field name starts with a capital letter, so setWorkDay assigns it without this; the
	 * accessors are named getWorkDay and setWorkDay regardless.
	 */
	private String WorkDay;
	private float dutytime;
	private float overtime;
	private float leavetime;
	private String dutytimeBitSet;

	public Long getSscId() {
		return sscId;
	}

	public void setSscId(Long sscId) {
		this.sscId = sscId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getWorkDay() {
		return WorkDay;
	}

	public void setWorkDay(String workDay) {
		WorkDay = workDay;
	}

	public float getDutytime() {
		return dutytime;
	}

	public void setDutytime(float dutytime) {
		this.dutytime = dutytime;
	}

	public float getOvertime() {
		return overtime;
	}

	public void setOvertime(float overtime) {
		this.overtime = overtime;
	}

	public float getLeavetime() {
		return leavetime;
	}

	public void setLeavetime(float leavetime) {
		this.leavetime = leavetime;
	}

	public String getDutytimeBitSet() {
		return dutytimeBitSet;
	}

	public void setDutytimeBitSet(String dutytimeBitSet) {
		this.dutytimeBitSet = dutytimeBitSet;
	}
}
