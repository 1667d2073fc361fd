/*
 * Computes a shared-service center's board statistics from task history and saves them into
 * per-period summary records. The no-argument processData finds every center with history since
 * the first day of last year and runs the per-center processData once for each. The per-center
 * pass loads the center's day, month and year summary records (codes "1", "2" and "3") from
 * DataHelper and fills them section by section. It also fills monthly group records and earlier
 * monthly records, and it saves every record only at the end. The sections share the robot
 * user-group ids and the current-month record, so their order matters.
 */
package kd.ssc.task.business.boardv2.query;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.pojo.ChartData;
import kd.ssc.task.business.boardv2.pojo.MulSeriesData;

public class TaskHistoryDataProcessor {
    /**
     * Entity read by nearly every query below; the task_task and bos_user queries pass their
     * entity names directly.
     */
    private static final String TASK_TASKHISTORY="task_taskhistory";
    private static final Log logger = LogFactory.getLog(TaskHistoryDataProcessor.class);

    /**
     * Starts from the earliest period any statistic here looks back to, so any center without
     * history since the first day of last year is skipped; distinct() makes each sscid run only
     * once.
     */
    public void processData() {
        QFilter qFilter = new QFilter("taskcreatetime", QCP.large_equals, DateHelper.getFirstDayOfLastYear());
        try (DataSet dateSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "sscid",qFilter.toArray(),null).distinct()) {
            for (Row row : dateSet) {
                Long sscId = row.getLong("sscid");
                processData(sscId);
            }
        }
    }

    /**
     * Fills all statistics for one center; the day, month and year summary records and the group
     * records are only saved by the two calls at the end.
     */
    public void processData(long sscId) {
        logger.info("ssc-task processData sscId : "+sscId);
        // Each range is used as a half-open interval: start inclusive (large_equals), end
        // exclusive (less_than), so a task completed exactly at the end boundary falls into the
        // next period.
        Date[] curDayRange = DateHelper.getCurDayRange();
        Date[] curMonthRange = DateHelper.getCurMonthRange();
        Date[] curYearRange = DateHelper.getCurYearRange();
        // The month record is fetched first because the average-aging section writes into it
        // before the day and year records are loaded.
        DynamicObject sscCurMonthDyo = DataHelper.getSscCurDyo(sscId, "2");
        List<DynamicObject> groupCurMonthDyoList;
        QFilter curMonthFilter = new QFilter("sscid", "=", sscId).and("completetime",QCP.large_equals,curMonthRange[0])
                .and("completetime",QCP.less_than,curMonthRange[1]).and("qualitysamplelibrary",QCP.equals,0L)
                .and("pooltype",QCP.equals,"2");
        // The raw set is copied for the two aggregations so one query feeds both the center-wide
        // total and the per-group totals.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id,costwaittime,usergroup",curMonthFilter.toArray(),null)) {
            // groupBy(null) aggregates across all rows, so this set yields at most one row holding
            // the center-wide sum.
            try(DataSet sumResultSet = dataSet.copy().groupBy(null).sum("costwaittime").finish()) {
                try (DataSet userGroupResultSet = dataSet.copy().groupBy(new String[]{"usergroup"}).sum("costwaittime").
                        count("taskCount").finish()) {
                    if (sumResultSet.hasNext()) {
                        Row row = sumResultSet.next();
                        BigDecimal costWaitTime = row.getBigDecimal("costwaittime");
                        // Divisor is the row count of the un-aggregated set, not a grouped count.
                        int taskCount = dataSet.count("id", false);
                        if (taskCount > 0) {
                            // Average is rounded half-up to one decimal: a summed costwaittime of
                            // 25 over 4 tasks gives 6.25, stored as "6.3". With no tasks, aveaging
                            // is left untouched.
                            BigDecimal averageAging = costWaitTime.divide(new BigDecimal(taskCount), 1, BigDecimal.ROUND_HALF_UP);
                            sscCurMonthDyo.set("aveaging", averageAging.toString());
                        }
                    }
                    Map<Long, BigDecimal> userGroupAveAgingMap = new HashMap<>(16);
                    for (Row row : userGroupResultSet) {
                        BigDecimal costWaitTime = row.getBigDecimal("costwaittime");
                        BigDecimal taskCount = row.getBigDecimal("taskCount");
                        Long userGroupId = row.getLong("usergroup");
                        // Skips groups whose count is null or zero, so only groups with a
                        // computable average get a map entry.
                        if (taskCount != null && taskCount.compareTo(new BigDecimal(0)) > 0) {
                            BigDecimal averageAging = costWaitTime.divide(taskCount, 1, BigDecimal.ROUND_HALF_UP);
                            userGroupAveAgingMap.put(userGroupId, averageAging);
                        }
                    }
                    // Group month records are requested only for groups present in the map; any
                    // returned record with no map entry gets a null averaginggroup.
                    groupCurMonthDyoList = DataHelper.getGroupCurDyo(sscId, new HashSet<>(userGroupAveAgingMap.keySet()), "2");
                    for (DynamicObject dyo : groupCurMonthDyoList) {
                        BigDecimal averageAging = userGroupAveAgingMap.get(dyo.getLong("usergroup_id"));
                        dyo.set("aveaginggroup", averageAging == null ? null : averageAging.toString());
                    }
                }
            }
        }

        DynamicObject sscCurDayDyo = DataHelper.getSscCurDyo(sscId, "1");
        DynamicObject sscCurYearDyo = DataHelper.getSscCurDyo(sscId, "3");
        // all tasks created in the period: finished (history) plus still pending
        QFilter curDayFilter = new QFilter("sscid", "=", sscId).and("taskcreatetime",QCP.large_equals,curDayRange[0])
                .and("taskcreatetime",QCP.less_than,curDayRange[1]).and("qualitysamplelibrary",QCP.equals,0L);
        // Reassigned from the completion-time filter above to a creation-time filter; unlike the
        // completion-based filters these carry no pooltype condition.
        curMonthFilter = new QFilter("sscid", "=", sscId).and("taskcreatetime",QCP.large_equals,curMonthRange[0])
                .and("taskcreatetime",QCP.less_than,curMonthRange[1]).and("qualitysamplelibrary",QCP.equals,0L);
        QFilter curYearFilter = new QFilter("sscid", "=", sscId).and("taskcreatetime",QCP.large_equals,curYearRange[0])
                .and("taskcreatetime",QCP.less_than,curYearRange[1]).and("qualitysamplelibrary",QCP.equals,0L);
        try (DataSet dayDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id",curDayFilter.toArray(),null);
             DataSet dayDataSetTask = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory","task_task",
                     "id",curDayFilter.toArray(),null);
             DataSet monthDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                     "id",curMonthFilter.toArray(),null);
             DataSet monthDataSetTask = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory","task_task",
                     "id",curMonthFilter.toArray(),null);
             DataSet yearDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                     "id",curYearFilter.toArray(),null);
             DataSet yearDataSetTask = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory","task_task",
                     "id",curYearFilter.toArray(),null)) {
            // Each period's total adds distinct ids from the history table and from task_task
            // under the same filter.
            int dayTaskCount = dayDataSet.count("id", true) + dayDataSetTask.count("id", true);
            sscCurDayDyo.set("taskcntall", dayTaskCount);
            int monthTaskCount = monthDataSet.count("id", true) + monthDataSetTask.count("id", true);
            sscCurMonthDyo.set("taskcntall", monthTaskCount);
            int yearTaskCount = yearDataSet.count("id", true) + yearDataSetTask.count("id", true);
            sscCurYearDyo.set("taskcntall", yearTaskCount);
        }
        // Done counts use completion time and pooltype "2", and read only the history table.
        curDayFilter = new QFilter("sscid", "=", sscId).and("completetime",QCP.large_equals,curDayRange[0])
                .and("completetime",QCP.less_than,curDayRange[1]).and("qualitysamplelibrary",QCP.equals,0L).and("pooltype",QCP.equals,"2");
        curMonthFilter = new QFilter("sscid", "=", sscId).and("completetime",QCP.large_equals,curMonthRange[0])
                .and("completetime",QCP.less_than,curMonthRange[1]).and("qualitysamplelibrary",QCP.equals,0L).and("pooltype",QCP.equals,"2");
        curYearFilter = new QFilter("sscid", "=", sscId).and("completetime",QCP.large_equals,curYearRange[0])
                .and("completetime",QCP.less_than,curYearRange[1]).and("qualitysamplelibrary",QCP.equals,0L).and("pooltype",QCP.equals,"2");
        try (DataSet dayDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id",curDayFilter.toArray(),null);
             DataSet monthDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                     "id",curMonthFilter.toArray(),null);
             DataSet yearDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                     "id",curYearFilter.toArray(),null)) {
            // Counts are written straight onto the day, month and year records; a period with no
            // completions stores 0.
            int dayTaskCount = dayDataSet.count("id", true);
            sscCurDayDyo.set("taskcntdone", dayTaskCount);
            int monthTaskCount = monthDataSet.count("id", true);
            sscCurMonthDyo.set("taskcntdone", monthTaskCount);
            int yearTaskCount = yearDataSet.count("id", true);
            sscCurYearDyo.set("taskcntdone", yearTaskCount);
        }
        // These filters select only quality-sampled tasks (qualitysamplelibrary above 0), the
        // reverse of the sections above, which exclude them; no day figure is computed here.
        curMonthFilter = new QFilter("qualitysamplelibrary", QCP.big_than, 0L).and("sscid", "=", sscId).and("completetime",QCP.large_equals,curMonthRange[0]).and("completetime",QCP.less_than,curMonthRange[1]);
        curYearFilter = new QFilter("qualitysamplelibrary", QCP.big_than, 0L).and("sscid", "=", sscId).and("completetime",QCP.large_equals,curYearRange[0]).and("completetime",QCP.less_than,curYearRange[1]);
        try (DataSet monthQualityDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id,qualityresult",curMonthFilter.toArray(),null)) {
            try(DataSet yearQualityDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                    "id,qualityresult",curYearFilter.toArray(),null)) {
                // Counted on copies so the original sets can still be filtered for qualityresult
                // '0' below.
                int monthQualityTaskCount = monthQualityDataSet.copy().count("id", true);
                int yearQualityTaskCount = yearQualityDataSet.copy().count("id", true);
                sscCurMonthDyo.set("qualitycnt", monthQualityTaskCount);
                sscCurYearDyo.set("qualitycnt", yearQualityTaskCount);
                try(DataSet monthUnQualityDataSet = monthQualityDataSet.filter("qualityresult = '0'")) {
                    try(DataSet yearUnQualityDataSet = yearQualityDataSet.filter("qualityresult = '0'")) {
                        int monthUnQualityTaskCount = monthUnQualityDataSet.count("id", true);
                        int yearUnQualityTaskCount = yearUnQualityDataSet.count("id", true);
                        sscCurMonthDyo.set("unqualitycnt", monthUnQualityTaskCount);
                        sscCurYearDyo.set("unqualitycnt", yearUnQualityTaskCount);
                        // Ratio is percent to one decimal: 3 rows with qualityresult '0' among 40
                        // sampled gives 300/40 = 7.5. With no sampled tasks the ratio is not set.
                        if (monthQualityTaskCount > 0) {
                            BigDecimal monthUnQualityRatio = new BigDecimal(monthUnQualityTaskCount).multiply(new BigDecimal(100)).divide(new BigDecimal(monthQualityTaskCount), 1, BigDecimal.ROUND_HALF_UP);
                            sscCurMonthDyo.set("unqualityratio", monthUnQualityRatio.toString());
                        }
                        if (yearQualityTaskCount > 0) {
                            BigDecimal yearUnQualityRatio = new BigDecimal(yearUnQualityTaskCount).multiply(new BigDecimal(100)).divide(new BigDecimal(yearQualityTaskCount), 1, BigDecimal.ROUND_HALF_UP);
                            sscCurYearDyo.set("unqualityratio", yearUnQualityRatio.toString());
                        }
                    }
                }
            }
        }

        List<DynamicObject> sscCurDyoList = new ArrayList<>(16);
        // Covers completions since the first day of last year in states "2", "3" and "4", sorted
        // by completion time, so months from last year onward get a value.
        QFilter qFilter = new QFilter("sscid","=",sscId).and("state",QCP.in,new String[]{"2","3","4"})
                .and("completetime",QCP.large_equals,DateHelper.getFirstDayOfLastYear()).and("qualitysamplelibrary",QCP.equals,0L);
        // monthly share of passed tasks (state 3) among all completed ones
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id,completetime,state",qFilter.toArray(),"completetime");
            DataSet formatDataSet = dataSet.select(new String[]{"id","TO_CHAR(completetime,'yyyy-MM') completetime","state"});
             DataSet allDataSet = formatDataSet.copy().groupBy(new String[]{"completetime"}).count("id").finish();
             DataSet passDataSet = formatDataSet.filter("state = '3'").groupBy(new String[]{"completetime"}).count("id").finish()) {
            // LinkedHashMap keeps the months in the order the grouped sets return them.
            Map<String,Integer> allTaskCntMap = new LinkedHashMap<>(24);
            Map<String,Integer> passTaskCntMap = new LinkedHashMap<>(24);
            Map<String,BigDecimal> billQualityMap = new LinkedHashMap<>(24);

            for (Row row : allDataSet) {
                // Keys are "yyyy-MM" strings produced by the TO_CHAR select; the count column
                // keeps the name id.
                allTaskCntMap.put(row.getString("completetime"), row.getInteger("id"));
            }
            for (Row row : passDataSet) {
                passTaskCntMap.put(row.getString("completetime"), row.getInteger("id"));
            }
            // Only months with at least one passed task get a ratio: 7 passed of 9 completed gives
            // 700/9 = 77.777…, stored as 77.8.
            for (Map.Entry<String, Integer> entry : passTaskCntMap.entrySet()) {
                if(allTaskCntMap.get(entry.getKey()) > 0) {
                    billQualityMap.put(entry.getKey(), new BigDecimal(entry.getValue()).multiply(new BigDecimal(100)).divide(new BigDecimal(allTaskCntMap.get(entry.getKey())), 1, BigDecimal.ROUND_HALF_UP));
                }
            }
            // When no month has passed tasks, no earlier-month records are loaded, and billquality
            // on the current-month record is left as it was.
            if(!billQualityMap.isEmpty()) {
                Set<String> dateSet = new HashSet<>(billQualityMap.keySet());
                // The current month is dropped from the lookup because its record is the
                // sscCurMonthDyo already being filled, which is added directly instead.
                dateSet.remove(DateHelper.getCurMonth());
                sscCurDyoList = DataHelper.getSscCurDyo(sscId, dateSet, "2");
                sscCurDyoList.add(sscCurMonthDyo);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                for (DynamicObject dyo : sscCurDyoList) {
                    // querydate is formatted to "yyyy-MM" so it matches the TO_CHAR keys; a month
                    // with no ratio is set to null.
                    BigDecimal billQuality = billQualityMap.get(dateFormat.format(dyo.getDate("querydate")));
                    dyo.set("billquality", billQuality == null ? null : billQuality.toString());
                }
            }
        }

        // Robot user groups created by this center; the list is used twice below, to exclude these
        // groups from the ranking and to require them in the auto-process count.
        List<Object> robotUserGroupIds = QueryServiceHelper.queryPrimaryKeys("task_usergroup", new QFilter("isrobots",QCP.equals,true).
                and("createorg",QCP.equals,sscId).toArray(), null, -1);
        curMonthFilter = new QFilter("sscid", "=", sscId).and("completetime",QCP.large_equals,curMonthRange[0])
                .and("completetime",QCP.less_than,curMonthRange[1]).and("pooltype",QCP.equals,"2").and("usergroup",QCP.not_in,robotUserGroupIds);
        // top 3 users by summed task coefficient this month, robot groups excluded
        try (DataSet monthDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id,coefficient,personid",curMonthFilter.toArray(),null);
             DataSet userDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory","bos_user",
                     "id,name",null,null )) {
            // Joins each history row's personid to bos_user id to get the person's name, sums
            // coefficient per person and name, then keeps the three highest sums.
            try(DataSet resultDataSet = monthDataSet.join(userDataSet).on("personid","id")
                    .select(new String[]{"id","coefficient","personid"}, new String[]{"name"}).finish()
                    .groupBy(new String[]{"personid","name"}).sum("coefficient").finish()
                    .orderBy(new String[]{"coefficient desc"}).top(3)) {
                // With no rows, taskrankjson is left unchanged rather than cleared.
                if (!resultDataSet.isEmpty()) {
                    ChartData chartData=new ChartData();
                    String title = ResManager.loadKDString("任务处理量排行", "TaskHistoryDataProcessor_0", "ssc-task-business", new Object[0]);
                    chartData.setTitle(title + "TOP3");
                    MulSeriesData mulSeriesData=new MulSeriesData();
                    chartData.addSeries(mulSeriesData);
                    String name1 = ResManager.loadKDString("任务量", "TaskHistoryDataProcessor_1", "ssc-task-business", new Object[0]);
                    mulSeriesData.setName(name1);
                    // x-axis names and series values are appended in the same loop, so the two
                    // lists stay aligned by position in descending order.
                    for (Row row : resultDataSet) {
                        String name = row.getString("name");
                        chartData.addxAxis(name);
                        Double coefficient = row.getDouble("coefficient");
                        mulSeriesData.addData(coefficient);
                    }
                    // The chart is stored as a JSON string on the month record.
                    sscCurMonthDyo.set("taskrankjson", JSON.toJSONString(chartData));
                }
            }
        }
        curMonthFilter = new QFilter("sscid", "=", sscId).and("completetime",QCP.large_equals,curMonthRange[0])
                .and("completetime",QCP.less_than,curMonthRange[1]).and("qualitysamplelibrary",QCP.equals,0L).and("pooltype",QCP.equals,"2");
        // Denominator is every non-sampled pooltype "2" completion this month; the numerator
        // narrows the same filter to autoprocess true within robot groups. 12 of 80 gives 1200/80
        // = 15.0.
        try (DataSet allDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                "id,autoprocess",curMonthFilter.toArray(),null);
             DataSet autoDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",TASK_TASKHISTORY,
                     "id,autoprocess",curMonthFilter.and("autoprocess",QCP.equals,true).and("usergroup",QCP.in,robotUserGroupIds).toArray(),null)) {
            int allCnt = allDataSet.count("id", true);
            int autoCnt = autoDataSet.count("id", true);
            // No completions this month leaves autoratio unset instead of dividing by zero.
            if (allCnt > 0) {
                BigDecimal autoRatio = new BigDecimal(autoCnt).multiply(new BigDecimal(100)).divide(new BigDecimal(allCnt), 1, BigDecimal.ROUND_HALF_UP);
                sscCurMonthDyo.set("autoratio", autoRatio.toString());
            }
        }
        // The current-month record may already have been added with the billquality records; this
        // check keeps it from appearing twice in the save batch.
        if (!sscCurDyoList.contains(sscCurMonthDyo)) {
            sscCurDyoList.add(sscCurMonthDyo);
        }
        sscCurDyoList.add(sscCurDayDyo);
        sscCurDyoList.add(sscCurYearDyo);
        // Saves the center records (earlier months, current month, day and year) in one batch,
        // then the group month records from the aging section in a second batch.
        SaveServiceHelper.save(sscCurDyoList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(groupCurMonthDyoList.toArray(new DynamicObject[0]));
    }
}
