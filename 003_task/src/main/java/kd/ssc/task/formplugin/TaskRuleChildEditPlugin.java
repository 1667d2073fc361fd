/*
 * Drives a child edit form, opened from a parent task-rule form, that configures one task entry:
 * its task type, subject, bill operations, priority rows with timeliness and warning times, and
 * bill-operation rows. Most handlers read the parent view's model (bound bill, name, create-task
 * model, service center, entries) and report problems as tips on the parent view, each followed by
 * sendFormAction so the parent's client receives it. Buttons open pickers tagged with a
 * close-callback action id, and closedCallBack routes each returned map or list back into fields
 * by that id. propertyChanged keeps companion fields in step and checks timeliness ordering across
 * priority rows. The page cache carries the service-center id, the priority names present before
 * an F7 pick, and the bill-operation row being edited between calls.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.OperationUtil;
import kd.ssc.task.util.SSCBosUtil;

/**
 * One instance serves as the click, before/after F7, and quick-add listener; each handler chooses
 * its action by the control or field key registered in initialize.
 */
public class TaskRuleChildEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener,
		AfterF7SelectListener, BeforeQuickAddNewListener {

	/**
	 * Used only when showBillAttrConfig receives an empty entity number.
	 */
	public static final Log log = LogFactory.getLog(TaskRuleChildEditPlugin.class);

	/**
	 * Starts true and is cleared the first time a timeliness edit hits a row with no priority, so
	 * the "configure priority first" tip appears once per plugin instance.
	 */
	private boolean neverShowSetPriorityTipsFlag = true;
	/**
	 * Page-cache key for the service-center id; afterBindData stores it and beforeQuickAddNew
	 * forwards it to the quick-add priority form.
	 */
	private static final String SSC_ID = "sscId";

	/**
	 * Registers the listeners; the keys used here are the ones click, beforeF7Select,
	 * afterF7Select and beforeQuickAddNew dispatch on.
	 */
	@Override
	public void initialize() {
		super.initialize();

		TextEdit tasksubject = (TextEdit) this.getControl("tasksubject");
		tasksubject.addButtonClickListener(this);

		TextEdit billAttConf = (TextEdit) this.getControl("billattriconfig");
		billAttConf.addButtonClickListener(this);

		TextEdit billoprt = (TextEdit) this.getControl("taskoprt");
		billoprt.addButtonClickListener(this);

		TextEdit executeoprt = (TextEdit) this.getControl("executeoprt");
		executeoprt.addButtonClickListener(this);

		TextEdit reverseoprt = (TextEdit) this.getControl("reverseoprt");
		reverseoprt.addButtonClickListener(this);

		TextEdit imagenumgenoprt = (TextEdit) this.getControl("imagenumgenoprt");
		imagenumgenoprt.addButtonClickListener(this);

		TextEdit priEdit = (TextEdit) this.getControl("priorityrule");
		priEdit.addButtonClickListener(this);

		// Of the toolbar items, itemClick acts only on advconbaritemap13.
		this.addItemClickListeners("advcontoolbarap");
		this.addItemClickListeners("advcontoolbarap3");

		BasedataEdit tasktype = (BasedataEdit) this.getControl("tasktype");
		tasktype.addBeforeF7SelectListener(this);

		BasedataEdit datainsightschema = (BasedataEdit) this.getControl("datainsightschema");
		datainsightschema.addBeforeF7SelectListener(this);

		BasedataEdit articheckpointconfig = (BasedataEdit) this.getControl("articheckpointconfig");
		articheckpointconfig.addBeforeF7SelectListener(this);

		// Priority gets all three hooks: beforeF7Select snapshots the existing priority names,
		// afterF7Select compares the pick against that snapshot, and beforeQuickAddNew forwards
		// the service-center id.
		BasedataEdit priority = (BasedataEdit) this.getControl("priority");
		priority.addBeforeF7SelectListener(this);
		priority.addAfterF7SelectListener(this);
		priority.addBeforeQuickAddNewListener(this);

		BasedataEdit preTask = (BasedataEdit) this.getControl("pretasks");
		preTask.addBeforeF7SelectListener(this);

		BasedataEdit bindform = (BasedataEdit) this.getControl("bindform");
		bindform.addBeforeF7SelectListener(this);

		TextEdit operationConfig = (TextEdit) this.getControl("srcoperation_desc");
		operationConfig.addButtonClickListener(this);

	}

	/**
	 * Runs after data is bound: records the current flow operation, applies the itemControl lock,
	 * sets visibility from the parent's create-task model, and caches the service-center id.
	 */
	@Override
	public void afterBindData(EventObject e) {
		IFormView thisView = this.getView();
		IDataModel model = this.getModel();
		IDataModel parentModel = thisView.getParentView().getModel();

		// This is the parent view's cache, also written by the taskoprtnumber branch of
		// propertyChanged; newTaskoprt instead goes to this view's cache.
		IPageCache iterC = thisView.getParentView().getService(IPageCache.class);

		iterC.put("oldTaskoprt", (String) model.getValue("taskoprt"));

		FormShowParameter parameter = thisView.getFormShowParameter();

		// true locks tasktype and the field-set panel, false unlocks them; a missing or
		// non-Boolean value leaves them as the form defines.
		Object itemControl = parameter.getCustomParams().get("itemControl");
		if (itemControl instanceof Boolean) {
			Boolean control = (Boolean) itemControl;
			if (control) {
				viewControl(thisView);
			} else {
				viewNotControl(thisView);
			}
		}

		String createTaskModel = (String) parentModel.getValue("createtaskmodel");
		// With create-task model "1", issame is always shown, the source field locked and next
		// tasks hidden; otherwise issame is shown only when dependencies exist.
		if ("1".equals(createTaskModel)) {
			thisView.setVisible(Boolean.TRUE, "issame");
			thisView.setEnable(Boolean.FALSE, "taskoriginal");
			thisView.setVisible(Boolean.FALSE, "nexttasks");
		} else {
			// 依赖
			DynamicObjectCollection preTasks = (DynamicObjectCollection) model.getValue("pretasks");
			if (preTasks != null && preTasks.size() != 0) {
				thisView.setVisible(Boolean.TRUE, "issame");
			}
		}

		// Cached so beforeQuickAddNew can pass it on.
		DynamicObject childssc = (DynamicObject) this.getModel().getValue("childssc");
		if (childssc != null) {
			this.getPageCache().put(SSC_ID, childssc.getString("id"));
		}
	}

	/**
	 * Every button first needs the parent's bound bill and a name, then the key chooses which
	 * picker to open with the bill number.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel model = this.getModel();
		Control c = (Control) evt.getSource();
		String key = c.getKey();

		IDataModel parentModel = this.getView().getParentView().getModel();
		DynamicObject bindbill = (DynamicObject) parentModel.getValue("bindbill");
		// Concatenating with "" turns a null name into the text "null", which is why that string
		// is checked below.
		String entityName = parentModel.getValue("name") + "";
		if (bindbill == null) {
			this.getView().getParentView().showTipNotification(
					ResManager.loadKDString("来源单据没有录入。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
			// The tip is queued on the parent view while this handler runs on the child, so
			// sendFormAction pushes it to the parent's client.
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
		if (StringUtils.isEmpty(entityName) || "null".equals(entityName)) {
			this.getView().getParentView().showTipNotification(
					ResManager.loadKDString("业务单据的名称没有录入", "TaskRuleChildEditPlugin_12", "ssc-task-formplugin"));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
		String entityNumber = bindbill.getString("number");

		if ("taskoprt".equals(key) || "executeoprt".equals(key) || "reverseoprt".equals(key) || "imagenumgenoprt".equals(key)) {
			this.getBilloperation(key, entityNumber);
		} else if ("tasksubject".equals(key)) {
			// A single space in the number is treated as no bound bill here.
			if (!" ".equals(entityNumber)) {
				this.getTaskSubject(entityNumber, entityName, model);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称",
						"TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
			}
		} else if ("priorityrule".equals(key)) {
			if (!" ".equals(entityNumber)) {
				// The current priority row's index goes to the filter form so that row's stored
				// condition JSON is reloaded.
				int index = this.getModel().getEntryCurrentRowIndex("entryentitylevel");
				this.getBillFilter(entityNumber, index);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称",
						"TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
			}
		} else if ("billattriconfig".equals(key)) {
			// A bind form, when set, replaces the bound bill as the target entity; bill "A" with
			// bind form "B" opens the configuration for "B".
			DynamicObject bindForm = (DynamicObject) this.getModel().getValue("bindform");
			final String temp = bindForm == null ? entityNumber : bindForm.getString("number");
			this.showBillAttrConfig(temp);
		} else if ("srcoperation_desc".equals(key)) {
			DynamicObject bindForm = (DynamicObject) this.getModel().getValue("bindform");
			final String temp = bindForm == null ? entityNumber : bindForm.getString("number");
			int index = this.getModel().getEntryCurrentRowIndex("entryentitybillop");
			// Stored as text because closedCallBack runs later and must write into the same
			// bill-operation row; it parses this back with Integer.parseInt.
			this.getPageCache().put("billConfigRowIndex",String.valueOf(index));
			this.showBillOperationConfig(temp);
		}

	}

	/**
	 * Only the delete-priority-rows item acts; the deletion itself is done by OperationUtil.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		IDataModel model = this.getModel();

		if ("advconbaritemap13".equals(key)) {
			// 删除优先级分录数据
			OperationUtil.deleteEntry("entryentitylevel", model, this.getView());
		}
	}

	/**
	 * Dispatches on action id in two stages: map results are cast first (billattriconfig and
	 * billoperationconfig are written at once), any other id is cast to a list of maps, then the
	 * second stage writes the map or list fields. Null return data exits before the cache update.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		if (e.getActionId() != null) {
			IDataModel model = this.getModel();
			// Read at callback time, so the rows current when the picker returns receive the
			// values.
			int currentRowfilter = this.getModel().getEntryCurrentRowIndex("entryentityfilter");
			int currentRowlevel = this.getModel().getEntryCurrentRowIndex("entryentitylevel");
			Map<String, String> ret = null;
			List<Map<String, Object>> retnumber = null;

			if ("propertyTree".equalsIgnoreCase(e.getActionId()) || "sourcefieldnametree".equalsIgnoreCase(e.getActionId())
					|| "bar_save".equalsIgnoreCase(e.getActionId()) || "priorityrule".equalsIgnoreCase(e.getActionId())) {
				ret = (Map<String, String>) returnData;
			} else if ("billattriconfig".equals(e.getActionId())) {
				ret = (Map<String, String>) returnData;
				model.setValue("billattriconfig", ret.get("showvalue"));
				model.setValue("billattriconfigjson_tag", ret.get("jsonvalue"));
			} else if ("billoperationconfig".equalsIgnoreCase(e.getActionId())) {
				final Map<String, String> opData = (Map<String, String>) returnData;
				// Uses the row index cached by click; the description joins key and name, so opKey
				// "save" with opName "Save" gives "save-Save".
				final int rowIndex = Integer.parseInt(this.getPageCache().get("billConfigRowIndex"));
				this.getModel().setValue("srcoperation_key", opData.get("opKey"), rowIndex);
				this.getModel().setValue("srcoperation_desc", opData.get("opKey") + "-" + opData.get("opName"), rowIndex);
			} else {
				// Only the first selected row of this list is used below.
				retnumber = (List<Map<String, Object>>) returnData;
			}

			// billattriconfig also sets ret and reaches this stage, but no branch matches it since
			// its fields were already written.
			if(ret != null && ret.size() > 0) {
				if ("propertyTree".equalsIgnoreCase(e.getActionId())) {// 列名
					model.setValue("fieldname", ret.get("alias"), currentRowfilter);
					model.setValue("fieldnumber", ret.get("key"), currentRowfilter);
				} else if ("bar_save".equalsIgnoreCase(e.getActionId())) {// 任务标题
					model.setValue("tasksubject", ret.get("number"));
					model.setValue("tasksubjectid", ret.get("id"));
				}  else if ("priorityrule".equalsIgnoreCase(e.getActionId())) { // 优先级条件
					model.setValue("priorityrule", ret.get("filter"), currentRowlevel);
					model.setValue("priorityrulejson", ret.get("filterCondition"), currentRowlevel);
				}
			} else if(retnumber != null && retnumber.size() > 0){
				// Each operation fills a pair: the display field gets operationname and its
				// ...number field gets operationnumber, both from the first row.
				if ("taskoprt".equalsIgnoreCase(e.getActionId())) { // 流程操作
					this.getModel().setValue("taskoprt", retnumber.get(0).get("operationname"));
					this.getModel().setValue("taskoprtnumber", retnumber.get(0).get("operationnumber"));
				} else if ("executeoprt".equalsIgnoreCase(e.getActionId())) {// 执行操作
					this.getModel().setValue("executeoprt", retnumber.get(0).get("operationname"));
					this.getModel().setValue("executeoprtnumber", retnumber.get(0).get("operationnumber"));
				} else if ("reverseoprt".equalsIgnoreCase(e.getActionId())) {// 反写操作
					this.getModel().setValue("reverseoprt", retnumber.get(0).get("operationname"));
					this.getModel().setValue("reverseoprtnumber", retnumber.get(0).get("operationnumber"));
				} else if ("imagenumgenoprt".equalsIgnoreCase(e.getActionId())) {// 影像编号生成操作
					this.getModel().setValue("imagenumgenoprt", retnumber.get(0).get("operationname"));
					this.getModel().setValue("imagenumgenoprtnumber", retnumber.get(0).get("operationnumber"));
				}
			}
		}

		// Runs after every non-null return, including ones where no branch wrote anything.
		this.getModel().updateCache();
	}

	/**
	 * Opens the subject bill modally, in edit mode when a stored id exists; its number and id
	 * return under bar_save.
	 */
	private void getTaskSubject(String entryNumber, String entryName, IDataModel model) {

		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("task_tasksubject");

		// A single-space value skips the id, and an id of 0 (written by propertyChanged when the
		// subject is cleared) also opens a new subject.
		if (!model.getValue("tasksubjectid").equals(" ")) {
			Long tasksubjectid = (Long) model.getValue("tasksubjectid");
			if (tasksubjectid != 0) {
				showParameter.setPkId(tasksubjectid);
				showParameter.setStatus(OperationStatus.EDIT);
			}
		}
		showParameter.setCustomParam("entryName", entryName);
		showParameter.setCustomParam("entryNumber", entryNumber);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		CloseCallBack closeCallBack = new CloseCallBack(this, "bar_save");
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);
	}

	/**
	 * Opens the filter designer non-modally with the given priority row's existing JSON; the
	 * filter text and condition JSON return under priorityrule.
	 */
	private void getBillFilter(String taskBill, int index) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("task_taskbillfilter");

		showParameter.getOpenStyle().setShowType(ShowType.NonModal);

		showParameter.setCustomParam("taskBill", taskBill);
		showParameter.setCustomParam("json", this.getModel().getValue("priorityrulejson", index));
		showParameter.setCustomParam("fromWhere", "taskpriorityrule");

		CloseCallBack closeCallBack = new CloseCallBack(this, "priorityrule");
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);
	}

	/**
	 * Opens the operation list only when the entity number is real and the metadata cache lists
	 * operations for it; otherwise a message names the failing check. The callback id equals the
	 * clicked key so closedCallBack knows which field pair to fill.
	 */
	private void getBilloperation(String operation, String entityKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("task_operationlist");

		showParameter.getOpenStyle().setShowType(ShowType.NonModal);

		// "null" (from a missing number) and a single space are the two placeholder numbers
		// rejected, case-insensitively.
		if (!entityKey.equalsIgnoreCase("null") && !entityKey.equalsIgnoreCase(" ")) {
			List<Map<String, Object>> alist = EntityMetadataCache.getDataEntityOperate(entityKey);
			// An empty operation list is reported as entity metadata not yet saved.
			if(alist.size() != 0){
			    showParameter.setCustomParam("entityKey", entityKey);
				CloseCallBack closeCallBack = null;

				// click calls this only with these four keys, so one branch always sets the
				// callback.
				if (operation.equals("taskoprt")) {
					closeCallBack = new CloseCallBack(this, "taskoprt");
				} else if (operation.equals("executeoprt")) {
					closeCallBack = new CloseCallBack(this, "executeoprt");
				} else if (operation.equals("reverseoprt")) {
					closeCallBack = new CloseCallBack(this, "reverseoprt");
				} else if (operation.equals("imagenumgenoprt")) {
					closeCallBack = new CloseCallBack(this, "imagenumgenoprt");
				}
				showParameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showParameter);
			}else{
				this.getView().showMessage(ResManager.loadKDString("此单据元数据没有保存", "TaskRuleChildEditPlugin_4", "ssc-task-formplugin"));
			}
		} else {
			this.getView().showMessage(ResManager.loadKDString("此单据不存在实体,请手工录入", "TaskRuleChildEditPlugin_3", "ssc-task-formplugin"));
		}
	}

	/**
	 * Opens the bill-operation picker modally with setHasRight(true); opKey and opName return
	 * under billoperationconfig.
	 */
	private void showBillOperationConfig(String entityNumber) {

		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId("task_billoperationconfig");
		showParam.setCustomParam("entityNumber", entityNumber);
		showParam.setHasRight(true);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		showParam.setCloseCallBack(new CloseCallBack(this, "billoperationconfig"));
		this.getView().showForm(showParam);
	}

	/**
	 * Only the first entry of the change set is read; rowIdx and currentIndexlevel are both its
	 * row index. Each branch keeps companion fields or visibility consistent with the changed
	 * field.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IFormView parentView = this.getView().getParentView();
		IDataModel parentModel = parentView.getModel();
		IDataModel model = this.getModel();

		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();// 前端字段变动后的新值
		Object oldValue = changeData.getOldValue();// 前端字段变动前的原值

		int rowIdx = changeData.getRowIndex();

		String propName = e.getProperty().getName();
		int currentIndexlevel = changeData.getRowIndex();

		if ("tasktype".equals(propName)) {
			DynamicObject propValue = (DynamicObject) newValue;
			// The parent passes the entry row this child edits, and the chosen task type is
			// mirrored into it.
			int parentEntryIndex = Integer.parseInt(
					getView().getFormShowParameter().getCustomParam("parentEntryIndex").toString());
			// Clearing the task type leaves the parent row unchanged.
			if (propValue == null) {
				return;
			}

			parentModel.setValue("tasktype", propValue, parentEntryIndex);
			this.getView().sendFormAction(parentView);
			// Refreshes the parent grid so the mirrored value shows.
			parentView.updateView("entryentity");
		} else if ("priority".equals(propName)) {
			DynamicObject tasklevel = (DynamicObject) newValue;
			if(tasklevel == null){
				return;
			}
			// Picking a priority resets that row's timeliness; the resulting timeliness change
			// arrives with null and passes every check.
			model.setValue("timeliness", null, currentIndexlevel);
		} else if ("timeliness".equals(propName)) {
			// Timeliness must follow the row's priority: a positive value may not be below the
			// warning time nor out of order with other rows, and any rejection restores the old
			// value.
			int countLevel = model.getEntryRowCount("entryentitylevel");

			DynamicObject priorityCurrent = (DynamicObject) model.getValue("priority", currentIndexlevel);
			// With no priority the value is forced to 0, and the tip is shown only once per
			// instance.
			if (priorityCurrent == null) {
				model.setValue("timeliness", 0, currentIndexlevel);
				if (neverShowSetPriorityTipsFlag) {
					neverShowSetPriorityTipsFlag = false;
					parentView.showTipNotification(ResManager.loadKDString("请先配置优先级", "TaskRuleChildEditPlugin_16",
							"ssc-task-formplugin"));
					this.getView().sendFormAction(parentView);
				}
				return;
			}
			// The numeric priority of the row's priority record is what rows are ordered by.
			int priorityCurrentValue = (int)priorityCurrent.get("priority");

			// Null or zero skips every check, so clearing timeliness is always allowed.
			if (newValue != null && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) > 0) {

				// 时效不能为负数
				BigDecimal timelinessCurrent = (BigDecimal) newValue;
				if (timelinessCurrent.intValue() < 0) {
					parentView.showTipNotification(ResManager.loadKDString("时效不能为负数", "TaskRuleChildEditPlugin_13",
							"ssc-task-formplugin"));
					this.getView().sendFormAction(parentView);
					model.setValue("timeliness", oldValue, currentIndexlevel);
				} else {
					// 预警时效不能比时效值大
					BigDecimal warntime = (BigDecimal) model.getValue("warningtime", rowIdx);
					// Warning time 6 with timeliness 4 gives 4 < 6, so the change is rejected.
					if (timelinessCurrent.compareTo(warntime) < 0) {
						parentView.showTipNotification(ResManager.loadKDString("时效（小时）不能小于预警时间（小时）",
								"TaskRuleChildEditPlugin_15", "ssc-task-formplugin"));
						this.getView().sendFormAction(parentView);
						model.setValue("timeliness", oldValue, currentIndexlevel);
						return;
					}

					// Each other row is compared with the current one.
					for (int i = 0; i < countLevel; i++) {
						if (currentIndexlevel != i) {

							DynamicObject priority = (DynamicObject) model.getValue("priority", i);
							if (priority == null) {
								// A row without priority ends the whole check, so rows after it
								// are not compared.
								return;
							}
							BigDecimal timeliness = (BigDecimal) model.getValue("timeliness", i);
							int priorityValue = (int)priority.get("priority");

							// A larger priority number must not get shorter timeliness; with row 0
							// (priority 1) at 4, setting priority 2's row to 3 fails since 3 < 4.
							// Comparisons use intValue, so 3.5 counts as 3.
							if (priorityCurrentValue > priorityValue) {
								if (timelinessCurrent.intValue() < timeliness.intValue()) {
									parentView.showTipNotification(ResManager.loadKDString("此优先级比较低，录入的时效太短不合理",
											"TaskRuleChildEditPlugin_6", "ssc-task-formplugin"));
									this.getView().sendFormAction(parentView);
									model.setValue("timeliness", oldValue, currentIndexlevel);
									return;
								}

							} else if (priorityCurrentValue < priorityValue) {
								// Another row's timeliness of 0 is treated as unset; with priority
								// 2's row at 48, setting priority 1's row to 50 fails since 50 >
								// 48.
								if (timeliness.compareTo(BigDecimal.ZERO) > 0
										&& timelinessCurrent.intValue() > timeliness.intValue()) {
									parentView.showTipNotification(ResManager.loadKDString("此优先级比较高，录入的时效太长不合理",
											"TaskRuleChildEditPlugin_7", "ssc-task-formplugin"));
									this.getView().sendFormAction(parentView);
									model.setValue("timeliness", oldValue, currentIndexlevel);
									return;
								}
							}
						}
					}
				}
			}

		} else if ("warningtime".equals(propName)) {
			warningTimeChanged(parentView, model, newValue, oldValue, rowIdx);
		} else if ("taskoprt".equals(propName)) {

			// Blank becomes "1" before caching under newTaskoprt in this view's cache.
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String taskoprt = (String) newValue;
			if (StringUtils.isBlank(taskoprt)) {
				taskoprt = "1";
			}
			pageCache.put("newTaskoprt", taskoprt);

			// Clearing an operation name clears its number; executeoprt and reverseoprt below do
			// the same.
			if(newValue == null || StringUtils.isEmpty(newValue.toString())){
				model.setValue("taskoprtnumber", "");
			}

		} else if ("taskoprtnumber".equals(propName)) {
			// Written to the parent's cache beside oldTaskoprt, again with blank turned into "1".
			IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);

			String taskoprtNumber = (String) newValue;
			if (StringUtils.isBlank(taskoprtNumber)) {
				taskoprtNumber = "1";
			}
			pageCache.put("newTaskoprtnumber", taskoprtNumber);
		} else if ("executeoprt".equals(propName)) {

			if(newValue == null || StringUtils.isEmpty(newValue.toString())){
				model.setValue("executeoprtnumber", "");
			}
		}else if ("reverseoprt".equals(propName)) {

			if(newValue == null || StringUtils.isEmpty(newValue.toString())){
				model.setValue("reverseoprtnumber", "");
			}
		} else if ("billattriconfig".equals(propName)) {
			// Clearing the attribute summary clears both JSON fields behind it.
			if(newValue == null || StringUtils.isEmpty(newValue.toString())){
				model.setValue("billattriconfigjson", null);
				model.setValue("billattriconfigjson_tag", null);
			}
		} else if("taskoriginal".equals(propName)) {
			//来源，清空依赖
			model.setValue("pretasks", null);

		} else if("pretasks".equals(propName)) {
			//依赖显示是否相同人配置
			if(getModel().getValue("pretasks") != null && ((DynamicObjectCollection) getModel().getValue("pretasks")).size() != 0) {
				this.getView().setVisible(Boolean.TRUE,"issame");

			} else {
				this.getView().setVisible(Boolean.FALSE,"issame");
			}
		} else if ("tasksubject".equals(propName)) {

			if(newValue == null || StringUtils.isEmpty(newValue.toString())){
				// An id of 0 makes getTaskSubject open a new subject next time.
				model.setValue("tasksubjectid", 0);
			}

		} else if ("bindform".equals(propName)){
			// Attribute config and bill-operation rows were chosen against the previous form, so
			// changing the bind form clears them and deletes every entryentitybillop row.
			model.setValue("billattriconfig", null);
			model.setValue("billattriconfigjson_tag", null);

			model.setValue("billoperationconfig", null);
			this.getModel().deleteEntryData("entryentitybillop");
		} else if("priorityrulejson".equalsIgnoreCase(propName)) {
			if(newValue != null && ! StringUtils.isEmpty(newValue.toString())){
				// A row with a rule condition is forced non-default and its isdefault locked; an
				// empty condition unlocks it.
				model.setValue("isdefault", "0", currentIndexlevel);
				this.getView().setEnable(Boolean.FALSE, currentIndexlevel, "isdefault");
			}else{
				this.getView().setEnable(Boolean.TRUE, currentIndexlevel, "isdefault");
			}
		} else if ("priorityrule".equalsIgnoreCase(propName)) {
			if(newValue == null || StringUtils.isEmpty(newValue.toString())){
				// Clearing the rule text clears its JSON, which in turn unlocks isdefault through
				// the branch above.
				model.setValue("priorityrulejson", "", currentIndexlevel);
			}
		} else if ("srcoperation_desc".equals(propName)){
			final String newSrcOp = (String)newValue;
			if (StringUtils.isBlank(newSrcOp)){
				// A blank description clears the key on the same row.
				model.setValue("srcoperation_key", null, currentIndexlevel);
			}
		}
	}

	/**
	 * Copies the parent's service center; without one a confirm is shown and no default rows are
	 * created. Otherwise it seeds priority rows, counts and, if empty, bill-operation rows.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		IDataModel parentModel = this.getView().getParentView().getModel();
		DynamicObject sscenter = (DynamicObject) parentModel.getValue("ssccenter");
		IDataModel model = this.getModel();
		model.setValue("childssc", sscenter);
		if (sscenter == null) {
			this.getView().getParentView().showConfirm(ResManager.loadKDString("该用户在当前共享中心下无新增权限，请切换共享中心",
					"TaskRuleChildEditPlugin_17", "ssc-task-formplugin"), MessageBoxOptions.OK);
			return;
		}
		this.getPageCache().put("createOrg", sscenter.getString("id"));
		// Row 0 gets priority 1 with 4 hours, row 1 priority 2 with 48 hours as default; on each
		// row priority is set before timeliness because the priority branch of propertyChanged
		// clears timeliness.
		model.batchCreateNewEntryRow("entryentitylevel", 2);
		model.setValue("priority", 1, 0);
		model.setValue("timeliness", 4, 0);

		model.setValue("isdefault", Boolean.TRUE, 1);
		model.setValue("priority", 2, 1);
		model.setValue("timeliness", 48, 1);
		// Default task count 1000 and 4 task hours for the entry.
		model.setValue("taskcount", 1000);
		model.setValue("taskhour", 4);

		final int billOpRowCount = this.getModel().getEntryRowCount("entryentitybillop");
		// Bill-operation rows are seeded only when none exist: two rows, both on save, with
		// ssc_auditop "1" and "7".
		if (billOpRowCount == 0) {
			model.batchCreateNewEntryRow("entryentitybillop", 2);
			model.setValue("ssc_auditop", "1", 0);
			model.setValue("ssc_auditop", "7", 1);
			model.setValue("srcoperation_desc",ResManager.loadKDString("save-保存", "TaskRuleChildEditPlugin_19", "ssc-task-formplugin"), 0);
			model.setValue("srcoperation_desc",ResManager.loadKDString("save-保存", "TaskRuleChildEditPlugin_19", "ssc-task-formplugin"), 1);

			model.setValue("srcoperation_key", "save", 0);
			model.setValue("srcoperation_key", "save", 1);
		}
		
	}

	/**
	 * Recognises the save by the operation object's class name.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		String operate = args.getSource().getClass().getName();
		if ("kd.bos.entity.operate.Save".equalsIgnoreCase(operate)) {
			IDataModel model = this.getModel();
			String taskoriginal =  model.getValue("taskoriginal") == null ? null : model.getValue("taskoriginal").toString();
			// A source of "0" clears the flow, execute and reverse operation pairs before saving;
			// imagenumgenoprt is kept.
			if("0".equalsIgnoreCase(taskoriginal)) {
				model.setValue("taskoprt", null);
				model.setValue("taskoprtnumber", null);
				model.setValue("executeoprt", null);
				model.setValue("executeoprtnumber", null);
				model.setValue("reverseoprt", null);
				model.setValue("reverseoprtnumber", null);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * Narrows each lookup list by field key; tasktype and articheckpointconfig filter on this
	 * form's service center.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		BasedataEdit edit = (BasedataEdit) e.getSource();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject childssc = (DynamicObject) this.getModel().getValue("childssc");
		if ("tasktype".equals(edit.getKey())) {
			// Task types of this service center with qualityjudge other than "1"; in create-task
			// model "1" they also need tasklevel other than a single space.
			QFilter qFilter = new QFilter("orgfield", "=", childssc.get("id"));
			qFilter.and(new QFilter("qualityjudge", "!=", "1"));
			String createTaskModel = (String) this.getView().getParentView().getModel().getValue("createtaskmodel");
			if ("1".equals(createTaskModel)) {

				qFilter.and(new QFilter("tasklevel", "!=", " "));
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if ("priority".equals(edit.getKey())) {

			// Snapshot of the priority names already present, stored as List.toString text such as
			// "[A, B]" for afterF7Select.
			List<String> containsPriority = getContainsPriorityList();
			this.getPageCache().put("taskrulechild_priority", containsPriority.toString());

		} else if ("datainsightschema".equals(edit.getKey())) {
			Object billObj = this.getView().getParentView().getModel().getValue("bindbill");
			if (billObj == null) {
				this.getView().getParentView().showTipNotification(
						ResManager.loadKDString("来源单据没有录入。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
				this.getView().sendFormAction(this.getView().getParentView());
				e.setCancel(true);
				return;
			}

			String billNumber = ((DynamicObject)billObj).getString("number");
		    List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		    // Added to the existing filters, limiting schemas to those whose source entity is the
		    // bound bill.
		    QFilter qFilter = new QFilter("sourceentitynumber.number", "in", Collections.singletonList(billNumber));
		    qFilters.add(qFilter);

		} else if ("articheckpointconfig".equals(edit.getKey())) {
			QFilter qFilter = new QFilter("createorg", "=", childssc.get("id"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if ("pretasks".equals(edit.getKey())) {
			List<Long> taskTypeIds = getAllTaskTypeIdFormParentView();

			// Dependencies may only be task types used by the parent's entries, excluding this
			// entry's own type.
			QFilter qFilter = new QFilter("id","in",taskTypeIds);
			showParameter.getListFilterParameter().setFilter(qFilter);

		} else if ("bindform".equals(edit.getKey())){
			// Bind-form lookup needs both the bound bill and the external system; either missing
			// cancels the lookup with a tip.
			DynamicObject billObj = (DynamicObject) this.getView().getParentView().getModel().getValue("bindbill");
			if (billObj == null) {
				this.getView().getParentView().showTipNotification(
						ResManager.loadKDString("来源单据没有录入。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
				this.getView().sendFormAction(this.getView().getParentView());
				e.setCancel(true);
				return;
			}

			DynamicObject externalERP = (DynamicObject) this.getView().getParentView().getModel().getValue("externalerp");
			if (externalERP == null) {
				this.getView().getParentView().showTipNotification(
						ResManager.loadKDString("所属系统没有录入", "TaskRuleChildEditPlugin_18", "ssc-task-formplugin"));
				this.getView().sendFormAction(this.getView().getParentView());
				e.setCancel(true);
				return;
			}
			setEntityFilter(showParameter, billObj,externalERP);
			final QFilter typeFilter = new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel"));
			// The model-type filter is added alongside any id filter set by setEntityFilter just
			// before, so both stay in effect.
			showParameter.getListFilterParameter().getQFilters().add(typeFilter);
			showParameter.setCaption(ResManager.loadKDString("业务对象列表","TaskRuleEditPlugin_4",
					"ssc-task-formplugin"));
		}
	}

	/**
	 * Acts only when the task_paramcontrol value of ruleBindFormFilterEntitySupportErp lists the
	 * external system's number. It then gathers forms sharing the bill's table alias, the bill's
	 * form design, and forms built on those, and filters the list to their ids; finding none
	 * leaves the id filter unset.
	 */
	private void setEntityFilter(ListShowParameter showParameter, DynamicObject billObj, DynamicObject externalERP) {
		QFilter filter = new QFilter("paramname","=","ruleBindFormFilterEntitySupportErp");
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue", filter.toArray());
		String paramValue;
		// Values are split on commas and matched exactly; "X,Y" matches number "Y", but "X, Y"
		// yields " Y" and does not.
		boolean supportErp = dy != null && (paramValue = dy.getString("paramvalue")) != null && Arrays.stream(paramValue.split(",")).anyMatch(p -> p.equals(externalERP.getString("number")));
		if (supportErp) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(billObj.getString("number"));
			String tableName = entityType.getAlias();
			Set<String> entityMainIds = new HashSet<>(16);
			if (StringUtils.isNotEmpty(tableName)) {
				entityMainIds.addAll(SSCBosUtil.queryEntityByTable(tableName));
			}
			entityMainIds.addAll(SSCBosUtil.queryFormDesignByNumber(Collections.singletonList(billObj.getString("number"))));
			if (!entityMainIds.isEmpty()) {
				entityMainIds.addAll(SSCBosUtil.queryFormDesignByEntity(entityMainIds));
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", entityMainIds.toArray()));
			}
		}
	}

	/**
	 * Warns when the picked priority was already on a row before the pick; it only shows a tip and
	 * removes nothing.
	 */
	public void afterF7Select(AfterF7SelectEvent e) {
		String containsPriority = this.getPageCache().get("taskrulechild_priority");
		if (StringUtils.isEmpty(containsPriority)) {
			return;
		}

		IDataModel model = this.getModel();
		ListSelectedRowCollection listSelectedRows = e.getListSelectedRowCollection();
		for (ListSelectedRow row : listSelectedRows) {
			// Rows with primary key 0 are skipped.
			if ((long) row.getPrimaryKeyValue() == 0) {
				continue;
			}

			// The current row's priority now holds the new pick, and its name is looked up in the
			// pre-pick snapshot.
			DynamicObject priorityObj = (DynamicObject) model.getValue("priority",
					model.getEntryCurrentRowIndex("entryentitylevel"));
			
			// contains works on the snapshot text, so a name that is part of another, such as "Hi"
			// within "[High]", also counts as present.
			if (containsPriority.contains(priorityObj.getString("name"))) {
				IFormView parentView = this.getView().getParentView();
				parentView.showTipNotification(ResManager.loadKDString("相同级别的优先级记录被重复添加，请删除",
						"TaskRuleChildEditPlugin_10", "ssc-task-formplugin"));
				this.getView().sendFormAction(parentView);
			}
		}

	}

	/**
	 * Distinct priority names in row order; rows with no priority are skipped.
	 */
	private List<String> getContainsPriorityList() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = model.getEntryEntity("entryentitylevel");
		List<String> priorityList = new ArrayList<>(2);
		for (DynamicObject entry : entrys) {
			DynamicObject priorityObject = entry.getDynamicObject("priority");
			if (priorityObject != null) {
				String priority = priorityObject.getString("name");
				if (!priorityList.contains(priority)) {
					priorityList.add(priority);
				}
			}
		}

		return priorityList;
	}

	/**
	 * An empty number is logged and nothing opens; the stored JSON is passed so the dialog starts
	 * from the current configuration.
	 */
	private void showBillAttrConfig(String entityNumber) {

		if (StringUtils.isEmpty(entityNumber)) {
			log.error("异常：showBillAttrConfig()接收的entityNumber为" + entityNumber);
			return;
		}

		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId("task_billattributeconfig");
		showParam.setCustomParam("entityNumber", entityNumber);
		showParam.setCustomParam("jsonvalue", this.getModel().getValue("billattriconfigjson_tag"));

		showParam.setHasRight(true);
		showParam.setShowTitle(true);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		showParam.setCloseCallBack(new CloseCallBack(this, "billattriconfig"));
		this.getView().showForm(showParam);
	}

	/**
	 * Collects distinct task type ids from the parent's entries and drops this entry's own; parent
	 * types 5, 7, 5 with own type 7 give [5].
	 */
	private List<Long> getAllTaskTypeIdFormParentView(){

		List<Long> taskTypeIdList = new ArrayList<>(2);

		IFormView parentView = this.getView().getParentView();
		IDataModel parentModel = parentView.getModel();
		DynamicObjectCollection entrys = parentModel.getEntryEntity("entryentity");

		for (DynamicObject taskConfig : entrys) {
			Object taskTypeIdTmp = taskConfig.get("tasktype");
			if(taskTypeIdTmp instanceof DynamicObject){
				Long taskTypeId = ((DynamicObject)taskTypeIdTmp).getLong("id");
				if (! taskTypeIdList.contains(taskTypeId)){
					taskTypeIdList.add(taskTypeId);
				}
			}
		}

		//去掉当前分录中的任务类型
		Object curTaskTypeTmp = this.getModel().getValue("tasktype");
		if(curTaskTypeTmp instanceof DynamicObject){
			Long curTaskTypeId = ((DynamicObject)curTaskTypeTmp).getLong("id");
			// remove receives a Long, so the value is removed, not an index.
			taskTypeIdList.remove(curTaskTypeId);
		}

		return taskTypeIdList;
	}

	/**
	 * Rejects a warning time above the row's timeliness: timeliness 4 with warning 6 restores the
	 * old value. The restore runs between beginInit and endInit so it does not fire
	 * propertyChanged again.
	 */
	private void warningTimeChanged(IFormView parentView,IDataModel model,Object newValue,Object oldValue,int rowIdx){
		//预警时间不能大于任务时效值
		if (newValue != null) {
			BigDecimal warnTime = (BigDecimal) newValue;
			BigDecimal timeliness = (BigDecimal) model.getValue("timeliness", rowIdx);
			if(warnTime.compareTo(timeliness)>0){
				model.beginInit();
				model.setValue("warningtime",oldValue);
				model.endInit();
				parentView.showTipNotification(ResManager.loadKDString("预警时间（小时）不能大于时效（小时）", "TaskRuleChildEditPlugin_14", "ssc-task-formplugin"));
				this.getView().sendFormAction(parentView);
			}
		}
	}

	private void viewControl(IFormView view){
		itemControl(false,view);
	}

	private void viewNotControl(IFormView view){
		itemControl(true,view);
	}

	/**
	 * viewControl passes false to lock both controls and viewNotControl passes true to unlock
	 * them.
	 */
	private void itemControl(Boolean enable, IFormView view){
		view.setEnable(enable, "tasktype");
		view.setEnable(enable, "fieldsetpanelap1");
	}

	/**
	 * A quick-added priority receives the service-center id cached in afterBindData.
	 */
	@Override
	public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
		BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
		String fieldKey = basedataEdit.getFieldKey();
		if ("priority".equals(fieldKey)) {
			e.getShowParameter().setCustomParam(SSC_ID, this.getPageCache().get(SSC_ID));
		}
	}
}
