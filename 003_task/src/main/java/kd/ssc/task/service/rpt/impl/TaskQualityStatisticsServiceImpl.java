/*
 * Builds per-period task quality statistics and writes them to task_qualitystatistics_t. countTask
 * loads live and history tasks once for the widest date range, plus all matching state-change
 * rows. For each DateRangeEnum value it narrows the task rows by receive time with group, then
 * aggregates them with process. It then replaces that period's stored rows by calling delete
 * before save. process counts all tasks per dimension group and, from the joined state changes,
 * how many distinct tasks reached each tracked state; save writes the result in pages through
 * savePage.
 */
package kd.ssc.task.service.rpt.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.service.rpt.TaskCountService;

public class TaskQualityStatisticsServiceImpl implements TaskCountService {

    /**
     * Entities read from are live tasks, task history and their two state-change logs;
     * TASK_QUALITY_STATISTICS is the one written.
     */
    private final static String TASK = "task_task";
    private final static String TASK_HIS = "task_taskhistory";
    private final static String STATE = "task_statechange";
    private final static String STATE_HIS = "task_statechangehis";
    private final static String TASK_QUALITY_STATISTICS = "task_qualitystatistics_t";

    /**
     * Selectors for getSel: TASK_FLAG gives task columns, STATE_FLAG state-change columns,
     * ALL_FLAG both.
     */
    private final static String TASK_FLAG = "taskFlag";
    private final static String STATE_FLAG = "stateFlag";
    private final static String ALL_FLAG = "allFlag";

    private static final int PAGE_SIZE = 1000;

    @Override
    public void countTask() {
        // Enum::compareTo orders constants by declaration, so the last element is taken as the
        // widest range whose task rows cover every smaller one.
        List<DateRangeEnum> dateRangeEnums = Arrays.stream(DateRangeEnum.values()).sorted(Enum::compareTo).collect(Collectors.toList());
        // 查询最大时间段的数据
        DateRangeEnum maxDateRange = dateRangeEnums.get(dateRangeEnums.size() - 1);
        // The base queries run once. Task rows are limited to the widest range; state-change rows
        // have no date limit and are matched to tasks later by the joins in process.
        try (DataSet taskDataSet = queryByDateRange(TASK, maxDateRange);
             DataSet stateDataSet = query(STATE);
             DataSet taskHisDataSet = queryByDateRange(TASK_HIS, maxDateRange);
             DataSet stateHisDateSet = query(STATE_HIS)
        ) {
            for (int i = 0; i < dateRangeEnums.size(); i++) {
                DataSet processData = null;
                // 先判断对应集合是否为最大范围集合，如果是，直接操作，如果不是，过滤后操作
                if (i == dateRangeEnums.size() - 1
                        && maxDateRange.compareTo(dateRangeEnums.get(i)) == 0) {
                    // The widest range uses the base data sets directly, with no receive-time
                    // narrowing.
                    processData = process(taskDataSet, taskHisDataSet, stateDataSet, stateHisDateSet);
                } else {
                    // Smaller ranges work on copies, so the base data sets stay readable for later
                    // iterations; group keeps only rows whose receivetime falls in this period.
                    try (DataSet taskGroup = group(taskDataSet.copy(), dateRangeEnums.get(i));
                        DataSet taskHisGroup = group(taskHisDataSet.copy(), dateRangeEnums.get(i))) {
                        processData = process(taskGroup, taskHisGroup, stateDataSet.copy(), stateHisDateSet.copy());
                        // 先按时间段删除，再分页保存
                        delete(dateRangeEnums.get(i));
                        save(processData, dateRangeEnums.get(i));
                    }
                    continue;
                }
                if (null != processData) {
                    // 先按时间段删除，再分页保存
                    delete(dateRangeEnums.get(i));
                    save(processData, dateRangeEnums.get(i));
                }
            }
        }
    }

    /**
     * Loads an entity's selected columns with its standard filters and no date limit; used for the
     * state-change entities.
     */
    private DataSet query(String entityName) {
        String selField = getFields(entityName);
        QFilter[] filters = getFilters(entityName);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query", entityName, selField, filters, null);
        return dataSet;
    }

