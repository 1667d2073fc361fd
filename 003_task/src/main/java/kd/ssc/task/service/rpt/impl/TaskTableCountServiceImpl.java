/*
 * Counts tasks per period and pool state and stores the counts in task_progress_statistics. For
 * each DateRangeEnum value, query gathers tasks created in that range from three pools: two read
 * from live tasks and one from history. process counts rows per dimension group and pool type.
 * delete then clears the period's stored rows, and save writes the new rows in batches.
 */
package kd.ssc.task.service.rpt.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.service.rpt.TaskCountService;

public class TaskTableCountServiceImpl implements TaskCountService {

    /**
     * pooltype is read and grouped alongside the dimensions, so each count stays tied to its pool.
     */
    private final static String SELECTFIELD =
            "pooltype,sscid,tasktypeid,personid,orgid,billtype";

    private final static String[] GROUPBY = {"sscid","pooltype","tasktypeid","personid","orgid","billtype"};

    private static final int PAGE_SIZE = 1000;

    @Override
    public void countTask() {
        // Each range is queried and rebuilt on its own, in declaration order, with no data shared
        // between ranges.
        DateRangeEnum[] dateRangeEnums = DateRangeEnum.values();
        for (DateRangeEnum dateRangeEnum : dateRangeEnums) {
            // 查询日期范围
            DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
            // 查询待分派、处理中、已完成
            DataSet taskData = query(dateRange);
            // 处理数据
            taskData = process(taskData);
            // 删除指定条件数据
            delete(dateRangeEnum);
            // 保存新数据
            save(taskData, dateRangeEnum);
        }
    }

    /**
     * All three queries bound the range by createtime rather than receivetime; the completed pool
     * is read from task history.
     */
    private DataSet query(DateRange dateRange) {
        // 待分派
        QFilter[] filters2dist = getFilters(dateRange, 0);
        DataSet data2dist = QueryServiceHelper.queryDataSet("kd.ssc.task.schedule.TaskTableCountServiceImpl.query", "task_task",
                SELECTFIELD, filters2dist, null);
        // 处理中
        QFilter[] filtersProc = getFilters(dateRange, 1);
        DataSet dataProc = QueryServiceHelper.queryDataSet("kd.ssc.task.schedule.TaskTableCountServiceImpl.query", "task_task",
                SELECTFIELD, filtersProc, null);
        // 已完成
        QFilter[] filtersCompl = getFilters(dateRange, 2);
        DataSet dataCompl = QueryServiceHelper.queryDataSet("kd.ssc.task.schedule.TaskTableCountServiceImpl.query", "task_taskhistory",
                SELECTFIELD, filtersCompl, null);
        // 查询结果Union
        return data2dist.union(dataProc).union(dataCompl);
    }

    /**
     * After the pooltype filter, every row's case expression yields 1, so each sum equals the
     * group's row count. Example: three rows sharing all dimensions with pooltype '1' give one row
     * with count 3.
     */
    private DataSet process(DataSet dataSet) {
        String caseSql = getCaseSql(0);
        // Each pass keeps only the rows whose pooltype matches, so every group shows up once.
        DataSet dataSet2dist = dataSet.copy().filter("pooltype = '0'").select(SELECTFIELD)
                .groupBy(GROUPBY)
                .sum(caseSql, "count")
                .finish();

        caseSql = getCaseSql(1);
        DataSet dataSetProc = dataSet.copy().filter("pooltype = '1'").select(SELECTFIELD)
                .groupBy(GROUPBY)
                .sum(caseSql, "count")
                .finish();

        caseSql = getCaseSql(2);
        DataSet dataSetCompl = dataSet.copy().filter("pooltype = '2'").select(SELECTFIELD)
                .groupBy(GROUPBY)
                .sum(caseSql, "count")
                .finish();
        // The union holds one row per dimension group and pool type.
        return dataSet2dist.union(dataSetProc).union(dataSetCompl);
    }

    /**
     * Clears every stored row for the range; if the new data set is empty, the period is left with
     * no rows.
     */
    private void delete(DateRangeEnum dateRangeEnum) {
        QFilter filter = new QFilter("datetype", "=", dateRangeEnum.getValue());
        DeleteServiceHelper.delete("task_progress_statistics", new QFilter[]{filter});
    }

    /**
     * A batch is flushed when currentIndex % PAGE_SIZE equals PAGE_SIZE - 1, which is after every
     * 1000th row. Example: 2500 rows are saved at indexes 999 and 1999, then the last 500 after
     * the loop; an empty data set saves nothing.
     */
    private void save(DataSet taskData, DateRangeEnum dateRangeEnum) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(PAGE_SIZE);
        int currentIndex = 0;
        for (Row row : taskData) {
            DynamicObject dyo = saveDyoFromQryRow(row, dateRangeEnum);
            dynamicObjectList.add(dyo);
            if (currentIndex % PAGE_SIZE == PAGE_SIZE - 1) {
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
                dynamicObjectList.clear();
            }
            currentIndex++;
        }
        if (!dynamicObjectList.isEmpty()) {
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies the dimension ids, pool type and count onto a new object and stores the range value
     * as datetype.
     */
    private DynamicObject saveDyoFromQryRow(Row row, DateRangeEnum dateRangeEnum){
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_progress_statistics");
        dyo.set("sscid", row.get("sscid"));
        dyo.set("tasktypeid", row.get("tasktypeid"));
        dyo.set("pooltype", row.get("pooltype"));
        dyo.set("datetype", dateRangeEnum.getValue());
        dyo.set("personid", row.get("personid"));
        dyo.set("orgid", row.get("orgid"));
        dyo.set("billtype", row.get("billtype"));
        dyo.set("count", row.get("count"));
        return dyo;
    }

    /**
     * Every branch adds a half-open createtime window; 0 selects TO_BE_DIS, 1 PROCESSING, and any
     * other value COMPLETE.
     */
    private QFilter[] getFilters(DateRange dateRange, int pooltype) {
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        filterList.add(new QFilter("autoprocess", "=", "0"));
        if (pooltype == 0) {
            //待分配
            filterList.add(new QFilter("createtime", ">=", dateRange.getStartDate()));
            filterList.add(new QFilter("createtime", "<", dateRange.getEndDate()));
            filterList.add(new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue()));
        } else if (pooltype == 1) {
            //处理中
            filterList.add(new QFilter("createtime", ">=", dateRange.getStartDate()));
            filterList.add(new QFilter("createtime", "<", dateRange.getEndDate()));
            filterList.add(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
        } else {
            //已完成
            filterList.add(new QFilter("createtime", ">=", dateRange.getStartDate()));
            filterList.add(new QFilter("createtime", "<", dateRange.getEndDate()));
            filterList.add(new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue()));
        }
        return filterList.toArray(new QFilter[0]);
    }

    /**
     * The int is placed inside quotes, so it is compared with pooltype as text, like the filters
     * in process.
     */
    private String getCaseSql(int pooltype) {
        //结果格式：cast(case when pooltype = '0' then 1 else 0 end as integer)
        return String.format("cast(case when pooltype = '%d' then 1 else 0 end as integer)", pooltype);
    }
}
