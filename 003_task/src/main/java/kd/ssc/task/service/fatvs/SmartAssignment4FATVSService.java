/*
 * Reports smart-dispatch metrics from task state-change history. For history tasks completed in a
 * time range, it fetches their state changes with operation 6, 7 or 8 and keeps the latest change
 * per job. A job counts as auto-dispatched when that latest change is operation 8. The run window
 * supplies the total count, and a 30-day range supplies the auto-dispatch count and its share of
 * all jobs that had any such change.
 */
package kd.ssc.task.service.fatvs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 智能派单 变量
 */
public class SmartAssignment4FATVSService implements ISkillRunnable {

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        SkillRunResult res = skillRunContext.getSkillResult();
        res.setDate(skillRunContext.getStartTime());
        res.setFailCount(0);

        DynamicObjectCollection changeStatesInTimeRange = querySmartAssignedTask(
                skillRunContext.getStartTime(), skillRunContext.getEndTime());
        // When a job has several changes, the merge keeps the later changetime, and on a tie it
        // keeps the second one. Example: a change at 10:00 with operation 7 and one at 11:00 with
        // operation 8 leave operation 8.
        Map<Long, DynamicObject> taskId2LastStateInTimeRange = changeStatesInTimeRange.stream().collect(
                Collectors.toMap(k -> k.getLong("jobid"), v -> v,
                        (a, b) -> a.getDate("changetime").getTime() >
                                b.getDate("changetime").getTime() ? a : b));
        // Only the latest change is checked, so a job set to 8 and later changed to 6 or 7 is not
        // counted.
        List<Map.Entry<Long, DynamicObject>> autoDisTasksInTimeRange = taskId2LastStateInTimeRange.entrySet().stream()
                .filter(s -> "8".equals(s.getValue().getString("operation")))
                .collect(Collectors.toList());
        res.setTotalCount(autoDisTasksInTimeRange.size());

        List<Map<String, String>> indexList = new ArrayList<>(2);
        res.setData(indexList);

        // The 30-day range runs from midnight thirty days ago up to now, independent of the run
        // window.
        DynamicObjectCollection changeStates = querySmartAssignedTask(
                LocalDate.now().minusDays(30), LocalDateTime.now());
        Map<Long, DynamicObject> taskId2LastState = changeStates.stream().collect(
                Collectors.toMap(k -> k.getLong("jobid"), v -> v,
                        (a, b) -> a.getDate("changetime").getTime() >
                                b.getDate("changetime").getTime() ? a : b));
        // With no jobs there is nothing to divide by, so the result is returned with an empty data
        // list.
        if (taskId2LastState.isEmpty()) {
            return res;
        }
        // The denominator is every job with an operation 6, 7 or 8 change, not every completed
        // task.
        BigDecimal total = new BigDecimal(taskId2LastState.size());
        List<Map.Entry<Long, DynamicObject>> autoDisTasks = taskId2LastState.entrySet().stream()
                .filter(s -> "8".equals(s.getValue().getString("operation")))
                .collect(Collectors.toList());
        BigDecimal autoCount = new BigDecimal(autoDisTasks.size());
        // Example: 45 auto-dispatched out of 60 gives 4500 / 60 = 75.00, shown as "75.00%".
        BigDecimal autoRatio = autoCount.multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP);

        Map<String, String> autoCountMap = new HashMap<>();
        autoCountMap.put("number", "znpdl30");
        autoCountMap.put("name", ResManager.loadKDString("近30天智能派单量", "SmartAssignment4FATVSService_0", "ssc-task-formplugin"));
        // The count is shown as a plain number, so its valueType is "0".
        autoCountMap.put("value", autoCount.toString());
        autoCountMap.put("valueType", "0");
        indexList.add(autoCountMap);

        Map<String, String> autoRatioMap = new HashMap<>();
        autoRatioMap.put("number", "znpdlv30");
        autoRatioMap.put("name", ResManager.loadKDString("近30天智能派单率", "SmartAssignment4FATVSService_1", "ssc-task-formplugin"));
        autoRatioMap.put("value", autoRatio.toString() + '%');
        autoRatioMap.put("valueType", "1");
        indexList.add(autoRatioMap);
        return res;
    }

    /**
     * Fetches the ids of history tasks completed in the range, which is open at the start and
     * closed at the end. It then returns the state changes whose jobid is one of those ids.
     */
    private DynamicObjectCollection querySmartAssignedTask(Object startTime, Object endTime) {
        DynamicObjectCollection hisTasks = QueryServiceHelper.query("task_taskhistory", "id",
                new QFilter("completetime", ">", startTime)
                        .and(new QFilter("completetime", "<=", endTime)).toArray());
        List<Long> ids = hisTasks.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        // Only operations 6, 7 and 8 are fetched, so jobs with none of them never enter the maps
        // or the denominator.
        return QueryServiceHelper.query("task_statechangehis", "jobid, operation, changetime",
                new QFilter("jobid", "in", ids)
                        .and(new QFilter("operation", "in", new String[]{"6", "7", "8"})).toArray());
    }
}
