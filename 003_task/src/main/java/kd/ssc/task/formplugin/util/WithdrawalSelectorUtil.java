/*
 * Reads and writes the withdrawal reasons tied to a task. It looks up the enabled withdrawal IDs
 * configured for a bill type and task type pair. It replaces a task's rows in
 * task_withdrawal_unpass and writes the reason names into the task's unpassreasondesc field. The
 * methods share no state: deleteTaskWithdrawalUnpassById removes every row for a task and
 * saveTaskWithdrawalUnpass adds one row per ID. saveTaskUnpass builds its text through
 * transformWithdrawal, and deleteTaskUnpass overwrites that same field with whatever string it is
 * given.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WithdrawalSelectorUtil {

    /**
     * 依据业务类型和任务类型查询撤回因子ID
     * 
     * @param billTypeId
     * @param taskTypeId
     * @return
     */
    public Set<Long> getWithdrawalIdBybilltypeAndTasktype(long billTypeId, long taskTypeId) {
        // A set, so a withdrawal ID reached through several relation rows is returned once.
        Set<Long> set = new HashSet<>(16);
        String selectField = "withdrawalid";
        QFilter billTypeIdFilter = new QFilter("billtypeid", "=", billTypeId);
        QFilter taskTypeIdFilter = new QFilter("tasktypeid", "=", taskTypeId);
        // The enable field is compared with the string "1", so only enabled relation rows count;
        // the three filters are applied together.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query(
            "ssc.WithdrawalSelectorListPlugin.setData", "task_withdrawal_re", selectField,
            new QFilter[] {billTypeIdFilter, taskTypeIdFilter, enableFilter}, null);
        for (int i = 0; i < collection.size(); i++) {
            set.add(collection.get(i).getLong("withdrawalid"));
        }
        return set;

    }

    /**
     * 删除该任务转撤回未通过中间表数据
     * 
     * @param taskId
     * @return
     */
    public boolean deleteTaskWithdrawalUnpassById(Long taskId) {
        String selectField = "id";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection collection = QueryServiceHelper.query(
            "ssc.WithdrawalSelectorListPlugin.deleteTaskWithdrawalUnpassById", "task_withdrawal_unpass", selectField,
            new QFilter[] {filter}, null);
        // A task with no rows returns true at once and skips the delete call, so both paths report
        // true.
        if (collection.size() == 0) {
            return true;
        }
        // IDs are collected from the query and deleted by primary key against the
        // task_withdrawal_unpass entity type obtained from ORM.
        Object[] ids = new Object[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            ids[i] = dynamicObject.get("id");
        }
        ORM orm = ORM.create();
        BusinessDataWriter.delete(orm.getDataEntityType("task_withdrawal_unpass"), ids);
        return true;
    }

    /**
     * 保存任务撤回未通过
     * 
     * @param listWithdrawalID
     * @param taskId
     * @return
     */
    public boolean saveTaskWithdrawalUnpass(List<Long> listWithdrawalID, long taskId) {
        ORM orm = ORM.create();
        // One new entity per ID in list order, each carrying the same taskid; a duplicated ID
        // yields duplicate rows, and an empty list saves an empty array.
        DynamicObject[] dataEntities = new DynamicObject[listWithdrawalID.size()];
        for (int i = 0; i < listWithdrawalID.size(); i++) {
            Long withdrawal = listWithdrawalID.get(i);
            DynamicObject dataEntity = orm.newDynamicObject("task_withdrawal_unpass");
            dataEntity.set("taskid", taskId);
            dataEntity.set("withdrawal", withdrawal);
            dataEntities[i] = dataEntity;
        }
        // All new rows are written in a single save call.
        SaveServiceHelper.save(dataEntities);
        return true;
    }

    /**
     * 保存任务维度撤回原因
     * 
     * @param listWithdrawalID
     * @param taskId
     */
    public void saveTaskUnpass(List<Long> listWithdrawalID, long taskId) {
        // A null or empty list returns without loading the task, so its existing unpassreasondesc
        // stays as it was.
        if (listWithdrawalID == null || listWithdrawalID.isEmpty()) {
            return;
        }
        // 转换原因名称
        String withdrawalStr = transformWithdrawal(listWithdrawalID);
        // 保存任务维度撤回原因信息
        DynamicObject[] queryOne = BusinessDataServiceHelper.load("task_task", "unpassreasondesc",
            new QFilter[] {new QFilter("id", "=", taskId)});
        // Only unpassreasondesc is loaded, and the task found by id gets the joined reason names,
        // then is saved on its own.
        queryOne[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(new DynamicObject[] {queryOne[0]});
    }

    /**
     * 转换撤回原因因子名称
     * 
     * @param listWithdrawalID
     * @return withdrawalStr
     */
    public String transformWithdrawal(List<Long> listWithdrawalID) {
        // Looks up the names of all listed withdrawal IDs in one query; IDs with no
        // task_withdrawal record add nothing.
        QFilter filterWithdrawal = new QFilter("id", "in", listWithdrawalID);
        QFilter[] withdrawalFliter = new QFilter[] {filterWithdrawal};
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query(
            "ssc.WithdrawalSelectorListPlugin.saveTaskUnpass", "task_withdrawal", "id,name", withdrawalFliter, null);
        StringBuilder withdrawalStr = new StringBuilder();
        // No matching records give an empty string, which saveTaskUnpass then writes to the task.
        if (withdrawalcols == null || withdrawalcols.isEmpty()) {
            return withdrawalStr.toString();
        }
        // Names are joined with ';' in query-result order rather than list order, e.g. records
        // named A, B, C give "A;B;C" with no trailing separator.
        withdrawalStr.append(withdrawalcols.get(0).getString("name"));
        for (int i = 1; i < withdrawalcols.size(); i++) {
            withdrawalStr.append(';').append(withdrawalcols.get(i).getString("name"));
        }
        return withdrawalStr.toString();
    }

    /**
     * 删除任务维度撤回未通过
     * 
     * @param withdrawalStr
     * @param taskId
     */
    public void deleteTaskUnpass(String withdrawalStr, long taskId) {
        // Loads only unpassreasondesc for the task and replaces it with the given string, e.g. an
        // empty string to clear it or a shorter list of names.
        DynamicObject[] task = BusinessDataServiceHelper.load("task_task", "unpassreasondesc",
            new QFilter[] {new QFilter("id", "=", taskId)});
        task[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(task);
    }

}
