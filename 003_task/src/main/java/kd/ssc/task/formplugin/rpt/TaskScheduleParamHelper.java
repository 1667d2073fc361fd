/*
 * Builds the data for a shared-service task progress report: the grouped table, the pie counts,
 * the seven-bucket age bar chart and the report's dynamic columns. Live queries read task_task
 * together with task_taskhistory, while the "FromTempTable" variants read the pre-aggregated
 * task_progress_statistics and task_chart_statistics rows selected by a DateRangeEnum. Every path
 * first turns the report's FilterInfo into QFilters, and the "selectcolumn" filter item, which is
 * not a database filter, decides the selected fields, the group-by keys, the column layout and
 * whether to-be-distributed tasks are shown. getSelectField, getGroupBy and transformSelectFiled
 * must stay in step, because grouping and sorting refer to the aliases that getSelectField writes.
 */
package kd.ssc.task.formplugin.rpt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DateTimeServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.TaskFilterEnum;

public class TaskScheduleParamHelper {

    /**
     * Method description 获取报表table数据
     * 
     */
    public static DataSet getTableData(ReportQueryParam param) {
        ORM orm = ORM.create();
        String selectField = getSelectField(param);

        DataSet dataSet = null;
        DataSet dataTaskhis, dataTask;

        List<QFilter> filterList = getFiltersFromReport(param);

        // History rows are read before the pool-type filter below is appended to filterList, so
        // only the task_task query is narrowed by it.
        dataTaskhis = orm.queryDataSet(TaskScheduleParamHelper.class.getName(), "task_taskhistory",
            selectField, filterList.toArray(new QFilter[0]));

        // 待分配数据
        if (ifShowToDealData(param)) {
            dataTask = orm.queryDataSet(TaskScheduleParamHelper.class.getName(), "task_task", selectField,
                filterList.toArray(new QFilter[0]));
        } else {
            // Handler or "all" columns are selected here, so live tasks are limited to the
            // processing pool and to-be-distributed tasks are left out.
            filterList.add(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
            dataTask = orm.queryDataSet(TaskScheduleParamHelper.class.getName(), "task_task", selectField,
                filterList.toArray(new QFilter[0]));
        }

        dataSet = dataTaskhis.union(dataTask);

        List<String> groupBy = getGroupBy(param);
        if (groupBy.size() > 0) {
            String[] group = new String[groupBy.size()];

            int i = 0;
            // group by的字段
            for (String groupField : groupBy) {
                group[i++] = groupField;
            }
            // Grouping must use the aliases (e.g. "billname" rather than "billtype.name
            // billname"), which transformSelectFiled extracts from the select string.
            String[] field = transformSelectFiled(selectField);
            dataSet =
                dataSet.select(field).groupBy(group)
                    .sum("cast(case when pooltype = '0' then 1 else 0 end as integer)", "todeal") // 待分配
                    .sum("cast(case when pooltype = '1' then 1 else 0 end as integer)", "handling") // 处理中
                    .sum("cast(case when pooltype = '2' then 1 else 0 end as integer)", "completed") // 已完成
                    .finish();

            // Groups with no tasks are dropped, which also keeps the divisor of the percentage
            // expressions in getSelectFiledList above zero.
            dataSet = dataSet.where("todeal+handling+completed>0");

            // 获取要返回的数据列表解析成String[]
            String field2[] = getSelectFiledList(dataSet);
            String[] orderBy = getOrderBy(selectField);
            dataSet = dataSet.select(field2).orderBy(orderBy);
        }
        return dataSet;
    }

    /**
     * Method description 获取报表中详细数据
     * 
     */
    public static DataSet getTaskDataByPoolType(ReportQueryParam param, int pooltype, QFilter[] filterArr) {
        ORM orm = ORM.create();
        DataSet dataSet = null;
        QFilter[] filters = getFilters(param, filterArr);
        if (pooltype == 0) {
            String selectField = "id,pooltype,createtime";
            dataSet = orm.queryDataSet("ssc.task.taskscheduleQueryPlugin.getTask", "task_task", selectField, filters);
        } else if (pooltype == 1) {
            String selectField = "id,pooltype,receivetime";
            dataSet = orm.queryDataSet("ssc.task.taskscheduleQueryPlugin.getTask", "task_task", selectField, filters);
        } else if (pooltype == 2) {
            String selectField = "id,pooltype,completetime";
            dataSet =
                orm.queryDataSet("ssc.task.taskscheduleQueryPlugin.getHisTask", "task_taskhistory", selectField,
                    filters);
        }

        return dataSet;
    }

    /**
     * Method description 获取报表中饼图
     * 
     */
    public static List<Map<String, Integer>> getPieChartData(ReportQueryParam param) {
        ORM orm = ORM.create();
        String selectField = getSelectField(param);
        List<Map<String, Integer>> result = new ArrayList<>();

        Map<String, Integer> map = new HashMap<>();
        // 待分配数据
        QFilter[] filterTodeal =
            getFilters(param, new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue()));
        DataSet dataTaskto = orm.queryDataSet("ssc.task.taskscheduleQueryPlugin.getTask", "task_task",
            selectField, filterTodeal);
        map.put("pooltype", 0);
        map.put("num", getCount(dataTaskto));
        result.add(map);

        // 处理中
        QFilter[] filterHandling =
            getFilters(param, new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
        DataSet dataTaskHandling = orm.queryDataSet("ssc.task.taskscheduleQueryPlugin.getTask", "task_task",
            selectField, filterHandling);
        // A new map is needed for each entry, because reusing the first one would make all three
        // list entries point to the same map.
        map = new HashMap<>();
        map.put("pooltype", 1);
        map.put("num", getCount(dataTaskHandling));
        result.add(map);

        // 已完成
        QFilter[] filterHis =
            getFilters(param, new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue()));
        DataSet dataTaskHis = orm.queryDataSet("ssc.task.taskscheduleQueryPlugin.getHisTask", "task_taskhistory",
            selectField, filterHis);
        map = new HashMap<>();
        map.put("pooltype", 2);
        map.put("num", getCount(dataTaskHis));
        result.add(map);

        return result;
    }

