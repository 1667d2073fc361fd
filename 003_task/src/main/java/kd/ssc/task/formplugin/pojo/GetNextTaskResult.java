/*
 * Carries the result of fetching a next task: a success flag, the task as a DynamicObject, and a
 * message. Until the setters are called, success is false and the other two are null.
 */
package kd.ssc.task.formplugin.pojo;

import kd.bos.dataentity.entity.DynamicObject;

public class GetNextTaskResult {
	private boolean success;
	private DynamicObject resTask;
	private String msg;

	public boolean isSuccess() {
		return success;

	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public DynamicObject getResTask() {
		return resTask;
	}

	public void setResTask(DynamicObject resTask) {
		this.resTask = resTask;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
