package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.MergeListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * List plugin for the task list. Its overridden handlers return at once when the form id is in
 * needSkipPages, so those forms get only the framework's default behaviour.
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	private static final Log log = LogFactory.getLog(MytaskListPlugin.class);

	private List<FilterColumn> listFilter = new ArrayList<>();
	private List<FilterColumn> fastFilter = new ArrayList<>();
	private List<FilterColumn> schemeFilter = new ArrayList<>(16);
	private List<IListColumn> listColumns = new ArrayList<>();
	private boolean isFirstInitialForCommonFilter = false;
	/**
	 * Form ids for which this plugin's column, compare-type, close-callback and filter-init
	 * handling is skipped.
	 */
	private Set<String> needSkipPages = new HashSet<>(Arrays.asList("task_doqualitymanagement",
			"task_administrate", "task_administratemain"));

	/**
	 * Copies the sscid.id, pooltype and state filter values from a search click into the page
	 * cache, where rebuildColumn and the other handlers read them.
	 */
	private void cacheClickFilter(FilterContainerSearchClickArgs args) {
		List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
		paramList = splitQFilters(paramList);
		for (QFilter qfilter : paramList) {
			if (qfilter.getValue() != null) {
				String bovalue = qfilter.getValue().toString();
				// A filter whose value is the literal "EMPTY" is skipped entirely, so the cache
				// keeps the value from the previous search.
				if (kd.bos.dataentity.utils.StringUtils.equals(bovalue, "EMPTY")) {
					continue;
				}
			}
			if (qfilter.getProperty().equals("sscid.id")) {
				cacheFilterWhenClick("sscid.id", qfilter.getValue() == null ? "" : qfilter.getValue().toString());
			}
			if (qfilter.getProperty().equals("pooltype")) {
				// A non-String pooltype value throws ClassCastException here.
				String newPoolType = qfilter.getValue() == null ? "" : (String) qfilter.getValue();
				// This must run before cacheFilterWhenClick overwrites "pooltype"; otherwise the
				// old and new values would always be equal.
				cacheIsPoolTypeChanged(newPoolType);
				cacheFilterWhenClick("pooltype", newPoolType);
			}
			if (qfilter.getProperty().equals("state")) {
				String state = "";
				Object qfilterVal = qfilter.getValue();
				if (qfilterVal != null) {
					// With a multi-valued state filter only the first value is cached, and an
					// empty list throws IndexOutOfBoundsException.
					if (qfilterVal instanceof String) {
						state = (String) qfilterVal;
					} else if (qfilterVal instanceof List) {
						state = (String) ((List) qfilterVal).get(0);
					}
				}
				cacheFilterWhenClick("state", state);
			}
		}
		boolean flag = false;
		for (QFilter qfilter : paramList) {
			if (qfilter.getProperty().equals("state")) {
				flag = true;
			}
		}
		// With no state filter in this search, the cached state is dropped so that rebuildColumn
		// does not show unpassreasondesc from an earlier search.
		if (!flag) {
			this.getPageCache().remove("state");
		}
	}

	/**
	 * Needs a cached "pooltype" to exist, because a null old value throws NullPointerException.
	 * Readers must use the key "is_pootype_changed" spelled exactly as written.
	 */
	private void cacheIsPoolTypeChanged(String newPoolType) {
		String oldPoolType = this.getPageCache().get("pooltype");
		if (oldPoolType.equals(newPoolType)) {
			this.getPageCache().put("is_pootype_changed", "false");
		} else {
			this.getPageCache().put("is_pootype_changed", "true");
		}
	}

	private void cacheFilterWhenClick(String itemName, String param) {
		this.getPageCache().put(itemName, param);
		// Every cached value also sets is_after_filterclick to true.
		this.getPageCache().put("is_after_filterclick", Boolean.TRUE.toString());
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		super.beforeCreateListColumns(args);
		// The first call only stores the marker. Later calls save the grid's current page size
		// under "my-task" and clear the page-row cache for this page.
		if (this.getPageCache().get("setListUserConfig") != null) {
			BillList billList = this.getControl("billlistap");
			ListUserConfig instance = new ListUserConfig();
			instance.setPageRows(billList.getPageRow());
			instance.store("my-task");
			PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
		} else {
			this.getPageCache().put("setListUserConfig", "1");
		}
		String poolType = this.getPageCache().get("pooltype");
		String entityName = getTaskEntityFromCache(poolType);
		swichGridBillFormID(entityName, poolType);
		// swichGridBillFormID can change the form id, so the skip list is checked again before the
		// columns are replaced.
		formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		// The framework builds the grid from this.listColumns, the same list whose visibility
		// rebuildColumn sets.
		args.setListColumns(this.listColumns);
	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		String fieldKey = args.getListFieldKey();
		if ("state".equals(fieldKey)) {
			List<ValueMapItem> comboItems = args.getComboItems();
			// These states are removed from the state drop-down of the list filter, so users
			// cannot pick them there.
			List<String> notNeedShowStates = Arrays.asList(TaskStateEnum.TO_UPLOAD_IMAGE.getValue(),
					TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.TO_BE_MANUAL_DIS.getValue(),
					TaskStateEnum.DIS_EXCEPTION.getValue(), TaskStateEnum.RECYCLE.getValue(),
					TaskStateEnum.FLOWBACK.getValue());
			comboItems.removeIf(p -> notNeedShowStates.contains(p.getValue()));
		}
	}

	private void rebuildColumn(String pooltype) {

		hideVoucherBtn();
		String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");

		// First pass. Merge columns are left alone. Among dynamic text columns only schemename is
		// touched, and it is hidden.
		for (int i = 0; i < this.listColumns.size(); i++) {
			IListColumn iListColumn = this.listColumns.get(i);
			if (iListColumn instanceof MergeListColumn) {
				continue;
			}
			if (iListColumn instanceof DynamicTextListColumn) {
				DynamicTextListColumn textListColumn = (DynamicTextListColumn) iListColumn;
				if (textListColumn.getKey().equals("schemename")) {
					textListColumn.setVisible(ListColumnDisplay.hide.getValue());
				}
				continue;
			}
			IListColumn listcolumn = iListColumn;
			String key = listcolumn.getListFieldKey();
			if ("subject".equals(key)) {
				listcolumn.setHyperlink(true);
			}
			List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
			if (voucherFields.contains(key)) {
				String sscid = this.getPageCache().get("sscid.id");
				// Long.parseLong throws on a cached sscid that is not numeric. An empty sscid
				// always shows the voucher columns.
				if (StringUtils.isNotEmpty(sscid) && VoucherUtil.businessType(Long.parseLong(sscid))) {
					listcolumn.setVisible(ListColumnDisplay.hide.getValue());
				} else {
					listcolumn.setVisible(ListColumnDisplay.show.getValue());
				}
			}
		}

		List<String> needShowFields = Arrays.asList("fseq", "qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "subject", "billtype.name",
				"taskcreatetime", "receivetime", "state",
				"qualitychecktime", "expirestate", "completetime", "qualityresult",
				"autoprocessforcheck");

		List<String> needHideFields = Arrays.asList("qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "billtype.name",
				"taskcreatetime", "predictdistime", "pooltype",
				"qualitychecktime", "qualityresult", "autoprocessforcheck",
				"tasklevelid.priority");

		// Normal mode applies when the quality-check flag is absent or "0". It hides
		// needHideFields and then applies pool-specific rules. Quality-check mode shows only
		// needShowFields and hides every other plain column.
		if (StringUtils.isEmpty(isQualityCheck) || "0".equals(isQualityCheck)) {
			for (int i = 0; i < this.listColumns.size(); i++) {

				IListColumn listcolumn = this.listColumns.get(i);
				if (listcolumn instanceof MergeListColumn) {
					List<Control> listColumnsMerges = ((MergeListColumn) listcolumn).getItems();
					for (Control listMergeColumn : listColumnsMerges) {
						IListColumn listColumnMerge = (IListColumn) listMergeColumn;
						String key = listColumnMerge.getListFieldKey();
						// One matching item is enough to hide the whole merged column.
						if ("personid.name".equals(key) || "orignalperson.name".equalsIgnoreCase(key)) {
							listcolumn.setVisible(ListColumnDisplay.hide.getValue());
						} else if ("reformperson.name".equalsIgnoreCase(key)) {
							listcolumn.setVisible(ListColumnDisplay.hide.getValue());
						}
					}
				} else {
					String key = listcolumn.getListFieldKey();
					if (needHideFields.contains(key)) {
						listcolumn.setVisible(ListColumnDisplay.hide.getValue());
					}
					// 根据不同池子展示不同的列
					if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
						if ("unpassreasondesc".equals(key) || "resttime".equals(key)
								|| "taskcreatetime".equals(key)) {
							if ("unpassreasondesc".equals(key)
									&& TaskStateEnum.AUDIT_NOTPASSED.getValue()
											.equals(this.getPageCache().get("state"))) {
								listcolumn.setVisible(ListColumnDisplay.show.getValue());
							} else {
								listcolumn.setVisible(ListColumnDisplay.hide.getValue());
							}
						}
					} else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
						if ("completetime".equals(key) || "taskcreatetime".equals(key)) {
							listcolumn.setVisible(ListColumnDisplay.hide.getValue());
						}
					}
				}
			}
			this.getView().setVisible(true, new String[] { "firstreceivetime" });
		} else {
			for (IListColumn listColumn : this.listColumns) {
				if (listColumn instanceof MergeListColumn) {
					List<Control> listColumnsMerges = ((MergeListColumn) listColumn).getItems();
					for (Control listMergeColumn : listColumnsMerges) {
						IListColumn listColumnMerge = (IListColumn) listMergeColumn;
						String key = listColumnMerge.getListFieldKey();
						if ("personid.name".equals(key)) {
							listColumn.setVisible(ListColumnDisplay.hide.getValue());
						}
					}
					continue;
				}
				String key = listColumn.getListFieldKey();
				if (needShowFields.contains(key)) {
					listColumn.setVisible(ListColumnDisplay.show.getValue());
					continue;
				}
				listColumn.setVisible(ListColumnDisplay.hide.getValue());
			}
			this.getView().setVisible(false, new String[] { "firstreceivetime", "firstcostwaittime" });
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		String actionId = e.getActionId();
		// This action refreshes the list even when the dialog closed without return data. Every
		// action below needs data.
		if ("action_billhandling1".equalsIgnoreCase(actionId)) {
			this.refreshBillListAp(true);
			return;
		}
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		if ("action_doquatask_msg".equalsIgnoreCase(actionId)) {
			this.doQuaTaskMsgAction((String) returnData);
		} else if ("action_asktask".equalsIgnoreCase(actionId)) {
			this.askTaskAction((Map<String, StringBuffer>) returnData);
		} else if ("action_modifypriority".equalsIgnoreCase(actionId)) {
			this.modifyPriorityAction((ListSelectedRowCollection) returnData);
		} else if ("action_rescanreason".equals(actionId)) { // 打回重扫
			this.reScanAction((Map<String, Object>) returnData);
		} else if ("action_repending".equals(actionId)) {
			this.pauseAction((Map<String, Object>) returnData);
		} else if ("action_pass".equals(actionId)) {
			this.passAction((Map<String, Object>) returnData);
		} else if ("bd_nopass".equals(actionId)) {
			this.noPassAction((Map<String, Object>) returnData);
		} else if ("action_reWithdrawal".equalsIgnoreCase(actionId)) {
			this.withDrawalDialogAction((Map<String, Object>) returnData);
		} else if ("action_decisionitemdialog".equalsIgnoreCase(actionId)) {
			this.decisionItemDialogAction((Map<String, Object>) returnData);
		} else if ("action_batchAudit".equalsIgnoreCase(actionId)) {
			// 批量处理
			this.batchProcessedAction((Map<String, Object>) returnData);
		} else if ("action_qc_repending".equals(actionId)) {
			// 业务单质检挂起
			QualityApprovalPendingHelper.qualityPauseAction(this.getView(), (Map<String, Object>) returnData);
			this.refreshBillListAp(true);
		} else if ("showCirculationPage".equalsIgnoreCase(e.getActionId())) {
			// The return data is used as the number of contacts in the success message.
			this.getView().showSuccessNotification(String.format(
					ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin",
							new Object[0]),
					e.getReturnData()));
		}
	}

	/**
	 * Acts on the first selected row only. It needs at least one selected row and a non-empty
	 * result from getDataMyTasklist.
	 */
	private void checkRescan(String opinion, String innermsg, String rejectReason) throws Exception {
		ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
		long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
		DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
		String billid = (String) col.get(0).get("billid");
		String imageEntityName = "billimagemaintain";
		String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
		QFilter qFilter = new QFilter("billid", "=", billid);
		DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields,
				new QFilter[] { qFilter });
		String imageNumber = "";
		if (image != null)
			imageNumber = image.get("imagenumber").toString();
		// No image record, or an empty image number, only logs and returns; nothing is changed.
		if (StringUtils.isEmpty(imageNumber)) {
			log.info("单据无影像，请先上传影像" + billid);
			return;
		}

		DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
		// Rescan is allowed only for image states "2" and "4".
		if (imageInfo != null
				&& (imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4"))) {
			try {
				// 先去影像系统申请重扫
				SscImageServiceHelper.rescan(imageNumber, billid, rejectReason);
				this.insertStateChange(opinion, innermsg, "5");
				SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
				this.updateTaskMsg(innermsg, opinion, "5");
			} catch (Exception e) {
				throw e;
			}
		} else {
			log.info("影像映射表的影像状态为退扫或重传，无法退回重扫" + billid);
		}
	}

	/**
	 * 隐藏列过滤字段
	 */
	private void hideColumnFilter(List<FilterColumn> listFilter, List<String> needRemoveColumnNameList) {

		// A null or empty name list leaves the filters unchanged. Otherwise the given list is
		// modified in place.
		if (needRemoveColumnNameList == null || needRemoveColumnNameList.size() == 0) {
			return;
		}

		listFilter.removeIf(f -> needRemoveColumnNameList.contains(f.getFieldName()));
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		// Keeps the lists from the init event so that later calls to hideColumnFilter edit these
		// same lists.
		this.listFilter = args.getFilterContainerInitEvent().getCommonFilterColumns();
		this.fastFilter = args.getFilterContainerInitEvent().getFastFilterColumns();
		this.schemeFilter = args.getFilterContainerInitEvent().getSchemeFilterColumns();
		// Read before this method may set the flag to "1", so the branch at the bottom uses the
		// value from before this call.
		String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
		this.getView().setVisible(Boolean.FALSE, new String[] { "genvoucher" });
		CommonFilterUtil.setCanRemove(this.listFilter, false);
		if (this.isFirstInitialForCommonFilter) {
			this.isFirstInitialForCommonFilter = false;
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object taskproperty = formShowParameter.getCustomParam("taskproperty");
			// taskproperty "1" switches to quality-check mode: it sets IS_TASKTYPE_QUALITYCHECK,
			// which rebuildColumn reads. The early return also skips removing billno from the fast
			// filter.
			if ("1".equals(taskproperty)) {
				this.rebuildCommonFilterForCheck();
				this.hideButtonPoolTypeSwitchForCheck();
				List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
				this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
				String poolType = this.getPageCache().get("pooltype");
				String entityName = getTaskEntityFromCache(poolType);
				this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", "1");
				swichGridBillFormID(entityName, poolType);
				return;
			}
			this.rebuildCommonFilter();
			if (StringUtils.isEmpty(isQualityCheck) || "0".equals(isQualityCheck)) {
				List<String> needRemoveColumnNameList = Arrays.asList("personid.name", "orignalperson.name",
						"reformperson.name");
				this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
			} else {
				List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
				this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
			}
		}
		// On every other path billno is removed from the fast filter.
		this.hideColumnFilter(this.fastFilter, Collections.singletonList("billno"));
	}

	/**
	 * Quality-check variant: only fields in the check field set are passed to invokeQuality. A
	 * failed permission check shows a message and closes the view, but the loop still runs for the
	 * remaining columns.
	 */
	private void rebuildCommonFilterForCheck() {
		List<String> needRemoveColumnNameList = Arrays.asList("taskcreatetime", "receivetime",
				"completetime", "expirestate", "qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "qualitystate", "usergroup.name");
		this.hideColumnFilter(this.listFilter, needRemoveColumnNameList); // 过滤不需要的字段
		for (FilterColumn filterColumn : this.listFilter) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			if (!TaskCommonFilterFactory.getCheckFieldSet().contains(commonFilterColumn.getFieldName())) {
				continue;
			}
			TaskCommonFilterService commonFilterService = TaskCommonFilterFactory
					.getFilterService(commonFilterColumn.getFieldName());
			CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(), this.getView());
			commonFilterService.invokeQuality(commonFilterDTO);
			if (!commonFilterDTO.isRight()) {
				this.getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61",
						"ssc-task-formplugin", new Object[0]));
				this.getView().close();
			}
		}
	}

	/**
	 * Normal variant: only fields in the common field set are passed to invokeAudit, which also
	 * gets the filter container. A failed permission check closes the view the same way.
	 */
	private void rebuildCommonFilter() {
		List<String> needRemoveColumnNameList = Arrays.asList("taskcreatetime", "receivetime",
				"completetime", "expirestate", "qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "qualitystate", "usergroup.name");
		this.hideColumnFilter(this.listFilter, needRemoveColumnNameList); // 过滤不需要的字段
		for (FilterColumn filterColumn : this.listFilter) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			if (!TaskCommonFilterFactory.getCommonFieldSet().contains(commonFilterColumn.getFieldName())) {
				continue;
			}
			TaskCommonFilterService service = TaskCommonFilterFactory
					.getFilterService(commonFilterColumn.getFieldName());
			CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(),
					this.getView(), this.<FilterContainer>getControl("filtercontainerap"));
			service.invokeAudit(commonFilterDTO);
			if (!commonFilterDTO.isRight()) {
				this.getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61",
						"ssc-task-formplugin", new Object[0]));
				this.getView().close();
			}
		}
	}

}
