/*
 * Rebuilds the task_chart_statistics rows that back a task bar chart. For each DateRangeEnum
 * period, countTask loads three task sets created in that period: awaiting distribution and
 * processing from task_task, completed from task_taskhistory. It then cuts the chart's boundary
 * dates from TaskScheduleParamHelper into buckets. For each bucket, processAndUnion counts tasks
 * per sscid, pool type and task type whose stage-specific time falls in the bucket. The bucket's
 * old rows, keyed by period value and bucket index, are deleted, and the new counts are saved page
 * by page.
 */
package kd.ssc.task.service.rpt.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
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
import kd.ssc.task.formplugin.rpt.TaskScheduleParamHelper;
import kd.ssc.task.service.rpt.TaskCountService;

/**
 * 任务图表统计
 */
public class TaskChartCountServiceImpl implements TaskCountService {

	/**
	 * Shared by the queries and by process; the per-state time fields used in counting come from
	 * this list, so it must keep createtime, receivetime and completetime.
	 */
	private static final String SELECTFIELD = "pooltype,sscid,tasktypeid,createtime,receivetime,completetime";
	/**
	 * Grouping keys of every count row; savePage copies sscid, tasktypeid and pooltype from them
	 * into the stored record.
	 */
	private static final String[] GROUPBY = new String[]{"sscid", "pooltype", "tasktypeid"};
	private static final int PAGE_SIZE = 1000;

	@Override
	public void countTask() {
		DateRangeEnum[] dateRangeEnums = DateRangeEnum.values();
		Date[] showDate = TaskScheduleParamHelper.getBarChartDateRange();
		for (DateRangeEnum dateRangeEnum : dateRangeEnums) {
			DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
			// Loaded once per period and reused for every bucket below.
			DataSet[] taskData = query(dateRange);
			int i = 0;
			// Bucket i covers showDate[i] up to showDate[i+1], so with n boundary dates this loop
			// fills buckets 0 to n-2.
			for (; i < showDate.length - 1; i++) {
				DataSet tmpDataSet = processAndUnion(taskData, showDate[i], showDate[i + 1]);
				// Deleting before saving makes a rerun replace the bucket's rows instead of adding
				// a second set.
				delete(dateRangeEnum, i);
				// 保存
				save(tmpDataSet, dateRangeEnum, i);
			}
			// After the loop i equals n-1; this last bucket has no lower bound and counts
			// everything before showDate[n-1].
			DataSet tmpDataSet = processAndUnion(taskData, null, showDate[i]);
			delete(dateRangeEnum, i);
			// 保存
			save(tmpDataSet, dateRangeEnum, i);
		}
	}

	/**
	 * 读取全量数据
	 * 
	 * @param dateRange
	 * @return
	 */
	private DataSet[] query(DateRange dateRange) {
		// 待分配任务
		QFilter[] filtersTodist = getFilters(dateRange, 0);
		// The three queries differ only in their pool-type filter and, for completed tasks, the
		// source entity.
		DataSet dataTodist = QueryServiceHelper.queryDataSet("TaskChartCountServiceImpl.query", "task_task", SELECTFIELD,
				filtersTodist, null);
		// 处理中
		QFilter[] filtersProc = getFilters(dateRange, 1);
		DataSet dataProc = QueryServiceHelper.queryDataSet("TaskChartCountServiceImpl.query", "task_task", SELECTFIELD,
				filtersProc, null);
		// 完成
		QFilter[] filtersCompl = getFilters(dateRange, 2);
		DataSet dataCompl = QueryServiceHelper.queryDataSet("TaskChartCountServiceImpl.query", "task_taskhistory",
				SELECTFIELD, filtersCompl, null);
		DataSet[] dataSets = new DataSet[] { dataTodist, dataProc, dataCompl };
		return dataSets;
	}

