/*
 * Controls the performance evaluation bill list: it checks the license before opening, hides
 * buttons and filters rows by the reportType parameter, and blocks bill toolbar actions when
 * AchieveUtil.codeRule fails. A wrapped data provider fills each page's nextauditor column from
 * ViewFlowchartUtil. Clicking that column opens the workflow chart. After a successful addnew, a
 * modal plan/period chooser opens with the selected center id, and closing it refreshes the list.
 * When the list is opened with source "scheme", the center filter is preset from the sscid
 * parameter.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.task.formplugin.util.AchieveUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.util.SscLicenseUtil;

public class AchieveEvaluteListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item keys that beforeItemClick blocks when the evaluation bill's code rule check
     * fails. Clicks on other keys pass through unchecked.
     */
    private static final Set<String> operations = new HashSet<>(5);
    private static final String OP_ADDNEW = "addnew";
    private static final String SSC_CHOOSEPLANPERIOD = "ssc_chooseplanperiod";

    static {
        operations.addAll(Arrays.asList("tbladdnew",
                "tblsubmit",
                "tblunsubm",
                "tblaudit",
                "tblunaudit"));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        SscLicenseUtil.checkGroupLicense5_0(e, "ssc_achieveevalute");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏部分功能
        String reportType = (String) this.getView().getFormShowParameter().getCustomParams().get("reportType");
        // In "myReport" mode, the new, audit, unaudit and delete buttons are hidden; the others
        // stay visible.
        if ("myReport".equals(reportType)) {//我的绩效单
            this.getView().setVisible(false, "tbladdnew", "tblaudit", "tblunaud", "tbldel");//tblunaud为反审核按钮
        }
    }

    /**
     * 隐藏折叠按钮
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so that each page fetched by getData gets its nextauditor
        // values filled before display. An empty page skips the lookup.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection = super.getData(start, limit);
                List<String> ids = new ArrayList<>();
                collection.forEach((v) -> {
                    ids.add(String.valueOf(v.getPkValue()));
                });
                if (ids.size() > 0) {
                    setNextAuditor(collection, ids);
                }
                return collection;
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("_toolbar_");
    }

    /**
     * @param evt 前置监听事件，检查按钮是否可操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 如果单据操作
        if (operations.contains(itemKey) && !AchieveUtil.codeRule("ssc_achieveevalute")) {
            this.getView().showErrorNotification(ResManager.loadKDString("未配置或已禁用绩效报告编码规则，请启用编码规则后重试。",
                    "AchieveEvaluteListPlugin_0", "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //过滤绩效评价单据列表
        List<QFilter> cusFilters = new ArrayList<>();
        String reportType = (String) this.getView().getFormShowParameter().getCustomParams().get("reportType");
        // "userReport" keeps only bills whose assessdimension is "2", and "myReport" keeps only
        // bills applied for by the current user. Any other reportType still replaces the custom
        // filters, with an empty list.
        if ("userReport".equals(reportType)) {//团队绩效单，过滤团队评价单
            QFilter assessTypeFilter = new QFilter("assessdimension", "=", "2");
            cusFilters.add(assessTypeFilter);
        } else if ("myReport".equals(reportType)) {//我的绩效单，过滤我的评价单
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter userFilter = new QFilter("applicant", "=", currUserId);
            cusFilters.add(userFilter);
        }

        e.setCustomQFilters(cusFilters);
    }

    /**
     *
     * @param afterDoOperationEventArgs 操作后监听事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful addnew, the chooser opens modally, and the first selected main org id
        // is passed as the "sscid" custom parameter. The action id set on the close callback is
        // matched in closedCallBack.
        if (OP_ADDNEW.equals(operateKey) && operationResult.isSuccess()) {
            //弹出选择方案
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(SSC_CHOOSEPLANPERIOD);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            IListView listView = (IListView) this.getView();
            List<Long> sscIds = listView.getSelectedMainOrgIds();
            Long sscId = sscIds.get(0);
            showParameter.setCustomParam("sscid", sscId + "");
            showParameter.setCloseCallBack(new CloseCallBack(this, SSC_CHOOSEPLANPERIOD));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 回调函数, 接收选择考核方案事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (SSC_CHOOSEPLANPERIOD.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            //刷新列表数据
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fileldName = args.getHyperLinkClickEvent().getFieldName();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if ("nextauditor".equals(fileldName)) {
            // Cancels the default link handling for the nextauditor column. A selection of more
            // than one row shows a tip; otherwise the workflow chart opens for the first selected
            // bill under this list's page id.
            args.setCancel(true);
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条绩效评价单。",
                        "AchieveEvaluteListPlugin_1", "ssc-task-formplugin", new Object[0]));
                return;
            }
            Object billid = selectedRows.get(0).getPrimaryKeyValue();
            ListShowParameter listshow = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId = listshow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billid);
        }
    }

    /**
     * Looks up next auditors once for all ids on the page. Bills with no entry in the returned map
     * get an empty string, not null.
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        collection.forEach((v) -> {
            String id = String.valueOf(v.getPkValue());
            v.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object source = formShowParameter.getCustomParam("source");
        // Only lists opened with source "scheme" preset the sscid.name default from the "sscid"
        // parameter. A missing source or a missing sscid leaves the defaults unchanged.
        if (source == null)
            return;
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (source.toString().equals("scheme")) {
                if ("sscid.name".equals(fieldName)) {
                    Object sscId = formShowParameter.getCustomParam("sscid");
                    if (sscId == null)
                        return;
                    commonFilterColumn.setDefaultValue(sscId.toString());
                }
            }
        }
    }
}
