/*
 * Computes smart-approval metrics for a skill run. The total count is the number of auto-processed
 * task history rows completed inside the run window that do not belong to a quality sample
 * library. From the last 30 days of history it then derives three percentages: the auto-approval
 * rate, the quality-check pass rate of auto-processed sample tasks, and the rate of decision item
 * 3 among auto-processed tasks whose source task has a node record. Each metric is added only when
 * its denominator is non-zero, so the data list holds zero to three entries.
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
import java.util.Set;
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
 * description: 智能审核 变量
 */
public class SmartApproval4FATVSService implements ISkillRunnable {

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        SkillRunResult res = skillRunContext.getSkillResult();
        res.setDate(skillRunContext.getStartTime());
        res.setFailCount(0);

        // The window is open at the start and closed at the end, so a task completed exactly at
        // the start time is left to the earlier run.
        QFilter dateFilter = new QFilter("completetime", ">", skillRunContext.getStartTime())
                .and(new QFilter("completetime", "<=", skillRunContext.getEndTime()));
        QFilter autoFilter = new QFilter("autoprocess", "=", "1");
        // A library id of 0 marks an ordinary task; sample tasks are counted separately in the
        // quality ratio below.
        QFilter qualityFilter = new QFilter("qualitysamplelibrary", "=", 0L);
        DynamicObjectCollection autoTaskInTimeRange = QueryServiceHelper.query("task_taskhistory",
                "id", new QFilter[]{dateFilter, autoFilter, qualityFilter});
        res.setTotalCount(autoTaskInTimeRange.size());

        // The 30-day range runs from midnight thirty days ago up to now and does not depend on the
        // run window.
        LocalDate startDate = LocalDate.now().minusDays(30);
        QFilter dateFilter2 = new QFilter("completetime", ">", startDate)
                .and(new QFilter("completetime", "<=", LocalDateTime.now()));
        DynamicObjectCollection allTask = QueryServiceHelper.query("task_taskhistory",
                "id,autoprocess,qualitysamplelibrary,sourcetaskid,qualityresult,decisionitem", dateFilter2.toArray());
        // Tasks outside any sample library form the denominator of the auto-approval rate.
        List<DynamicObject> tasks = allTask.stream().filter(t -> t.getLong("qualitysamplelibrary") == 0)
                .collect(Collectors.toList());
        List<DynamicObject> autoTask = tasks.stream().filter(t -> t.getBoolean("autoprocess"))
                .collect(Collectors.toList());
        List<Map<String, String>> indexList = new ArrayList<>(3);
        res.setData(indexList);
        if (tasks.size() > 0) {
            // Example: 7 auto-processed out of 9 tasks gives 700 / 9 = 77.78 after HALF_UP
            // rounding to two places, shown as "77.78%".
            BigDecimal autoRatio = new BigDecimal(autoTask.size()).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(tasks.size()), 2, RoundingMode.HALF_UP);
            HashMap<String, String> autoRatioMap = new HashMap<>();
            autoRatioMap.put("number", "znshl30");
            autoRatioMap.put("name", ResManager.loadKDString(
                    "近30天智能审核率", "SmartApproval4FATVSService_0", "ssc-task-formplugin"));
            autoRatioMap.put("value", autoRatio.toString() + '%');
            autoRatioMap.put("valueType", "1");
            indexList.add(autoRatioMap);
        }

        // This filters allTask rather than tasks, so only sample-library tasks that were
        // auto-processed are counted here.
        List<DynamicObject> autoQualityTasks = allTask.stream()
                .filter(t -> t.getLong("qualitysamplelibrary") > 0 && t.getBoolean("autoprocess"))
                .collect(Collectors.toList());
        if (autoQualityTasks.size() > 0) {
            BigDecimal autoQualityCount = new BigDecimal(autoQualityTasks.size());
            // A quality result of "1" counts as passed; for example, 3 passed out of 4 gives 300 /
            // 4 = 75.00%.
            long qualifiedCount = autoQualityTasks.stream()
                    .filter(t -> "1".equals(t.getString("qualityresult"))).count();
            BigDecimal qualifiedRatio = new BigDecimal(qualifiedCount).multiply(new BigDecimal(100))
                    .divide(autoQualityCount, 2, RoundingMode.HALF_UP);
            HashMap<String, String> qualifiedRatioCountMap = new HashMap<>();
            qualifiedRatioCountMap.put("number", "zjtgl30");
            qualifiedRatioCountMap.put("name", ResManager.loadKDString(
                    "近30天质检通过率", "SmartApproval4FATVSService_1", "ssc-task-formplugin"));
            qualifiedRatioCountMap.put("value", qualifiedRatio.toString() + '%');
            qualifiedRatioCountMap.put("valueType", "1");
            indexList.add(qualifiedRatioCountMap);
        }

        // Source task ids of the auto-processed ordinary tasks are looked up in
        // task_partaskinstnode to find which of them have node records.
        List<Long> sourceTaskIds = autoTask.stream().map(qt -> qt.getLong("sourcetaskid"))
                .collect(Collectors.toList());
        DynamicObjectCollection parNodes = QueryServiceHelper.query("task_partaskinstnode", "taskid",
                new QFilter("taskid", "in", sourceTaskIds).toArray());
        Set<Long> taskIdsOfNodes = parNodes.stream().map(node -> node.getLong("taskid"))
                .collect(Collectors.toSet());

        // Only auto tasks whose source task appears among the node records count toward the last
        // ratio.
        List<DynamicObject> autoParTasks = autoTask.stream().filter(at -> taskIdsOfNodes.contains(at.getLong("sourcetaskid")))
                .collect(Collectors.toList());
        if (autoParTasks.size() > 0) {
            // Example: 1 of 3 such tasks with decision item "3" gives 100 / 3 = 33.33%.
            long returnSSCTaskCount = autoParTasks.stream()
                    .filter(apt -> "3".equals(apt.getString("decisionitem"))).count();
            BigDecimal reexamineRatio = new BigDecimal(returnSSCTaskCount).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(autoParTasks.size()), 2, RoundingMode.HALF_UP);
            HashMap<String, String> reexamineRatioMap = new HashMap<>();
            reexamineRatioMap.put("number", "fsdhl30");
            reexamineRatioMap.put("name", ResManager.loadKDString(
                    "近30天复审打回率", "SmartApproval4FATVSService_2", "ssc-task-formplugin"));
            reexamineRatioMap.put("value", reexamineRatio.toString() + '%');
            reexamineRatioMap.put("valueType", "1");
            indexList.add(reexamineRatioMap);
        }

        return res;
    }
}
