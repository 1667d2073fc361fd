package kd.ssc.task.formplugin.pojo.workcalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One user's working day while a work calendar is turned into work periods. Periods are kept as
 * text "HHmm-HHmm" (personal ones prefixed with their time type, "type:HHmm-HHmm"):
 * sscData holds the centre's periods, workPeriod the periods in force (the centre's, or the
 * group's when the group has its own calendar), userData the personal changes. timeMin and
 * timeMax (HHmm as a number) bound the widest range of the day.
 */
public class UserWorkInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> workPeriod = new ArrayList<String>(4);
	private List<String> userData = new ArrayList<String>(4);
	private List<String> sscData = new ArrayList<String>(4);
	private int timeMin;
	private int timeMax;

	public List<String> getWorkPeriod() {
		return workPeriod;
	}

	public void setWorkPeriod(List<String> workPeriod) {
		this.workPeriod = workPeriod == null ? new ArrayList<String>(4) : workPeriod;
	}

	public List<String> getUserData() {
		return userData;
	}

	public void setUserData(List<String> userData) {
		this.userData = userData == null ? new ArrayList<String>(4) : userData;
	}

	public List<String> getSscData() {
		return sscData;
	}

	public void setSscData(List<String> sscData) {
		this.sscData = sscData == null ? new ArrayList<String>(4) : sscData;
	}

	public int getTimeMin() {
		return timeMin;
	}

	public void setTimeMin(int timeMin) {
		this.timeMin = timeMin;
	}

	public int getTimeMax() {
		return timeMax;
	}

	public void setTimeMax(int timeMax) {
		this.timeMax = timeMax;
	}
}
