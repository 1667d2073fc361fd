/*
 * Filters and guards a list of decision item relation rows, scoping its filters to one shared
 * center. When the list is opened with an "sscid" custom parameter, the common filter columns are
 * locked, the center column is set up, and the decision item, task type and bill type columns get
 * combo items for that center only. A search reads the chosen center, caches it, clears the
 * dependent filter values when the center itself changed, and rebuilds those combos. F7 lookups
 * add the same center conditions. A status change is cancelled when a selected row links to a
 * decision item whose "enable" is "0".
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
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;

/**
 * 决策项-业务范围
 */
public class DecisionItemRelationlListPlugin extends AbstractListPlugin {
    /**
     * Filled from the init event only when an "sscid" parameter is present; otherwise it stays an
     * empty list and later rebuilds on search change nothing.
     */
    private List<FilterColumn> commFilCols = new ArrayList<>();
    /**
     * The same key names both the custom show parameter and the page cache entry that holds the
     * center chosen by the last search.
     */
    private static final String CACHE_KEY_SSC = "sscid";


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Without a center id from the opener, the filter columns keep their defaults and stay
        // removable.
        String sscId = (String)getView().getFormShowParameter().getCustomParam(CACHE_KEY_SSC);
        if (StringUtils.isEmpty(sscId))
            return;

        commFilCols = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            //常用过滤字段不允许删除
            commonFilterColumn.setCanRemove(false);
            // Only the center column is handed to CommonFilterUtil, together with the
            // "task_decisionitem" entity and the center id.
            if ("ssccenter.name".equals(commonFilterColumn.getFieldName())) {
                CommonFilterUtil.filterContainerInitDefMainOrg((FilterContainer)this.getControl("filtercontainerap"), commonFilterColumn,
                        "task_decisionitem", sscId);
            }
        }

        // Runs after the loop, so the dependent combos are built for the same center the center
        // column was set up with.
        setFilterColumn(commFilCols, sscId);
    }

    /**
     * 根据中心联动其他过滤条件
     * @param commFilCols 常用过滤列
     * @param ssccenter 共享中心id
     */
    private void setFilterColumn(List<FilterColumn> commFilCols,String ssccenter){
        IPageCache pageCache = getPageCache();
        for (FilterColumn filColumn  : commFilCols)  {
            CommonFilterColumn commCol  = (CommonFilterColumn) filColumn;
            String fieldName = commCol.getFieldName();

            if ("decisionitem.name".equals(fieldName)) {
                // Long.valueOf throws NumberFormatException if the center id is not a decimal
                // number.
                QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(ssccenter));
                CommonFilterUtil.resetComboItems(pageCache, "task_decision_decision",
                        commCol, "task_decisionitem", qFilter, ssccenter, false);
            } else if("tasktypeid.name".equals(fieldName)){
                QFilter qFilter = new QFilter("orgfield", "=", Long.valueOf(ssccenter));
                // Task types are limited to "qualityjudge" = "0", the same condition the F7 lookup
                // adds for this field.
                QFilter qualityJudge = new QFilter("qualityjudge", "=", "0");
                CommonFilterUtil.resetComboItems(pageCache, "task_decision_tasktype",
                        commCol, "task_tasktype", qFilter.and(qualityJudge), ssccenter, false);

            } else if("billtypeid.name".equals(fieldName)){
                QFilter qFilter = new QFilter("ssccenter", "=", Long.valueOf(ssccenter));
                CommonFilterUtil.resetComboItems(getPageCache(), "task_decision_billtype",
                        commCol, "task_taskbill", qFilter, ssccenter, false);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        // Returning here leaves the cached center from an earlier search untouched.
        if (customFils == null || customFils.size() == 0)
            return;
        String ssccenter = null;

        Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
        List<Object> curFieldNames = curFilterField == null ? null : curFilterField.get("FieldName");
        //当前切换的是中心时，清空其他联动过滤条件
        boolean isRequiredClear = false;
        // Only the first entry of "FieldName" is compared, so clearing happens just when the
        // filter the user changed is the center.
        if (curFieldNames != null && "ssccenter.id".equals(curFieldNames.get(0)))
            isRequiredClear = true;

        for (int i = 0; i < customFils.size();i++) {
            Map<String, List<Object>> customFil = customFils.get(i);
            // Each custom filter row is expected to carry a non-empty "FieldName" list.
            String fieldName = (String) customFil.get("FieldName").get(0);
            List<Object> val = customFil.get("Value");
            if ("ssccenter.id".equals(fieldName)){
                // If no center column carries a value, ssccenter stays null. The null is then
                // cached, and the combo items are not rebuilt for it.
                ssccenter = (String) val.get(0);
            } else if (isRequiredClear  && ("decisionitem.id".equals(fieldName)
                    || "tasktypeid.id".equals(fieldName) || "billtypeid.id".equals(fieldName)))
                val.clear();
        }

        // Written on every search that has custom filters, so the F7 handler below sees the most
        // recent center.
        getPageCache().put(CACHE_KEY_SSC, ssccenter);
        if (StringUtils.isEmpty(ssccenter))
            return;
        setFilterColumn(commFilCols, ssccenter);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The center from the last search wins; the opener's parameter is only the fallback before
        // any search.
        String ssccenter = getPageCache().get(CACHE_KEY_SSC);
        if (StringUtils.isEmpty(ssccenter)) {
            ssccenter = (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_SSC);
        }
        if (StringUtils.isEmpty(ssccenter))
            return;

        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();
        // The conditions here mirror those used to build the combo items, so F7 and combo lists
        // offer the same records for a center.
        if ("decisionitem.id".equals(name)) {
            qfilters.add(new QFilter("createorg", "=", Long.valueOf(ssccenter)));
        } else if ("tasktypeid.id".equals(name)) {
            qfilters.add(new QFilter("orgfield", "=", Long.valueOf(ssccenter)));
            qfilters.add(new QFilter("qualityjudge", "=", "0"));
        } else if ("billtypeid.id".equals(name)) {
            qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(ssccenter)));
        } else if (name.contains("ssccenter")) {
            CommonFilterUtil.filterContainerBeforeOrgF7Select((FilterContainer)this.getControl("filtercontainerap"), args.getQfilters(), "task_decisionitem");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only status-change operations are checked; every other operation passes through.
        if (args.getSource() instanceof StatusConvert){
            ListSelectedRowCollection listSelectedData = ((StatusConvert) args.getSource()).getListSelectedData();
            // Selected primary keys are cast to Long, so the relation entity is expected to use
            // numeric ids.
            Set<Long> ids = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            ORM orm = ORM.create();
            // The relation rows are read back to find which decision items the selected rows point
            // to.
            DynamicObjectCollection decisions = orm.query("task_decisionitem_re", "id,decisionitem", new QFilter("id", "in", ids).toArray());
            Set<Long> decisionIds = decisions.stream().map(d->d.getLong("decisionitem")).collect(Collectors.toSet());
            // One existence query checks every linked decision item at once; a single match with
            // "enable" = "0" is enough.
            boolean exist = orm.exists("task_decisionitem", new QFilter("id", "in", decisionIds).and("enable", "=", "0").toArray());
            if (exist){
                // The whole operation is cancelled, not just the rows that link to those decision
                // items.
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能改变状态，请先启用数据。",
                        "DecisionItemRelationlListPlugin_0", "ssc-task-formplugin", new Object[0]));
            }

        }
    }
}
