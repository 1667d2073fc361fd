/*
 * Drives a list page of withdrawal reasons that is scoped to one center id, kept as "sscid" in the
 * page cache. The id is set once when the filter panel initializes and updated on each filter
 * search, and the forms opened for distribution and distribution query read it from there. After a
 * successful operation, afterDoOperation acts on the operation key: distribute opens a modal
 * dialog, distribute-query checks permission and then opens a filtered list, and enable or disable
 * copies the new state onto distributed rows with direct SQL. Deletion runs through a confirm
 * callback that first looks for references in task_withdrawal_re.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

/**
 * 批退原因列表页
 */
public class WithdrawalListPlugin extends TaskAbstractListPlugin implements ClickListener, IConfirmCallBack, ItemClickListener{
    /**
     * Action id that links the distribution dialog's close back to closedCallBack.
     */
    private static final String KEY_WITHDRAWAL_OPENDDIALOG = "openWithDrawalDialog";
    //操作项
    private static final String TBLDEAL = "distribute";//分配
    private static final String TBLSELECT = "disquery";//分配查询
    /**
     * Besides being an operation key, "enable" is also the status field that checkStateIsEnable
     * reads.
     */
    private static final String TBLENABLE = "enable";//启用
    private static final String TBLDISABLE = "disable";//禁用
    /**
     * Sorts the list by number and registers the modify and delete buttons for click events.
     */
    public void initialize() {
        super.initialize();
        BillList list = (BillList)this.getControl("billlistap");
        list.setOrderBy("number");
        // 设置按钮的点击监听器
        this.addClickListeners("btnmodify");
        this.addClickListeners("btn_del");
    }
    
    /**
     * 设置付出框中sscid参数值作为过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);
    	// The opener passes the id as a string and Long.valueOf parses it, so a non-numeric value
    	// throws NumberFormatException; when the parameter is absent, the superclass filters are
    	// left as they are.
    	String sscid = (String)this.getView().getFormShowParameter().getCustomParam("sscid");
        if (sscid != null){
        	List<QFilter> qFilters = new ArrayList<>();
            QFilter filter = new QFilter("sscid", "=", Long.valueOf(sscid));
            qFilters.add(filter);
            e.setQFilters(qFilters);
        }
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The center is resolved only while the cache holds none, so a center already cached, for
        // example by a search, is kept.
        String ssc = this.getPageCache().get("sscid");
        if (ssc == null) {
            // Walks the common filter columns until a field name contains "useorg"; if no column
            // matches, the method returns without caching anything.
            Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            CommonFilterColumn commonFilterColumn;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                FilterColumn filterColumn = (FilterColumn)iterator.next();
                commonFilterColumn = (CommonFilterColumn)filterColumn;
            } while(!commonFilterColumn.getFieldName().contains("useorg"));

            List<Object> list = commonFilterColumn.getDefaultValues();
            // A default value on the useorg filter takes priority. Otherwise the sscid parameter
            // the page was opened with is used, or else the first combo item.
            if (list.size() > 0) {
                String sscId = (String) list.get(0);
                this.getPageCache().put("sscid", sscId);
            } else {
                String sscidCus = (String)this.getView().getFormShowParameter().getCustomParam("sscid");
                if (sscidCus == null){
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    // Takes the first combo item, which assumes the useorg filter offers at least
                    // one.
                    ComboItem comboItem = (ComboItem) comboItems.get(0);
                    String sscId = comboItem.getValue();
                    this.getPageCache().put("sscid", sscId);
                } else {
                    this.getPageCache().put("sscid", sscidCus);
                }

            }
        }
    }
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The map holds parallel lists under "FieldName" and "Value"; for example FieldName
        // [status, useorg.id] with Value [1, 100] gives index 1, so "100" is cached.
        Map<String,List<Object>> currentCommonFilter=args.getCurrentCommonFilter();
        if(currentCommonFilter!=null){
            // Finds useorg.id among the current filter's field names and caches the value at the
            // same position as the new sscid.
            int useorgIndex = currentCommonFilter.get("FieldName").indexOf("useorg.id");
            if(useorgIndex >= 0){
                this.getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(useorgIndex)));
            }
        }
    }
    
    @Override
	public void afterDoOperation(
			AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Nothing below runs unless an operation result exists and succeeded.
		if (null == afterDoOperationEventArgs.getOperationResult()) {
			return;
		}
		if (!afterDoOperationEventArgs.getOperationResult().isSuccess()){
			return;
		}
		switch (afterDoOperationEventArgs.getOperateKey()) {
		case TBLDEAL:
			setShowForm();
			break;
		case TBLSELECT:
			// The query form opens only for users with the distribute-query permission, which is
			// checked against the main org of the first selected row, or the list's center.
			boolean hasPermission = checkDisqueryPermission();
	        if (!hasPermission) {
	            return;
	        }
	        setSelsctForm();
			break;
		case TBLENABLE:
			syncState4DistributedWithdrawal(true);
			break;
		case TBLDISABLE:
			syncState4DistributedWithdrawal(false);
			break;
		default:
			break;
		}
	}
    
    /**
     * 更新已经分配的批退原因的启用状态
     * @param isEnable 目标状态
     */
    private void syncState4DistributedWithdrawal(boolean isEnable) {
    	// The target state becomes the fenable value, "1" for enabled and "0" for disabled.
    	String val = isEnable ? "1" : "0";
    	IListView list = (IListView)getView();
    	// Builds one update over all selected keys; for rows 11 and 12 being enabled it yields
    	// "update t_tk_withdrawal_deal set fenable = 1 where fwithdrawalid in (11,12)", after
    	// deleteCharAt drops the trailing comma.
    	StringBuilder sb = new StringBuilder(128);
    	sb.append("update t_tk_withdrawal_deal set fenable = ");
    	sb.append(val);
    	sb.append(" where fwithdrawalid in (");
    	for (ListSelectedRow selectedRow : list.getSelectedRows()) {
    		sb.append(selectedRow.getPrimaryKeyValue()).append(',');
    	}
    	sb.deleteCharAt(sb.length() - 1).append(')');
    	// Writes straight to the table on the ssc route rather than through an entity operation.
    	DB.execute(DBRoute.of("ssc"), sb.toString());
    }
    
