/*
 * Runs the task effect quality list. Filtering follows the selected shared-service center: the
 * task type and group pickers and name columns are narrowed to that center, and a search on the
 * center drops the task type and group conditions. After a successful createdata operation, the
 * user's permission on the selected center is checked and a modal ssc_usertimeselect form opens
 * with a close callback. When that form returns data, the list shows a success message, clears its
 * selection and refreshes.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TaskEffectQualityListPlugin extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(TaskEffectQualityListPlugin.class);
    private static final String OVERCLICK = "overclick";


    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // 不使用新版过滤面板
        args.setNewFilter(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the _toolbar_ toolbar are routed to this plugin.
        this.addItemClickListeners("_toolbar_");

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // Only the first field name of the current common filter is read. When it is the
            // center field sscid.id, the custom filter rows on tasktypenew.id and groupid.id are
            // removed from the search, since those pickers are scoped to a center.
            String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
            if ("sscid.id".equals(curFieldName)) {
                ((List) args.getFilterValues().get("customfilter")).removeIf((Predicate<Map>) t -> ((List<String>) t.get("FieldName")).get(0).equals("tasktypenew.id"));
                ((List) args.getFilterValues().get("customfilter")).removeIf((Predicate<Map>) t -> ((List<String>) t.get("FieldName")).get(0).equals("groupid.id"));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        IListView listView = (IListView) getView();
        // The first selected main org id is taken as the center; when it is null, no extra filter
        // is added.
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        Long sscId = sscIds.get(0);
        if (sscId != null) {
            // Task types are matched on orgfield.id and groups on createorg.id, so each F7 lists
            // only items of the center; other fields pass through unchanged.
            switch (args.getFieldName()) {
                // 过滤任务类型、组
                case "tasktypenew.id":
                    args.addCustomQFilter(new QFilter("orgfield.id", "=", sscId));
                    break;
                case "groupid.id":
                    args.addCustomQFilter(new QFilter("createorg.id", "=", sscId));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按常用过滤中所选共享中心过滤任务类型、组的数据
     *
     * @param args 设置过滤事件参数
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The name columns are scoped the same way, but the center comes from the sscid.name
        // common filter value rather than the selected main org. Its first value is parsed as a
        // Long id, so a value "1001" adds orgfield.id = 1001 for task types or createorg.id = 1001
        // for groups.
        if ("tasktypenew.name".equals(args.getFieldName())) {

            FilterColumnSetFilterEvent args2 = (FilterColumnSetFilterEvent) args;
            List<Object> sscids = args2.getCommonFilterValue("sscid.name");
            String ss = sscids.get(0).toString();
            args.addCustomQFilter(new QFilter("orgfield.id", "=", Long.valueOf(ss)));
        } else if ("groupid.name".equals(args.getFieldName())) {
            FilterColumnSetFilterEvent args2 = (FilterColumnSetFilterEvent) args;
            List<Object> sscids = args2.getCommonFilterValue("sscid.name");
            String ss = sscids.get(0).toString();
            args.addCustomQFilter(new QFilter("createorg.id", "=", Long.valueOf(ss)));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A missing or failed operation result stops here, so the selection form opens only after
        // createdata succeeds.
        if(afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess())
            return;
        CloseCallBack closeCallBack;
        switch (afterDoOperationEventArgs.getOperateKey()){
            case "createdata":
                boolean hasPermission = checkCreateDatePermission();
                if (!hasPermission)
                    return;
                // The callback's action id is ssc_taskeffectquality, the id that closedCallBack
                // checks for.
                closeCallBack = new CloseCallBack(this, "ssc_taskeffectquality");
                showForm("ssc_usertimeselect", closeCallBack, ShowType.Modal);
                break;
            default:
                break;
        }
    }

    /**
     * 校验"生成数据"权限。
     * @return
     */
    private boolean checkCreateDatePermission(){
        IListView listView = (IListView) getView();
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // The permission is checked against the first selected main org, the same center the
        // filters use.
        Long sscId = sscIds.get(0);

        Long userId = RequestContext.get().getCurrUserId();

        // The app id comes from the metadata of the app numbered som.
        String appId = AppMetadataCache.getAppInfo("som").getId();


        int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, appId, "ssc_taskeffectquality",
                "2BIS=JPSG2OU");

        // Only a result of 1 counts as granted; any other value shows an error notification, and
        // the false return stops the createdata flow.
        boolean permissionResult = isPermission == 1 ? true : false;

        if(!permissionResult){
            this.getView().showErrorNotification(ResManager.loadKDString("无“共享任务时效质量统计表”的“生成数据”权限。", "TaskEffectQualityListPlugin_1", "ssc-task-formplugin"));
        }

        return permissionResult;
    }

    /**
     * 生成数据后提示并刷新列表
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IFormView view = this.getView();

        // The action id is compared ignoring case, and data must have come back; if the selection
        // form closes without returning data, nothing is shown and the list stays as it is.
        if ("ssc_taskeffectquality".equalsIgnoreCase(evt.getActionId()) && evt.getReturnData() != null) {

            view.showSuccessNotification(ResManager.loadKDString("成功生成数据。", "TaskEffectQualityListPlugin_0", "ssc-task-formplugin"));
            // The selection is cleared before the refresh, so no earlier row stays selected over
            // the new data.
            BillList list = this.getControl("billlistap");
            list.clearSelection();
            list.refresh();
        }
    }

    /**
     * Builds the show parameters from a map holding formId and parentPage, passes the same map as
     * the form's custom parameters, and attaches the callback only when one is given.
     */
    private void showForm(String formId, CloseCallBack closeCallBack, ShowType showType) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("formId", formId);
        map.put("parentPage", "ssc_taskeffectquality");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams(map);
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }
}
