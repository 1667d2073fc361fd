/*
 * Scopes the withdrawal query list's common filters and F7 lookups to one shared-service center,
 * and blocks status changes on rows tied to disabled withdrawals. filterContainerInit reads the
 * center id from the form's "sscid" custom parameter, locks the common filter columns and fills
 * their combo items through setFilterColumn. filterContainerSearchClick takes the chosen useorg
 * value, stores it in the page cache under "sscid" and refills the combos.
 * filterContainerBeforeF7Select prefers that cached value over the launch parameter when narrowing
 * lookups.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;

public class WithdrawaQuerylListPlugin extends AbstractListPlugin {
    /**
     * Set by filterContainerInit only when a center id was passed; otherwise it stays empty, so
     * the setFilterColumn call in filterContainerSearchClick has nothing to refill.
     */
    private List<FilterColumn> commFilCols = new ArrayList<>();
    private static final String CACHE_KEY_SSC = "sscid";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);

        // Cancelling after the superclass handling stops the default row-open action on
        // double-click.
        evt.setCancel(true);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String sscid = (String) (this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_SSC));
        if (StringUtils.isEmpty(sscid)) {//未传入共享中心时不处理过滤字段
            return;
        }
        commFilCols = args.getCommonFilterColumns();
        // Each common column becomes non-removable, and the useorg column also gets its default
        // main org for task_withdrawal through CommonFilterUtil.
        for (FilterColumn filterColumn : commFilCols) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            commonFilterColumn.setCanRemove(false);
            if ("useorg.id".equals(commonFilterColumn.getFieldName())) {
                CommonFilterUtil.filterContainerInitDefMainOrg((FilterContainer) getControl("filtercontainerap"),commonFilterColumn,"task_withdrawal",sscid);
            }
        }
        setFilterColumn(commFilCols, sscid);
    }

    /**
     * Refills the combo items of the three name columns, each filtered on its own org field equal
     * to the center id; Long.valueOf throws NumberFormatException for a non-numeric or null id.
     */
    private void setFilterColumn(List<FilterColumn> commFilCols, String ssccenter) {
        IPageCache pageCache = this.getPageCache();
        for (FilterColumn filColumn : commFilCols) {
            CommonFilterColumn commCol = (CommonFilterColumn) filColumn;
            String fieldName = commCol.getFieldName();

            if ("withdrawalid.name".equals(fieldName)) {
                QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(ssccenter));
                CommonFilterUtil.resetComboItems(pageCache, "task_withdrawal_withdrawal", commCol, "task_withdrawal", qFilter, ssccenter, false);
            } else if ("tasktypeid.name".equals(fieldName)) {
                // Task types are limited to the center and also exclude those whose qualityjudge
                // is "1".
                QFilter qFilter = new QFilter("orgfield", "=", Long.valueOf(ssccenter)).and("qualityjudge", "!=", "1");
                CommonFilterUtil.resetComboItems(pageCache, "task_withdrawal_tasktype", commCol, "task_tasktype", qFilter, ssccenter, false);
            } else if ("billtypeid.name".equals(fieldName)) {
                QFilter qFilter = new QFilter("ssccenter", "=", Long.valueOf(ssccenter));
                CommonFilterUtil.resetComboItems(this.getPageCache(), "task_withdrawal_billtype", commCol, "task_taskbill", qFilter, ssccenter, false);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The cache holds the useorg value from the last search, so lookups follow the org chosen
        // in the filter before falling back to the launch parameter.
        String ssccenter = getPageCache().get(CACHE_KEY_SSC);
        if (StringUtils.isEmpty(ssccenter)) {
            ssccenter = (String) (this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_SSC));
        }

        if (StringUtils.isEmpty(ssccenter)) {//未取得共享中心时不添加过滤条件
            return;
        }

        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();

        if ("withdrawalid.id".equals(name)) {//撤回单号
            qfilters.add(new QFilter("createorg", "=", Long.valueOf(ssccenter)));

        } else if ("tasktypeid.id".equals(name)) {//任务类型
            qfilters.add(new QFilter("orgfield", "=", Long.valueOf(ssccenter)));

        } else if ("billtypeid.id".equals(name)) {//单据类型
            qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(ssccenter)));

        } else if ("useorg.id".equals(name)) {//所属组织
            CommonFilterUtil.filterContainerBeforeOrgF7Select((FilterContainer) getControl("filtercontainerap"),args.getQfilters(),"task_withdrawal");
        }
    }

    /**
     * filtercontainerap  重新设置自定义过滤字段的值；
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        // With no custom filter entries there is no useorg value to pick up, so the cache and
        // combos are left as they are.
        if (customFils == null || customFils.size() == 0) {
            return;
        }
        String ssccenter = null;

        Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
        List<Object> curFieldNames = curFilterField == null ? null : curFilterField.get("FieldName");
        boolean isRequiredClear = false;

        // Only the first FieldName entry of the filter just changed is checked; a change to useorg
        // means the dependent selections may belong to another center.
        if (curFieldNames != null && "useorg.id".equals(curFieldNames.get(0))) {
            isRequiredClear = true;
        }

        for (int i = 0; i < customFils.size(); i++) {
            Map<String, List<Object>> customFil = customFils.get(i);
            String fieldName = (String) customFil.get("FieldName").get(0);
            List<Object> val = customFil.get("Value");
            if ("useorg.id".equals(fieldName)) {
                ssccenter = (String) val.get(0);

            } else if (isRequiredClear && ("withdrawalid.id".equals(fieldName) || "tasktypeid.id".equals(fieldName) || "billtypeid.id".equals(fieldName))) {
                // Clearing the list inside the event's filter values drops the withdrawal, task
                // type and bill type selections, so the search does not run with values from the
                // previous center.
                val.clear();
            }
        }

        // Written even when no useorg value was found, overwriting the previous choice; the F7
        // handler then sees it as empty and uses the launch parameter.
        getPageCache().put(CACHE_KEY_SSC, ssccenter);
        if (StringUtils.isEmpty(ssccenter)) {
            ssccenter = (String) (this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_SSC));
        }
        setFilterColumn(commFilCols, ssccenter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof StatusConvert){
            ListSelectedRowCollection listSelectedData = ((StatusConvert) args.getSource()).getListSelectedData();
            // The cast requires each selected row's primary key to be a Long.
            Set<Long> ids = listSelectedData.stream().map(row -> ((Long) row.getPrimaryKeyValue())).collect(Collectors.toSet());
            ORM orm = ORM.create();
            // The selected rows are task_withdrawal_re records; their withdrawalid values point to
            // task_withdrawal records.
            DynamicObjectCollection withdrawals = orm.query("task_withdrawal_re", "id,withdrawalid", new QFilter("id", "in", ids).toArray());
            Set<Long> withdrawalIds = withdrawals.stream().map(d -> d.getLong("withdrawalid")).collect(Collectors.toSet());
            // One match is enough: if selected rows point to withdrawals 10 and 11 and only 11 has
            // enable "0", the whole operation is cancelled and the tip is shown.
            boolean exist = orm.exists("task_withdrawal", new QFilter("id", "in", withdrawalIds).and("enable", "=", "0").toArray());
            if (exist){
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能改变状态，请先启用数据。", "WithdrawaQuerylListPlugin_0", "ssc-task-formplugin"));
            }

        }
    }


}
