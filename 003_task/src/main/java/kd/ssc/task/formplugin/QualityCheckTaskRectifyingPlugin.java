/*
 * Runs the form for a quality-check task in the rectifying state. Toolbar clicks save the
 * failed-point entries, submit them in one transaction that moves the task to review under its
 * original person, or pause and cancel pause of the task. Row clicks in three point grids and tab
 * switches both go through initCheckRecordTab, which loads the check records of the current row's
 * point. The page cache must already hold "taskid", "personid" and "sampraryLibId" as numeric
 * strings. Pausing finishes in closedCallBack after the dialog returns, while cancelling a pause
 * calls the helper directly; both then set "qcpend" and the control state.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;

/**
 * @ClassName: QualityCheckTaskRectifyingPlugin.java
 *
 * @Description: 质检任务整改中插件
 *
 */
public class QualityCheckTaskRectifyingPlugin extends QualityCheckTaskParentPlugin implements ClickListener, ItemClickListener, TabSelectListener {

	/**
	 * Records the exceptions caught in the three transactional blocks before each is marked for
	 * rollback.
	 */
	private static final Log log = LogFactory.getLog(QualityCheckTaskRectifyingPlugin.class);

	/**
	 * 给事件注册监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three point grids and the tabap tab container report to this plugin, so row clicks
		// and tab switches both reach initCheckRecordTab.
		AbstractGrid entryentity = this.getControl("entryentityfail");
		AbstractGrid entryentitysuccess = this.getControl("entryentitysuccess");
		AbstractGrid entryentityreform = this.getControl("entryentityreform");
		entryentity.addRowClickListener(this);
		entryentitysuccess.addRowClickListener(this);
		entryentityreform.addRowClickListener(this);

		Tab tabap = this.getControl("tabap");
		tabap.addTabSelectListener(this);
	}

	/**
	 * 加载数据
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initSelectTab();
		this.initPointName();
		this.initFirstQualityAdvice();
	}

	/**
	 * 界面上按钮事件入口
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		IDataModel model = this.getModel();
		String taskId = (String) this.getPageCache().get("taskid");
		// The ids are parsed before the key is checked, so any toolbar click throws
		// NumberFormatException if a cache entry is missing or not numeric.
		long taskIdInt = Long.parseLong(taskId);
		String personid = (String) this.getPageCache().get("personid");

		String sampraryLibId = (String) this.getPageCache().get("sampraryLibId");
		long sampraryLibIdInt = Long.parseLong(sampraryLibId);
		DynamicObjectCollection checks = model.getEntryEntity("entryentityfail");
		// An empty failed-point grid ends the handler for every key, so none of save, submit,
		// pause or cancel pause acts when there are no failed points.
		if (null == checks || checks.size() == 0) {
			return;
		}
		if ("save".equals(key)) {// 保存
			// Saves with the submit flag false and keeps the task in RECTIFYING; no transaction is
			// opened around this save or the attachment save after it.
			super.saveMessage(checks, false, taskIdInt, "1", TaskStateEnum.RECTIFYING.getValue());
			this.fireSaveAttachments("rectifyattachment", taskIdInt, 1L);
			this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "QualityCheckTaskRectifyingPlugin_0", "ssc-task-formplugin"));
		} else if ("checksubmit".equals(key)) {// 提交
			// 提交时校验未打整改意见，提示
			for (DynamicObject item : checks) {
				// The first row with a blank checkinfo stops the submit and names that row's
				// point, so nothing is saved until every failed row has a reply.
				String name = item.getString("name");
				String rectifydeclare = item.getString("checkinfo");
				if (StringUtils.isBlank(rectifydeclare)) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u7ed9\u540d\u79f0\u4e3a\uff08%s\uff09\u7684\u8d28\u68c0\u70b9\u586b\u5199\u6574\u6539\u56de\u590d\u3002", "QualityCheckTaskRectifyingPlugin_1", "ssc-task-formplugin"), name));
					return;
				}
			}

			boolean isSubmitSuccess = false;
			// The message save, read-state update, task move and sample-library change share one
			// required transaction; any Throwable marks it for rollback, and the flag below
			// records the outcome.
			try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit")) {
				try {
					// 保存质检详情
					boolean issuccess = super.saveMessage(checks, true, taskIdInt, "1", TaskStateEnum.RECTIFYING.getValue());
					// Only the read-state update depends on saveMessage's result; the task move
					// below runs even when it returns false.
					if (issuccess) {
						Map<String, Object> changeData = new HashMap<>();
						changeData.put("isnewmessage", 0);
						this.updateMessageState(checks, taskIdInt, "0", TaskStateEnum.RECTIFYING.getValue(), changeData);
					}
					// 任务由整改中到待审核，和代办
					DynamicObject task = getTask(taskIdInt, sampraryLibIdInt);
					// A null task throws here and rolls back the whole submit; otherwise the task
					// goes back to its original person in the PROCESSING pool with state REVIEW.
					long orignalpersonId = task.getLong("orignalperson.id");
					super.saveTask(taskIdInt, orignalpersonId, TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.REVIEW.getValue(), null, null);
					// 质检样本
					if (!isExistToDoQualityCheckTask(sampraryLibIdInt)) {
						Map<String, Object> changeData = new HashMap<>();
						changeData.put("state", "1");
						changeQualitySampleLib(sampraryLibIdInt, changeData);
					}
					// The parent receives "hasreturnorignalperson" inside the block, but the form
					// closes and attachments are saved only after the block ends without an error.
					this.getView().returnDataToParent("hasreturnorignalperson");
					isSubmitSuccess = true;
				} catch (Throwable e1) {
					h.markRollback();
					log.error("\u8d28\u68c0\u4efb\u52a1\u63d0\u4ea4\u51fa\u9519", e1);
					isSubmitSuccess = false;
				}
			}

			if (isSubmitSuccess) {
				this.fireSaveAttachments("rectifyattachment", taskIdInt, 1L);
				this.getView().close();
			} else {
				// On failure the form stays open, so the user can submit again.
				this.getView().showErrorNotification(ResManager.loadKDString("\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5\u3002", "QualityCheckTaskRectifyingPlugin_2", "ssc-task-formplugin"));
			}

		} else if ("bar_pending".equalsIgnoreCase(key)) {
			// Blocks opening the pause dialog a second time; the dialog's result is handled in
			// closedCallBack under "action_quality_pause".
			if (isPendingState(taskIdInt)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u8d28\u68c0\u4efb\u52a1\u5df2\u5904\u4e8e\u6682\u6302\u72b6\u6001\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c\u3002", "QualityCheckTaskRectifyingPlugin_3", "ssc-task-formplugin"), 1000);
				return;
			}
			super.openQualityPendingDialog(taskIdInt);

		} else if ("bar_cancelpause".equalsIgnoreCase(key)) {// 取消暂停
			if (!isPendingState(taskIdInt)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u5bf9\u5df2\u6682\u6302\u7684\u8d28\u68c0\u4efb\u52a1\u6267\u884c\u53d6\u6d88\u6682\u6302\u64cd\u4f5c\u3002", "QualityCheckTaskRectifyingPlugin_6", "ssc-task-formplugin"), 1000);
				return;
			}
			// The helper takes a list but is given just this task, so a success count of 1 in its
			// result means this task was cancelled.
			List<Long> taskIds = new ArrayList<>(8);
			taskIds.add(taskIdInt);
			Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
			this.qualityCancelPauseAction(taskIdInt, personid, returnData);
		}
	}

	/**
	 * 分录行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		super.entryRowClick(evt);
		// The source key is one of the three grid keys, which initCheckRecordTab matches alongside
		// the tab keys.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		this.initCheckRecordTab(key);
	}

	/**
	 * Keeps checkappeal and checkdone exclusive on a row: if row 2's checkappeal becomes true, row
	 * 2's checkdone is set false, and clearing one sets the other true. Only the first entry of
	 * the change set is read, so a change to several rows updates just the first row's partner.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if ("checkappeal".equalsIgnoreCase(propName) || "checkdone".equalsIgnoreCase(propName)) {
			IDataModel model = this.getModel();
			ChangeData changeData = e.getChangeSet()[0];
			int index = changeData.getRowIndex();
			// A null new value counts as false, so clearing a box sets its partner to true.
			boolean newValue = changeData.getNewValue() == null ? false : (Boolean) changeData.getNewValue();
			// 处理单选逻辑
			if ("checkappeal".equalsIgnoreCase(propName)) {
				model.setValue("checkdone", !newValue, index);
			} else if ("checkdone".equalsIgnoreCase(propName)) {
				model.setValue("checkappeal", !newValue, index);
			}
		}
	}

	/**
	 * 页签切换监听方法
	 *
	 * @param evt
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		// qcfailtab, qcsuccesstab and qcreformpasstab map to the same grids as the row-click keys.
		String key = evt.getTabKey();
		this.initCheckRecordTab(key);
	}

	/**
	 * Maps a grid or tab key to that grid's current row, reads its point id and name from the
	 * grid's own fields, sets the cpname heading and loads the point's records for this task with
	 * the list "0", "1", "2".
	 */
	private void initCheckRecordTab(String key) {
		IDataModel model = this.getModel();
		String taskid = (String) this.getPageCache().get("taskid");
		long taskid_long = Long.parseLong(taskid);
		String pointStr = null;
		Object cpName = null;
		int index;
		if ("entryentityfail".equals(key) || "qcfailtab".equalsIgnoreCase(key)) {
			index = model.getEntryCurrentRowIndex("entryentityfail");
			// 质检点id
			pointStr = null == model.getValue("pointid", index) ? null : model.getValue("pointid", index).toString();
			// 质检点名称
			cpName = model.getValue("name", index);
		} else if ("entryentitysuccess".equalsIgnoreCase(key) || "qcsuccesstab".equalsIgnoreCase(key)) {
			index = model.getEntryCurrentRowIndex("entryentitysuccess");
			pointStr = null == model.getValue("pointid1", index) ? null : model.getValue("pointid1", index).toString();
			// 质检点名称
			cpName = model.getValue("name1", index);
		} else if ("entryentityreform".equalsIgnoreCase(key) || "qcreformpasstab".equalsIgnoreCase(key)) {
			index = model.getEntryCurrentRowIndex("entryentityreform");
			pointStr = null == model.getValue("pointid2", index) ? null : model.getValue("pointid2", index).toString();
			// 质检点名称
			cpName = model.getValue("name2", index);
		}
		// An unknown key leaves pointStr null, and so does a row without a point id; then nothing
		// is loaded and cpname keeps its old text.
		if (StringUtils.isEmpty(pointStr)) {
			return;
		}
		if (null != cpName) {
			model.setValue("cpname", String.format(ResManager.loadKDString("%s\u8d28\u68c0\u8bb0\u5f55\u8be6\u60c5\uff1a", "QualityCheckTaskRectifyingPlugin_8", "ssc-task-formplugin"), cpName));
		}
		// A point id that is not numeric throws NumberFormatException here.
		long point = Long.parseLong(pointStr);
		this.initCheckRecord(point, taskid_long, Arrays.asList("0", "1", "2"));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// 质检暂挂回调处理
		if ("action_quality_pause".equalsIgnoreCase(actionId)) {
			Object returnData = e.getReturnData();
			// A dialog closed without return data is ignored, leaving the task and qcpend
			// unchanged.
			if (returnData == null) {
				return;
			}
			this.qualityPauseAction((Map<String, Object>) returnData);
		}
	}