    /**
     * Like query, but for task entities it also adds a half-open receive-time window [start, end)
     * for the range.
     */
    private DataSet queryByDateRange(String entityName, DateRangeEnum dateRangeEnum) {
        String selField = getFields(entityName);
        QFilter[] filters = getFilters(entityName);
        DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
        Date startDate = dateRange.getStartDate();
        Date endDate = dateRange.getEndDate();
        // 任务和任务历史加上收到日期的查询条件
        if (TASK.equals(entityName) || TASK_HIS.equals(entityName)) {
            // The array grows by two, so the base filters are kept and the date bounds fill the
            // new last slots.
            filters = Arrays.copyOf(filters, filters.length + 2);
            filters[filters.length - 2] = new QFilter("receivetime", ">=", startDate);
            filters[filters.length - 1] = new QFilter("receivetime", "<", endDate);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query", entityName, selField, filters, null);
        return dataSet;
    }

    /**
     * Narrows an in-memory data set with the same >= start and < end receive-time bounds that
     * queryByDateRange applies in the database.
     */
    private DataSet group(DataSet dataSet, DateRangeEnum dateRangeEnum) {
        // 根据时间段过滤最大时间段的数据集
        Map<String, Object> filterValue = new HashMap<>(2);
        DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
        filterValue.put("startDate", dateRange.getStartDate());
        filterValue.put("endDate", dateRange.getEndDate());
        return dataSet.filter("receivetime >= startDate and receivetime < endDate", filterValue);
    }

    /**
     * Live tasks join only live state changes, and history tasks only history state changes. The
     * result has one row per dimension group, holding taskcount and the number of distinct tasks
     * with a change in state '4', '2', '0', or any of them.
     */
    private DataSet process(DataSet taskDataSet, DataSet taskHisDataSet, DataSet stateDataSet, DataSet stateHisDataSet) {
        // 根据不同flag获取不同字段
        String[] selTask = getSel(TASK_FLAG);
        String[] selState = getSel(STATE_FLAG);
        String[] selAll = getSel(ALL_FLAG);
        // 维度
        String[] groupBy = getGroupBy();
        ArrayList<String> groupList = new ArrayList<>(Arrays.asList(groupBy));
        groupList.add("id");
        String[] groupByWithId = groupList.toArray(new String[0]);
        // 统计 - 总数
        DataSet taskDataSetCopy = taskDataSet.copy();
        DataSet taskHisDataSetCopy = taskHisDataSet.copy();
        // taskcount counts every task row, live and history, per dimension group, whether or not
        // the task has state changes.
        DataSet taskcountDataSet = taskDataSetCopy.union(taskHisDataSetCopy);
        taskcountDataSet = taskcountDataSet.select(selTask)
                .groupBy(groupBy)
                .count("taskcount")
                .finish();
        // 按任务统计 不通过数 和 返工数 和 暂存数 和 异常(不通过)数
        DataSet taskStateDataSet = taskDataSet.join(stateDataSet, JoinType.INNER)
                .select(selTask, selState)
                .on("id", "jobid")
                .finish();
        DataSet taskStateHisDataSet = taskHisDataSet.join(stateHisDataSet, JoinType.INNER)
                .select(selTask, selState)
                .on("id", "jobid")
                .finish();
        // The inner joins keep only tasks with at least one change in the filtered states; the
        // union holds one row per such change.
        DataSet unionDataSet = taskStateDataSet.union(taskStateHisDataSet);
        // Grouping with id counts, per task, its changes in each tracked state. Example: a task
        // with two '4' rows and one '2' row gets 2, 1, 0 and 3 (exceptioncount sums all three
        // states).
        unionDataSet = unionDataSet.select(selAll)
                .groupBy(groupByWithId)
                .sum("cast(case when state = '4' then 1 else 0 end as integer)", "unpasscount")
                .sum("cast(case when state = '2' then 1 else 0 end as integer)", "returncount")
                .sum("cast(case when state = '0' then 1 else 0 end as integer)", "pendingcount")
                .sum("cast(case when state = '4' or state = '2' or state = '0' then 1 else 0 end as integer)", "exceptioncount")
                .finish();
        // 统计 - 按任务去重 - 不通过数 和 返工数 和 暂存数 和 异常(不通过)数
        List<String> selList = new ArrayList<>(Arrays.asList(selTask));
        // Each per-task count becomes 1 or 0 and is summed per group, so a task counts once per
        // column; the example task adds 1 to unpasscount, returncount and exceptioncount.
        selList.add("unpasscount");
        selList.add("returncount");
        selList.add("pendingcount");
        selList.add("exceptioncount");
        unionDataSet = unionDataSet.select(selList.toArray(new String[0]))
                .groupBy(groupBy)
                .sum("case when unpasscount >= 1 then 1 else 0 end", "unpasscount")
                .sum("cast(case when returncount >= 1 then 1 else 0 end as integer)", "returncount")
                .sum("cast(case when pendingcount >= 1 then 1 else 0 end as integer)", "pendingcount")
                .sum("cast(case when exceptioncount >= 1 then 1 else 0 end as integer)", "exceptioncount")
                .finish();
        // 联结，获取最终数据集
        JoinDataSet joinDataSet = unionDataSet.join(taskcountDataSet, JoinType.LEFT)
                .on("tasktypeid", "tasktypeid")
                .on("billtypeid", "billtypeid")
                .on("orgid", "orgid")
                .on("personid", "personid");
        // 去掉id，其余维度作为排序字段和输出字段
        List<String> list = new ArrayList<>(Arrays.asList(selTask));
        // The join matches on tasktypeid, billtypeid, orgid and personid only. Groups come from
        // the state-change side, so a group whose tasks have no change in the filtered states is
        // absent. Removing index 0 drops id, leaving the dimension columns as sort keys.
        list.remove(0);
        String[] orderBy = list.toArray(new String[0]);
        list.add("unpasscount");
        list.add("returncount");
        list.add("pendingcount");
        list.add("exceptioncount");
        String[] selField = list.toArray(new String[0]);
        unionDataSet = joinDataSet.select(selField, new String[]{"taskcount"}).finish();
        return unionDataSet.orderBy(orderBy);
    }

    /**
     * Removes every stored row for the range, so the following save replaces that period's
     * statistics.
     */
    private void delete(DateRangeEnum dateRangeEnum) {
        QFilter filter = new QFilter("daterange", "=", dateRangeEnum.getValue());
        DeleteServiceHelper.delete(TASK_QUALITY_STATISTICS, new QFilter[]{filter});
    }

    /**
     * Pages come from the sscid row count. Example with 2500 rows: pageCount is 2, and the pages
     * are 0-999, 1000-1999 and 2000-2499, the last of size 500; remiCount then reaches -500 and
     * stops the loop. With 2000 rows the loop stops after two pages; with 0 rows one empty page is
     * saved.
     */
    private void save(DataSet dataSet, DateRangeEnum dateRangeEnum) {
        int totalCount = dataSet.copy().count("sscid", false);
        int pageCount = totalCount / PAGE_SIZE;
        int remiCount = totalCount;
        for (int i = 0; i <= pageCount; i++) {
            int fromIndex = i * PAGE_SIZE;
            int pageSizeAcu = Math.min(remiCount, PAGE_SIZE);
            try (final AlgoContext context = Algo.newContext();) {
                // range reads from a copy, leaving dataSet for the later pages.
                DataSet subDataSet = dataSet.copy().range(fromIndex, pageSizeAcu);
                savePage(subDataSet, dateRangeEnum, pageSizeAcu);
                remiCount -= PAGE_SIZE;
                if (remiCount <= 0) {
                    break;
                }
                subDataSet.close();
            }
        }
        dataSet.close();
    }

    /**
     * Builds one object per row, tagged with the range value and a new createtime, and saves the
     * page in one call; size is the array length computed by save.
     */
    private void savePage(DataSet subDataSet, DateRangeEnum dateRangeEnum, int size) {
        DynamicObject[] dataArr = new DynamicObject[size];
        int i = 0;
        for (Row row : subDataSet) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(TASK_QUALITY_STATISTICS);
            obj.set("daterange", dateRangeEnum.getValue());
            obj.set("ssc", row.get("sscid"));
            obj.set("tasktype", row.get("tasktypeid"));
            obj.set("org", row.get("orgid"));
            obj.set("billtype", row.get("billtypeid"));
            obj.set("person", row.get("personid"));
            obj.set("taskcount", row.get("taskcount"));
            obj.set("unpasscount", row.get("unpasscount"));
            obj.set("returncount", row.get("returncount"));
            obj.set("pendingcount", row.get("pendingcount"));
            obj.set("exceptioncount", row.get("exceptioncount"));
            obj.set("createtime", new Date());
            dataArr[i++] = obj;
        }
        SaveServiceHelper.save(dataArr);
    }