    /**
     * Method description 获取dataset行数量
     * 
     */
    private static int getCount(DataSet dataSet) {
        int count = 0;
        Row row;
        Iterator<Row> it = dataSet.iterator();
        while (it.hasNext()) {
            row = it.next();
            if (row.getString("pooltype") != null) {
                count++;
            }
        }
        dataSet.close();
        return count;
    }

    /**
     * Method description 获取查询字段
     * 
     */
    private static String getSelectField(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();

        StringBuilder sb = new StringBuilder("pooltype,");
        FilterItemInfo itemInfo;
        itemInfo = filterInfo.getFilterItem("selectcolumn");
        if (itemInfo != null) {
            List<String> values = new ArrayList<>();
            // An "in" compare type carries a list of choices, while any other compare type carries
            // a single string value.
            if ("in".equals(itemInfo.getCompareType().toLowerCase())) {
                values = (List<String>)itemInfo.getValue();
            } else {
                values.add((String)itemInfo.getValue());
            }

            // Fields are appended once for each occurrence of a choice, so a list holding both
            // "all" and "handler" appends the handler field twice.
            for (String value : values) {
                // 处理人
                if ("handler".equals(value) || "all".equals(value)) {
                    sb.append("personid.id userid,");
                }
                // 单据类型
                if ("billtype".equals(value) || "all".equals(value)) {
                    sb.append("billtype.id,billtype.name billname,");
                }
                // 任务类型
                if ("tasktype".equals(value) || "all".equals(value)) {
                    sb.append("tasktypeid.id,tasktypeid.name tasktype,");
                }
                // 组织
                if ("orgname".equals(value) || "all".equals(value)) {
                    sb.append("orgid.id,orgid.name orgname,");
                }
            }
        }

        // Each fragment ends with a comma, so the last character is cut. For "billtype" this gives
        // "pooltype,billtype.id,billtype.name billname".
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Method description 获取groupby
     * 
     */
    private static List<String> getGroupBy(ReportQueryParam param) {
        List<String> groupBy = new ArrayList<>();

        FilterInfo filterInfo = param.getFilter();
        FilterItemInfo itemInfo;
        itemInfo = filterInfo.getFilterItem("selectcolumn");
        if (itemInfo != null) {
            List<String> values = new ArrayList<>();
            if ("in".equals(itemInfo.getCompareType().toLowerCase())) {
                values = (List<String>)itemInfo.getValue();
            } else {
                values.add((String)itemInfo.getValue());
            }

            if (values.contains("handler") || values.contains("all")) {
                groupBy.add("userid");
            }
            if (values.contains("orgname") || values.contains("all")) {
                groupBy.add("orgid.id");
                groupBy.add("orgname");
            }
            if (values.contains("billtype") || values.contains("all")) {
                groupBy.add("billtype.id");
                groupBy.add("billname");
            }
            if (values.contains("tasktype") || values.contains("all")) {
                groupBy.add("tasktypeid.id");
                groupBy.add("tasktype");
            }
        }
        return groupBy;
    }

    /**
     * Method description 动态生成报表列
     * 
     */
    public static List<AbstractReportColumn> getReportColumn(ReportQueryParam param,
        List<AbstractReportColumn> columns) {

        FilterInfo filterInfo = param.getFilter();
        FilterItemInfo itemInfo;
        itemInfo = filterInfo.getFilterItem("selectcolumn");
        if (itemInfo != null) {
            List<String> values = new ArrayList<>();
            if ("in".equals(itemInfo.getCompareType().toLowerCase())) {
                values = (List<String>)itemInfo.getValue();
            } else {
                values.add((String)itemInfo.getValue());
            }

            if (values.contains("handler") || values.contains("all")) {
                // 按处理人展示时去掉第2、3列
                for (int i = 1; i <= 2; i++) {
                    // Removing index 1 twice removes the original second and third columns,
                    // because the third moves into index 1 after the first removal, so the list
                    // must hold at least three columns.
                    columns.remove(columns.get(1));
                }
            } else {
                AbstractReportColumn billFirst = columns.get(0);
                if (billFirst instanceof ReportColumnGroup) {
                    columns.remove(billFirst);
                }
            }

            for (String value : values) {
                // 单据类型
                if ("billtype".equals(value) || "all".equals(value)) {
                    ReportColumn billName = createColumn(RptConstant.getBillName(), "billname");
                    // Every new column goes to index 0, so later insertions end up further left.
                    // With "all" the order of insertion is bill, task type, organization, which
                    // gives final columns organization, task type, bill type, the same as the sort
                    // in getOrderBy.
                    columns.add(0, billName);
                }
                // 任务类型
                if (value.equals("tasktype") || "all".equals(value)) {
                    ReportColumn taskType = createColumn(RptConstant.getTasktypeName(), "tasktype");
                    columns.add(0, taskType);
                }
                // 组织
                if (value.equals("orgname") || "all".equals(value)) {
                    ReportColumn orgName = createColumn(RptConstant.getOrgName(), "orgname");
                    columns.add(0, orgName);
                }
            }
        }
        return columns;
    }

    /**
     * Method description 生成报表列
     * 
     */
    private static ReportColumn createColumn(LocaleString caption, String fieldKey) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType("text");
        column.setWidth(new LocaleString("160px"));
        return column;
    }

