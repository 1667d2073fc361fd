/*
 * Loads one task_task record by id, writes the given pass flag into its autoprocessresult field
 * and saves the record back.
 */
package kd.ssc.task.creditupdate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskAutoApproveResultHelper {

	
	public void saveAutoApproveResult(Long taskId,String isPass){
		
		DynamicObject taskDo = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "id,sscid,autoprocessresult");
		// An id with no matching task is ignored; nothing is saved and nothing is thrown.
		if(taskDo != null){
			taskDo.set("autoprocessresult", isPass);
			SaveServiceHelper.save(new DynamicObject[]{taskDo});
		}
	}
}
