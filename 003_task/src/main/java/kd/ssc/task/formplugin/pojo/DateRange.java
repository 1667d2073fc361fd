/*
 * Holds a start and an end date. Every getter and setter passes the Date through
 * ObjectCloneUtil.cloneObject instead of handing the reference straight through, and nothing
 * checks that start comes before end.
 */
package kd.ssc.task.formplugin.pojo;

import java.util.Date;

import kd.ssc.task.util.ObjectCloneUtil;

public class DateRange {
	private Date startDate;
	private Date endDate;

	public Date getStartDate() {
		return ObjectCloneUtil.cloneObject(startDate);
	}

	public void setStartDate(Date startDate) {
		this.startDate = ObjectCloneUtil.cloneObject(startDate);
	}

	public Date getEndDate() {
		return ObjectCloneUtil.cloneObject(endDate);
	}

	public void setEndDate(Date endDate) {
		this.endDate = ObjectCloneUtil.cloneObject(endDate);
	}
}
