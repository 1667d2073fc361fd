/*
 * Identifies a work-period entry by ssc id, user group, user and month of year, and holds the
 * monthly work period as a string. usergroup and user are typed Object, so any value can be stored
 * in them.
 */
package kd.ssc.task.formplugin.pojo.workcalendar;

public class UserWorkPeriod {
	private String sscId;
	private Object usergroup;
	private Object user;
	private String monthofyear;
	private String monthlyworkperiod;

	public UserWorkPeriod() {
	}

	/**
	 * Leaves monthlyworkperiod null; it is filled only through setMonthlyworkperiod.
	 */
	public UserWorkPeriod(String sscId, Object usergroup, Object user, String monthofyear) {
		this.sscId = sscId;
		this.usergroup = usergroup;
		this.user = user;
		this.monthofyear = monthofyear;
	}

	public String getSscId() {
		return sscId;
	}

	public void setSscId(String sscId) {
		this.sscId = sscId;
	}

	public Object getUsergroup() {
		return usergroup;
	}

	public void setUsergroup(Object usergroup) {
		this.usergroup = usergroup;
	}

	public Object getUser() {
		return user;
	}

	public void setUser(Object user) {
		this.user = user;
	}

	public String getMonthofyear() {
		return monthofyear;
	}

	public void setMonthofyear(String monthofyear) {
		this.monthofyear = monthofyear;
	}

	public String getMonthlyworkperiod() {
		return monthlyworkperiod;
	}

	public void setMonthlyworkperiod(String monthlyworkperiod) {
		this.monthlyworkperiod = monthlyworkperiod;
	}
}
