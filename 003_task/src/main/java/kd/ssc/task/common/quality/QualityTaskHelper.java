/*
 * Moves a finished quality-check task from "task_task" to "task_taskhistory" and points its
 * dependent records at the new history row. saveQualityHistoryTask runs the steps in order: insert
 * the history copy, repoint message records and attachments through a shared change map holding
 * "newtaskid", move pending records through TaskQcPendingRecordHelper, then delete the source
 * task. The history id must exist before anything is repointed. The delete comes last so the
 * source row is still there to copy from. Both the copy and the delete look up the task with a
 * pool-type filter of COMPLETE, so only a task in the complete pool is read or removed.
 */
package kd.ssc.task.common.quality;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;

public class QualityTaskHelper {
	/**
	 * 保存已完成的质检任务到历史，返回历史任务ID
	 * @param taskId
	 */
	public static Object saveQualityHistoryTask(long taskId) {
		Object newTaskId = insertQualityTaskHistory(taskId);
		if (newTaskId == null) {
			return null;
		}
		// The two update methods read the new id from this map under "newtaskid", so the key must
		// match theirs.
		Map<String, Object> changeData = new HashMap<String, Object>();
		changeData.put("newtaskid", newTaskId);
		updateMessageRecord(taskId, changeData);
		updateAttachmentsRecord(taskId, changeData);
		// The cast requires the saved history primary key to be a Long.
		TaskQcPendingRecordHelper.updatePendingRecordToHistory(taskId, (Long)newTaskId);
		// Deleting last means a failure in an earlier step leaves the source task in place.
		deleteCompleteTask(taskId);
		return newTaskId;
	}
	
	/**
	 * Builds the history row by copying the loaded task field by field rather than cloning it, so
	 * a field added to both entities is carried over only if it is added to selectFields and to a
	 * set call here.
	 */
	public static Object insertQualityTaskHistory(long taskId) {
		QFilter fiterTaskId = new QFilter("id", "=", taskId);
		// Restricts the lookup to the complete pool, so a task in any other pool is not found.
		QFilter fiterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
		String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,"
				+ "sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,"
				+ "receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,"
				+ "expirestate,bizdata_tag,billid,procinstid,coefficient,unpassreasondesc,"
				+ "qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,"
				+ "qualitychecktime,sysbillid,multistate,level,extenderp,source,auditor,assignid,"
				+ "oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,"
				+ "waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,"
                + "hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,"
				+ "autoprocessforcheck,matchrule,firstreceivetime,firstcostwaittime";
		DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[]{fiterTaskId, fiterPoolType});
		DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
		historyTask.set("sourcetaskid", taskData.get("sourcetaskid"));
		historyTask.set("subject", taskData.get("subject"));
		historyTask.set("billno", taskData.get("billno"));
		historyTask.set("state", taskData.get("state"));
		historyTask.set("innermsg", taskData.get("innermsg"));
		historyTask.set("billnumber", taskData.get("billnumber"));
		historyTask.set("apprevalmessage",taskData.get("apprevalmessage"));
		// The history completion time is the moment of archiving, not the task's stored
		// completetime.
		historyTask.set("completetime", new Date());
		historyTask.set("receivetime", taskData.get("receivetime"));
		historyTask.set("firstreceivetime",taskData.get("firstreceivetime"));
		historyTask.set("personid", taskData.get("personid"));
		historyTask.set("usergroup", taskData.get("usergroup"));
		historyTask.set("tasklevelid", taskData.get("tasklevelid"));
		historyTask.set("imageok", taskData.get("imageok"));
		historyTask.set("flagmsg",  taskData.get("flagmsg"));
		historyTask.set("autoprocess", taskData.get("autoprocess"));
		historyTask.set("pooltype", taskData.get("pooltype"));
		
