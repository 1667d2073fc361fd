/*
 * Builds task-quality report data: per group of user-chosen dimensions (task type, bill type, org,
 * handling person) it yields taskcount plus unpasscount, returncount, pendingcount and
 * exceptioncount. query first runs init to read the chosen dimensions, then either reads a
 * pre-summed table (fastQuery) when the receive-time range maps to a DateRangeEnum, or aggregates
 * live and history task and state-change rows (slowQuery). It also falls back to slowQuery when
 * the summary path yields nothing. The four dimension flags set by init decide the selected
 * fields, group keys and join keys in every helper, so init must run before any of them.
 * getColumns adds the dimension columns to the report layout.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;

/**
 * Report data plugin whose instance fields carry the dimension choice of the current query between
 * query and its helpers.
 */
public class RptTaskQualityStatisticsPlugin extends AbstractReportListDataPlugin{

	/**
	 * Dimension flags, all FALSE until init runs; each turns on its pair of name and id columns
	 * (four person columns for ishandlepersondim) in getFields, getSel and getGroupBy, and a join
	 * key in slowQuery.
	 */
	private Boolean istasktypedim = Boolean.FALSE;
	private Boolean isorgdim = Boolean.FALSE;
	private Boolean ishandlepersondim = Boolean.FALSE;
	private Boolean isbilltypedim = Boolean.FALSE;

	private static final Log log = LogFactory.getLog(RptTaskQualityStatisticsPlugin.class);
	
	/**
	 * Reads the "dimension" filter item and sets each flag to whether its code is in the chosen
	 * list; codes not listed here are ignored.
	 */
	private void init(ReportQueryParam param) {
		// 获取统计维度
		FilterItemInfo filterItem = param.getFilter().getFilterItem("dimension");
		// The item's value is cast to a list of strings, so the dimension filter must exist and
		// hold a list of codes.
		List<String> value = (List<String>) filterItem.getValue();
		istasktypedim = value.contains("tasktypedim");
		isorgdim = value.contains("orgdim");
		ishandlepersondim = value.contains("handlepersondim");
		isbilltypedim = value.contains("bussinessbilldim");
	}

