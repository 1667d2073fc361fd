/*
 * Changes the priority level of shared-service tasks in bulk and reports the outcome on the
 * calling form view. Both public entry points check the requested level for each task. They then
 * pass the accepted task ids to taskModifyPriority, and after that pass a map of id, bill type and
 * task type per task to updateStateChange. taskModifyPriority saves the new level, then
 * recordAndCal uses checkTimeliness to split the saved tasks in two. Tasks whose bill
 * configuration has a timeliness for the new level get their remaining time recomputed; the others
 * are reported by subject.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.common.workcalendar.CalRemainingTime;

public class TaskModifyPriority {

    /*
     * 任务批量修改优先级
     * 
     * 入参说明：任务基本属性、目标优先级id、下调标识
     * 业务逻辑：
     * 1、目标优先级不在任务的可选优先级里的，不合法
     * 2、目标优先级低于当前优先级且任务没有下调标识的，不合法；与当前优先级相同的，不合法
     * 3、更新任务的优先级id并计算剩余时间，计算失败的任务给出提示
     * 4、新增任务状态变更记录
     * 
     */
    public void modifyPriorityNew(List<Map<String, Object>> taskListInfo, Long targetLevelId, IFormView view,
            String downAdjust) {
        // Holds one failure message per rejected task; taskModifyPriority adds calculation
        // failures to it and counts its entries as failed tasks.
        List<String> resultList = new ArrayList<String>(10);
        List<Map<String, Object>> stateChangeList = new ArrayList<>(10); // 用于任务状态变更记录
        List<Long> successTask = new ArrayList<>(10);
        // 归集一次接口中相同任务不同优先级的信息
        Map<Long, Map<String, Object>> finalData = new HashMap<>(10);
        Map<Long, Object> downAdjustMap = new HashMap<>(8);// 当前任务的“下调标识”
        // The input may carry several rows for one task, one per selectable priority, so rows are
        // merged by taskId. Each row adds its priority id to canSelectPriority, while billTypeId,
        // taskTypeId, level, subject and downAdjust are overwritten, so the last row for a task
        // wins. E.g. rows (task 7, priority 101) and (task 7, priority 102) give task 7 the set
        // {101, 102}.
        for (Map<String, Object> map : taskListInfo) {
            Long taskId = Long.valueOf(String.valueOf(map.get("taskId")));
            Map<String, Object> detailMap = finalData.get(taskId);
            if (detailMap == null) {
                detailMap = new HashMap<>(4);
            }
            detailMap.put("billTypeId", Long.valueOf(String.valueOf(map.get("billTypeId"))));
            detailMap.put("taskTypeId", Long.valueOf(String.valueOf(map.get("taskTypeId"))));
            detailMap.put("level", Integer.parseInt(String.valueOf(map.get("level"))));
            detailMap.put("subject", String.valueOf(map.get("subject")));
            detailMap.put("taskId", Long.valueOf(String.valueOf(map.get("taskId"))));
            Set<Long> canSelectList = (Set<Long>)detailMap.get("canSelectPriority");
            if (canSelectList == null) {
                canSelectList = new HashSet<>();
            }
            canSelectList.add(Long.valueOf(String.valueOf(map.get("priority"))));
            detailMap.put("canSelectPriority", canSelectList); // 把当前任务的可选优先级记录
            finalData.put(taskId, detailMap);
            // 遍历的时候获取当前任务的“下调标识”信息
            downAdjustMap.put(taskId, map.get("downAdjust"));
        }

        // 校验目标优先级是否存在
        DynamicObject taskLevel = QueryServiceHelper.queryOne("task_tasklevel", "priority",
                new QFilter[] {new QFilter("id", "=", targetLevelId)});
        // If the target level id doesn't resolve, no task is checked or changed.
        if (taskLevel == null) {
            view.showTipNotification(ResManager.loadKDString("任务优先级未找到。",
                    "TaskModifyPriority_6",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        // 逐一校验每个任务
        for (Map.Entry<Long, Map<String, Object>> task : finalData.entrySet()) {
            Map<String, Object> detail = task.getValue();
            Set<Long> canSelectPriority = (Set<Long>)detail.get("canSelectPriority");
            if (!canSelectPriority.contains(targetLevelId)) {
                resultList.add(String.format(ResManager.loadKDString("%s：任务没有配置目标优先级",
                        "TaskModifyPriority_7",
                        "ssc-task-formplugin", new Object[0]), detail.get("subject")));
                continue;
            }
            // Level numbers are compared, and a smaller number is the higher priority, as the
            // message below shows.
            int currLevel = (Integer)detail.get("level");
            int targetLevel = taskLevel.getInt("priority");
            Object downAdjustStr = downAdjustMap.get(task.getKey());// 根据任务主键获取其“下调标识”
            // E.g. current 1 and target 3 is a downgrade, allowed only when the task's own
            // downAdjust value, as text, contains the downAdjust argument. Current 3 and target 1
            // passes straight through.
            if (currLevel < targetLevel && (Objects.isNull(downAdjustStr) || !downAdjustStr.toString().contains(downAdjust))) {
                resultList.add(String.format(ResManager.loadKDString("%s：任务优先级高于目标优先级，不允许修改为低优先级",
                        "TaskModifyPriority_5",
                        "ssc-task-formplugin", new Object[0]), detail.get("subject")));
                continue;
            } else if (currLevel == targetLevel) {
                resultList.add(String.format(ResManager.loadKDString("%s：任务已是目标优先级",
                        "TaskModifyPriority_8",
                        "ssc-task-formplugin", new Object[0]), detail.get("subject")));
                continue;
            }
            // These keys are the ones updateStateChange reads back.
            Map<String, Object> paraMap = new HashMap<>(4);
            paraMap.put("selectedRowId", task.getKey());
            paraMap.put("billTypeId", detail.get("billTypeId"));
            paraMap.put("taskTypeId", detail.get("taskTypeId"));
            // finalData.size() is passed below as the total, so the total counts distinct tasks
            // rather than input rows.
            successTask.add(task.getKey());
            stateChangeList.add(paraMap);
        }

        // 直接修改任务优先级
        taskModifyPriority(successTask, targetLevelId, view, resultList, finalData.size());
        // 新增任务状态变更记录
        updateStateChange(stateChangeList);
    }

    /**
     * Path that only allows raising priority. A task id that finds no task is skipped. The first
     * task whose current level number is not greater than the target's stops the method with a
     * tip, and nothing is saved, not even for earlier rows that passed.
     */
    public void modifyPriority(List<Long> selectedRowIds, Long taskLevelId, IFormView view) {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Long> workedIds = new ArrayList<Long>();
        Map<String, Object> paraMap = null;
        for (Long selectedRowId : selectedRowIds) {
            paraMap = new HashMap<String, Object>();
            DynamicObject selectedRowInfo = getTaskLevelInfoById(taskLevelId);
            Integer selectedPriority = (Integer)selectedRowInfo.get("priority");
            DynamicObject selectedRowData = getDataTasklist(selectedRowId);

            if (selectedRowData == null) {
                continue;
            } else {
                Long oldTaskLevelId = Long.valueOf(selectedRowData.get("tasklevelid") + "");
                Long billTypeId = Long.valueOf(selectedRowData.get("billtype") + "");// 单据类型ID
                DynamicObject taskLevelInfo = getTaskLevelInfoById(oldTaskLevelId);
                Integer oldTaskPriority = (Integer)taskLevelInfo.get("priority");
                paraMap.put("selectedRowId", selectedRowId);
                paraMap.put("billTypeId", billTypeId);
                paraMap.put("taskTypeId", selectedRowData.get("tasktypeid"));
                // E.g. target priority 1 against current 2 is collected; target 2 against current
                // 2 or 3 aborts the whole call.
                if (selectedPriority.intValue() < oldTaskPriority.intValue()) {
                    // 先收集，最后一次更新到数据库
                    workedIds.add(selectedRowId);
                    list.add(paraMap);
                } else {
                    view.showTipNotification(ResManager.loadKDString("只能提高任务的优先级。", "TaskModifyPriority_0",
                        "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
        }
        if (workedIds.isEmpty()) {
            return;
        }
        // An empty message list is passed, so any failure shown comes from the remaining-time
        // check. The total is the full selection size, including skipped rows.
        taskModifyPriority(workedIds, taskLevelId, view, new ArrayList<>(), selectedRowIds.size());
        updateStateChange(list);
    }

    /**
     * 新增任务状态变更记录
     * 
     * @param list
     */
    private void updateStateChange(List<Map<String, Object>> list) {
        // Writes one task_statechange record per map, saving each on its own, with the current
        // user as operator and the current time as change time.
        for (Map<String, Object> customParams : list) {
            DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
            Long id = Long.valueOf(customParams.get("selectedRowId") + "");
            Long billTypeId = Long.valueOf(customParams.get("billTypeId") + "");// 单据类型ID
            Long taskTypeId = Long.valueOf(customParams.get("taskTypeId") + "");

            Long operatorid = Long.valueOf(RequestContext.get().getUserId());// 操作人ID
            Timestamp changetime = new Timestamp(System.currentTimeMillis());// 状态变更时间

            stateChangeInfo.set("operatorid", operatorid);
            stateChangeInfo.set("operation", "22");
            stateChangeInfo.set("changetime", changetime);// 变更时间
            stateChangeInfo.set("jobid", id);// 任务ID
            stateChangeInfo.set("tasktype", taskTypeId);
            stateChangeInfo.set("billtype", billTypeId);

            SaveServiceHelper.save(new DynamicObject[] {stateChangeInfo});

        }
    }

    /**
     * Reads all fields of the level with this id and returns the first row; callers only use its
     * priority.
     */
    private DynamicObject getTaskLevelInfoById(Long taskLevelId) {
        QFilter idFilter = new QFilter("id", "=", taskLevelId);
        DynamicObjectCollection coll = QueryServiceHelper.query(this.getClass().getName(),
            "task_tasklevel", "*", idFilter.toArray(), null);

        return coll.get(0);

    }

    /**
     * Saves taskLevelId onto the tasks in workedIds, then checks each task for a timeliness
     * configuration. Tasks that fail the check keep the new level but are reported by subject.
     * validateFailedMsg may already hold messages for rejected tasks, and totalCount is the number
     * of tasks considered in all.
     */
    private void taskModifyPriority(List<Long> workedIds, Long taskLevelId, IFormView view,
            List<String> validateFailedMsg, int totalCount) {
        List<Long> jobIds = new ArrayList<Long>();
        QFilter idFilter = new QFilter("id", "in", workedIds);
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
            "id,tasktypeid.id,tasklevelid", idFilter.toArray());
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                task.set("tasklevelid", taskLevelId);
            }
            SaveServiceHelper.save(taskDos);

            // 更新任务 后记算剩余工作时间
            recordAndCal(taskDos, taskLevelId, jobIds);
        }

        boolean successFlag = true;
        if (jobIds.size() > 0) {
            successFlag = false;
            QFilter[] filters = new QFilter[] {new QFilter("id", "in", jobIds)};
            DynamicObjectCollection col = QueryServiceHelper.query(this.getClass().getName() + "taskModifyPriority",
                "task_task", "id,subject", filters, null);

            for (DynamicObject obj : col) {
                validateFailedMsg.add(String.format(ResManager.loadKDString("%s：计算剩余时间失败，请检查业务单据优先级配置",
                        "TaskModifyPriority_3",
                        "ssc-task-formplugin", new Object[0]), obj.getString("subject")));
            }
        }

        if (validateFailedMsg.size() > 0) {
            successFlag = false;
            int failedCount = validateFailedMsg.size();
            // E.g. a total of 5 with two rejected tasks and one failed calculation gives 2
            // succeeded and 3 failed.
            int successCount = totalCount - failedCount;
            String messageTitle = String.format(ResManager.loadKDString("%1$s条任务修改成功，%2$s条任务修改优先级或计算剩余时间失败",
                    "TaskModifyPriority_1",
                    "ssc-task-formplugin", new Object[0]), successCount, failedCount);
            String messageContent = StringUtils.join(validateFailedMsg.toArray(), "\r\n");
            view.showMessage(messageTitle, messageContent, MessageTypes.Default);
        }

        // The success notice is shown only when no task was rejected and every saved task passed
        // the check.
        if (successFlag) {
            view.showSuccessNotification(
                ResManager.loadKDString("任务优先级修改成功。", "TaskModifyPriority_4", "ssc-task-formplugin",
                    new Object[0]),
                2000);
        }
    }

    // check timeliness && cal Remaining time
    private void recordAndCal(DynamicObject[] taskDos, long taskLevelId, List<Long> failJobIdList) {
        // Tasks are checked one at a time; only those that pass get their remaining time
        // recalculated, in one batched call.
        List<Long> passJobIdList = new ArrayList<>(8);
        for (DynamicObject task : taskDos) {
            Long jobId = task.getLong("id");
            // check
            Long taskTypeId = task.getLong("tasktypeid.id");
            boolean checkTimeliness = checkTimeliness(jobId, taskLevelId, taskTypeId);
            if (checkTimeliness) {
                passJobIdList.add(jobId);
            } else {
                failJobIdList.add(jobId);
            }
        }
        CalRemainingTime cal = new CalRemainingTime();
        if (CollectionUtils.isNotEmpty(passJobIdList)) {
            cal.calRemainingTime(passJobIdList, "2");
        }
    }

    /**
     * Returns true when the task's bill type has, for this task type, a child rule with a level
     * entry for taskLevelId that carries a timeliness value.
     */
    private boolean checkTimeliness(Long jobId, Long taskLevelId, Long taskTypeId) {
        QFilter fjobId = new QFilter("id", "=", jobId);
        QFilter taskTypeFilter = new QFilter("billtype.entryentity.tasktype", "=", taskTypeId);
        QFilter[] filter = {fjobId, taskTypeFilter};
        BigDecimal taskduration = null;

        DataSet dataSet2 = null;
        DataSet dataSet1 = null;

        try {
            String selectField = "id,tasklevelid.id,resttime,billtype.entryentity.childpkid";
            dataSet2 = QueryServiceHelper.queryDataSet("ssc.getCalculateJob", "task_task", selectField,
                filter, null);
            // If several rows match, the last childpkid read is used; it stays -1 when none match.
            long childpkid = -1;
            for (Row row : dataSet2) {
                childpkid = row.getLong("billtype.entryentity.childpkid");
            }

            QFilter fchildid = new QFilter("id", "=", childpkid);// 子单据
            QFilter ftaskLevelId = new QFilter("entryentitylevel.priority", "=", taskLevelId);// 优先级
            String selectField1 = "id,entryentitylevel.priority,entryentitylevel.timeliness";
            dataSet1 = QueryServiceHelper.queryDataSet("ssc.getCreateRule", "task_taskbill_child",
                selectField1, new QFilter[] {fchildid, ftaskLevelId}, null);
            // Only whether a timeliness exists matters here; its value is not used.
            for (Row row : dataSet1) {
                taskduration = row.getBigDecimal("entryentitylevel.timeliness");
            }
            if (taskduration != null) {
                return true;
            } else {
                return false;
            }
        } finally {
            // Both data sets are closed whatever the outcome, including when a query throws.
            if (dataSet1 != null) {
                dataSet1.close();
            }
            if (dataSet2 != null) {
                dataSet2.close();
            }
        }

    }

    /**
     * 根据单据ID，获取任务数据
     * 
     * @param pkid 单据ID
     * @return 任务的优先级与单据类型，未找到时为null
     */
    private DynamicObject getDataTasklist(Long pkid) {
        return QueryServiceHelper.queryOne("task_task", "tasklevelid,billtype,tasktypeid",
            new QFilter("id", "=", pkid).toArray());
    }

}
