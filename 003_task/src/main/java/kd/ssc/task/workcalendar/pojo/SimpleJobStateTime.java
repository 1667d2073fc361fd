package kd.ssc.task.workcalendar.pojo;

import java.sql.Timestamp;

import kd.ssc.task.util.ObjectCloneUtil;

/**
 * One job state transition. changeTime is cloned on every way in and out, so the stored Timestamp
 * is never shared with callers.
 */
public class SimpleJobStateTime {
	private Timestamp changeTime;// 状态变更时间
	
	private String oldJobState;
	
	private String newJobState;

	public SimpleJobStateTime() {
		
	}
	
	public SimpleJobStateTime(Timestamp changeTime, String oldJobState,
			String newJobState) {
		this.changeTime = (Timestamp)ObjectCloneUtil.cloneObject(changeTime);
		this.oldJobState = oldJobState;
		this.newJobState = newJobState;
	}

	/**
	 * @return the changeTime
	 */
	public Timestamp getChangeTime() {
		return (Timestamp)ObjectCloneUtil.cloneObject(changeTime);
	}

	/**
	 * @param changeTime the changeTime to set
	 */
	public void setChangeTime(Timestamp changeTime) {
		this.changeTime = (Timestamp)ObjectCloneUtil.cloneObject(changeTime);
	}

	/**
	 * @return the oldJobState
	 */
	public String getOldJobState() {
		return oldJobState;
	}

	/**
	 * @param oldJobState the oldJobState to set
	 */
	public void setOldJobState(String oldJobState) {
		this.oldJobState = oldJobState;
	}

	/**
	 * @return the newJobState
	 */
	public String getNewJobState() {
		return newJobState;
	}

	/**
	 * @param newJobState the newJobState to set
	 */
	public void setNewJobState(String newJobState) {
		this.newJobState = newJobState;
	}
	
	
}
