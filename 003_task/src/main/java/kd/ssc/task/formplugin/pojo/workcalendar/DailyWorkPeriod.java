/*
 * Serializable holder of a day number and that day's list of work periods, with each period a map
 * from String keys to Integer values. Both the constructor and the setter keep the given list
 * reference.
 */
package kd.ssc.task.formplugin.pojo.workcalendar;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DailyWorkPeriod implements Serializable{
	private static final long serialVersionUID = 1L;
	private int day;
	private List<Map<String,Integer>> workPeriods;

	public DailyWorkPeriod() {
	}

	public DailyWorkPeriod(int day, List<Map<String, Integer>> workPeriods) {
		this.day = day;
		this.workPeriods = workPeriods;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public List<Map<String, Integer>> getWorkPeriods() {
		return workPeriods;
	}

	public void setWorkPeriods(List<Map<String, Integer>> workPeriods) {
		this.workPeriods = workPeriods;
	}
}
