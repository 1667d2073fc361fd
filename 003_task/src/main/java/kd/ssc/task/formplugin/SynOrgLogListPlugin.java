/*
 * Drives a list's filter panel around a shared-service-center (SSC) id held in the page cache, and
 * uses that id to limit the business-bill filter. On the first filter-panel init it takes the SSC
 * id passed by the opener and caches it. It then presets the SSC, bill and sync-status columns,
 * and a page-cache flag stops later inits from redoing this. When a search changes the SSC column,
 * the new id replaces the cached one, the bill choices are reloaded for it and any chosen bill is
 * blanked. F7 lookups on the bill field are filtered by the same cached id.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;

public class SynOrgLogListPlugin extends AbstractListPlugin  {


    /**
     * Reassigned from the init event on every filterContainerInit and read by the search handler;
     * each entry is cast to CommonFilterColumn, so only that column type may appear here.
     */
    private List<FilterColumn> commonFilterColumnList = new ArrayList<>(); //过滤控件的通用过滤字段信息

    /**
     * The value stored under this key is the SSC id as a decimal string;
     * rebuildBizBillFilterColumn and the F7 handler parse it with Long.valueOf, which throws
     * NumberFormatException on a non-numeric value.
     */
    private static final String CACHE_KEY_SSC = "sscid"; //SSC引用

    private static final String CACHE_KEY_OVER_CLICK = "overclick"; //扩展过滤条件标识


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);


        commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();


        // The flag is set before the sscid check, so this block runs once per page even when no id
        // was passed; later inits only refresh the column list.
        if(!isOverClick()) {
            this.getPageCache().put(CACHE_KEY_OVER_CLICK, "true" );

            String sscid = (String) this.getView().getFormShowParameter().getCustomParam("sscid");

            // Without an opener-supplied id nothing is cached, so the bill combo and the bill F7
            // stay unrestricted until a search picks an SSC.
            if(StringUtils.isEmpty(sscid)) {
                return;
            }

            // Cached before the loop because rebuildBizBillFilterColumn reads the id back from the
            // page cache instead of taking it as an argument.
            this.getPageCache().put(CACHE_KEY_SSC, sscid);

            //创建默认的共享中心条件
            for(FilterColumn filterColumn : commonFilterColumnList) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();

                if("sscid.name".equals(fieldName)) {

                    CommonFilterUtil.filterContainerInitDefMainOrg((FilterContainer) this.getControl("filtercontainerap"),commonFilterColumn,
                            "task_taskbill",sscid);

                } else if("bizbill.name".equals(fieldName)) {
                    rebuildBizBillFilterColumn(commonFilterColumn);
                }  else if ("synstatus".equals(fieldName)) {
                    commonFilterColumn.setDefaultValue("1");
                }

            }

        }



    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> commonFilters = args.getCurrentCommonFilter();

        if (commonFilters != null) {
            List<Object> fieldName = commonFilters.get("FieldName");
            List<Object> value = commonFilters.get("Value");
            // Acts only when the current common filter has at least one field name and one value;
            // only the first of each is examined below.
            if(fieldName != null && fieldName.size() > 0 && value != null && value.size() > 0 )
            {

                // The SSC column is handed the cached id as it stands before this search can
                // replace it below.
                CommonFilterColumn sscColumn = getSscColumn(commonFilterColumnList);

                //设置默认共享中心过滤条件
                CommonFilterUtil.filterContainerInitDefMainOrg((FilterContainer) this.getControl("filtercontainerap"), sscColumn,
                        "task_taskbill",this.getPageCache().get(CACHE_KEY_SSC));

                String currentFieldName = (String) fieldName.get(0);

                // A search on the SSC column switches the cached SSC: for value 1001, "1001" is
                // stored, bill choices are reloaded from task_taskbill rows with ssccenter 1001,
                // and any bill already chosen is blanked.
                if ("sscid.id".equals(currentFieldName))
                {
                    Object sscidTmp = value.get(0);

                    if(sscidTmp != null) {

                        this.getPageCache().put(CACHE_KEY_SSC, sscidTmp+"");

                        CommonFilterColumn bizbillColumn =  getBizBillColumn(commonFilterColumnList);

                        rebuildBizBillFilterColumn(bizbillColumn);

                        //将单据类型清空
                        focusCommonFilter(args);
                    }

                } else {
                    // Any other field leaves the cached SSC unchanged and just reloads the bill
                    // choices for it.
                    CommonFilterColumn bizbillColumn =  getBizBillColumn(commonFilterColumnList);
                    rebuildBizBillFilterColumn(bizbillColumn);
                }
            }
        }

    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();

        String sscIDStr = this.getPageCache().get(CACHE_KEY_SSC);

        // The bill lookup gets an ssccenter condition only when an SSC is cached; otherwise no SSC
        // condition is added.
        if (StringUtils.isNotEmpty(sscIDStr)) {
            if ("bizbill.id".equals(name)) {
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            }
        }

    }

    private void rebuildBizBillFilterColumn(CommonFilterColumn commonFilterColumn)
    {
        String ssc = this.getPageCache().get(CACHE_KEY_SSC);

        // Returns before touching the column when no SSC is cached or the column is absent, so its
        // existing combo items remain.
        if(StringUtils.isBlank(ssc) ||  commonFilterColumn == null)
        {
            return;
        }

        Long sscid = Long.valueOf(ssc);

        QFilter[] qfilters = new QFilter[]{ new QFilter("ssccenter", "=", sscid)};

        String selectedField = "id,name";

        DynamicObjectCollection collections = QueryServiceHelper.query("task_taskbill", selectedField, qfilters);

        List<ComboItem> comboItems = new ArrayList<>();

        List<Long> bizBillIds =  new ArrayList<>();

        for (DynamicObject dyo: collections  )
        {

            Long bizBillId = dyo.getLong("id");

            // Rows are deduplicated by id through a list lookup, keeping the first name seen: rows
            // (5,"A"), (5,"A"), (7,"B") give two items whose id and value are "5" and "7".
            if( StringUtils.isNotBlank(bizBillId) && !bizBillIds.contains(bizBillId)){
                ComboItem item = new ComboItem();

                item.setId(String.valueOf(bizBillId));
                item.setCaption(new LocaleString(dyo.getString("name")));
                item.setValue(String.valueOf(bizBillId));
                comboItems.add(item);

                bizBillIds.add(bizBillId);
            }
        }

        // The new list replaces the column's items, so bills of a previous SSC drop out; with no
        // matching rows the list is empty.
        commonFilterColumn.setComboItems(comboItems);
    }

    private CommonFilterColumn getBizBillColumn(List<FilterColumn> columnList)
    {
        CommonFilterColumn bizcolumn = null;

        // Scans every column without stopping, so if several share the field name the last one
        // wins; returns null when none match.
        for(FilterColumn column : columnList)
        {
            CommonFilterColumn commonColumn = (CommonFilterColumn) column;

            if("bizbill.name".equals(commonColumn.getFieldName())) {
                bizcolumn = commonColumn;
            }
        }

        return bizcolumn;
    }

    /**
     * Same last-match scan as getBizBillColumn, keyed on the SSC column's field name, returning
     * null when absent.
     */
    private CommonFilterColumn getSscColumn(List<FilterColumn> columnList) {
        CommonFilterColumn sscColumn = null;

        for(FilterColumn column : columnList)
        {
            CommonFilterColumn commonColumn = (CommonFilterColumn) column;

            if("sscid.name".equals(commonColumn.getFieldName())) {
                sscColumn = commonColumn;
            }
        }

        return sscColumn;
    }

    private void focusCommonFilter(FilterContainerSearchClickArgs args)
    {
        // 获取自定义过滤条件

        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent()
                .getFilterValues();
        // Only the custom-filter part of the search values is changed, and this entry is expected
        // to be present since the loop iterates it directly.
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        for (Map<String, List<Object>> filter : customFiterList)
        {
            List<Object> fieldNames = filter.get("FieldName");

            if (fieldNames == null || fieldNames.isEmpty()) {
                continue;
            }

            String fieldName = fieldNames.get(0).toString();

            // Map.replace changes Value only when the filter already has that key, and the
            // replacement keeps it a one-element list like the other values.
            if (StringUtils.equals("bizbill.id", fieldName))
            {
                // 将符合条件的Filter的Value值置为空
                filter.replace("Value", Collections.singletonList(""));
            }
        }
    }



    /**
     * True once filterContainerInit has done its one-time setup for this page.
     */
    private boolean isOverClick() {
    return "true".equals(this.getPageCache().get(CACHE_KEY_OVER_CLICK));
}
}