		historyTask.set("expirestate", taskData.get("expirestate"));
		historyTask.set("creator", taskData.get("creator"));
		historyTask.set("sscid", taskData.get("sscid"));
		historyTask.set("tasktypeid", taskData.get("tasktypeid"));
		historyTask.set("billtype", taskData.get("billtype"));
		historyTask.set("orgid", taskData.get("orgid"));
		// The history row's createtime is filled from the task's creation time, not from when the
		// history row was written.
		historyTask.set("createtime", taskData.get("taskcreatetime"));
		historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
		historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
		historyTask.set("costwaittime", taskData.get("costwaittime"));
		historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));
		historyTask.set("resttime", taskData.get("resttime"));
		
		historyTask.set("bizdata_tag",taskData.get("bizdata_tag"));
		historyTask.set("billid", taskData.get("billid"));
		historyTask.set("procinstid", taskData.get("procinstid"));
		historyTask.set("coefficient", taskData.get("coefficient"));
		historyTask.set("unpassreasondesc",taskData.get("unpassreasondesc"));
		historyTask.set("qualitystate", taskData.get("qualitystate"));
		// These reference fields are copied through their ".id" path, so the history row is set
		// from the referenced record's id.
		historyTask.set("qualitysamplelibrary", taskData.get("qualitysamplelibrary.id"));
		historyTask.set("orignalperson", taskData.get("orignalperson.id"));
		historyTask.set("reformperson", taskData.get("reformperson.id"));
		historyTask.set("qualityresult", taskData.get("qualityresult"));
		historyTask.set("qualitychecktime", taskData.get("qualitychecktime"));
		historyTask.set("sysbillid", taskData.get("sysbillid"));
		historyTask.set("multistate",taskData.get("multistate"));
		historyTask.set("level", taskData.get("level"));
		historyTask.set("extenderp", taskData.get("extenderp"));
		historyTask.set("source",taskData.get("source"));
		historyTask.set("auditor", taskData.get("auditor"));
		historyTask.set("assignid", taskData.get("assignid"));
		historyTask.set("oldtaskstate", taskData.get("oldtaskstate"));
		historyTask.set("recyclestate",taskData.get("recyclestate"));
		historyTask.set("unpassreasonid", taskData.get("unpassreasonid"));
		
		historyTask.set("info",taskData.get("info"));
		historyTask.set("consignerid", taskData.get("consignerid"));
		historyTask.set("flowbackstgid", taskData.get("flowbackstgid"));
		historyTask.set("waittime", taskData.get("waittime"));
		historyTask.set("pausewaittime", taskData.getDate("pausewaittime"));
		historyTask.set("rescanwaittime", taskData.getDate("rescanwaittime"));
		historyTask.set("allocatecount", taskData.get("allocatecount"));
		historyTask.set("islastaudit",taskData.get("islastaudit"));
		historyTask.set("hasallocated", taskData.get("hasallocated"));
		historyTask.set("createruleid", taskData.get("createruleid"));
		historyTask.set("imagenumber", taskData.get("imagenumber"));
		historyTask.set("reverseoprt", taskData.get("reverseoprt"));
		historyTask.set("oprt", taskData.get("oprt"));
		historyTask.set("orglongnumber", taskData.get("orglongnumber"));
		historyTask.set("autoprocessforcheck", taskData.get("autoprocessforcheck"));
		historyTask.set("matchrule", taskData.get("matchrule"));
		Object[] ret = SaveServiceHelper.save(new DynamicObject[]{historyTask});
		// The primary key of the first saved object is the new history id; an empty or null save
		// result returns null.
		if (ret != null && ret.length > 0) {
			DynamicObject newTask = (DynamicObject)ret[0];
			return newTask.getPkValue();
		}
		return null;
	}
	
	/**
	 * Points every quality message record whose "qualitycheck" equals the old task id at the new
	 * history id. It returns true only when the save returns at least one object, so a task
	 * without message records gives false. saveQualityHistoryTask ignores the result.
	 */
	public static boolean updateMessageRecord(long taskId, Map<String, Object> changeData) {
		if (changeData == null) {
			return false;
		}
		Object newTaskId = changeData.get("newtaskid");
		QFilter filterTaskId = new QFilter("qualitycheck", "=", taskId);
		DynamicObject[] checkRecords = BusinessDataServiceHelper.load("task_qualitymessagerecord", 
				"point,qualitycheck, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck", new QFilter[]{filterTaskId});
		for(DynamicObject item : checkRecords) {
			item.set("qualitycheck", newTaskId);
		}
		Object[] ret = SaveServiceHelper.save(checkRecords);
		if (ret != null && ret.length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Works the same way for quality-check attachments: "taskid" is rewritten from the old id to
	 * the new one. It returns false when no attachment matched.
	 */
	public static boolean updateAttachmentsRecord(long taskId, Map<String, Object> changeData) {
		if (changeData == null) {
			return false;
		}
		Object newTaskId = changeData.get("newtaskid");
		QFilter filterTaskId = new QFilter("taskid", "=", taskId);
		DynamicObject[] attachements = BusinessDataServiceHelper.load("task_qcattachment", "id,taskid,pointid", new QFilter[] {filterTaskId});
		for(DynamicObject item : attachements ) {
			item.set("taskid", newTaskId); 
		}
		Object[] ret = SaveServiceHelper.save(attachements);
		if (ret != null && ret.length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes the task only while it is still in the complete pool. It returns true when at least
	 * one row was removed.
	 */
	public static boolean deleteCompleteTask(long taskId) {
		QFilter fiterTaskId = new QFilter("id", "=", taskId);
		QFilter fiterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
		int ret = DeleteServiceHelper.delete("task_task", new QFilter[]{fiterTaskId, fiterPoolType});
		if (ret > 0) {
			return true;
		}
		return false;
	}
}