	/**
	 * 处理数据集，生成当前数据
	 * 
	 * @param dataSet
	 * @param beginDate
	 * @param endDate
	 * @param pooltype
	 *            任务类型
	 * @return
	 */
	private DataSet process(DataSet dataSet, Date beginDate, Date endDate, int pooltype) {
		// 不同状态的数据，取不同的字段过滤时间，然后统计。
		DataSet dataSetProcess;
		// Each state sums a 0/1 flag from getCaseSql over its own time field: creation for
		// awaiting distribution, receipt for processing, completion for completed. This gives one
		// count per group.
		if (pooltype == 0) {
			String caseSql = getCaseSql("createtime", pooltype, beginDate, endDate);
			dataSetProcess = dataSet.select(SELECTFIELD).groupBy(GROUPBY).sum(caseSql, "count").finish();
		} else if (pooltype == 1) {
			String caseSql = getCaseSql("receivetime", 1, beginDate, endDate);
			dataSetProcess = dataSet.select(SELECTFIELD).groupBy(GROUPBY).sum(caseSql, "count").finish();
		} else {
			String caseSql = getCaseSql("completetime", 2, beginDate, endDate);
			dataSetProcess = dataSet.select(SELECTFIELD).groupBy(GROUPBY).sum(caseSql, "count").finish();
		}
		return dataSetProcess;
	}

	/**
	 * 删除
	 * 
	 * @param dateRangeEnum
	 */
	private void delete(DateRangeEnum dateRangeEnum, int statdateRange) {
		// Rows are identified by period value plus bucket index, the same pair savePage writes.
		QFilter filter = new QFilter("datetype", QCP.equals, dateRangeEnum.getValue());
		filter.and(new QFilter("statdaterange", QCP.equals, statdateRange));
		DeleteServiceHelper.delete("task_chart_statistics", new QFilter[] { filter });
	}

	/**
	 * 保存
	 * 
	 * @param dataSet
	 * @param dateRangeEnum
	 */
	private void save(DataSet dataSet, DateRangeEnum dateRangeEnum, int statdateRange) {
		// Counting on a copy leaves dataSet available for the ranged reads below.
		int totalCount = dataSet.copy().count("pooltype", false);
		// 分页保存
		int pageCount = totalCount / PAGE_SIZE;
		int remiCount = totalCount;
		// Pages are cut at PAGE_SIZE. For example, 2500 rows give pages of 1000, 1000 and 500.
		// Exactly 2000 rows stop after two pages because the remainder reaches 0. With no rows,
		// one empty page is saved.
		for (int i = 0; i <= pageCount; i++) {
			int fromIndex = i * PAGE_SIZE;
			int pageSizeAcu = Math.min(remiCount, PAGE_SIZE);
			DataSet subDataSet = dataSet.range(fromIndex, pageSizeAcu);
			savePage(subDataSet, dateRangeEnum, statdateRange, pageSizeAcu);
			remiCount -= PAGE_SIZE;
			if (remiCount <= 0) {
				break;
			}
		}
		dataSet.close();
	}

