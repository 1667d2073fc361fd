/*
 * Drives a report of task unpass counts and rates, filtered by shared center. The shared center id
 * lives in the page cache under "rptTaskUnpass_sscid.id". filterContainerInit seeds it on the
 * first load, and filterContainerSearchClick replaces it when the user picks another center.
 * beforeDoOperation reads it for the export permission check, and filterContainerBeforeF7Select
 * reads it to narrow the task type and bill type pick lists. The common filter columns captured at
 * init are reused in beforeQuery to rebuild those combo lists. processRowData then derives the two
 * percentage columns for each returned row.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.ExportExcel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

public class RptTaskUnpassReasonFormPlugin extends AbstractReportFormPlugin {
    
    /**
     * Filled by filterContainerInit. While it is null or empty, beforeQuery only sets the
     * dimension filter and skips the combo relinking.
     */
    private List<FilterColumn> commonFilters = null;
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Excel export operation is guarded here; every other operation passes through
        // untouched.
        Object operation = args.getSource();
        if (operation instanceof ExportExcel) {
            //操作权限提示
            Long userId = RequestContext.get().getCurrUserId();        
            String sscIdStr = getPageCache().get("rptTaskUnpass_sscid.id");
            // Starts at 0, so export is refused when no shared center id has been cached yet.
            int isPermission = 0;
            if (StringUtils.isNotEmpty(sscIdStr)) {
                Long sscId = Long.parseLong(sscIdStr);
                isPermission = PermissionServiceHelper.checkPermission(userId,sscId,"12","ssc","task_unpassreasonrpt","4730fc9f000004ae");
            }
            // Only a return value of exactly 1 counts as granted; any other result shows the error
            // and cancels the export.
            if (isPermission != 1) {
                getView().showErrorNotification(ResManager.loadKDString("您没有“任务批退原因报表”的“引出”的权限。", "RptTaskUnpassReasonFormPlugin_2", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);//取消操作行为
            }
        }
    }

    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData,
                               ReportQueryParam queryParam) {
        // The rates are written back into the same row objects that the grid displays.
        for (DynamicObject row : rowData) {
            //比例说明：
            //任务批退率=任务批退量/任务总量*100%
            //任务原因解释率=任务存在批退原因数量/任务批退量*100%
            int total = row.getInt("tasktotalcount");
            int unpass = row.getInt("taskunpasscount");
            int reason = row.getInt("unpasscount");
            // Casting to double before the division keeps the fraction. For example, total 200 and
            // unpass 30 give 30*100/200 = 15.0, while unpass 1 of total 3 gives 33.33 rather than
            // the integer 33.
            if (total != 0) {
                row.set("unpassrate",(double)unpass*100 / total);
            } else {
                row.set("unpassrate",0);
            }
            // The reason rate uses the unpass count as its base. For example, reason 12 of unpass
            // 30 gives 40.0, and unpass 0 yields 0.
            if (unpass != 0) {
                row.set("reasonrate",(double)reason*100 / unpass);
            } else {
                row.set("reasonrate",0);
            }
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // New report pages start on the "orgdim" dimension rather than on all dimensions.
        model.setValue("dimension", "orgdim");
    }
    
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("dimension");
        
        String valueStr = (String) getModel().getValue("dimension");
        // A null or blank value means the "all" choice, which falls through to the four-value list
        // in the else branch.
        if (valueStr != null && !valueStr.trim().equals("")) { //没有选中“全部”的话，按这个查
            List<String> dimensionlist = new ArrayList<>();
            dimensionlist.add(valueStr);
    
            // An existing item is overwritten rather than added again, so the query never carries
            // two dimension conditions.
            if (itemInfo != null) {
                itemInfo.setValue(dimensionlist);
            } else {
                filterInfo.addFilterItem("dimension", dimensionlist, "in");
            }
        } else { //全选，dimension in****
            ArrayList<String> list = new ArrayList<>();
            list.add("tasktypedim");
            list.add("orgdim");
            list.add("handlepersondim");
            list.add("billtypedim");
            if (itemInfo != null) {
                itemInfo.setValue(list);
            } else {
                filterInfo.addFilterItem("dimension", list, "in");
            }
        }

        /** 此处只实现了单据类型、任务类型联动*/
        if (commonFilters == null||commonFilters.size()==0){
            return;
        }

        for (FilterColumn filterColumn : commonFilters) {
            // The cast assumes every common filter column is a CommonFilterColumn.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("tasktype".equalsIgnoreCase(fieldName)){
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                // If the query has no sharecenter.id item, the combo items keep their previous
                // contents.
                if (oItemInfo != null) {
                    Object sscFilterValue = oItemInfo.getValue();
                    // Here the center value is used with "in", unlike filterContainerInit, which
                    // uses "=" with a single Long.
                    QFilter idFilter = new QFilter("orgfield.id", "in", sscFilterValue);
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskUnpassTaskType", commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscFilterValue,false);
                }
            }else if ("taskbill".equalsIgnoreCase(fieldName)){
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo != null) {
                    Object sscFilterValue = oItemInfo.getValue();
                    QFilter idFilter = new QFilter("ssccenter.id", "in", sscFilterValue);
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskUnpassBillType", commonFilterColumn, "task_taskbill", idFilter, sscFilterValue,false);

                }
            }
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("dimension")) {
            // Changing the dimension refreshes the whole view.
            getView().refresh();
        }
    }
    
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");
        FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");
        
        // Either the id item or the name item is enough. Returning false stops the query after the
        // tip is shown.
        if (itemInfoComm == null && itemInfoSche == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择共享中心", "RptTaskUnpassReasonFormPlugin_0", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        String sscid = "";

        commonFilters = contInitEvent.getCommonFilterColumns();
        // The cache flag makes this block run once per page. Later init calls only refresh
        // commonFilters.
        if (getPageCache().get(CacheKey.getSSCKey("rptTaskUnpassFirstRoad")) == null) {
            for (FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // sscid is filled only when this column is reached. A tasktype or taskbill column
                // listed before sharecenter.name still sees an empty sscid and skips its combo
                // reset.
                if ("sharecenter.name".equalsIgnoreCase(fieldName)) {
                    List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                    Long orgId = RequestContext.get().getOrgId();
                    // The helper picks a default center from the combo items and the current org.
                    sscid = TaskRptHelper.getDefSscId(sscItems, orgId);
                    commonFilterColumn.setDefaultValue(sscid);
                    commonFilterColumn.setDefValue(sscid);
                    commonFilterColumn.setMustInput(true);
                    // 已进入该页面，设置默认的共享Id为第一次的共享中心
                    getPageCache().put(CacheKey.getSSCKey("rptTaskUnpassFirstRoad"), "true");
                    // An id already in the cache is kept, so a center chosen earlier is not
                    // overwritten by the default.
                    if (!getPageCache().getAll().containsKey("rptTaskUnpass_sscid.id")) {
                        getPageCache().put("rptTaskUnpass_sscid.id", sscid);
                    }
                } else if ("completetime".equalsIgnoreCase(fieldName)) {
                    filterColumn.setDefaultValue("92");
                } else if ("tasktype".equalsIgnoreCase(fieldName)) {
                    if (StringUtils.isNotEmpty(sscid)) {
                        // Long.valueOf throws NumberFormatException if the default id is not
                        // numeric.
                        QFilter idFilter = new QFilter("orgfield.id","=",Long.valueOf(sscid));
                        QFilter judgeFilter = new QFilter("qualityjudge","=","0");
                        CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskUnpassTaskType", commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscid,false);
                    }
                } else if ("taskbill".equalsIgnoreCase(fieldName)) {
                    if (StringUtils.isNotEmpty(sscid)) {
                        QFilter idFilter = new QFilter("ssccenter.id","=",Long.valueOf(sscid));
                        CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskUnpassBillType", commonFilterColumn, "task_taskbill", idFilter, sscid,false);
                    }
                }
            }
        }
    }

    /**
     * 表过滤联动：按当前共享中心过滤单据类型、任务类型的F7
     *
     * @param args F7选择前事件参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
       super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        String sscIDStr=getPageCache().get("rptTaskUnpass_sscid.id");
        // With no cached center, the F7 lists are left unrestricted.
        if (StringUtils.isNotEmpty(sscIDStr)){
            if ("taskbill.id".equals(name)){
                qfilters.add(new QFilter("ssccenter","=",Long.valueOf(sscIDStr)));
            }else if ("tasktype.id".equals(name)){
                // Task types are limited to the current center and, as in beforeQuery, to
                // qualityjudge "0".
                qfilters.add(new QFilter("orgfield","=",Long.valueOf(sscIDStr)));
                qfilters.add(new QFilter("qualityjudge","=","0"));
            }
        }
    }

    /**
     * 保存当前选的共享id、监听切换共享事件。
     *
     * @param args 搜索点击事件参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentFilter = args.getCurrentCommonFilter();
        // Only the first FieldName entry is inspected. A null or empty map ends the handler with
        // nothing done.
        List<Object> currentFieldNames = currentFilter == null ? null : currentFilter.get("FieldName");
        if (currentFieldNames == null || currentFieldNames.isEmpty()) {
            return;
        }
        String currentFieldName = currentFieldNames.get(0).toString();
        if ("sharecenter.id".equalsIgnoreCase(currentFieldName)) {
            List<Object> sscidValues = currentFilter.get("Value");
            String sscid = "";
            if (sscidValues != null && !sscidValues.isEmpty()) {
                // The value is cast to String. An empty value list leaves sscid as "", which is
                // then cached like any other id.
                sscid = (String) sscidValues.get(0);
            }
            // A null cache entry never equals sscid, so the first search always stores the id and
            // clears the dependent filters.
            if (!sscid.equals(getPageCache().get("rptTaskUnpass_sscid.id"))) {
                getPageCache().put("rptTaskUnpass_sscid.id", sscid);
                Map<String, List<Map<String, List<Object>>>> filterValues
                        = args.getSearchClickEvent().getFilterValues();
                List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
                for (Map<String, List<Object>> filter : customFiterList) {
                    List<Object> fieldNames = filter.get("FieldName");
                    if (fieldNames != null && !fieldNames.isEmpty()) {
                        String fieldName = fieldNames.get(0).toString();
                        //切换完共享中心后，清空其下的“任务类型”的值
                        if ("tasktype.id".equalsIgnoreCase(fieldName)) {
                            // Replacing Value with a single empty string blanks the task type
                            // selection so it cannot point into the previous center.
                            filter.replace("Value", Collections.singletonList(""));
                        }
                        //切换完共享中心后，清空其下的“单据类型”的值
                        if ("taskbill.id".equalsIgnoreCase(fieldName)) {
                            filter.replace("Value", Collections.singletonList(""));
                        }
                    }
                }
            }
            // This runs on every sharecenter.id search, even when the center did not change. It
            // drops task type and bill type conditions from the current query parameters.
            List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo next = iterator.next();
                String propName = next.getPropName();
                if ("tasktype.id".equals(propName) || "taskbill.id".equals(propName)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the list.
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //当前登录用户有该报表权限的共享中心
       List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_unpassreasonrpt", "ssc");
        // A user with no permitted shared center for this report cannot open the form at all.
        if(allPermSSC.size()==0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptTaskUnpassReasonFormPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }
}