    /**
     * 分配查询，弹出表单
     */
    private void setSelsctForm() {
    	IListView list = (IListView)getView();
    	ListSelectedRowCollection selectrow = list.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectrow) {
        	ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        // The disabled-state check runs only when rows are selected; with none, no id filter is
        // added further down.
        if (ids.size() > 0) {
			if (checkStateIsEnable(ids)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", "WithdrawalListPlugin_3", "ssc-task-formplugin", new Object[0]));
				return;
			}
		}
		// Long.valueOf at the filter below assumes the cache holds a numeric center id.
		String sscid = (String)this.getPageCache().get("sscid");
        this.getModel();
        // Opens the task_withdrawal_re list in a new main tab inside the "tabap" target and passes
        // the center on as a custom parameter.
        FormShowParameter listShowParameter = new ListShowParameter();
        ((ListShowParameter)listShowParameter).setBillFormId("task_withdrawal_re");
        ((ListShowParameter)listShowParameter).setFormId("bos_list");
        ((ListShowParameter)listShowParameter).getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ((ListShowParameter)listShowParameter).getOpenStyle().setTargetKey("tabap");

        ((ListShowParameter)listShowParameter).setCustomParam("sscid", sscid);
        if(!CollectionUtils.isEmpty(ids)){
        	ListFilterParameter filter = new ListFilterParameter();
        	// Narrows the list to the selected reasons within the center; ids [11, 12] with center
        	// 100 give withdrawalid in (11,12) and useorg.id = 100.
        	filter.setFilter(new QFilter("withdrawalid", "in", ids).and(new QFilter("useorg.id","=",Long.valueOf(sscid))));
            ((ListShowParameter)listShowParameter).setListFilterParameter(filter);
        }
        this.getView().showForm((FormShowParameter)listShowParameter);
    }
    /**
	 * 分配查询权限校验
	 */
	private boolean checkDisqueryPermission(){
		IListView listView = (IListView)getView();
		// Only the first selected main org is checked, even when rows from several orgs are
		// selected.
		List<Long> sscIds = listView.getSelectedMainOrgIds();
        // With no row selected, the list's cached center is checked instead.
        Long sscId = sscIds.isEmpty() ? Long.valueOf(this.getPageCache().get("sscid")) : sscIds.get(0);
        Long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("ssc").getId();
        int isPermission = PermissionServiceHelper.checkPermission(userId,sscId,appId,"task_withdrawal","16G+KEKP9Z59");
        // The helper returns an int; only 1 counts as granted, and any other value shows the error
        // and returns false.
        boolean permissionResult = isPermission==1;
        if(!permissionResult){
        	this.getView().showErrorNotification(ResManager.loadKDString("无“批退原因”的“分配查询”权限，请联系管理员。", "WithdrawalListPlugin_7", "ssc-task-formplugin", new Object[0]));
        }
        return permissionResult;
	}
	/**
     * 删除批退原因后回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // "callBackIdOne" deletes only the focused row and "callBackId" deletes every selected
        // row; only a Yes answer proceeds.
        if("callBackIdOne".equals(callBackId) || "callBackId".equals(callBackId)){
            int result  = e.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()){
                delWithrawal(callBackId);
                this.getView().updateView();
            }
        }
    }

    private void delWithrawal(String callBackId){
        //校验是否存在引用关系
        boolean exists = checkRelWithrawal(callBackId);
        if (exists){
            this.getView().showConfirm(ResManager.loadKDString("所选批退原因存在引用关系，不允许删除", "WithdrawalListPlugin_0", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
        }else {
            new OperationServiceHelper();
            List<Long> keys = getSelectedRowWithdrawal(callBackId);
            OperationResult operationResult = new OperationResult();
            // Deletion goes through the "delete" operation of task_withdrawal, and the view is
            // refreshed only when it succeeds.
            operationResult = OperationServiceHelper.executeOperate("delete", "task_withdrawal",keys.toArray());
            if(operationResult.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "WithdrawalListPlugin_1", "ssc-task-formplugin", new Object[0]));
                this.getView().updateView();
            }
        }
    }

    /**
     * 获取所选台账id集合
     * @return
     */
    private List<Long> getSelectedRowWithdrawal(String callBackId){
        BillList billList = (BillList) this.getControl("BillListAp");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        List<Long> keys = new ArrayList<Long>();

        // Returns the one selected row whose row key equals the focus row; with focus row 3 and
        // selected row keys 1 and 3, only row 3's key is returned, and if the focused row is not
        // selected the list stays empty.
        if("callBackIdOne".equals(callBackId)){
            int focusRow = billList.getEntryState().getFocusRow();
            for (int i = 0; i < listSelectedRows.size(); i++) {
                if(focusRow==listSelectedRows.get(i).getRowKey()){
                    keys.add((Long) listSelectedRows.get(i).getPrimaryKeyValue());
                    return keys;
                }
            }
        }else{
            for (int i = 0; i < listSelectedRows.size(); i++) {
                keys.add((Long) listSelectedRows.get(i).getPrimaryKeyValue());
            }
        }

        return keys;
    }

