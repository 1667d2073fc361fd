/*
 * Builds the filter options and hyperlink behaviour of a list that queries task assignment rules.
 * When the list is opened with an "sscid" custom parameter, filter initialisation defaults the
 * center filter to that center and rebuilds the task type, bill type, user group and organisation
 * options for it. A later search that changes the center clears the dependent values and rebuilds
 * the options again. Clicking a rule number maps the query row to its rule id and opens that rule
 * read-only in a new tab, or refreshes the list if the query row no longer exists.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.CommonFilterUtil;

/**
 * description: 任务分配规则查询列表插件
 */
public class DisRuleQueryListPlugin extends AbstractListPlugin {

	/**
	 * Filled by filterContainerInit and reused by filterContainerSearchClick, so the search-time
	 * rebuild only reaches columns once init has stored them with a center present; until then it
	 * loops over an empty list.
	 */
	private List<FilterColumn> commFilCols = new ArrayList<>();

	@Override
	public void initialize() {

		super.initialize();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String ssccenter = (String) showParam.getCustomParam("sscid");
		// Without an sscid parameter nothing is defaulted and commFilCols keeps its empty list.
		if (StringUtils.isEmpty(ssccenter)) {
			return;
		}
		commFilCols = args.getCommonFilterColumns();
		for (FilterColumn filColumn : commFilCols) {
			CommonFilterColumn commCol = (CommonFilterColumn) filColumn;
			String fieldName = commCol.getFieldName();
			// Only the center name column gets the default center value; the other columns are
			// handled in setFilterColumn.
			if ("ssccenter.name".equals(fieldName)) {

				CommonFilterUtil.filterContainerInitDefMainOrg((FilterContainer) getControl("filtercontainerap"), commCol,
						"task_disrule", ssccenter);
			}
		}
		// Once the center is defaulted, the dependent combos must be rebuilt for that same center
		// or they would list items from every center.
		this.setFilterColumn(commFilCols, ssccenter);

	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
		List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
		// With no custom filter values there is no center to rebuild for, so the search keeps its
		// current options.
		if (customFils == null || customFils.size() == 0) {
			return;
		}
		String ssccenter = null;
		Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
		List<Object> curFieldNames = curFilterField == null ? null : curFilterField.get("FieldName");
		boolean isRequiredClear = false;// 是否需要清空相关过滤值
		// Only the first field name is checked; when the center filter was the one just changed,
		// values picked for the previous center would no longer match.
		if (curFieldNames != null && "ssccenter.id".equals(curFieldNames.get(0))) {
			isRequiredClear = true;
		}
		for (int i = 0; i < customFils.size(); i++) {
			Map<String, List<Object>> customFil = customFils.get(i);
			// Each custom filter map is expected to carry "FieldName" and "Value" lists; only
			// their first entries are read.
			String fieldName = (String) customFil.get("FieldName").get(0);
			List<Object> val = customFil.get("Value");
			if ("ssccenter.id".equals(fieldName)) {
				// If several entries name the center, the last one in the loop wins.
				ssccenter = (String) val.get(0);
			} else if (isRequiredClear && ("tasktype.id".equals(fieldName) || "taskbill.id".equals(fieldName)
					|| "usergroup.id".equals(fieldName) || "orgfield.id".equals(fieldName))) {
				// Clearing the list inside args drops the stale values from this search itself,
				// not just from the display.
				val.clear();
			}
		}
		// If the custom filters carry no center value, the combo items are not rebuilt for it.
		if (StringUtils.isEmpty(ssccenter)) {
			return;
		}
		this.setFilterColumn(commFilCols, ssccenter);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if("task_disrule_number".equals(fieldName)){
			int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
			BillList billlistap = (BillList)this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			//必须选中一行数据
			Long selectRowId = getSelectRowId(selectedRows, rowIndex);
			if(selectRowId == null){
				this.getView().showMessage(ResManager.loadKDString("请选择一行数据！", "DisRuleQueryListPlugin_0", "ssc-task-formplugin"));
				args.setCancel(true);//取消超链接打开
				return;
			}
			// A null id means the query row was not found, so the list is refreshed instead of
			// opening anything.
			Long disRuleID = getDisRuleID(selectRowId);
			if(disRuleID != null){
				openFormView(disRuleID);
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("任务分配规则有改动，列表自动刷新", "DisRuleQueryListPlugin_1", "ssc-task-formplugin"));
				this.getView().updateView();
			}
			// The plugin opens the form itself, so the default hyperlink action is cancelled in
			// both branches.
			args.setCancel(true);//取消超链接打开
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String taskid = (String) showParam.getCustomParam("taskid");
		// A list opened with a taskid shows plain rule numbers with no link.
		if (StringUtils.isNotEmpty(taskid)) {
			IListColumn numCol = args.getListColumn("task_disrule.number");
			numCol.setHyperlink(false);
		}
	}