	/**
	 * Picks the data path. With both receivetime bounds set and a range DateRangeUtil recognises,
	 * the summary table is tried first; a null or empty summary result, an unrecognised range or a
	 * missing bound all lead to slowQuery.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object paramObject) throws Throwable {

		// 判断是走实时还是走汇总
		// dateRange ==null , 走实时
		// dateRange !=null && 是合法的datarange，走汇总
		// dateRange !=null && 库表值为空 走实时
		DataSet unionData; // 统计结果集
		init(param);
		List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
		List<FilterItemInfo> headFilterItems = param.getFilter().getTableHeadFilterItems();
		// Head-row filter items are appended to the left-panel items so a receivetime bound set in
		// either place is found by the loop below.
		filterItems.addAll(headFilterItems);
		Date startDate = null;
		Date endDate = null;
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			if ("receivetime".equalsIgnoreCase(propName)) {
				// A ">=" item gives the start date; any other compare type on receivetime is taken
				// as the end date, and a later item overwrites an earlier one.
				if (">=".equalsIgnoreCase(itemInfo.getCompareType())) {
					startDate = itemInfo.getDate();
				} else
					endDate = itemInfo.getDate();
			}

		}
		if (startDate != null && endDate != null) {
			// A null enum means the dates do not form a range the summary table is stored for.
			DateRangeEnum dateRangeEnum = DateRangeUtil.getDateRangeEnum(startDate, endDate); // 是否满足日期范围判断
			if (dateRangeEnum != null) {
				unionData = fastQuery(param, dateRangeEnum);
			} else {
				unionData = slowQuery(param, paramObject); // 日志表查询
			}
			// Only the summary path can leave an empty result here, so this reruns the detailed
			// aggregation when the stored summary has no rows for the range.
			if (dateRangeEnum != null && (unionData == null || unionData.isEmpty())) {
				unionData = slowQuery(param, paramObject); // 日志表查询
			}

		} else {
			unionData = slowQuery(param, paramObject);
		}

		return unionData;

	}

	/**
	 * Reads the pre-summed rows for the range from task_qualitystatistics_t, maps each left filter
	 * onto the summary table's own field names, then re-sums the count columns over the chosen
	 * dimensions.
	 */
	private DataSet fastQuery(ReportQueryParam param, DateRangeEnum dateRangeEnum) {
		/*
		 * 汇总结果集查询
		 */
		List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();// 左过滤条件
		ArrayList<QFilter> qFilters = new ArrayList<QFilter>();
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			// Report filter names are matched case-insensitively and renamed to the summary
			// entity's fields, e.g. sharecenter.id becomes ssc.id and handleperson becomes
			// person.id.
			if ("sharecenter.id".equalsIgnoreCase(propName)) {
				qFilters.add(new QFilter("ssc.id", itemInfo.getCompareType(), itemInfo.getValue()));
			} else if ("tasktype.id".equalsIgnoreCase(propName)) {
				qFilters.add(new QFilter("tasktype.id", itemInfo.getCompareType(), itemInfo.getValue()));
			} else if ("org.id".equalsIgnoreCase(propName)) {
				qFilters.add(new QFilter("org.id", itemInfo.getCompareType(), itemInfo.getValue()));
			} else if ("handleperson".equalsIgnoreCase(propName)) {
				qFilters.add(new QFilter("person.id", itemInfo.getCompareType(), itemInfo.getValue()));
			} else if ("billtype".equalsIgnoreCase(propName)) {
				qFilters.add(new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue()));
			} else if ("personid".equalsIgnoreCase(propName)) {
				// The compare type of the person-name filter decides the wildcard pattern: "LIKE"
				// and "NOT LIKE" wrap the value as %v%, "lIKE" builds v% and "like" builds %v, so
				// name "Li" gives "%Li%", "Li%" or "%Li".
				switch ((String) itemInfo.getCompareType()) {
					case "LIKE":
						qFilters.add(
								new QFilter("person.name", itemInfo.getCompareType(), "%" + itemInfo.getValue() + "%"));
						break;
					case "NOT LIKE":
						qFilters.add(
								new QFilter("person.name", itemInfo.getCompareType(), "%" + itemInfo.getValue() + "%"));
						break;
					case "lIKE":
						qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), itemInfo.getValue() + "%"));
						break;
					case "like":
						qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), "%" + itemInfo.getValue()));
						break;
					// Null checks ignore the filter value and compare person.name with is not null
					// or is null.
					case "NOTISNULL":
						qFilters.add(new QFilter("person.name", "is not null", ""));
						break;
					case "ISNULL":
						qFilters.add(new QFilter("person.name", "is null", ""));
						break;
					default:
						qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), itemInfo.getValue()));
				}
			}
		}
		// Restricts summary rows to the one stored range, so the sums below never mix rows of
		// different ranges.
		qFilters.add(new QFilter("daterange", "=", Integer.valueOf(dateRangeEnum.getValue())));

		// Every dimension column is selected whatever the user chose, so grouping below can keep
		// any subset.
		String field = "org.id as orgid, org.name as orgname, tasktype.id as tasktypeid, tasktype.name as tasktypename, billtype.id as billtypeid, billtype.name as billtypename, person.id as personid, person.name as personname, person.number as personnumber, person.picturefield as personpic, taskcount, unpasscount, returncount, pendingcount, exceptioncount";
		DataSet qualityStatistics = QueryServiceHelper.queryDataSet(getClass().getName() + ".fastQuery",
				"task_qualitystatistics_t", field, qFilters.toArray(new QFilter[0]), null);
		// Dumps a copy, leaving qualityStatistics itself for the return or grouping that follows.
		ORMUtil.dumpDataSet(qualityStatistics.copy());
		// 将统计结果集按照过滤条件进行分组求和
		if (istasktypedim && isorgdim && ishandlepersondim && isbilltypedim)
			return qualityStatistics;
		// All selected dimensions are grouped together.
		GroupbyDataSet groupbyDataSet = null;
		// Reached when not all four dimensions are chosen; the stored rows are re-summed per
		// group. For example, with only orgdim chosen, two rows for org A with taskcount 3 and 5
		// become one row with taskcount 8.
		String[] groupBy = getGroupBy(param, null);
		if (groupBy.length > 0) {
			groupbyDataSet = qualityStatistics.groupBy(groupBy);
		}
		// With no dimension chosen the group key list is empty, no grouping is made, an error is
		// logged and null is returned, which makes query fall back to slowQuery.
		if (groupbyDataSet != null) {
			return groupbyDataSet.sum("taskcount").sum("unpasscount").sum("returncount").sum("pendingcount")
					.sum("exceptioncount").finish();
		} else {
			log.error("按页面选择的统计维度进行统计发生异常，参数为空");
			return null;
		}

	}

	/**
	 * Aggregates from detail tables: live and history tasks joined to their state changes, counted
	 * per task, then per dimension group, then joined to the total task count of each group.
	 */
	private DataSet slowQuery(ReportQueryParam param, Object paramObject) {

		DataSet taskDataSet = null;
		DataSet stateDataSet = null;
		DataSet taskHisDataSet = null;
		DataSet stateHisDateSet = null;
		DataSet unionDataSet = null;
		taskDataSet = getTaskDataSet(param, paramObject);
		stateDataSet = getStateDataSet(param, paramObject);
		taskHisDataSet = getTaskHisDataSet(param, paramObject);
		stateHisDateSet = getStateHisDataSet(param, paramObject);
		// selTask holds id plus the chosen dimension columns, selState holds jobid and state, and
		// selAll holds both.
		String[] selTask = getSel(param, "taskFlag");//结果集查询字段
		String[] selState = getSel(param, "stateFlag");// 状态结果 查询字段
		String[] selAll = getSel(param, "allFlag"); // 全量结果字段
		String[] groupBy = getGroupBy(param, null);
		// Adding the task id as the last key makes the first aggregation yield one row per task
		// within each dimension group.
		ArrayList<String> groupList = new ArrayList<>(Arrays.asList(groupBy));
		groupList.add("id");
		String[] groupByWithId = groupList.toArray(new String[0]);
		/* 下面一段是计算全量任务数 开始 */
		DataSet taskDataSetCopy = getAllTaskDataSet(param, paramObject);
		DataSet taskHisDataSetCopy = getAllTaskHisDataSet(param, paramObject);
		DataSet taskcountDataSet = taskDataSetCopy.union(taskHisDataSetCopy);
		taskcountDataSet = taskcountDataSet.select(selTask).groupBy(groupBy).count("taskcount").finish();
		/* 上面全量任务数计算结束 */
		DataSet taskStateDataSet = taskDataSet.join(stateDataSet, JoinType.INNER).select(selTask, selState).on("id", "jobid").finish();
		DataSet taskStateHisDataSet = taskHisDataSet.join(stateHisDateSet, JoinType.INNER).select(selTask, selState)
				.on("id", "jobid").finish();
		// In the next step each row of a task adds 1 to a counter when its state code matches;
		// exceptioncount counts rows with any of the codes '4', '2' or '0'.
		unionDataSet = taskStateDataSet.union(taskStateHisDataSet);
		// taskId, 是否有驳回，是否有退回，是否有待重扫，是否有异常
		unionDataSet = unionDataSet.select(selAll).groupBy(groupByWithId)
				.sum("cast(case when state = '4' then 1 else 0 end as integer)", "unpasscount")
				.sum("cast(case when state = '2' then 1 else 0 end as integer)", "returncount")
				.sum("cast(case when state = '0' then 1 else 0 end as integer)", "pendingcount")
				.sum("cast(case when state = '4' or state = '2' or state = '0' then 1 else 0 end as integer)",
						"exceptioncount")
				.finish();
		// Second aggregation turns per-task counts into per-group task counts: a task with two '4'
		// rows and one '2' row has unpasscount 2, returncount 1, exceptioncount 3 after the first
		// pass, yet adds just 1 to each of those three counts here.
		List<String> selList = new ArrayList<>(Arrays.asList(selTask));
		selList.add("unpasscount");
		selList.add("returncount");
		selList.add("pendingcount");
		selList.add("exceptioncount");
		unionDataSet = unionDataSet.select(selList.toArray(new String[0])).groupBy(groupBy)
				// 合并的是否有驳回合计数，因为在groupbyId当中已经判断完毕，只要大于等于1就可以
				.sum("case when unpasscount >= 1 then 1 else 0 end", "unpasscount")
				.sum("cast(case when returncount >= 1 then 1 else 0 end as integer)", "returncount")
				.sum("cast(case when pendingcount >= 1 then 1 else 0 end as integer)", "pendingcount")
				.sum("cast(case when exceptioncount >= 1 then 1 else 0 end as integer)", "exceptioncount")
				.finish();
		// 带上总数
		JoinDataSet joinDataSet = unionDataSet.join(taskcountDataSet, JoinType.LEFT);
		// The left join keys follow the chosen dimensions, so group rows without a matching total
		// keep their counts; the person dimension joins on both id and number.
		if (istasktypedim) {
			joinDataSet.on("tasktypeid", "tasktypeid");
		}
		if (isbilltypedim) {
			joinDataSet.on("billtypeid", "billtypeid");
		}
		if (isorgdim) {
			joinDataSet.on("orgid", "orgid");
		}

		if (ishandlepersondim) {
			joinDataSet.on("personid", "personid");
			joinDataSet.on("personnumber", "personnumber");
		}
		List<String> list = new ArrayList<>(Arrays.asList(selTask));
		// selTask always starts with "id", so removing index 0 leaves just the dimension columns,
		// which also serve as the sort order.
		list.remove(0);// 源数据集已有ID字段
		String[] orderBy = list.toArray(new String[list.size()]);// 经过环节前取部分字段进行排序
		list.add("unpasscount");
		list.add("returncount");
		list.add("pendingcount");
		list.add("exceptioncount");
		String[] selField = list.toArray(new String[list.size()]);
		// Output columns are the dimension columns, the four state counts and taskcount taken from
		// the right-hand total set.
		unionDataSet = joinDataSet.select(selField, new String[] { "taskcount" }).finish();
		return unionDataSet.orderBy(orderBy);

	}

	/**
	 * History state changes, with the same fields and state filter as getStateDataSet.
	 */
	private DataSet getStateHisDataSet(ReportQueryParam param, Object paramObject) {
		ORM orm = ORM.create();
		String selField = getFields(param, "stateFlag");
		QFilter[] filters = getFilters(param, "stateFlag");
		DataSet queryDataSet = orm.queryDataSet("task_stateHis", "task_statechangehis", selField, filters);
		return queryDataSet;

	}

	/**
	 * History tasks, with the same fields and filters as getTaskDataSet, so the two can be
	 * unioned.
	 */
	private DataSet getTaskHisDataSet(ReportQueryParam param, Object paramObject) {
		ORM orm = ORM.create();
		String selField = getFields(param, "taskFlag");
		QFilter[] filters = getFilters(param, "taskFlag");
		DataSet queryDataSet = orm.queryDataSet("task_taskHis", "task_taskhistory", selField, filters);
		return queryDataSet;
	}

	/**
	 * Live state changes projected to jobid and state, limited to the states chosen by getFilters.
	 */
	private DataSet getStateDataSet(ReportQueryParam param, Object paramObject) {
		ORM orm = ORM.create();
		String selField = getFields(param, "stateFlag");
		QFilter[] filters = getFilters(param, "stateFlag");
		DataSet queryDataSet = orm.queryDataSet("task_state", "task_statechange", selField, filters);
		return queryDataSet;
	}

	/**
	 * Live tasks with id and only the chosen dimension fields, under the task filters.
	 */
	private DataSet getTaskDataSet(ReportQueryParam param, Object paramObject) {
		ORM orm = ORM.create();
		String selField = getFields(param, "taskFlag");
		QFilter[] filters = getFilters(param, "taskFlag");
		DataSet queryDataSet = orm.queryDataSet("task_task", "task_task", selField, filters);
		return queryDataSet;
	}

	/**
	 * Same rows as getTaskDataSet but always with every dimension field; slowQuery later projects
	 * them with selTask.
	 */
	private DataSet getAllTaskDataSet(ReportQueryParam param, Object paramObject) {
		// 该queryDataSet不带实时状态
		ORM orm = ORM.create();
		String selField = "id, tasktypeid.name as tasktypename, tasktypeid.id as tasktypeid, billtype.name as billtypename, billtype.id as billtypeid, orgid.name as orgname, orgid.id as orgid, personid.name as personname, personid.id as personid, personid.picturefield as personpic, personid.number as personnumber";
		QFilter[] filters = getFilters(param, "taskFlag");
		DataSet queryDataSet = orm.queryDataSet("task_task", "task_task", selField, filters);
		return queryDataSet;

	}

	/**
	 * History counterpart of getAllTaskDataSet, unioned with it to count all tasks.
	 */
	private DataSet getAllTaskHisDataSet(ReportQueryParam param, Object paramObject) {
		ORM orm = ORM.create();
		String selField = "id, tasktypeid.name as tasktypename, tasktypeid.id as tasktypeid, billtype.name as billtypename, billtype.id as billtypeid, orgid.name as orgname, orgid.id as orgid, personid.name as personname, personid.id as personid, personid.picturefield as personpic, personid.number as personnumber";
		QFilter[] filters = getFilters(param, "taskFlag");
		DataSet queryDataSet = orm.queryDataSet("task_taskHis", "task_taskhistory", selField, filters);
		return queryDataSet;
	}

	/**
	 * Builds a comma-separated select string for the ORM query; an unknown flag yields an empty
	 * string.
	 */
	private String getFields(ReportQueryParam param, String flag) {
		List<String> fieldList = new ArrayList<>();
		if ("taskFlag".equals(flag)) {
			fieldList.add("id");
			if (istasktypedim) {
				fieldList.add("tasktypeid.name as tasktypename");
				fieldList.add("tasktypeid.id as tasktypeid");
			}
			if (isbilltypedim) {
				fieldList.add("billtype.name as billtypename");
				fieldList.add("billtype.id as billtypeid");
			}
			if (isorgdim) {
				fieldList.add("orgid.name as orgname");
				fieldList.add("orgid.id as orgid");
			}
			if (ishandlepersondim) {
				fieldList.add("personid.name as personname");
				fieldList.add("personid.id as personid");
				fieldList.add("personid.picturefield as personpic");
				fieldList.add("personid.number as personnumber");
			}
		} else if ("stateFlag".equals(flag)) {
			fieldList.add("jobid");
			fieldList.add("newjobstate as state");
		}

		// List.toString gives "[id, jobid]", and dropping the brackets leaves "id, jobid".
		String fieldListStr = fieldList.toString();
		return fieldListStr.substring(1, fieldListStr.length() - 1);
	}

	/**
	 * Returns column aliases matching getFields; "allFlag" gives the task columns followed by
	 * jobid and state.
	 */
	private String[] getSel(ReportQueryParam param, String flag) {
		List<String> fieldList = new ArrayList<>();
		if ("taskFlag".equals(flag) || "allFlag".equals(flag)) {
			fieldList.add("id");
			if (istasktypedim) {
				fieldList.add("tasktypename");
				fieldList.add("tasktypeid");
			}
			if (isbilltypedim) {
				fieldList.add("billtypename");
				fieldList.add("billtypeid");
			}
			if (isorgdim) {
				fieldList.add("orgname");
				fieldList.add("orgid");
			}
			if (ishandlepersondim) {
				fieldList.add("personname");
				fieldList.add("personid");
				fieldList.add("personpic");
				fieldList.add("personnumber");
			}
		}
		if ("stateFlag".equals(flag) || "allFlag".equals(flag)) {
			fieldList.add("jobid");
			fieldList.add("state");
		}
		return fieldList.toArray(new String[0]);
	}

	/**
	 * Group keys are the chosen dimension columns in a fixed order, without id; the flag argument
	 * is not read.
	 */
	private String[] getGroupBy(ReportQueryParam param, String flag) {
		List<String> groupList = new ArrayList<>();
		if (istasktypedim) {
			groupList.add("tasktypename");
			groupList.add("tasktypeid");
		}
		if (isbilltypedim) {
			groupList.add("billtypename");
			groupList.add("billtypeid");
		}
		if (isorgdim) {
			groupList.add("orgname");
			groupList.add("orgid");
		}
		if (ishandlepersondim) {
			groupList.add("personname");
			groupList.add("personid");
			groupList.add("personpic");
			groupList.add("personnumber");
		}
		return groupList.toArray(new String[groupList.size()]);
	}

	/**
	 * Builds ORM filters for task or state-change queries; any flag other than "taskFlag" or
	 * "stateFlag" yields no filters.
	 */
	private QFilter[] getFilters(ReportQueryParam param, String flag) {
		List<QFilter> qfList = new ArrayList<>(10);
		QFilter qFilter = null;
		// Task queries always exclude tasks marked otherwise in qualitysamplelibrary and keep only
		// autoprocess "0" tasks, whatever the user filters.
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
		QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();// 左过滤条件
		// Only the left-panel filter items are read here, and most names are matched
		// case-sensitively, each mapped to the task entity's field name.
		if ("taskFlag".equals(flag)) {
			qfList.add(notQuaCheckTask);
			qfList.add(notAutoProcess);
			for (FilterItemInfo itemInfo : filterItems) {
				String propName = itemInfo.getPropName();
				// 接单时间
				if ("receivetime".equals(propName)) {
					qFilter = new QFilter("receivetime", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				// 账户（共享中心）
				else if ("sharecenter.id".equals(propName)) {
					qFilter = new QFilter("sscid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				// 任务类型
				else if ("tasktype.id".equals(propName)) {
					qFilter = new QFilter("tasktypeid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				// 处理人ID
				else if ("handleperson".equals(propName)) {
					qFilter = new QFilter("personid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				// 组织
				else if ("org.id".equals(propName)) {
					qFilter = new QFilter("orgid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				// 单据类型
				else if ("billtype".equals(propName)) {
					qFilter = new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				// 处理人姓名
				else if ("personid".equalsIgnoreCase(propName)) {
					// Same wildcard rules as in fastQuery, applied to the task's personid.name.
					switch ((String) itemInfo.getCompareType()) {
						case "LIKE":
							qFilter = new QFilter("personid.name", itemInfo.getCompareType(),
									"%" + itemInfo.getValue() + "%");
							qfList.add(qFilter);
							break;
						case "NOT LIKE":
							qFilter = new QFilter("personid.name", itemInfo.getCompareType(),
									"%" + itemInfo.getValue() + "%");
							qfList.add(qFilter);
							break;
						case "lIKE":
							qFilter = new QFilter("personid.name", itemInfo.getCompareType(), itemInfo.getValue() + "%");
							qfList.add(qFilter);
							break;
						case "like":
							qFilter = new QFilter("personid.name", itemInfo.getCompareType(), "%" + itemInfo.getValue());
							qfList.add(qFilter);
							break;
						case "NOTISNULL":
							qFilter = new QFilter("personid.name", "is not null", "");
							qfList.add(qFilter);
							break;
						case "ISNULL":
							qFilter = new QFilter("personid.name", "is null", "");
							qfList.add(qFilter);
							break;
						default:
							qFilter = new QFilter("personid.name", itemInfo.getCompareType(), itemInfo.getValue());
							qfList.add(qFilter);
					}
				}
			}
		} else if ("stateFlag".equals(flag)) {
			// With no jobstate filter the state changes default to four TaskStateEnum states;
			// otherwise the user's compare type and value are used as given.
			FilterItemInfo filterItem = filter.getFilterItem("jobstate");
			if (filterItem == null) {
				List<String> stateList = new ArrayList<>();
				stateList.add(TaskStateEnum.AUDIT_PASSED.getValue());
				stateList.add(TaskStateEnum.AUDIT_NOTPASSED.getValue());
				stateList.add(TaskStateEnum.PAUSE.getValue());
				stateList.add(TaskStateEnum.RESCAN.getValue());
				qFilter = new QFilter("newjobstate", "in", stateList);
				qfList.add(qFilter);
			} else {
				qFilter = new QFilter("newjobstate", filterItem.getCompareType(), filterItem.getValue());
				qfList.add(qFilter);
			}
		}
		return qfList.toArray(new QFilter[qfList.size()]);
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> columnList = super.getColumns(columns);
		ReportQueryParam queryParam = this.getQueryParam();
		// Hands the column list and current query parameters to
		// TaskRptHelper.createDimensionColumns, then returns the same list the superclass built.
		TaskRptHelper.createDimensionColumns(columnList, queryParam, columns);
		return columnList;
	}
}