    /**
     * 校验批退原因存在引用关系
     * @param callBackId
     * @return
     */
    private boolean checkRelWithrawal(String callBackId){
        List<Long> keys = getSelectedRowWithdrawal(callBackId);
        // Any task_withdrawal_re record whose withdrawalid is among the keys counts as a
        // reference.
        QFilter df = new QFilter("withdrawalid", "in", keys);
        QFilter[] filters = {df};
        return QueryServiceHelper.exists("task_withdrawal_re", filters);
    }
    
    /**
     * 分配操作，弹出表单
     */
    private void setShowForm() {
    	IListView list = (IListView) getView();
    	ListSelectedRowCollection selectrow = list.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        // Distribution needs at least one selected row; with none the method returns without a
        // message.
        if (selectrow.size() < 1) {
			return;
		}
        for (ListSelectedRow listSelectedRow : selectrow) {
        	ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        // A single disabled reason in the selection blocks distribution for all of them.
        if (checkStateIsEnable(ids)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", "WithdrawalListPlugin_3", "ssc-task-formplugin", new Object[0]));
			return;
		}
		getShowFormByIds(ids);
    }
    
    /**
     * 检查传参中是否包含状态为禁用的单据，如果包含返回true，否则返回false
     * @param ids  待检查的单据id集合
     * @return
     */
    private boolean checkStateIsEnable(List<Long> ids){
    	// Despite its name, the method returns true when at least one matched record has enable
    	// "0".
    	String selectField = TBLENABLE;
		QFilter idFilter = new QFilter("id", "in", ids);
		DynamicObjectCollection collection = QueryServiceHelper.query(getClass().getName() + ".checkStateIsEnable()",
				"task_withdrawal", selectField, new QFilter[] { idFilter }, null);
		// An empty result is reported as a query error and returns false, so the caller goes on to
		// open its form.
		if (collection.size() == 0) {
			getView().showErrMessage(ResManager.loadKDString("查询出错", "WithdrawalListPlugin_4", "ssc-task-formplugin", new Object[0]),
					ResManager.loadKDString("查询出错，数据无法查询", "WithdrawalListPlugin_5", "ssc-task-formplugin", new Object[0]));
			return false;
		}

		for (DynamicObject obj : collection) {
			String isenable = obj.getString(TBLENABLE);
			if ("0".equals(isenable)) {
				return true;
			}
		}
		return false;
    }
    
    private void getShowFormByIds(List<Long> ids){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_withdrawal_deal");
        showParameter.setCustomParam("sscid", this.getPageCache().get("sscid"));
        // setShowForm always passes a non-empty list, so busUnpassReaList is set on that path.
        if(ids.size()>0){
            showParameter.setCustomParam("busUnpassReaList", ids);
        }
        // The dialog is modal, and its close callback lets closedCallBack react to the returned
        // data.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WITHDRAWAL_OPENDDIALOG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
    @Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (KEY_WITHDRAWAL_OPENDDIALOG.equalsIgnoreCase(e.getActionId())) {
			String retData = (String) e.getReturnData();
			// Only the return value "assignok" shows the success toast, for 3000 ms; other return
			// data is ignored here.
			if ("assignok".equalsIgnoreCase(retData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "WithdrawalListPlugin_6", "ssc-task-formplugin", new Object[0]),3000);
				return;
			}
		}
	}
}
