/*
 * Writes quality-check pending records for tasks into task_qcpendingrecord. It adds one record
 * with the chosen reasons when a task is paused and one marked PAUSE_CANCEL when the pause is
 * lifted, and it can move a task's existing records onto a history task id.
 */
package kd.ssc.task.business.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;

public class TaskQcPendingRecordHelper {
    
    /**
     * 保存一条任务挂起信息
     */
    public static void savePendingRecord(Long taskId, Long operatorId, QcPendingRecordOperationEnum operation, List<Long> pendingIdList) {
        // 获取挂起原因
        QFilter reasonIdFilter = new QFilter("id", "in", pendingIdList);
        DynamicObject[] pendingReasonDo = BusinessDataServiceHelper.load(
                "task_qcpendingreason", "id,number,name",
                new QFilter[]{reasonIdFilter});
        
        DynamicObject pendingRecordDo = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        
        DynamicObjectCollection pendingReasonCos = pendingRecordDo.getDynamicObjectCollection("pendingreason");
        // Each loaded reason becomes one entry in the record's pendingreason collection, so ids
        // that did not load add no entry.
        for (DynamicObject bd : pendingReasonDo) {
            DynamicObject newItem = new DynamicObject(pendingReasonCos.getDynamicObjectType());
            newItem.set("fbasedataid", bd);
            pendingReasonCos.add(newItem);
        }
        pendingRecordDo.set("taskid", taskId);
        pendingRecordDo.set("operatorid", operatorId);
        pendingRecordDo.set("createtime", new Date());
        // operation stores the enum's value, the same field that savePendingCancelRecord fills
        // with PAUSE_CANCEL.
        pendingRecordDo.set("operation", operation.getValue());
    
        SaveServiceHelper.save(new DynamicObject[]{pendingRecordDo});
    }
    
    /**
     * 保存一条取消挂起信息
     */
    public static void savePendingCancelRecord(Long taskId, Long operatorId) {
        // A cancel record carries no reasons, only the task, the operator, the time and the
        // operation.
        DynamicObject pendingRecordDo = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        pendingRecordDo.set("taskid", taskId);
        pendingRecordDo.set("operatorid", operatorId);
        pendingRecordDo.set("createtime", new Date());
        pendingRecordDo.set("operation", QcPendingRecordOperationEnum.PAUSE_CANCEL.getValue());
        
        SaveServiceHelper.save(new DynamicObject[]{pendingRecordDo});
    }
    
    /**
     * 将任务的挂起记录转为关联到历史任务
     */
    public static void updatePendingRecordToHistory(Long taskId, Long newTaskId) {
        QFilter idFilter = new QFilter("taskid", "=", taskId);
        DynamicObject[] pendingRecordDos = BusinessDataServiceHelper.load(
                "task_qcpendingrecord",
                "id,number,name,taskid,historytaskid",
                new QFilter[]{idFilter});
        // Nothing is saved when the task has no records.
        if (pendingRecordDos != null && pendingRecordDos.length > 0) {
            
            for (DynamicObject pendingRecordDo : pendingRecordDos) {
                // Clearing taskid and setting historytaskid means the record no longer matches a
                // taskid query for the old task.
                pendingRecordDo.set("taskid", null);
                pendingRecordDo.set("historytaskid", newTaskId);
            }
            SaveServiceHelper.save(pendingRecordDos);
        }
    }
}
