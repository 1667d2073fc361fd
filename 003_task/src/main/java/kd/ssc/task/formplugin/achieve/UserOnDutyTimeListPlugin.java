/*
 * Gates list opening on a group license check and keeps the filter container in its non-new style.
 * After a successful "recount" operation, the list opens the "ssc_usertimeselect" dialog modally
 * with a close callback keyed "ssc_userondutytime". When that dialog closes, closedCallBack
 * matches the key and refreshes the list. The filter hooks tie group filtering to the chosen
 * shared service center. A search by sscid.id removes any groupid.id condition, and group lookups
 * and group column filters only offer records whose createorg is the selected center.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.util.SscLicenseUtil;

public class UserOnDutyTimeListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs before the form opens, handing the open event and this list's entity key to the
        // license helper.
        SscLicenseUtil.checkGroupLicense5_0(e, "ssc_userondutytime");
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Turning the new filter style off keeps the older filter container layout; the other two
        // list plugins here do the same.
        args.setNewFilter(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] items = new String[]{"_toolbar_"};
        // Registers item clicks for the toolbar whose key is "_toolbar_".
        addItemClickListeners(items);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful recount opens the date selection dialog; a failed recount leaves the
        // list untouched.
        if("recount".equals(operateKey) && operationResult.isSuccess()){
            // The action id given here is the one closedCallBack compares against, so only this
            // dialog's close refreshes the list.
            CloseCallBack closeCallBack = new CloseCallBack(this,"ssc_userondutytime");
            // The dialog opened here receives no "parentPage" custom param, so
            // UserTimeSelectPlugin takes its recalculation branch with the 31-day limit.
            this.showForm("ssc_usertimeselect",closeCallBack,ShowType.Modal);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IFormView view = this.getView();
        // The comparison ignores case; callbacks with any other action id cause no refresh.
        if ("ssc_userondutytime".equalsIgnoreCase(evt.getActionId())) {
            view.updateView();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if(currentCommonFilter!=null){
            // Only the first FieldName of the current common filter is read, and the map must hold
            // a "FieldName" key whenever it is non-null.
            String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
            if("sscid.id".equals(curFieldName)){
                List filterValues = args.getFilterValues().get("customfilter");
                // Removes, in place, every custom filter entry whose first FieldName is
                // groupid.id, so a search by center runs without a group condition.
                filterValues.removeIf(t->((List)((Map)t).get("FieldName")).get(0).equals("groupid.id"));
                List filterValues2 = args.getFilterValues().get("customfilter");
            }
        }
        // The base after-search hook runs only after the group conditions have been pruned from
        // the same args.
        super.filterContainerAfterSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        IListView listView = ((IListView)this.getView());
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // Only the first selected main organization is used as the center.
        Long sscId = sscIds.get(0);
        if("groupid.id".equals(args.getFieldName())){
            if(sscId!=null){
                // Group lookups are limited to groups created by that center; other fields and a
                // null center get no extra condition.
                args.addCustomQFilter(new QFilter("createorg","=",sscId));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if ("groupid.name".equals(args.getFieldName())) {
            FilterColumnSetFilterEvent args2 = (FilterColumnSetFilterEvent) args;
            List<Object> sscids = args2.getCommonFilterValue("sscid.name");
            // The first sscid.name common filter value must be numeric text, because it is parsed
            // as a Long. For example, "123" yields createorg.id = 123.
            String ss = sscids.get(0).toString();//当前选择的共享中心编号
            args.addCustomQFilter(new QFilter("createorg.id", "=", Long.valueOf(ss)));
        }
    }

    /**
     * 以指定方式打开表单，关闭时回调
     */
    private void showForm(String formId, CloseCallBack closeCallBack, ShowType showType) { 
    	// The same map is both the source for the show parameter and its custom params, so the
    	// opened form finds its own formId among its custom params.
    	Map<String, Object> map = new HashMap();
    	map.put("formId", formId);
    	FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
    	showParameter.getOpenStyle().setShowType(showType);
    	showParameter.setCustomParams(map);
    	// A null callback simply opens the form without any close notification.
    	if(closeCallBack != null){
    		showParameter.setCloseCallBack(closeCallBack);
    	}
    	this.getView().showForm(showParameter);
    	}
}
