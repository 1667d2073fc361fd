/*
 * Builds the data for the task quality detail report from live and history task data. Tasks and
 * their state changes are queried from separate entities, each with filters derived from the
 * report filter, using the "taskFlag" or "stateFlag" side of getFilters and getFields. Within the
 * live pair and within the history pair, tasks are inner-joined to state changes on id = jobid.
 * The two results are then unioned and sorted by org, task type, bill type and user.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;

public class RptTaskQualityDetailPlugin extends AbstractReportListDataPlugin
{
    /**
     * These column lists name the aliases produced by getFields and define the joined row's
     * columns. The two lists must stay in step with those alias strings.
     */
    private static String[] selTask ;
    private static String[] selState;

    static
    {
        RptTaskQualityDetailPlugin.selTask =new String[] {"id","orgname","tasktype","billtype","subject","receivetime","levelname","user","spendtime"};
        RptTaskQualityDetailPlugin.selState=new String[] {"jobid", "handletime", "message", "operation", "state"};
    }

    public DataSet query(final ReportQueryParam param, final Object obj) throws Throwable {
        final List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        final List<FilterItemInfo> headitems = param.getFilter().getTableHeadFilterItems();
        // Header filter items, such as the "user" column filter, are added to the list returned by
        // getFilterItems, the same call getFilters makes later.
        filterItems.addAll(headitems);
        DataSet taskDataSet = null;
        DataSet stateDataSet = null;
        DataSet taskHisDataSet = null;
        DataSet stateHisDateSet = null;
        DataSet unionDataSet = null;
        taskDataSet = getTaskDataSet(param, obj);
        stateDataSet = getStateDataSet(param, obj);
        taskHisDataSet = getTaskHisDataSet(param,obj);
        stateHisDateSet = getStateHisDataSet(param,obj);
        // Because the join is INNER, a task with no matching filtered state change is dropped. A
        // task with several matching state changes gives one row per change.
        final DataSet taskStateDataSet = taskDataSet.join(stateDataSet, JoinType.INNER).select(RptTaskQualityDetailPlugin.selTask, RptTaskQualityDetailPlugin.selState).on("id", "jobid").finish();
        final DataSet taskStateHisDataSet = taskHisDataSet.join(stateHisDateSet,JoinType.INNER).select(RptTaskQualityDetailPlugin.selTask, RptTaskQualityDetailPlugin.selState).on("id", "jobid").finish();
        // Live tasks are joined only with live state changes and history tasks only with history
        // changes. The two joined sets are then unioned.
        unionDataSet = taskStateDataSet.union(taskStateHisDataSet);
        return unionDataSet.orderBy(new String[]{"orgname", "tasktype", "billtype", "user"});
    }

    private DataSet getStateHisDataSet(final ReportQueryParam param, final Object obj) {
        // Each of the four queries follows this same pattern: the first queryDataSet argument is
        // the dataset's algo key, then the entity, the selected fields and the filters from
        // getFilters.
        final ORM orm = ORM.create();
        final String selField = getFields(param,"stateFlag");
        final QFilter[] filters=getFilters(param,"stateFlag");
        final DataSet queryDataSet = orm.queryDataSet("task_stateHis", "task_statechangehis", selField, filters);
        return queryDataSet;
    }

    private DataSet getTaskHisDataSet(final ReportQueryParam param, final Object obj) {
        final ORM orm = ORM.create();
        final String selField = getFields(param,"taskFlag");
        final QFilter[] filters = getFilters(param,"taskFlag");
        final DataSet queryDataSet = orm.queryDataSet("task_taskHis", "task_taskhistory", selField,filters);
        return queryDataSet;
    }

    private DataSet getStateDataSet(final ReportQueryParam param, final Object obj) {
        final ORM orm = ORM.create();
        final String selField = getFields(param,"stateFlag");
        final QFilter[] filters=getFilters(param,"stateFlag");
        final DataSet queryDataSet = orm.queryDataSet("task_state", "task_statechange",selField,filters);
        return queryDataSet;
    }

    private DataSet getTaskDataSet(final ReportQueryParam param,final Object obj) {
        final ORM orm = ORM.create();
        final String selField = getFields(param,"taskFlag");
        final QFilter[] filters=getFilters(param,"taskFlag");
        final DataSet queryDataSet = orm.queryDataSet("task_task", "task_task", selField, filters);
        return queryDataSet;
    }

	/**
	 * Turns the report filter into ORM filters for one side. With "taskFlag" it maps filter items
	 * to task fields, and with "stateFlag" it adds date, state, message and operation conditions.
	 * Any other flag gives an empty array.
	 */
	private QFilter[] getFilters(final ReportQueryParam param,final String flag) {
		final List<QFilter> qfList = new ArrayList<>(10);
		QFilter qFilter = null;
		// Every task-side query carries this qualitysamplelibrary condition, whatever filters the
		// user picks.
		final QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary","=",TaskFilterEnum.NOTQUACHECKTASK);
		final FilterInfo filter = param.getFilter();
		final List<FilterItemInfo> filterItems = filter.getFilterItems();
		if("taskFlag".equals(flag)) {
			qfList.add(notQuaCheckTask);
			for (final FilterItemInfo itemInfo : filterItems) {
				final String propName = itemInfo.getPropName();
				if ("sharecenter.id".equals(propName)) {
					// For each mapped item, the user's compare type and value are passed through
					// unchanged, and only the field name is translated.
					qFilter = new QFilter("sscid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("tasktypefilter.id".equals(propName)) {
					qFilter = new QFilter("tasktypeid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("handleperson".equals(propName)) {
					qFilter = new QFilter("personid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("org".equals(propName) || "orgcommonfilter.id".equals(propName)) {
					qFilter = new QFilter("orgid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("billtypename".equals(propName) || "billtypecommonfilter.id".equals(propName)) {
					qFilter = new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("levelnamefilter".equals(propName)) {
					qFilter = new QFilter("tasklevelid.id", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("subjectfilter".equals(propName)) {
					qFilter = new QFilter("subject", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				else if ("user".equalsIgnoreCase(propName)) {
					switch (itemInfo.getCompareType()) {
					case "lIKE": {
						qFilter = new QFilter("personid.name", itemInfo.getCompareType(),
								itemInfo.getValue() + "%");
						qfList.add(qFilter);
						break;
					}
					case "like": {
						qFilter = new QFilter("personid.name", itemInfo.getCompareType(),
								"%" + itemInfo.getValue());
						qfList.add(qFilter);
						break;
					}
					case "LIKE": {
						qFilter = new QFilter("personid.name", itemInfo.getCompareType(),
								"%" + itemInfo.getValue() + "%");
						qfList.add(qFilter);
						break;
					}
					case "NOT LIKE": {
						qFilter = new QFilter("personid.name", itemInfo.getCompareType(),
								"%" + itemInfo.getValue() + "%");
						qfList.add(qFilter);
						break;
					}
					// The null checks ignore the entered value and test personid.name itself.
					case "ISNULL": {
						qFilter = new QFilter("personid.name", "is null", "");
						qfList.add(qFilter);
						break;
					}
					case "NOTISNULL": {
						qFilter = new QFilter("personid.name", "is not null", "");
						qfList.add(qFilter);
						break;
					}
					// Any other compare type uses the value unchanged against personid.name.
					default: {
						qFilter = new QFilter("personid.name", itemInfo.getCompareType(), itemInfo.getValue());
						qfList.add(qFilter);
						break;
					}
					}
				}
			}
		} else if("stateFlag".equals(flag)) {
			// The date filter is read as two items, a lower and an upper bound, both applied to
			// changetime. At least two items must be present whenever the list is not null.
			final List<FilterItemInfo> dateFilter = filter.getFilterItems("date");
			if (dateFilter != null) {
				qFilter = new QFilter("changetime", dateFilter.get(0).getCompareType(), dateFilter.get(0).getValue());
				qfList.add(qFilter);
				qFilter = new QFilter("changetime", dateFilter.get(1).getCompareType(), dateFilter.get(1).getValue());
				qfList.add(qFilter);
			}
			final FilterItemInfo filterItem = filter.getFilterItem("jobstate");
			// Without a job state filter, only state changes into the audit passed, audit not
			// passed, pause and rescan states are kept.
			if (filterItem == null) {
				final List<String> stateList = new ArrayList<String>();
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
			final FilterItemInfo messageFilter = filter.getFilterItem("messagefilter");
			if (messageFilter != null) {
				qFilter = new QFilter("message", messageFilter.getCompareType(), messageFilter.getValue());
				qfList.add(qFilter);
			}
			final FilterItemInfo operationFilter = filter.getFilterItem("operationfilter");
			if (operationFilter != null) {
				qFilter = new QFilter("operation", operationFilter.getCompareType(), operationFilter.getValue());
				qfList.add(qFilter);
			}
		}
		return qfList.toArray(new QFilter[qfList.size()]);
	}

	/**
	 * Returns the select list for one side, with aliases that match selTask or selState.
	 * costwaittime is aliased to spendtime, which the form plugin formats as H:MM:SS. Any other
	 * flag returns null.
	 */
	private String getFields(final ReportQueryParam param,final String flag) {
		String s = null;
		if("taskFlag".equals(flag)) {
			 s = "id,orgid.name as orgname,tasktypeid.name as tasktype,billtype.name as billtype,subject,receivetime,tasklevelid.name as levelname,personid.id as user, costwaittime as spendtime";
		} else if ("stateFlag".equals(flag)) {
			s = "jobid,changetime as handletime,message,operation,newjobstate as state";
		}
		return s;
	}
}