    /**
     * Method description 获取条形图分布数据
     * 
     */
    public static Integer[] getBarChartData(ReportQueryParam param, String type) {

        DataSet dataSet = null;
        // The elements start as null and are replaced either by a bucket result or by the zero
        // fill in the final else branch.
        Integer[] data = new Integer[7];
        Date[] dateDevide = getBarChartDateRange();

        String[] groupBy = new String[] {"pooltype"};

        // 待分配
        if (kd.ssc.task.common.TaskPoolTypeEnum.ToBeAllocated.getName().equals(type)) {

            QFilter[] qFilter = new QFilter[] {QFilter.of("pooltype = '0'")};
            dataSet = getTaskDataByPoolType(param, 0, qFilter);

            // 按时间范围分组
            if (dataSet != null) {
                String[] qFilterDevide = devideStringFormat("createtime", dateDevide);
                data = devideDataSetBydateRange(dataSet, groupBy, qFilterDevide);
            }
        }
        // 处理中
        else if (kd.ssc.task.common.TaskPoolTypeEnum.Processing.getName().equals(type)) {
            // 取出task_task的数据
            QFilter[] qFilter = new QFilter[] {QFilter.of("pooltype = '1'")};
            dataSet = getTaskDataByPoolType(param, 1, qFilter);

            // 按时间范围分组
            if (dataSet != null) {
                String[] qFilterDevide = devideStringFormat("receivetime", dateDevide);
                data = devideDataSetBydateRange(dataSet, groupBy, qFilterDevide);
            }

        }
        // 已完成
        else if (kd.ssc.task.common.TaskPoolTypeEnum.Completed.getName().equals(type)) {
            QFilter[] qFilter = new QFilter[] {QFilter.of("pooltype = '2'")};
            dataSet = getTaskDataByPoolType(param, 2, qFilter);

            // 按时间范围分组
            if (dataSet != null) {
                String[] qFilterDevide = devideStringFormat("completetime", dateDevide);
                data = devideDataSetBydateRange(dataSet, groupBy, qFilterDevide);
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        }

        return data;
    }

    /**
     * Method description 返回用户时区日期范围(按取当前天前一天为基准）
     * 
     */
    public static Date[] getBarChartDateRange() {
        Calendar calendar = Calendar.getInstance();
        // 当前日期
        calendar.setTime(new Date());
        // Milliseconds are not reset, but only the calendar day of these dates is used later,
        // because devideStringFormat formats them as yyyyMMdd.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date today = DateTimeServiceHelper.addUserTimeZoneDateTime(calendar.getTime(), 0, true);

        // 3日前(不包含)
        Date day3 = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, -3), 0, true);
        // 一周前(不包含)
        Date day7 = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, -7), 0, true);
        // 10日前(不包含)
        Date day10 = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, -10), 0, true);
        // 半个月前(不包含)
        Date day15 = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, -15), 0, true);
        // 20日前(不包含)
        Date day20 = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, -20), 0, true);
        // 一月前(不包含)
        Date day30 = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, -30), 0, true);

        // Moving today forward by one day makes the first bucket [today-3, tomorrow) include all
        // of the current day.
        today = DateTimeServiceHelper.addUserTimeZoneDateTime(minusDays(today, 1), 0, true);

        Date[] dateDevide = new Date[] {today, day3, day7, day10, day15, day20, day30};
        return dateDevide;
    }

    /**
     * Method description 日期递推
     * 
     */
    private static Date minusDays(Date date, int n) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, n);

        return calendar.getTime();
    }

    /**
     * Method description 其据时间范围统计数量
     * 
     */
    private static Integer[] devideDataSetBydateRange(DataSet dataSet, String[] groupBy, String[] devideRule) {
        dataSet = dataSet.groupBy(groupBy).sum(devideRule[0], "qf1").sum(devideRule[1], "qf2")
            .sum(devideRule[2], "qf3").sum(devideRule[3], "qf4").sum(devideRule[4], "qf5")
            .sum(devideRule[5], "qf6").sum(devideRule[6], "qf7").finish();
        Row row;
        Integer[] data = {0, 0, 0, 0, 0, 0, 0};
        Iterator<Row> it = dataSet.iterator();
        while (it.hasNext()) {
            row = it.next();
            data[0] += row.getInteger("qf1");
            data[1] += row.getInteger("qf2");
            data[2] += row.getInteger("qf3");
            data[3] += row.getInteger("qf4");
            data[4] += row.getInteger("qf5");
            data[5] += row.getInteger("qf6");
            data[6] += row.getInteger("qf7");
        }
        return data;
    }

    /**
     * Method description 其据时间范围生成过滤条件公式
     * 
     */
    private static String[] devideStringFormat(String type, Date[] dates) {
        String typeTimeFilter =
            String.format("cast(year(%s) as integer)*10000+cast(month(%s) as integer)*100+cast(day(%s) as integer)",
                type, type, type);

        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String[] qFilterDevide = new String[7];
        // Bucket k covers dates[k+1] <= day < dates[k]. The lower bound is inclusive, so a task on
        // the boundary day is counted only in the older bucket.
        qFilterDevide[0] =
            String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
                + " >= %s then 1 else 0 end as integer)", df.format(dates[0]), df.format(dates[1]));
        qFilterDevide[1] =
            String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
                + " >= %s then 1 else 0 end as integer)", df.format(dates[1]), df.format(dates[2]));

        qFilterDevide[2] =
            String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
                + " >= %s then 1 else 0 end as integer)", df.format(dates[2]), df.format(dates[3]));

        qFilterDevide[3] =
            String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
                + " >= %s then 1 else 0 end as integer)", df.format(dates[3]), df.format(dates[4]));

        qFilterDevide[4] =
            String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
                + " >= %s then 1 else 0 end as integer)", df.format(dates[4]), df.format(dates[5]));

        qFilterDevide[5] =
            String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
                + " >= %s then 1 else 0 end as integer)", df.format(dates[5]), df.format(dates[6]));

        // The last bucket has no lower bound, so it takes everything older than dates[6], the
        // 30-day boundary.
        qFilterDevide[6] =
            String.format("cast(case when " + typeTimeFilter + " < %s then 1 else 0 end as integer)",
                df.format(dates[6]));

        return qFilterDevide;
    }

    /**
     * Method description 获取报表查询的时间范围(默认最多为两个日期)
     * 
     */
    static Date[] getQueryDateRange(ReportQueryParam queryParam) {
        Date[] queryDateRange = new Date[2];
        FilterInfo filterInfo = queryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        int i = 0;
        for (FilterItemInfo item : list) {
            String propName = item.getPropName();
            if ("completetime".equals(propName)) {
                queryDateRange[i] = item.getDate();
                i = i + 1;
                if (i >= 2) {
                    break;
                }
            }
        }
        return queryDateRange;
    }

    /**
     * Method description 获取报表table数据
     * 
     */
    static DataSet getTableDataFromTempTable(ReportQueryParam param, DateRangeEnum dateType) {
        String selectField = getSelectField(param);
        // The statistics rows carry a count per group, so this column must be selected for the
        // CASE sums below.
        selectField = selectField + ",count";
        QFilter filter = QFilter.of("datetype = ?", dateType.getValue());
        if (!ifShowToDealData(param)) {
            // Pool 0 is the to-be-distributed pool in the statistics table, and leaving it out
            // matches the processing-only limit used on live tasks.
            filter.and(new QFilter("pooltype", "!=", 0));
        }

        QFilter[] filters = getFiltersTemp(param, filter);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ssc.task.taskscheduleQueryPlugin.getTable",
            "task_progress_statistics", selectField, filters, null);

        List<String> groupBy = getGroupBy(param);

        if (groupBy.size() > 0) {
            String[] group = new String[groupBy.size()];
            groupBy.toArray(group);

            String[] selectFields = transformSelectFiled(selectField);
            dataSet = dataSet.select(selectFields).groupBy(group)
                .sum("case when pooltype = 0 then count else 0 end", "todeal")
                .sum("case when pooltype = 1 then count else 0 end", "handling")
                .sum("case when pooltype = 2 then count else 0 end", "completed").finish();

            dataSet = dataSet.where("todeal+handling+completed>0");
            String field2[] = getSelectFiledList(dataSet);
            String[] orderBy = getOrderBy(selectField);
            dataSet = dataSet.select(field2).orderBy(orderBy);
            return dataSet;

        } else {
            return null;
        }
    }

    /**
     * Method description 合集数据列名
     * 
     */
    private static String[] transformSelectFiled(String selectField) {
        String[] selected = selectField.split(",");
        List<String> temp = new ArrayList<>();
        String[] parts;
        for (String part : selected) {
            parts = part.split(" ");
            if (parts.length == 2) {
                temp.add(parts[1]);
            } else {
                temp.add(parts[0]);
            }
        }
        String[] rtnArray = new String[temp.size()];
        temp.toArray(rtnArray);

        return rtnArray;
    }

    /**
     * Method description 合集最终数据
     * 
     */
    private static String[] getSelectFiledList(DataSet dataSet) {
        List<String> temp = new ArrayList<>(10);
        temp.add("(1.0000d*todeal)/(todeal+handling+completed)*100 as todealpercent");
        temp.add("(1.0000d*handling)/(todeal+handling+completed)*100 as handlingpercent");
        temp.add("(1.0000d*completed)/(todeal+handling+completed)*100 as completedpercent");

        for (Field f : dataSet.getRowMeta().getFields()) {
            temp.add(f.getName());
        }

        temp.remove("pooltype");

        String[] rtnArray = new String[temp.size()];
        temp.toArray(rtnArray);

        return rtnArray;
    }

    /**
     * Method description dataset排序
     * 
     */
    private static String[] getOrderBy(String selectField) {
        List<String> orderby = new ArrayList<>();
        if (selectField.contains("orgname")) {
            orderby.add("orgname");
        }
        if (selectField.contains("tasktype")) {
            orderby.add("tasktype");
        }
        if (selectField.contains("billname")) {
            orderby.add("billname");
        }
        if (selectField.contains("userid")) {
            orderby.add("userid");
        }
        String[] rtnArray = new String[orderby.size()];
        orderby.toArray(rtnArray);
        return rtnArray;
    }

    /**
     * Method description 获取条形图分布数据
     * 
     */
    static Integer[] getBarChartDataFromTempTable(ReportQueryParam param, String type, DateRangeEnum dateType) {
        String selectFields = "statdaterange,count,pooltype";
        String[] groupBy = {"pooltype"};
        Integer[] data = {0, 0, 0, 0, 0, 0, 0};

        QFilter qFilter = QFilter.of("datetype = ? ", dateType.getValue());
        if (kd.ssc.task.common.TaskPoolTypeEnum.ToBeAllocated.getName().equals(type)) {
            qFilter.and(QFilter.of("pooltype = 0"));
        } else if (kd.ssc.task.common.TaskPoolTypeEnum.Processing.getName().equals(type)) {
            qFilter.and(QFilter.of("pooltype = 1"));
        } else if (kd.ssc.task.common.TaskPoolTypeEnum.Completed.getName().equals(type)) {
            qFilter.and(QFilter.of("pooltype = 2"));
        } else {
            return data;
        }

        QFilter[] filters = getFiltersTemp(param, qFilter);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ssc.task.taskscheduleQueryPlugin.getBarChart",
            "task_chart_statistics", selectFields, filters, null);
        dataSet = dataSet.groupBy(groupBy)
            .sum("case when statdaterange = 0 then count else 0 end", "count0")
            .sum("case when statdaterange = 1 then count else 0 end", "count1")
            .sum("case when statdaterange = 2 then count else 0 end", "count2")
            .sum("case when statdaterange = 3 then count else 0 end", "count3")
            .sum("case when statdaterange = 4 then count else 0 end", "count4")
            .sum("case when statdaterange = 5 then count else 0 end", "count5")
            .sum("case when statdaterange = 6 then count else 0 end", "count6").finish();

        for (Row row : dataSet) {
            data[0] += row.getInteger("count0");
            data[1] += row.getInteger("count1");
            data[2] += row.getInteger("count2");
            data[3] += row.getInteger("count3");
            data[4] += row.getInteger("count4");
            data[5] += row.getInteger("count5");
            data[6] += row.getInteger("count6");
        }
        return data;
    }

    /**
     * Method description 获取摘要数据
     * 
     */
    static Map<String, Integer> getChartDataFromTempTable(ReportQueryParam param, DateRangeEnum dateType) {
        Integer[] data = {0, 0, 0};
        QFilter qFilter = QFilter.of("datetype = ? ", dateType.getValue());
        String selectFields = "count,pooltype";
        QFilter[] filters = getFiltersTemp(param, qFilter);

        DataSet dataSet = QueryServiceHelper.queryDataSet("ssc.task.taskscheduleQueryPlugin.getChart",
            "task_chart_statistics", selectFields, filters, "count");

        dataSet = dataSet.groupBy(null)
            .sum("case when pooltype = 0 then count else 0 end", "tobeallocated")
            .sum("case when pooltype = 1 then count else 0 end", "processing")
            .sum("case when pooltype = 2 then count else 0 end", "completed").finish();

        for (Row row : dataSet) {
            data[0] += row.getInteger("tobeallocated");
            data[1] += row.getInteger("processing");
            data[2] += row.getInteger("completed");
        }
        int count = data[0] + data[1] + data[2];
        HashMap<String, Integer> map = new HashMap<>();
        map.put(kd.ssc.task.common.TaskPoolTypeEnum.ToBeAllocated.getName(), data[0]);
        map.put(kd.ssc.task.common.TaskPoolTypeEnum.Processing.getName(), data[1]);
        map.put(kd.ssc.task.common.TaskPoolTypeEnum.Completed.getName(), data[2]);
        map.put("count", count);
        return map;
    }

    /**
     * Method description 获取查询过滤列表
     * 
     */
    private static QFilter[] getFilters(ReportQueryParam param, QFilter... filterArr) {
        List<QFilter> filterList = getFiltersFromReport(param);
        filterList.addAll(Arrays.asList(filterArr));
        QFilter[] filters = new QFilter[filterList.size()];
        filterList.toArray(filters);
        return filters;
    }

    /**
     * Method description 获取过滤列表（temp表）
     * 
     */
    private static QFilter[] getFiltersTemp(ReportQueryParam param, QFilter... filterArr) {
        List<QFilter> filterList = getFiltersFromReportTemp(param);
        filterList.addAll(Arrays.asList(filterArr));
        QFilter[] filters = new QFilter[filterList.size()];
        filterList.toArray(filters);
        return filters;
    }

    /**
     * Method description 获取报表查询列表(task表）
     * 
     */
    private static List<QFilter> getFiltersFromReport(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        List<QFilter> filterList = new ArrayList<>();

        for (FilterItemInfo item : list) {
            String name = item.getPropName();
            // 选择列
            if (!"selectcolumn".equals(name)) {
                String compareType = item.getCompareType();
                String propName = item.getPropName();
                Object value = item.getValue();

                // The date filter item is named completetime but is applied to createtime on both
                // the live and the history table.
                if ("completetime".equals(propName)) {
                    filterList.add(new QFilter("createtime", compareType, value));
                } else {
                    filterList.add(new QFilter(propName, compareType, value));
                }
            }
        }

        // 只展示非质检任务
        filterList.add(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        filterList.add(new QFilter("autoprocess", "=", "0"));

        return filterList;
    }

    /**
     * Method description 获取以temp为表的查询列表
     * 
     */
    private static List<QFilter> getFiltersFromReportTemp(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        List<QFilter> filterList = new ArrayList<>();

        for (FilterItemInfo item : list) {
            String name = item.getPropName();
            // 选择列
            if (!"selectcolumn".equals(name)) {
                String compareType = item.getCompareType();
                String propName = item.getPropName();
                Object value = item.getValue();

                if (!"completetime".equals(propName)) {
                    filterList.add(new QFilter(propName, compareType, value));
                }
            }
        }
        return filterList;
    }

    /**
     * Method description 获取是否展示待分配数据
     * 
     */
    private static boolean ifShowToDealData(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        for (FilterItemInfo item : list) {
            String name = item.getPropName();
            // 选择列
            if ("selectcolumn".equals(name)) {
                @SuppressWarnings("unchecked")
                List<String> value = new ArrayList<>();
                if ("in".equals(item.getCompareType().toLowerCase())) {
                    value = (List<String>)item.getValue();
                } else {
                    value.add((String)item.getValue());
                }
                // 包含处理人/全部时不展示
                if (value.contains("handler") || value.contains("all")) {
                    return false;
                }
            }
        }
        return true;
    }

}
