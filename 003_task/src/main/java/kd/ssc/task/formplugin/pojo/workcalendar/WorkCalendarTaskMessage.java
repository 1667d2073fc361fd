/*
 * Serializable message describing one work-calendar recalculation request. The centre and group
 * ids travel as text, while the user ids are longs. The full constructor routes userIds through
 * setUserIds, so both ways of building the object store a private copy and never keep null.
 * toString prints every field.
 */
package kd.ssc.task.formplugin.pojo.workcalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 工作日历同步消息：哪个共享中心、哪个用户组的哪些用户，在哪段日期内重算每日工作时段。
 * type 指明改动来自哪一级日历："ssc"（共享中心）、"usergroup"（用户组）或 "user"（个人）。
 * 起止日期可为空：开始为空取当天，结束为空取共享中心日历的最后一天。
 * 消息经队列以 JSON 往返，所以保留无参构造和全部 getter/setter。
 */
public class WorkCalendarTaskMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Ids are strings, so an empty or non-numeric value is not rejected here.
	 */
	private String sscId;
	private String userGroupId;
	private List<Long> userIds = new ArrayList<Long>();
	private Date startDate;
	private Date endDate;
	private String type;

	public WorkCalendarTaskMessage() {
	}

	public WorkCalendarTaskMessage(String sscId, String userGroupId, List<Long> userIds, Date startDate, Date endDate,
			String type) {
		this.sscId = sscId;
		this.userGroupId = userGroupId;
		// Going through the setter, rather than assigning directly, keeps the copy and null rule
		// in one place; a direct assignment would store the caller's list or a null.
		setUserIds(userIds);
		this.startDate = startDate;
		this.endDate = endDate;
		this.type = type;
	}

	public String getSscId() {
		return sscId;
	}

	public void setSscId(String sscId) {
		this.sscId = sscId;
	}

	public String getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(String userGroupId) {
		this.userGroupId = userGroupId;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	/**
	 * Copies the list, so a caller's immutable list (e.g. Collections.singletonList) stays untouched.
	 */
	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds == null ? new ArrayList<Long>() : new ArrayList<Long>(userIds);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Dates print through Date.toString, in the JVM's default time zone.
		return "WorkCalendarTaskMessage{sscId=" + sscId + ", userGroupId=" + userGroupId + ", userIds=" + userIds
				+ ", startDate=" + startDate + ", endDate=" + endDate + ", type=" + type + '}';
	}
}
