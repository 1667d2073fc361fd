/*
 * Writes predicted pickup times onto tasks. It loads every "task_task" row whose id is a key of
 * the map, copies the mapped date into "predictdistime", and saves all loaded rows in one batch
 * call. A null or empty map returns before any load.
 */
package kd.ssc.task.common.distime;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务预计领取时间 工具类
 */
public class TaskPredictDisTimeUtil {

	/**
	 * 批量更新任务的预计领取时间
	 * @param predictDisTimeMap 任务ID和预计领取时间
	 */
	public static void setPredictDisTime(Map<Long, Date> predictDisTimeMap) {
		if(predictDisTimeMap == null || predictDisTimeMap.size() == 0) {
			return;
		}
		QFilter idFil = new QFilter("id", "in", predictDisTimeMap.keySet());
		DynamicObject[] taskDynObjs = BusinessDataServiceHelper.load("task_task", "id,predictdistime",
				new QFilter[] { idFil });
		for(DynamicObject task : taskDynObjs) {
			// Only tasks found by the load are updated, so map ids with no matching task are
			// ignored without error.
			task.set("predictdistime", predictDisTimeMap.get(task.getLong("id")));
		}
		SaveServiceHelper.save(taskDynObjs);
	}
	
}
