/*
 * Rebuilds per-person workload statistics in task_counttask for every DateRangeEnum period. For
 * each period, query unions processing tasks from task_task with tasks completed in that period
 * from task_taskhistory. Both are limited to persons from user groups that pass the enable, status
 * and robot filters. process then groups by sscid, task type and person and sums counts and
 * coefficients. The period's previous rows are deleted before the new rows are saved in pages.
 */
package kd.ssc.task.service.rpt.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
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

public class TaskCountServiceImpl implements TaskCountService {

	/**
	 * Type keys passed to getFilters, where they are compared case-insensitively.
	 */
	private static final String PROCESSING="processing";
	private static final String FINISH="finish";
	private static final String FIELDS = "receivetime, sscid, tasktypeid, personid, personid.name as name, pooltype, coefficient";
	private static final int PAGE_SIZE = 1000;

	@Override
    public void countTask() {
		DateRangeEnum[] dateRangeEnums = DateRangeEnum.values();
		for (int i = 0; i < dateRangeEnums.length; i++) {
			DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnums[i]);
			DataSet taskData = query(dateRangeEnums[i]);
			// The period's bounds also drive the allocated count, which is computed on receivetime
			// inside process rather than used as a query filter.
			taskData = process(taskData, dateRange.getStartDate(), dateRange.getEndDate());
			// Deleting by period first makes each run replace that period's rows.
			delete(dateRangeEnums[i]);
			save(taskData, dateRangeEnums[i]);
		}
	}
	
	/**
	 * 读取全量
	 * 
	 * @param dateRangeEnum
	 * @return
	 */
	private DataSet query(DateRangeEnum dateRangeEnum) {
		String fields = "receivetime, sscid, tasktypeid, personid, personid.name as name, pooltype, coefficient";
		QFilter[] processingFilters = getFilters(PROCESSING, dateRangeEnum);
		QFilter[] finishFilters = getFilters(FINISH, dateRangeEnum);
		// Processing tasks carry no date filter, so their counts are the same for every period;
		// only completed tasks are bounded by completetime.
		DataSet processingData = QueryServiceHelper.queryDataSet("TaskCountServiceImpl.query", "task_task", fields, processingFilters, null);
		DataSet finishedData = QueryServiceHelper.queryDataSet("TaskCountServiceImpl.query", "task_taskhistory", fields, finishFilters, null);
		return processingData.union(finishedData);
	}
	
	/**
	 * Grouping keys; name comes from the personid.name alias in the query fields.
	 */
	private static String[] groupBy = new String[] { "sscid", "tasktypeid", "personid", "name" };
	/**
	 * 处理数据集
	 * 
	 * @param taskData
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	private DataSet process(DataSet taskData, Date startDate, Date endDate) {
		String recvTimeCaseFilter = getRecvTimeCaseFilter(startDate, endDate);
		// Per group, processing counts pooltype 1 rows and allocated counts rows received within
		// the period. taskcount counts pooltype 2 rows. The two coefficient sums add coefficient
		// over completed and processing rows respectively.
		return taskData.groupBy(groupBy)
				.sum("cast(case when pooltype = '1' then 1 else 0 end as integer)", "processing")
				.sum("cast(case when " + recvTimeCaseFilter + " then 1 else 0 end as integer)", "allocated")
				.sum("cast(case when pooltype = '2' then 1 else 0 end as integer)", "taskcount")
				.sum("cast(case when pooltype = '2' then coefficient else 0 end as double)", "rankcoefficient")
				.sum("cast(case when pooltype = '1' then coefficient else 0 end as double)",
						"processingrankcoefficient")
				.finish();
	}
	
	private void delete(DateRangeEnum dateRangeEnum) {
		QFilter filter = new QFilter("daterange", QCP.equals, dateRangeEnum.getValue());
		DeleteServiceHelper.delete("task_counttask", new QFilter[]{filter});
	}
	
	/**
	 * 保存
	 * 
	 * @param dataSet
	 * @param dateRangeEnum
	 */
	private void save(DataSet dataSet, DateRangeEnum dateRangeEnum) {
		// Counting on a copy keeps dataSet intact for range. For example, 1500 rows give pageCount
		// 1 and pages of 1000 and 500, while zero rows still save one empty page.
		int totalCount = dataSet.copy().count("sscid", false);
		// 分页保存
		int pageCount = totalCount / PAGE_SIZE;
		int remiCount = totalCount;
		for (int i = 0; i <= pageCount; i++) {
			int fromIndex = i * PAGE_SIZE;
			int pageSizeAcu = Math.min(remiCount, PAGE_SIZE);
			DataSet subDataSet = dataSet.range(fromIndex, pageSizeAcu);
			savePage(subDataSet, dateRangeEnum, pageSizeAcu);
			remiCount -= PAGE_SIZE;
			if (remiCount <= 0) {
				break;
			}
		}
		dataSet.close();
	}
	
	/**
	 * 保存一页
	 * 
	 * @param subDataSet
	 * @param dateRangeEnum
	 * @param size
	 */
	private void savePage(DataSet subDataSet, DateRangeEnum dateRangeEnum, int size) {
		// Sized to the page size passed by save, which matches the rows in the range; each row
		// fills the next slot.
		DynamicObject[] dataArr = new DynamicObject[size];
		int i = 0;
		for (Row row : subDataSet) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("task_counttask");
			obj.set("sscid", row.get("sscid"));
			obj.set("tasktypeid", row.get("tasktypeid"));
			obj.set("daterange", dateRangeEnum.getValue());
			obj.set("personid", row.get("personid"));
			obj.set("rankcoefficient", row.get("rankcoefficient"));
			obj.set("processingrankcoefficient", row.get("processingrankcoefficient"));
			obj.set("taskcount", row.get("taskcount"));
			obj.set("processing", row.get("processing"));
			obj.set("allocated", row.get("allocated"));
			// createtime records when this statistic row was generated, not when any task was
			// created.
			obj.set("createtime", new Date());
			dataArr[i++] = obj;
		}
		SaveServiceHelper.save(dataArr);
	}
	
	/**
	 * Collects user ids from the entryentity rows of task_usergroup records that are enabled, have
	 * status C and are not robots; a user in several groups appears once in the set.
	 */
	private HashSet<Long> getUsers() {

		HashSet<Long> users = new HashSet<>();
		QFilter enable = new QFilter("enable", QCP.equals, "1");
		QFilter status = new QFilter("status", QCP.equals, "C");
		QFilter robotsFilter = new QFilter("isrobots", QCP.equals, "0");
		DynamicObjectCollection dync = QueryServiceHelper.query(getClass().getName() + ".users", "task_usergroup",
				"id,entryentity.userfield userid", new QFilter[] { enable, status, robotsFilter }, null);

		for (DynamicObject dyn : dync) {
			users.add(dyn.getLong("userid"));
		}

		return users;
	}
	
	private QFilter[] getFilters(String type, DateRangeEnum dateRangeEnum) {
		List<QFilter> filters = new ArrayList<>();
		// Every filter set restricts tasks to persons from getUsers, which queries the user groups
		// afresh on each call.
		HashSet<Long> users = getUsers();
		filters.add(new QFilter("personid", "in", users));
		filters.add(new QFilter("qualitysamplelibrary", QCP.equals, TaskFilterEnum.NOTQUACHECKTASK));
		filters.add(new QFilter("autoprocess", QCP.equals, "0"));
		if (PROCESSING.equalsIgnoreCase(type)) {
			filters.add(new QFilter("pooltype", QCP.equals, "1"));
		}
		if (FINISH.equalsIgnoreCase(type)) {
			filters.add(new QFilter("pooltype", QCP.equals, "2"));
			// Completed tasks also need ishandled 0 and a completetime within [start, end) of the
			// period.
			filters.add(new QFilter("ishandled", QCP.equals, "0"));
			DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
			filters.add(new QFilter("completetime", QCP.large_equals, dateRange.getStartDate()));
			filters.add(new QFilter("completetime", QCP.less_than, dateRange.getEndDate()));
		}
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Turns both dates into integers year*10000+(zero-based Calendar month+1)*100+day and builds a
	 * matching condition on receivetime. For example, day 5 of month 3 of year Y becomes
	 * Y*10000+305. The range includes startDate's day and excludes endDate's day.
	 */
	private String getRecvTimeCaseFilter(Date startDate, Date endDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		int receiveTime1 = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTime(endDate);
		int receiveTime2 = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
		return "cast(year(receivetime) as integer)*10000+" 
		+"cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer) >= " + receiveTime1 
		+ " and cast(year(receivetime) as integer)*10000+" 
		+"cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer) < " + receiveTime2;
	}

}
