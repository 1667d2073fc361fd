/*
 * Fills the "entryentity" grid with the state-change trail of the tasks passed in the "taskdis"
 * custom parameter. This runs before the data is bound. isQueryHisTask chooses between the live
 * tables (task plus state-change) and the history tables (task history plus state-change history).
 * Either path maps each task id to a display name, turns each state-change row into a
 * TaskStateChangeGrid, newest first, and setStateGridData then writes those objects into the rows
 * in list order.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.PoolType;
import kd.ssc.task.util.ObjectCloneUtil;

public class StateChangeShow extends AbstractBillPlugIn implements ItemClickListener {
	/**
	 * The first and third names are the live task and live state-change entities; the second and
	 * fourth are their history counterparts, and they are only used in pairs.
	 */
	private static final String TASK_META = "task_task";
	private static final String HISTASK_META = "task_taskhistory";
	private static final String TASK_STATE_META = "task_statechange";
	private static final String TASK_STATE_HIS_META = "task_statechangehis";

	@Override
	public void beforeBindData(EventObject e) {
		// Loading here puts the rows into the model before the view binds to it.
		showStateChange();
	}

	private void showStateChange() {
		List<TaskStateChangeGrid> gridList = getStateTraceData();
		setStateGridData(gridList);

	}

	/**
	 * 获取状态流转数据 现有两张状态流转表
	 * 如果需要查询历史任务（见 isQueryHisTask）则是查询任务状态流转历史表
	 * 否则是查询任务状态流转表
	 */
	private List<TaskStateChangeGrid> getStateTraceData() {
		ORM orm = ORM.create();
		List<TaskStateChangeGrid> gridList = new ArrayList<>();
		if (isQueryHisTask()) {
			getHisJobStateChangeTraceData(orm, gridList);
		} else {
			getJobStateChangeTraceData(orm, gridList);
		}
		return gridList;
	}

	/**
	 * 根据任务id获取任务状态流转数据
	 */
	private void getJobStateChangeTraceData(ORM orm, List<TaskStateChangeGrid> gridList) {
		//选中要查询的任务ID
		List<Long> taskidList = (List<Long>) getView().getFormShowParameter().getCustomParam("taskdis");
		//任务状态流转查询条件
		QFilter taskStateFilter = new QFilter("jobid", "in", taskidList);
		QFilter[] taskStateFilters = new QFilter[]{taskStateFilter};
		//任务查询条件
		QFilter taskFilter = new QFilter("id", "in", taskidList);
		QFilter[] taskFilters = new QFilter[]{taskFilter};
		DynamicObjectCollection taskColl = null;
		DynamicObjectCollection stateColl = null;

		// Both DataSets are closed by try-with-resources even if a conversion throws; sorting by
		// changetime descending puts the latest change in the first grid row.
		try (
				DataSet taskStateChangeDS = orm.queryDataSet(this.getClass().getName() + ".query task state change", TASK_STATE_META,
						"jobid,operation,decision,message,innermsg,operatorid,allocatedpersonid,changetime", taskStateFilters, "changetime desc");
				DataSet taskDS = orm.queryDataSet(this.getClass().getName() + ".query task state name", TASK_META,
						"id,tasktypeid.name,billtype.name", taskFilters);
		) {
			taskColl = ORMUtil.toDynamicObjectCollection(taskDS, TASK_META);
			stateColl = ORMUtil.toDynamicObjectCollection(taskStateChangeDS, TASK_STATE_META);
			buildStateChangeGrid(gridList, stateColl, taskColl, false);
		}
	}

	/**
	 * 根据任务id获取任务状态数据历史数据查询
	 */
	private void getHisJobStateChangeTraceData(ORM orm, List<TaskStateChangeGrid> gridList) {
		//选中要查询的任务ID
		List<Long> taskidList = (List<Long>) getView().getFormShowParameter().getCustomParam("taskdis");
		//任务查询条件
		QFilter taskFilter = new QFilter("id", "in", taskidList);
		QFilter[] taskFilters = new QFilter[]{taskFilter};
		DynamicObjectCollection hisTaskColl = null;
		DynamicObjectCollection stateColl = null;
		// The history task names are copied into memory and this DataSet is closed before the
		// second query opens.
		try (
				DataSet hisTaskDS = orm.queryDataSet(this.getClass().getName() + ".query task state name", HISTASK_META,
						"id,tasktypeid.name,billtype.name,sourcetaskid", taskFilters);
		) {
			hisTaskColl = ORMUtil.toDynamicObjectCollection(hisTaskDS, HISTASK_META);
		}
		//任务状态流转查询条件
		QFilter jobIDFilter = new QFilter("jobid", "in", taskidList);
		QFilter[] stateJobIDFilters = new QFilter[]{jobIDFilter};
		try (
				DataSet taskStateChangeDS = orm.queryDataSet(this.getClass().getName() + ".query task state change", TASK_STATE_HIS_META,
						"jobid,operation,decision,message,innermsg,operatorid,allocatedpersonid,changetime", stateJobIDFilters, "changetime desc");
		) {
			stateColl = ORMUtil.toDynamicObjectCollection(taskStateChangeDS, TASK_STATE_HIS_META);
			buildStateChangeGrid(gridList, stateColl, hisTaskColl, true);
		}
	}

	private void setStateGridData(List<TaskStateChangeGrid> gridList) {
		IDataModel dataModel = getModel();
		// An empty trail adds no rows, so the grid stays empty.
		if (gridList.size() == 0) {
		} else {
			// Creates all rows at once, then fills indexes 0 to size-1 in the same order as
			// gridList.
			dataModel.batchCreateNewEntryRow("entryentity", gridList.size());
			for (int i = 0, size = gridList.size(); i < size; i++) {
				TaskStateChangeGrid taskStateChangeGrid = gridList.get(i);
				dataModel.setValue("taskname", taskStateChangeGrid.getTaskName(), i);
				dataModel.setValue("operation", taskStateChangeGrid.getHandleType(), i);
				dataModel.setValue("handleopinion", taskStateChangeGrid.getHandleMessage(), i);
				dataModel.setValue("descriptionrecord", taskStateChangeGrid.getInnermsg(), i);
				// The id strings are parsed with Long.valueOf, so a non-numeric value throws
				// NumberFormatException.
				dataModel.setValue("billhandler", Long.valueOf(taskStateChangeGrid.getOperatorid()), i);
				dataModel.setValue("allocatedperson", Long.valueOf(taskStateChangeGrid.getAllocatedpersonid()), i);
				dataModel.setValue("processingtime", taskStateChangeGrid.getHandleTime(), i);
			}
		}
	}

	/**
	 * 判断是否是查询历史任务：来自 state_trace_from_mytask 且 pooltype = complete，
	 * 或来自 state_trace_from_taskadmin 且 pooltype = 2，则是查询任务状态流转历史表
	 */
	private boolean isQueryHisTask() {
		String stateTraceInvokeFrom = (String) getView().getFormShowParameter().getCustomParam("state_trace_invoke_from");
		// A missing caller tag becomes "" so the equals checks below do not throw, and the method
		// then returns false.
		stateTraceInvokeFrom = stateTraceInvokeFrom == null ? "" : stateTraceInvokeFrom;

		if (stateTraceInvokeFrom.equals("state_trace_from_mytask")) {
			String poolType = (String) getView().getFormShowParameter().getCustomParam("state_trace_pooltype");
			// The string form of the Complete pool value is compared, so a missing pool type gives
			// false.
			if ((PoolType.Complete.getValue() + "").equals(poolType)) {
				return true;
			}
		}
		if (stateTraceInvokeFrom.equals("state_trace_from_taskadmin")) {
			String pooltype = (String) getView().getFormShowParameter().getCustomParam("state_trace_pooltype");
			// A missing pool type counts as "1", which keeps the live tables; only "2" selects
			// history.
			pooltype = pooltype == null ? "1" : pooltype;
			//state_trace_pooltype=1时 不用查询历史数据表
			if (pooltype.equals("2")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 构建展示的分录行实体
	 */
	private void buildStateChangeGrid(List<TaskStateChangeGrid> gridList, DynamicObjectCollection stateColl, DynamicObjectCollection taskColl, boolean isQueryHis) {
		// The name joins the task type name and bill type name; for example, "Expense" and
		// "Reimbursement" give "ExpenseReimbursement".
		Map<String, String> taskIDNameMap = new HashMap<>();
		for (DynamicObject taskDyobj : taskColl) {
			String taskName = taskDyobj.getString("tasktypeid.name") + taskDyobj.getString("billtype.name");
			taskIDNameMap.put(taskDyobj.getString("id"), taskName);
		}
		for (DynamicObject taskStateChangeDyobj : stateColl) {
			TaskStateChangeGrid taskStateChangeGrid = new TaskStateChangeGrid();
			// A jobid with no matching task leaves the task name null.
			taskStateChangeGrid.setTaskName(taskIDNameMap.get(taskStateChangeDyobj.getString("jobid")));
			taskStateChangeGrid.setHandleType(taskStateChangeDyobj.getString("operation"));
			taskStateChangeGrid.setHandleDecision(taskStateChangeDyobj.getString("decision"));
			taskStateChangeGrid.setHandleMessage(taskStateChangeDyobj.getString("message"));
			// The literal text "null" in innermsg is shown as an empty string.
			taskStateChangeGrid.setInnermsg("null".equals(taskStateChangeDyobj.getString("innermsg")) ? "" : taskStateChangeDyobj.getString("innermsg"));
			taskStateChangeGrid.setOperatorid(taskStateChangeDyobj.getString("operatorid"));
			taskStateChangeGrid.setAllocatedpersonid(taskStateChangeDyobj.getString("allocatedpersonid"));
			taskStateChangeGrid.setHandleTime(taskStateChangeDyobj.getDate("changetime"));
			gridList.add(taskStateChangeGrid);
		}
	}

	/**
	 * 数据实体信息，用于重构form界面分录行
	 */
	private static class TaskStateChangeGrid {
		/**
		 * Holds one grid row's values, with ids kept as strings until setStateGridData parses
		 * them; handleDecision is filled but never written to the model.
		 */
		private String taskName; //任务名称
		private String handleType; //处理方式
		private String handleDecision;
		private String handleMessage;
		private String innermsg;
		private String operatorid;
		private String allocatedpersonid;
		private Date handleTime;

		public Date getHandleTime() {
			// The stored time passes through ObjectCloneUtil.cloneObject on both get and set.
			return (Date) ObjectCloneUtil.cloneObject(handleTime);
		}

		public void setHandleTime(Date handleTime) {

			this.handleTime = (Date) ObjectCloneUtil.cloneObject(handleTime);
		}

		public String getTaskName() {
			return this.taskName;
		}

		public void setTaskName(String taskName) {
			this.taskName = taskName;
		}

		public String getHandleType() {
			return this.handleType;
		}

		public void setHandleType(String handleType) {
			this.handleType = handleType;
		}

		public String getHandleDecision() {
			return this.handleDecision;
		}

		public void setHandleDecision(String handleDecision) {
			this.handleDecision = handleDecision;
		}

		public String getHandleMessage() {
			return this.handleMessage;
		}

		public void setHandleMessage(String handleMessage) {
			this.handleMessage = handleMessage;
		}

		public String getInnermsg() {
			return this.innermsg;
		}

		public void setInnermsg(String innermsg) {
			this.innermsg = innermsg;
		}

		public String getOperatorid() {
			return this.operatorid;
		}

		public void setOperatorid(String operatorid) {
			this.operatorid = operatorid;
		}

		public String getAllocatedpersonid() {
			return this.allocatedpersonid;
		}

		public void setAllocatedpersonid(String allocatedpersonid) {
			this.allocatedpersonid = allocatedpersonid;
		}
	}
}
