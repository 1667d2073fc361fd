/*
 * Drives a report of quality-check points that failed inspection. It derives two failure
 * percentages for each row and turns the dimension field into a query filter. It also keeps the
 * share-center filter in step with the org and quality-check-scheme combo lists. The first
 * filter-container init picks a default share center and caches its id as "sscid". Later search
 * clicks recache the chosen centers and refresh those lists, and F7 scheme selection reads the
 * cached ids. verifyQuery rejects queries with no share-center item, and preOpenForm cancels
 * opening when the user has no permitted share center.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * @Description 质检点不通过报表
 */
public class RptUnpassCheckPointFormPlugin extends AbstractReportFormPlugin {

    /**
     * Suffix of a page-cache key, wrapped by CacheKey.getSSCKey. Once that key holds a value,
     * filterContainerInit no longer applies its defaults.
     */
    private static final String KEY_RPTQCUNPASS_FIRSTROAD = "rptQCUnpassFirstRoad";
    /**
     * 通用过滤条件列
     */
    private List<FilterColumn> commonFilters;

    @Override
    public void processRowData(String key, DynamicObjectCollection rowData, ReportQueryParam reportQueryParam) {
        // unpassrate is failures over the row's tasks, and unpasspercent is failures over all
        // failures, both as doubles times 100. For example, taskcount 8, unpasstime 2 and
        // totalunpasstime 10 give 25.0 and 20.0. A zero denominator yields 0 instead of an
        // infinite or NaN double.
        for (DynamicObject row : rowData) {
            int taskcount = row.getInt("taskcount");
            int unpasstime = row.getInt("unpasstime");
            int totalunpasstime = row.getInt("totalunpasstime");
            if (taskcount != 0) {
                row.set("unpassrate", 100D * unpasstime / taskcount);
            } else {
                row.set("unpassrate", 0);
            }

            if (totalunpasstime != 0) {
                row.set("unpasspercent", 100D * unpasstime / totalunpasstime);
            } else {
                row.set("unpasspercent", 0);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 获取查询维度参数
        String valueStr = (String) this.getModel().getValue("dimension");
        FilterInfo filterInfo = queryParam.getFilter();

        // An existing dimension item is reused, so the filter never carries two dimension items.
        FilterItemInfo itemInfo = filterInfo.getFilterItem("dimension");
        // "alldim" clears the value of any existing dimension item and adds no new one.
        if ("alldim".equalsIgnoreCase(valueStr)) {
            //选择全维度时
            if (itemInfo != null) {
                itemInfo.setValue(null);
            }
            return;
        }

        // Any other choice becomes a one-element list. It either overwrites the existing item's
        // value or is added as a new "in" item.
        List<String> dimensionlist = new ArrayList<>();
        dimensionlist.add(valueStr);
        if (itemInfo != null) {
            itemInfo.setValue(dimensionlist);
        } else {
            filterInfo.addFilterItem("dimension", dimensionlist, "in");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The share-center ids resolved here, with task type and bill as the listed fields, are
        // cached as "sscid". filterContainerBeforeF7Select later narrows schemes by that cached
        // list.
        List<String> multiSelectNullFields = Arrays.asList("tasktype.id", "taskbill.id");
        String cacheSscId = CommonFilterUtil.handleMultiSelectSSC(args, "sharecenter.id",
                multiSelectNullFields);
        //共享中心通用处理
        if (CommonFilterUtil.hasSsc(cacheSscId)) {
            getPageCache().put("sscid", CommonFilterUtil.getSscIdListString(cacheSscId));
        }
        // Without captured columns, both the combo refresh and the filter-item pruning below are
        // skipped.
        if (commonFilters == null || commonFilters.size() <= 0) {
            return;
        }
        List<String> nullFieldValues = Arrays.asList("org.id", "qualitycheckscheme.id");
        // Resolved a second time with org and scheme as the listed fields. This result drives the
        // reset of those two columns.
        String sscId = CommonFilterUtil.handleMultiSelectSSC(args, "sharecenter.id", nullFieldValues);
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Field names are matched case-insensitively here, while filterContainerInit uses
            // exact equals.
            if ("org".equalsIgnoreCase(fieldName)) {
                //重设共享中心对应的组织
                if (CommonFilterUtil.hasSsc(sscId)) {
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(),
                            "qualityCheckFail_orgFilter", sscId);
                    CommonFilterUtil.resetComboItems(this.getPageCache(), "qualityCheckFail_org",
                            commonFilterColumn, "bos_org", filter, sscId, false);
                }
            } else if ("qualitycheckscheme".equalsIgnoreCase(fieldName)) {
                //重设共享中心对应的质检方案
                if (CommonFilterUtil.hasSsc(sscId)) {
                    List<Long> sscIdList = CommonFilterUtil.getSscIdList(sscId);
                    // Schemes are limited to the selected centers and status "C", ordered by
                    // createtime descending. A smart scheme filter is then added for each center
                    // id.
                    QFilter filter = new QFilter("ssccenter.id", "in", sscIdList);
                    filter.and(new QFilter("status", "=", "C"));
                    CommonFilterUtil.resetComboItems(this.getPageCache(),
                            "qualityCheckFail_schemeId", commonFilterColumn, "task_qualitycheckscheme",
                            filter, "createtime desc", sscId, false);
                    sscIdList.forEach(id-> CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, id));
                }
            }
        }

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Only when the edited common filter is the share-center field are all other filter items
        // dropped, except share center, completion time and aduittype. This stops org and scheme
        // values picked for the old share center from carrying into the new query. It assumes a
        // present map holds a non-empty "FieldName" list.
        if (currentCommonFilter != null && "sharecenter.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            // This edits the live filter-item list of the current query param. The iterator's
            // remove avoids the ConcurrentModificationException a for-each removal would raise.
            List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo next = iterator.next();
                String propName = next.getPropName();
                if (!"sharecenter.id".equals(propName) && !"completetime".equals(propName)
                        && !"aduittype".equals(propName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Only a change to dimension triggers a view refresh. All other properties are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 通过e获取当前发生改变的Property 对象，进行判断
        String propertyName = e.getProperty().getName();
        // 根据不同的属性实现不同的业务逻辑
        if ("dimension".equalsIgnoreCase(propertyName)) {
            // 触发刷新视图事件
            this.getView().refresh();
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");
        FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");
        // Either the id item or the name item of share center satisfies the check. When both are
        // missing, a tip is shown and the query is refused.
        if (itemInfoComm == null && itemInfoSche == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择共享中心", "RptUnpassCheckPointFormPlugin_0", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // Initial value until the sharecenter.name column is reached. Columns are handled in list
        // order, so an org or scheme column listed earlier is filtered with this value.
        String sscId = "-1";
        commonFilters = contInitEvent.getCommonFilterColumns();
        // The marker key is set inside the share-center branch. This whole default pass therefore
        // runs until a sharecenter.name column is processed once on this page.
        if (getPageCache().get(CacheKey.getSSCKey(KEY_RPTQCUNPASS_FIRSTROAD)) == null) {
            for (FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("sharecenter.name".equals(fieldName)) {
                    List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                    Long orgId = RequestContext.get().getOrgId();
                    // The default center is chosen from the combo items and the current request's
                    // org. It is set through both default setters, made mandatory and cached as
                    // "sscid".
                    sscId = TaskRptHelper.getDefSscId(sscItems, orgId);
                    commonFilterColumn.setDefaultValue(sscId);
                    commonFilterColumn.setDefValue(sscId);
                    commonFilterColumn.setMustInput(true);
                    getPageCache().put("sscid", sscId);
                    getPageCache().put(CacheKey.getSSCKey(KEY_RPTQCUNPASS_FIRSTROAD), "true");
                } else if ("completetime".equals(fieldName)) {
                    filterColumn.setDefaultValue("63");
                } else if ("org".equals(fieldName)) {
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(),
                            "qualityCheckFail_orgFilter", sscId);
                    CommonFilterUtil.resetComboItems(this.getPageCache(), "qualityCheckFail_org",
                            commonFilterColumn, "bos_org", filter, sscId, false);
                } else if ("qualitycheckscheme".equals(fieldName)) {
                    // The initial value is also non-blank, so Long.valueOf parses it when this
                    // column comes before the share-center column.
                    if (StringUtils.isNotBlank(sscId)) {
                        QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscId));
                        filter.and(new QFilter("status", "=", "C"));
                        CommonFilterUtil.resetComboItems(this.getPageCache(),
                                "qualityCheckFail_schemeId", commonFilterColumn, "task_qualitycheckscheme",
                                filter, "createtime desc", sscId, false);
                        CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, Long.parseLong(sscId));
                    }
                }
            }
        }
    }


    /**
     * 过滤方案需要根据缓存的共享中心进行过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<QFilter> qfilters = args.getQfilters();
        String sscid = getPageCache().get("sscid");
        String name = args.getFieldName();

        // Only the scheme id field is narrowed, and only when a share center is cached. Other F7
        // fields keep the base filters.
        if (CommonFilterUtil.hasSsc(sscid) && "qualitycheckscheme.id".equals(name)) {
            // 只随缓存的共享中心过滤方案
            qfilters.add(new QFilter("ssccenter", "in", CommonFilterUtil.getSscIdList(sscid)));
        }


    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Collects the share centers the current user may use for this report entity in "som". An
        // empty list cancels the form with a no-menu-permission message.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),
                "task_qcpointfaildetailrpt", "som");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptUnpassCheckPointFormPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }
}
