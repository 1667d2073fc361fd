/*
 * Drives the decision item list: it narrows the list to a shared-service center, remembers which
 * center is chosen, and reacts to toolbar operations. The center id is kept in the page cache
 * under "sscid". filterContainerInit seeds it from the org filter's default value or first combo
 * item, and filterContainerSearchClick replaces it when the user filters on useorg.id. The assign
 * and search handlers read it back and pass it to the forms they open. After a successful
 * operation, afterDoOperation dispatches by operation key to the assign dialog, the relation list,
 * or a direct SQL update of the relation table's enable flag, and the assign dialog reports back
 * through closedCallBack.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

/**
 * 决策项-分布式列表界面插件
 */
public class DecisionItemListPlugin extends TaskAbstractListPlugin implements ItemClickListener {
    /**
     * Key used both as the custom parameter name the list may be opened with and as the page-cache
     * key holding the current center id.
     */
    private static final String CACHEKEY_DECISIONITEM_SSCCENTER = "sscid";
    private static final String FORM_ASSIGNDECISIONITEM = "task_assigndecisionitem";
    /**
     * Action id tying the dialog's close callback to closedCallBack; the two must match, compared
     * case-insensitively.
     */
    private static final String KEY_ECISIONITEM_OPENDDIALOG = "assigndecisionitem";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //按传入的共享中心参数过滤列表
        String sscid = (String) getView().getFormShowParameter().getCustomParam(CACHEKEY_DECISIONITEM_SSCCENTER);
        if (sscid != null) {
            List<QFilter> qFilters = e.getQFilters();
            QFilter filter = new QFilter("sscid", "=", Long.parseLong(sscid));
            qFilters.add(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Seeding is skipped when a center is already cached, so a value stored earlier on this
        // page is kept.
        String ssc = getPageCache().get(CACHEKEY_DECISIONITEM_SSCCENTER);

        //未缓存共享中心时，取使用组织过滤列的默认值
        if (ssc == null) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // Matches any common filter field whose name contains useorg; only the first such
                // column is handled because of the break below.
                if (commonFilterColumn.getFieldName().contains("useorg")) {
                    List<Object> list = commonFilterColumn.getDefaultValues();
                    if (list.size() > 0) {
                        // The first default value is taken as the center id and cached.
                        String sscid = (String) list.get(0);
                        getPageCache().put(CACHEKEY_DECISIONITEM_SSCCENTER, sscid);
                    } else {
                        //没有传入共享中心参数时，取第一个下拉项作为默认值
                        String sscidCus = (String) getView().getFormShowParameter().getCustomParam(CACHEKEY_DECISIONITEM_SSCCENTER);
                        // When the list was opened with a center parameter, no default is forced,
                        // the cache stays empty here, and setFilter applies that parameter
                        // instead.
                        if (sscidCus == null) {
                            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                            // Falls back to the first combo item, setting it as the column default
                            // and caching it so the assign and search actions have a center.
                            ComboItem comboItem = comboItems.get(0);
                            String sscid = comboItem.getValue();
                            commonFilterColumn.setDefaultValue(sscid);
                            getPageCache().put(CACHEKEY_DECISIONITEM_SSCCENTER, sscid);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Only the first FieldName and first Value entries are read; the cache changes only when
        // the changed filter is useorg.id, so edits to other filters leave the stored center
        // alone.
        if (currentCommonFilter != null && "useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            getPageCache().put(CACHEKEY_DECISIONITEM_SSCCENTER, String.valueOf(currentCommonFilter.get("Value").get(0)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Operations that failed or returned no result open nothing and leave the relation table
        // untouched.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            String opKey = e.getOperateKey();
            if ("btnassign".equalsIgnoreCase(opKey)) {
                openDecisionItemDialog();
            } else if ("btnsearch".equalsIgnoreCase(opKey)) {
                openDecisionItemListForm();
            } else if ("enable".equalsIgnoreCase(opKey)) {
                // Enable and disable on decision items are mirrored onto their relation rows only
                // after the item operation itself has succeeded.
                syncState4DistributedDecision(true);
            } else if ("disable".equalsIgnoreCase(opKey)) {
                syncState4DistributedDecision(false);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (KEY_ECISIONITEM_OPENDDIALOG.equalsIgnoreCase(e.getActionId())) {
            String retData = (String) e.getReturnData();
            // Any other return data, such as closing the dialog without confirming, shows no
            // notification.
            if ("assignok".equalsIgnoreCase(retData)) {
                getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "DecisionItemListPlugin_0", "ssc-task-formplugin", new Object[0]), Integer.valueOf(3000));
            } else if ("assignfail".equalsIgnoreCase(retData)) {
                getView().showErrorNotification(ResManager.loadKDString("分配失败，请联系管理员。", "DecisionItemListPlugin_1", "ssc-task-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 已选择决策项，弹出“决策项”分配弹窗
     */
    private void openDecisionItemDialog() {
        IListView list = (IListView) getView();
        ListSelectedRowCollection selectrow = list.getSelectedRows();
        if (selectrow.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DecisionItemListPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // Primary keys are cast to Long, so the list's keys must be Long values.
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectrow) {
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        if (!validateStateIsEnable(ids)) {
            getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", "DecisionItemListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // May be null when no center was cached; it is passed to the dialog as is.
        String sscid = getPageCache().get("sscid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("决策项分配", "DecisionItemListPlugin_4", "ssc-task-formplugin", new Object[0]));
        showParameter.setFormId(FORM_ASSIGNDECISIONITEM);
        showParameter.setCustomParam("decisionitemlist", ids);
        showParameter.setCustomParam(CACHEKEY_DECISIONITEM_SSCCENTER, sscid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_ECISIONITEM_OPENDDIALOG);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 所选数据均为启用状态时返回true
     */
    private boolean validateStateIsEnable(List<Long> ids) {
        ORM orm = ORM.create();
        QFilter idFilter = new QFilter("id", "in", ids);
        // An enable value of "0" marks a disabled item; the method returns true when no selected
        // id has that value, e.g. ids 5 and 6 with 6 disabled gives false.
        QFilter enableFilter = new QFilter("enable", "=", "0");
        return !orm.exists("task_decisionitem", new QFilter[]{idFilter, enableFilter});
    }

    /**
     * 打开分布式决策列表界面
     */
    private void openDecisionItemListForm() {
        IListView list = (IListView) getView();
        ListSelectedRowCollection selectrow = list.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        // Unlike the assign action, an empty selection is allowed here and opens the relation list
        // without an item filter.
        if (selectrow != null && selectrow.size() > 0) {
            for (ListSelectedRow listSelectedRow : selectrow) {
                ids.add((Long)listSelectedRow.getPrimaryKeyValue());
            }
            if (!validateStateIsEnable(ids)) {
                getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", "DecisionItemListPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }
        String sscid = getPageCache().get("sscid");
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("task_decisionitem_re");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("tabap");
        para.setCustomParam(CACHEKEY_DECISIONITEM_SSCCENTER, sscid);
        para.setHasRight(true);
        // With a selection, the list is limited to relations of the selected items within the
        // cached center, which must then parse as a long.
        if (ids.size() > 0) {
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("decisionitem", "in", ids).and(new QFilter("ssccenter", "=", Long.valueOf(sscid))));
            para.setListFilterParameter(filter);
        }
        getView().showForm(para);
    }

    /**
     * 同步启、禁用状态
     * @param isEnable true为启用，false为禁用
     */
    private void syncState4DistributedDecision(boolean isEnable) {
        // The flag is written as "1" or "0", the same encoding validateStateIsEnable checks.
        String val = isEnable ? "1" : "0";
        IListView list = (IListView) getView();
        StringBuilder sb = new StringBuilder(128);
        sb.append("update t_tk_decisionitemre set fenable = ").append(val).append(" where fdecisionitem in (");
        for (ListSelectedRow selectedRow : list.getSelectedRows()) {
            // Each selected primary key is appended with a comma; for keys 101 and 102 the
            // statement ends in (101,102) once the trailing comma is removed below.
            sb.append(selectedRow.getPrimaryKeyValue()).append(',');
        }
        sb.deleteCharAt(sb.length() - 1).append(')');
        // Runs on the ssc database route directly rather than through the ORM, so relation rows
        // change without going through their own operations.
        DB.execute(DBRoute.of("ssc"), sb.toString());
    }

}