    /**
     *
     * 根据实体表获取对应selField
     * @param entityName
     * @return selField
     */
    private String getFields(String entityName) {
        // Task entities read the ids and display names of task type, bill type, org and person
        // under flat aliases, plus receivetime for range filtering. State-change entities read
        // jobid, with newjobstate renamed to state; any other name gives an empty list.
        List<String> fieldList = new ArrayList<>();
        if (TASK.equals(entityName) || TASK_HIS.equals(entityName)) {
            fieldList.add("id");
            fieldList.add("sscid");
            fieldList.add("receivetime");
            fieldList.add("tasktypeid.name as tasktypename");
            fieldList.add("tasktypeid.id as tasktypeid");
            fieldList.add("billtype.name as billtypename");
            fieldList.add("billtype.id as billtypeid");
            fieldList.add("orgid.name as orgname");
            fieldList.add("orgid.id as orgid");
            fieldList.add("personid.name as personname");
            fieldList.add("personid.id as personid");
            fieldList.add("personid.picturefield as personpic");
        } else if (STATE.equals(entityName) || STATE_HIS.equals(entityName)) {
            fieldList.add("jobid");
            fieldList.add("newjobstate as state");
        }
        // List.toString wraps the items in brackets with comma-space separators; trimming the
        // first and last character leaves a select list such as "jobid, newjobstate as state".
        String fieldListStr = fieldList.toString();
        return fieldListStr.substring(1, fieldListStr.length() - 1);
    }