	private void qualityPauseAction(Map<String, Object> returnData) {
		IDataModel model = this.getModel();
		Map<String, Object> dataMap = returnData;
		Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
		String errorMsg = (String) dataMap.get("errorMsg");
		// The Integer is unboxed here, so a result map without totalSuccessCount throws
		// NullPointerException; only a count of exactly 1 counts as this task paused.
		if (totalSuccessCount == 1) {
			String personid = (String) this.getPageCache().get("personid");
			String taskId = (String) this.getPageCache().get("taskid");
			long taskIdInt = Long.parseLong(taskId);
			DynamicObjectCollection checks = model.getEntryEntity("entryentityfail");
			boolean isSaveSuccess = false;
			// The failed entries and the PAUSE_RECTIFYING state under the current person from the
			// page cache are saved together or rolled back together.
			try (TXHandle h = TX.required(this.getClass().getName() + "bar_pending")) {
				try {
					// 保存质检点质检详情
					super.saveMessage(checks, false, taskIdInt, "1", TaskStateEnum.RECTIFYING.getValue());
					// 变更任务状态
					super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(), null, null);
					isSaveSuccess = true;
				} catch (Throwable ex) {
					h.markRollback();
					log.error("\u8d28\u68c0\u4efb\u52a1\u6682\u6302\u540e\u8fdb\u884c\u4fdd\u5b58\u9519\u8bef", ex);
					isSaveSuccess = false;
				}
			}

			// The dialog has already stored the task as paused, so the controls are locked and
			// "qcpend" set either way; a rolled-back save of the messages and task shows an error
			// instead of the success notice, and its attachments are not saved.
			if (isSaveSuccess) {
				this.fireSaveAttachments("rectifyattachment", taskIdInt, 1L);
				this.getView().showSuccessNotification(ResManager.loadKDString("\u6682\u6302\u6210\u529f\u3002", "QualityCheckTaskRectifyingPlugin_4", "ssc-task-formplugin"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("\u6682\u6302\u540e\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5\u3002", "QualityCheckTaskRectifyingPlugin_9", "ssc-task-formplugin"));
			}
			this.setPageControlState(false, TaskStateEnum.RECTIFYING.getValue());
			model.setValue("qcpend", 1);
		} else {
			this.getView().showErrorNotification(errorMsg);
			// When the dialog reports no success, its errorMsg is shown and qcpend is set back to
			// 0.
			model.setValue("qcpend", 0);
		}

	}

