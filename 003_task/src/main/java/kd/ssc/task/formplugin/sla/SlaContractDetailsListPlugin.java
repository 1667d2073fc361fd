/*
 * List plugin for SLA contract details that opens the "enter settlement price" form from the
 * tblsetnoramt button. filterContainerInit caches the first default value of the use-org common
 * filter. beforeItemClick then requires exactly one selected row, checks the user's permission
 * against that cached org (or the current org), and requires audited status. It opens the bill in
 * a new main tab with "setnoramt" set to true, which the form plugin reads to enable the
 * non-settlement columns.
 */
package kd.ssc.task.formplugin.sla;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * SLA合同明细列表插件
 */
public class SlaContractDetailsListPlugin extends AbstractListPlugin {

    /**
     * 结算价格权限编号
     */
    private static final String     SLA_SETNORMAT_PERMID  = "1PAD/HV7IMJ=";

    /**
     * 当前上下文缓存key
     */
    private static final String     CACHED_SSC_KEY        = "cachedSSCId";

    /**
     * 本务实体编号
     */
    private static final String     ENTITY_NUMBER         = "sla_contractdetails";

    /**
     * 过滤面板隐藏
     * @param args SetFilterContainerFlatEvent
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Passes false to setNewFilter for this list's filter container.
        args.setNewFilter(false);
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> comFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : comFilters) {
            CommonFilterColumn comFilter = (CommonFilterColumn) filterColumn;
            // Only the first default value of the use-org column is cached, and the return ends
            // the scan at the first match. For example, a default of 100000 caches "100000". With
            // no defaults nothing is cached and beforeItemClick falls back to the current org.
            if (comFilter.getFieldName().equals("useorg.id")) {
                List<Object> defaultValues = comFilter.getDefaultValues();
                if (defaultValues != null && defaultValues.size() > 0) {
                    String sscId = String.valueOf(defaultValues.get(0));
                    this.getPageCache().put(CACHED_SSC_KEY, sscId);
                    return;
                }
            }
        }

    }

    /**
     * 操作事件
     * @param evt 操作事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        IFormView view = this.getView();
        int size = selectedRows.size();
        // 调整结算单位
        if ("tblsetnoramt".equals(itemKey)) {
            // A true result here means the selection was rejected: 0 or 2 rows cancel the click,
            // and exactly 1 row continues.
            boolean isValid = this.isSelectRowsInvalid(view, size, false);
            if (isValid) {
                evt.setCancel(true);
                return;
            } else {
                // 如果具有当前所选内容的硬编码表示权限,则弹出编辑界面
                String appId = this.getView().getFormShowParameter().getAppId();
                Long userId = RequestContext.get().getCurrUserId();
                String cachedSSCStr = this.getPageCache().get(CACHED_SSC_KEY);
                // The permission check uses the org id cached by filterContainerInit, or the current org when none was cached.
                Long sscId = cachedSSCStr != null ? Long.valueOf(cachedSSCStr) : Long.valueOf(RequestContext.get().getOrgId());
                int hasPermission = PermissionServiceHelper.checkPermission(userId, sscId,
                    "12", appId, ENTITY_NUMBER, SLA_SETNORMAT_PERMID);
                // Only a result of 1 counts as granted. Otherwise an error is shown and the method
                // returns without cancelling the event.
                if (hasPermission != 1) {
                    view.showErrorNotification(ResManager.loadKDString("无“合同明细”的“录入结算价格”权限，请联系管理员。", "SlaContractDetailsListPlugin_3", "ssc-task-formplugin"));
                    return;
                }
                // The earlier check guarantees exactly one selected row, so the first row's bill
                // status is compared with the name of BillStatus.C.
                boolean isAudited = kd.bos.entity.validate.BillStatus.C.name().equals(
                        selectedRows.get(0).getBillStatus());
                if (isAudited) {
                    // 跳转调整结算单位数据界面
                    this.showForm2SetNorAmt(selectedRows.get(0).getPrimaryKeyValue());
                } else {
                    view.showTipNotification(ResManager.loadKDString("只有已审核的数据需要调整结算价格。", "SlaContractDetailsListPlugin_2", "ssc-task-formplugin"));
                    evt.setCancel(true);
                    return;
                }
            }
        }

    }
    
    /**
     * 判断所选数据是否合法
     * @param view 视图
     * @param size 页面所选数据条数
     * @param canMultipleSelect 是否可以多选
     * @return true or false
     */
    private boolean isSelectRowsInvalid(IFormView view, Integer size, boolean canMultipleSelect) {
        // 判断是否选择了数据
        if (size == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SlaContractDetailsListPlugin_0", "ssc-task-formplugin"));
            return true;
        } else {
            // 该操作是否可以操作多行数据
            if (size > 1 && !canMultipleSelect) {
                view.showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "SlaContractDetailsListPlugin_1", "ssc-task-formplugin"));
                return true;
            }
        }
        return false;
    }
    /**
     * 打开结算单位编辑界面
     * @param pk
     */
    private void showForm2SetNorAmt(Object pk) {
        BillShowParameter showParam = new BillShowParameter();
        Map<String, Object> paramMap = new HashMap<>(4);
        showParam.setFormId(ENTITY_NUMBER);
        // The primary key opens the existing bill rather than a new one. The form plugin honours
        // "setnoramt" only when that bill's status is audited.
        showParam.setPkId(pk);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This custom parameter is read by initNorUnits in the form plugin and turns on editing of
        // the non-settlement columns.
        paramMap.put("setnoramt", Boolean.TRUE);
        showParam.setCustomParams(paramMap);
        this.getView().showForm(showParam);
    }
}
