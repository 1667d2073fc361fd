/*
 * List plugin for performance assessment schemes (ssc_achievescheme): it checks the group license
 * before the list opens and pre-fills the service-centre common filter with the user's permitted
 * centres. Toolbar clicks pass through beforeItemClick, which can cancel them before any operation
 * runs. afterDoOperation only acts once the createachieverpt or queryachieverpt operation has
 * succeeded. It re-checks the selection and opens either a modal ssc_assessperiod form or a
 * new-tab list of ssc_achieveevalute records. The modal form reports back through closedCallBack,
 * matched by the action id given to its CloseCallBack.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.util.AchieveUtil;
import kd.ssc.task.util.SscLicenseUtil;

public class AchieveSchemeListPlugin extends AbstractListPlugin {

    /**
     * Toolbar keys that need an enabled coding rule for ssc_achievescheme before they may run;
     * beforeItemClick checks membership here.
     */
    private static Set<String> operations = new HashSet(5);
    private static final String BTN_CREATEACHIEVERPT = "createachieverpt";
    private static final String BTN_QUERYACHIEVERPT = "queryachieverpt";

    static {
        operations.addAll(Arrays.asList(
                "tblnew",
                "tblcopy",
                BTN_CREATEACHIEVERPT,
                BTN_QUERYACHIEVERPT,
                "tblrefresh"
        ));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs before the list opens and checks the group license against the ssc_achievescheme
        // key.
        SscLicenseUtil.checkGroupLicense5_0(e, "ssc_achievescheme");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Passes false to setNewFilter on every flat-filter event this plugin receives.
        args.setNewFilter(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without listeners on the "_toolbar_" control, beforeItemClick and itemClick would not
        // receive toolbar events.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IFormView formView = this.getView();
        // The create branch works on exactly one row; a multi-row selection is rejected here,
        // before the bill status check.
        if (BTN_CREATEACHIEVERPT.equals(operateKey) && operationResult.isSuccess()) {
            Map map = new HashMap();
            ListSelectedRowCollection selectedRows = ((IListView) formView).getSelectedRows();
            if (selectedRows.size() > 1) {
                formView.showTipNotification(ResManager.loadKDString("请选中一条数据操作。", "AchieveSchemeListPlugin_1", "ssc-task-formplugin"));
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            // Only rows whose bill status is "C" may generate a report.
            if (!selectedRow.getBillStatus().equals("C")) {
                formView.showTipNotification(ResManager.loadKDString("请选中一条已审核的数据操作。", "AchieveSchemeListPlugin_3", "ssc-task-formplugin"));
                return;
            }
            // The primary key is read through its string form so any numeric key type becomes a
            // Long.
            Long pkId = Long.valueOf(selectedRow.getPrimaryKeyValue().toString());

            QFilter filter = new QFilter("id", "=", pkId);
            filter.and("enable", "=", "1");

            // The database is re-queried so a scheme disabled after the list loaded (enable not
            // "1") is rejected.
            if (!QueryServiceHelper.exists("ssc_achievescheme", new QFilter[]{filter})) {
                formView.showTipNotification(ResManager.loadKDString("请选中一条可用的数据操作。", "AchieveSchemeListPlugin_5", "ssc-task-formplugin"));
                return;
            }
            map.put("schemeId", pkId);

            // The action id "createachieverpt" is what closedCallBack matches to show the success
            // message.
            CloseCallBack closeCallBack = new CloseCallBack(this, BTN_CREATEACHIEVERPT);
            this.showForm("ssc_assessperiod", closeCallBack, ShowType.Modal, map);

        } else if (BTN_QUERYACHIEVERPT.equals(operateKey) && operationResult.isSuccess()) {

            // Unlike create, query accepts several rows and silently drops the ones that do not
            // qualify.
            List<Long> selectIds = AchieveUtil.getSelectedRowIds((IListView) formView);
            QFilter filter = new QFilter("id", "in", selectIds);
            filter.and("enable", "=", "1");
            // Keeps enabled rows whose status is not "A". For example, with three selected rows,
            // one in status "A", two ids survive.
            filter.and("status", "!=", "A");

            // The row limit equals the selection size, because the result can never exceed the ids
            // asked for.
            DynamicObjectCollection ids = QueryServiceHelper.query("ssc_achievescheme", "id", new QFilter[]{filter}, null, selectIds.size());

            if (ids.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("至少选中一条已审核且可用数据。", "AchieveSchemeListPlugin_4", "ssc-task-formplugin"));
                return;
            }
            List<Long> chooseIds = ids.stream().map((row) -> row.getLong("id"))
                    .collect(Collectors.toList());

            CloseCallBack closeCallBack = new CloseCallBack(this, BTN_QUERYACHIEVERPT);

            // Passing a List picks the showForm overload that opens a filtered list instead of a
            // plain form.
            this.showForm("ssc_achieveevalute", closeCallBack, ShowType.MainNewTabPage,chooseIds);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // A cancelled click stops the operation, so afterDoOperation never sees it.
        if (operations.contains(itemKey)) {
            if (!AchieveUtil.codeRule("ssc_achievescheme")) {
                this.getView().showErrorNotification(ResManager.loadKDString("未配置或已禁用绩效考核方案编码规则，请启用编码规则后重试。", "AchieveSchemeListPlugin_0", "ssc-task-formplugin"));
                evt.setCancel(true);
                return;
            }
        } else if ("tbldel".equals(itemKey)) {
            List<Long> selectIds = AchieveUtil.getSelectedRowIds((IListView) this.getView());
            if (selectIds.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中一条数据操作。", "AchieveSchemeListPlugin_1", "ssc-task-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IFormView view = this.getView();
        // The action id is compared ignoring case. A null return, as when the modal closes without
        // returning data, shows nothing.
        if (BTN_CREATEACHIEVERPT.equalsIgnoreCase(evt.getActionId()) && evt.getReturnData() != null) {
            view.showSuccessNotification(ResManager.loadKDString("成功生成数据。", "AchieveSchemeListPlugin_2", "ssc-task-formplugin"));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        super.filterContainerInit(event);
        List<FilterColumn> comFilters = event.getCommonFilterColumns();
        for (FilterColumn column : comFilters) {
            CommonFilterColumn comFilter = (CommonFilterColumn) column;
            // Only the common filter on "sscid.name" is changed; other columns keep their
            // defaults.
            if (comFilter.getFieldName().equals("sscid.name")) {
                List<Object> defaultValues = comFilter.getDefaultValues();
                String userId = RequestContext.get().getUserId();
                // The user id from the request context is parsed to a long to look up the service
                // centres this user may use for ssc_achievescheme.
                List<ComboItem> allPermSSC = AchieveUtil.getAllPermSSC(Long.parseLong(userId), "ssc_achievescheme");
                // An existing default is never overwritten. With no permitted centres the default
                // becomes "0"; otherwise it is the first permitted item's value.
                if (allPermSSC == null || allPermSSC.isEmpty()) {
                    if (defaultValues == null || defaultValues.isEmpty()) {
                        comFilter.setDefaultValue("0");
                    }
                } else {
                    if (defaultValues == null || defaultValues.isEmpty()) {
                        comFilter.setDefaultValue(allPermSSC.get(0).getValue());
                    }

                }
                // The combo items are replaced by the permitted list even when that list is empty
                // or null.
                comFilter.setComboItems(allPermSSC);
            }
        }
    }

    private void showForm(String formId, CloseCallBack closeCallBack, ShowType showType, Map params) {
        // formId is written into the same map that becomes the custom params, so the opened form
        // receives both formId and schemeId.
        params.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams(params);
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Opens a bos_list over formId, not in lookup mode, and restricts it with assessplanid in
     * schemeIds. For example, ids [7, 9] show only evaluations of those two schemes.
     */
    private void showForm(String formId, CloseCallBack closeCallBack, ShowType showType, List<Long> schemeIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(formId);
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(showType);
        listShowParameter.setLookUp(false);
        if (closeCallBack != null) {
            listShowParameter.setCloseCallBack(closeCallBack);
        }

        IListView listView = (IListView) getView();
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // Only the first selected main-org id is passed on as "sscid", together with source
        // "scheme".
        Long sscId = sscIds.get(0);

        listShowParameter.setCustomParam("sscid", sscId);
        listShowParameter.setCustomParam("source", "scheme");

        QFilter filter = new QFilter("assessplanid", "in", schemeIds);

        listShowParameter.getListFilterParameter().setFilter(filter);

        this.getView().showForm(listShowParameter);
    }
}