	/**
	 * 取消暂挂后操作
	 *
	 * @param taskIdInt
	 * @param personid
	 * @param returnData
	 */
	private void qualityCancelPauseAction(long taskIdInt, String personid, Map<String, Object> returnData) {
		IDataModel model = this.getModel();
		Map<String, Object> dataMap = returnData;
		Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
		String errorMsg = (String) dataMap.get("errorMsg");
		// The pause was already cancelled in the store, so the controls are re-enabled either way;
		// a rolled-back save of the task shows an error instead of the success notice.
		if (totalSuccessCount == 1) {
			boolean isSaveSuccess = false;
			// Unlike pausing, only the task state is saved here; the failed entries and
			// attachments are not.
			try (TXHandle h = TX.required(this.getClass().getName() + "bar_cancelpause")) {
				try {
					// Returns the task to RECTIFYING in the PROCESSING pool under the current
					// person from the page cache.
					super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.RECTIFYING.getValue(), null, null);
					isSaveSuccess = true;
				} catch (Throwable e) {
					h.markRollback();
					log.error("\u8d28\u68c0\u4efb\u52a1\u53d6\u6d88\u6682\u6302\u540e\u8fdb\u884c\u4fdd\u5b58\u9519\u8bef", e);
				}
			}

			if (isSaveSuccess) {
				this.getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u6682\u6302\u6210\u529f\u3002", "QualityCheckTaskRectifyingPlugin_7", "ssc-task-formplugin"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("\u53d6\u6d88\u6682\u6302\u540e\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5\u3002", "QualityCheckTaskRectifyingPlugin_10", "ssc-task-formplugin"));
			}
			this.setPageControlState(true, TaskStateEnum.RECTIFYING.getValue());
			model.setValue("qcpend", 0);
		} else {
			this.getView().showErrorNotification(errorMsg);
			// If the helper did not cancel this task, its errorMsg is shown and qcpend stays 1.
			model.setValue("qcpend", 1);
		}

	}

}