	private Long getSelectRowId(ListSelectedRowCollection selectedRows,int rowIndex){
		for (int i = 0 ; i < selectedRows.size() ; i++){
			ListSelectedRow listSelectedRow = selectedRows.get(i);
			int rowKey = listSelectedRow.getRowKey();
			if(rowIndex == rowKey){
				// The key goes through a string before parsing, e.g. key 1001 becomes "1001" and
				// then 1001L; a non-numeric key throws NumberFormatException.
				return Long.valueOf(listSelectedRow.getPrimaryKeyValue()+"");
			}
		}
		return null;
	}

	private Long getDisRuleID(Long selectRowId){
		String entityName = "task_disrule_query";
		String selectFields = "id,task_disrule";
		QFilter idFilter = new QFilter("id" ,"=",selectRowId);
		// Reads the query row by its id and returns the rule id held in its task_disrule field.
		DynamicObject disRuleQue = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
		if(disRuleQue == null){
			return null;
		}
		return disRuleQue.getLong("task_disrule");
	}

	private void openFormView(Long disRuleID){
		Map<String, Object> openParams = new HashMap<String, Object>();
		openParams.put("formId", "task_disrule");
		openParams.put("pkId", String.valueOf(disRuleID));
		FormShowParameter showParam = FormShowParameter.createFormShowParameter(openParams);
		((BillShowParameter)showParam).setBillStatus(BillOperationStatus.VIEW);
		showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParam.getOpenStyle().setTargetKey("_submaintab_");
		this.getView().showForm(showParam);
	}

	private void setFilterColumn(List<FilterColumn> commFilCols, String ssccenter) {
		IPageCache pageCache = this.getPageCache();
		// A non-numeric center string throws here; the organisation items are fetched once per
		// call and used only by the orgfield column.
		List<ComboItem> orgComboItem = new TaskCreateOrgListcomitemHelper().getOrgidListcomitemBySSCID(Long.valueOf(ssccenter));
		for (FilterColumn filColumn : commFilCols) {
			CommonFilterColumn commCol = (CommonFilterColumn) filColumn;
			String fieldName = commCol.getFieldName();
			if ("tasktype.name".equals(fieldName)) {
				// 任务类型
				QFilter qFilter = new QFilter("orgfield","=",Long.valueOf(ssccenter));
				CommonFilterUtil.resetComboItems(pageCache,"disrule_tasktype", commCol,
				"task_tasktype", qFilter, ssccenter,false);
			} else if ("taskbill.name".equals(fieldName)) {
				// 单据类型
				QFilter qFilter = new QFilter("ssccenter","=",Long.valueOf(ssccenter));
				CommonFilterUtil.resetComboItems(pageCache,"disrule_billtype", commCol,
				"task_taskbill", qFilter,ssccenter,false);
			} else if("usergroup.name".equals(fieldName)){
				// 用户组
				QFilter qFilter = new QFilter("orgfield","=",Long.valueOf(ssccenter));
				CommonFilterUtil.resetComboItems(this.getPageCache(),"disrule_usergroup", commCol,
				"task_usergroup", qFilter,ssccenter,false);
			} else if("orgfield.name".equals(fieldName)){
			// 组织
				if( orgComboItem.size() == 0){
					orgComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "DisRuleQueryListPlugin_2", "ssc-task-formplugin")), ""));
				}
				commCol.getComboItems().clear();
				commCol.setComboItems(orgComboItem);
				commCol.setDefaultValue("");
			}
		}

	}
}