	/**
	 * 生成某一段日期的过滤器
	 * 
	 * @param dateRange
	 * @param pooltype
	 * @return
	 */
	private QFilter[] getFilters(DateRange dateRange, int pooltype) {
		List<QFilter> filterList = new ArrayList<>();
		// Every state is limited by createtime within [start, end) of the period, whatever time
		// field its bucket counts use later.
		if (pooltype == 0) {
			filterList.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.TO_BE_DIS.getValue()));
			filterList.add(new QFilter("createtime", QCP.large_equals, dateRange.getStartDate()));
			filterList.add(new QFilter("createtime", QCP.less_than, dateRange.getEndDate()));
		} else if (pooltype == 1) {
			filterList.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue()));
			filterList.add(new QFilter("createtime", QCP.large_equals, dateRange.getStartDate()));
			filterList.add(new QFilter("createtime", QCP.less_than, dateRange.getEndDate()));
		} else {
			filterList.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue()));
			filterList.add(new QFilter("createtime", QCP.large_equals, dateRange.getStartDate()));
			filterList.add(new QFilter("createtime", QCP.less_than, dateRange.getEndDate()));
		}
		// Quality-check sample tasks and automatically processed tasks are excluded from every
		// state.
		filterList.add(new QFilter("qualitysamplelibrary", QCP.equals, TaskFilterEnum.NOTQUACHECKTASK));
		filterList.add(new QFilter("autoprocess", QCP.equals, "0"));

		return filterList.toArray(new QFilter[0]);
	}

	/**
	 * 动态设置，SQL的时间过滤条件
	 * 
	 * @param timeType
	 * @param beginDate
	 * @param endDate
	 * @return
	 */
	private String getCaseSql(String timeType, int pooltype, Date beginDate, Date endDate) {
		// Times are compared as integers year*10000+month*100+day, so comparisons work per day and
		// ignore the time of day; bounds are formatted with the matching yyyyMMdd pattern and
		// inserted unquoted as numbers.
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		String typeTimeFilter = String.format(
				"cast(year(%s) as integer)*10000+cast(month(%s) as integer)*100+cast(day(%s) as integer)", timeType,
				timeType, timeType);

		if (beginDate == null && endDate == null) {
			return String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
					+ " >= %s and pooltype = '%d' then 1 else 0 end as integer)", df.format(new Date()),
					df.format(new Date()), pooltype);
		}
		// With only an upper bound, the flag is 1 for rows whose day is before endDate's day and
		// whose pool type equals the given number.
		if (beginDate == null) {
			return String.format(
					"cast(case when " + typeTimeFilter + " < %s and pooltype = '%d' then 1 else 0 end as integer)",
					df.format(endDate), pooltype);
		}
		// With only a lower bound, the flag is 1 for rows on or after beginDate's day.
		if (endDate == null) {
			return String.format(
					"cast(case when " + typeTimeFilter + " >= %s and pooltype = '%d' then 1 else 0 end as integer)",
					df.format(beginDate), pooltype);
		}

		return String.format("cast(case when " + typeTimeFilter + " < %s and " + typeTimeFilter
				+ " >= %s and pooltype = '%d' then 1 else 0 end as integer)", df.format(beginDate), df.format(endDate),
				pooltype);
	}

	/**
	 * 保存一页
	 * 
	 * @param subDataSet
	 * @param dateRangeEnum
	 * @param size
	 */
	private void savePage(DataSet subDataSet, DateRangeEnum dateRangeEnum, int statdaterange, int size) {
		// The size must match the number of rows in subDataSet, since each row fills the next
		// slot.
		DynamicObject[] taskArr = new DynamicObject[size];
		int i = 0;
		for (Row row : subDataSet) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("task_chart_statistics");
			obj.set("sscid", row.get("sscid"));
			obj.set("tasktypeid", row.get("tasktypeid"));
			obj.set("datetype", dateRangeEnum.getValue());
			obj.set("pooltype", row.get("pooltype"));
			obj.set("statdaterange", statdaterange);
			obj.set("count", row.get("count"));
			taskArr[i++] = obj;
		}
		SaveServiceHelper.save(taskArr);
	}

	/**
	 * 处理合并后的数据集
	 * 
	 * @param taskData
	 * @param begin
	 * @param end
	 * @return
	 */
	private DataSet processAndUnion(DataSet[] taskData, Date begin, Date end) {
		// Works on copies so the three query results stay usable for the next bucket; the union
		// holds the grouped rows of all three states.
		DataSet dataSetTodist = process(taskData[0].copy(), begin, end, 0);
		DataSet dataSetProc = process(taskData[1].copy(), begin, end, 1);
		DataSet dataSetComl = process(taskData[2].copy(), begin, end, 2);
		return dataSetTodist.union(dataSetProc).union(dataSetComl);
	}

}
