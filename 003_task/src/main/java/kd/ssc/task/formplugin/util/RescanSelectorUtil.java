/*
 * Handles rescan reasons and the per-task withdrawal records. getRescanIdBybilltypeAndTasktype
 * returns the ids of enabled rows in task_rescanreason, and transformRescan joins their names.
 * deleteTaskWithdrawalUnpassById and saveTaskWithdrawalUnpass manage task_withdrawal_unpass rows
 * that link a task id to reason ids. Saving alone adds rows, so a caller that wants to replace a
 * task's reasons calls delete for that task first and then save.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RescanSelectorUtil {

    /**
     * Neither parameter is used in the query, so every enabled reason id is returned, whatever the
     * bill type or task type.
     */
    public Set<Long> getRescanIdBybilltypeAndTasktype(long billtypeid, long tasktypeid){
        Set<Long> set = new HashSet<Long>(16);
        String selectField = "id";
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.RescanSelectorListPlugin.setData", "task_rescanreason", selectField, new QFilter[] { enableFilter}, null);

        for (int i = 0; i < collection.size(); i++) {
            set.add(((DynamicObject)collection.get(i)).getLong("id"));
        }
        return set;
    }
    /**
     * 通过任务id删除任务反审原因
     * @param taskid  任务Id
     * @return boolean
     */
    public boolean deleteTaskWithdrawalUnpassById(Long taskid) {
        String selectField = "id";
        // Matches every withdrawal row recorded for the task.
        QFilter idFilter = new QFilter("taskid", "=", taskid);
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.deleteTaskWithdrawalUnpassById", "task_withdrawal_unpass", selectField, new QFilter[] { idFilter }, null);

        // A task with no rows counts as a success, and no delete call is made.
        if (collection.size() == 0) {
            return true;
        }
        // The ids are collected first so that all of the task's rows can be deleted in one call.
        Object[] ids = new Object[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject taskWithdrawalUnpass = (DynamicObject)collection.get(i);
            ids[i] = taskWithdrawalUnpass.get("id");
        }
        ORM orm = ORM.create();
        // Deletes the rows by entity type and id through the data writer.
        BusinessDataWriter.delete(orm.getDataEntityType("task_withdrawal_unpass"), ids);
        // Returns true whenever no exception is thrown, so the result never reports a failure.
        return true;
    }


    /**
     * 保存反审原因到 任务释放原因 单据中
     *
     * @param withdrawalIDList 反审核原因数组
     * @param taskId           任务Id
     * @return boolean
     */
    public boolean saveTaskWithdrawalUnpass(List<Long> withdrawalIDList, long taskId) {
        ORM orm = ORM.create();
        // The array is as long as the list, so an empty list leads to saving an empty array.
        DynamicObject[] dataEntities = new DynamicObject[withdrawalIDList.size()];
        for (int i = 0; i < withdrawalIDList.size(); i++) {
            Long withdrawal = withdrawalIDList.get(i);
            //1. 构造动态实体
            DynamicObject taskWithdrawalUnpass = orm.newDynamicObject("task_withdrawal_unpass");
            //2. 根据对象模型特性直接构造关联字段对象
            taskWithdrawalUnpass.set("taskid", taskId);
            // Each row stores the reason id as given. Nothing checks for duplicates, so a repeated
            // id produces repeated rows.
            taskWithdrawalUnpass.set("withdrawal", withdrawal);
            // 3. 数据插入操作
            dataEntities[i] = taskWithdrawalUnpass;
        }
        // All new rows are saved together in one call.
        SaveServiceHelper.save(dataEntities);
        return true;
    }


    /**
     * 将反审核原因[ID]转化为[描述]
     *
     * @param withdrawalIDList 反审核原因数组
     */
    public String transformRescan(List<Long> withdrawalIDList) {
        // Ids with no matching rescan reason add nothing to the text.
        QFilter idFilter = new QFilter("id", "in", withdrawalIDList);

        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query("ssc.RescanSelectorListPlugin.saveTaskUnpass"
                , "task_rescanreason", "id,name", filters, null);
        StringBuilder withdrawalStr = new StringBuilder();
        // Returns an empty string when no id matches.
        if (null == withdrawalcols || withdrawalcols.isEmpty()) {
            return withdrawalStr.toString();
        }
        // The names are joined with ';' in query order, for example "A;B" for two matches.
        withdrawalStr.append(((DynamicObject)withdrawalcols.get(0)).getString("name"));
        for (int i = 1; i < withdrawalcols.size(); i++) {
            withdrawalStr.append(';').append(((DynamicObject)withdrawalcols.get(i)).getString("name"));
        }

        return withdrawalStr.toString();
    }
}