    /**
     * 根据实体名获取对应filters
     * @param entityName
     * @return filters
     */
    private QFilter[] getFilters(String entityName) {
        // States 3 and 6 are not counted by process, but they still let a task enter the join.
        List<QFilter> qfList = new ArrayList<>();
        if (TASK.equals(entityName) || TASK_HIS.equals(entityName)) {
            qfList.add(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
            qfList.add(new QFilter("autoprocess", "=", "0"));
        } else if (STATE.equals(entityName) || STATE_HIS.equals(entityName)) {
            List<String> stateList = new ArrayList<>();
            stateList.add("3");
            stateList.add("4");
            stateList.add("0");
            stateList.add("2");
            stateList.add("6");
            QFilter qFilter = new QFilter("newjobstate", "in", stateList);
            qfList.add(qFilter);
        }
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * The aliases match getFields; id comes first in the task list, and process relies on that
     * when it drops index 0.
     */
    private String[] getSel(String flag) {
        List<String> fieldList = new ArrayList<>();
        if (TASK_FLAG.equals(flag) || ALL_FLAG.equals(flag)) {
            fieldList.add("id");
            fieldList.add("sscid");
            fieldList.add("tasktypename");
            fieldList.add("tasktypeid");
            fieldList.add("billtypename");
            fieldList.add("billtypeid");
            fieldList.add("orgname");
            fieldList.add("orgid");
            fieldList.add("personname");
            fieldList.add("personid");
            fieldList.add("personpic");
        }
        if (STATE_FLAG.equals(flag) || ALL_FLAG.equals(flag)) {
            fieldList.add("jobid");
            fieldList.add("state");
        }
        return fieldList.toArray(new String[0]);
    }

    /**
     * Grouping dimensions: the task columns of getSel without id.
     */
    private String[] getGroupBy() {
        List<String> groupList = new ArrayList<>();
        groupList.add("sscid");
        groupList.add("tasktypename");
        groupList.add("tasktypeid");
        groupList.add("billtypename");
        groupList.add("billtypeid");
        groupList.add("orgname");
        groupList.add("orgid");
        groupList.add("personname");
        groupList.add("personid");
        groupList.add("personpic");
        return groupList.toArray(new String[0]);
    }
}
