/*
 * Report form plugin for a task quality detail report that drives its filter panel, checks access,
 * and formats result rows. The first time the filter container initialises, it picks a default
 * share center, narrows the organization, task type and bill type combos to that center, and
 * stores the center id in the page cache. When the user searches with a different center, it
 * updates that cached id and clears the dependent filters. Before each query it rebuilds those
 * combos from the query's share-center filter. The F7 picker and the Excel export permission check
 * both read the cached id, and row processing turns decimal hours into H:MM:SS text.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * Each override is a hook called by the report framework. The page cache carries the center id and
 * first-init flag between calls, while commonFilters lives only on this instance.
 */
public class RptTaskQualityDetailFormPlugin extends AbstractReportFormPlugin {

    /**
     * Captured in filterContainerInit even when defaulting is skipped; beforeQuery does nothing
     * while it is still null or empty.
     */
    private List<FilterColumn> commonFilters = null;

    /**
     * Cancels an Excel export with an error notification unless the current user is granted the
     * export permission on every share center in scope; other operations pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operation = args.getSource();
        if (operation instanceof ExportExcel) {
            Long userId = RequestContext.get().getCurrUserId();//用户Id
            // Every center of the queried center filter is checked. Without that filter the center
            // comes from the page cache key filled by filterContainerInit or
            // filterContainerSearchClick; if it is absent or empty, the export counts as denied.
            final FilterItemInfo sscItem = this.getQueryParam().getFilter().getFilterItem("sharecenter.id");
            final Object sscValue = sscItem == null ? getPageCache().get("rptTaskQualityDetail_sscid.id") : sscItem.getValue();
            // Starting at 0 means an empty center list never enters the loop and the export is
            // cancelled.
            int isPermission = 0;
            // A list value is checked center by center, and a single value is wrapped so the same
            // loop handles it. The loop stops at the first center that is not granted, so after
            // the loop the value is 1 only when every center returned 1.
            for (final Object ssc : sscValue instanceof List ? (List<?>) sscValue : Collections.singletonList(sscValue)) {
                String sscIdStr = ssc == null ? null : String.valueOf(ssc);
                // Reset on each pass so a blank entry counts as denied instead of inheriting the
                // previous center's result.
                isPermission = 0;
                if (StringUtils.isNotEmpty(sscIdStr)) {
                    // Non-numeric text makes Long.parseLong throw NumberFormatException, which is
                    // not caught here.
                    Long sscId = Long.parseLong(sscIdStr); //共享组织Id
                    // Only a result of exactly 1 counts as granted by the checks below.
                    isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", "ssc", "task_taskqualitydetailrpt", "4730fc9f000004ae");
                }
                if (isPermission != 1) {
                    break;
                }
            }
            if (isPermission != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“任务质量明细报表”的“引出”的权限。", "RptTaskQualityDetailFormPlugin_2", "ssc-task-formplugin"));
                args.setCancel(true);
            }
        }
    }


    /**
     * Rewrites spendtime in place on every row, turning decimal hours into H:MM:SS. A null or
     * blank value becomes an empty string, and non-numeric text makes Double.parseDouble throw.
     */
    @Override
    public void processRowData(final String gridId, DynamicObjectCollection rowData, final ReportQueryParam queryParam) {
        for (final DynamicObject dynamicObject : rowData) {
            // The stored value must be a String, or the cast throws ClassCastException.
            final String spendtime = (String) dynamicObject.get("spendtime");
            if (spendtime == null || spendtime.trim().equals("")) {
                dynamicObject.set("spendtime", "");
                continue;
            }
            // The truncating cast drops fractional seconds. For example, "1.5" gives 5400 and
            // "2.25" gives 8100.
            final int seconds = (int) (Double.parseDouble(spendtime) * 3600);
            final StringBuilder sb = new StringBuilder();
            // Hours are not wrapped at 24, so "30" becomes "30:00:00". Tracing 8100: hour 2,
            // minute 15, second 0 gives "2:15:00".
            final int hour = seconds / 3600;
            final int minute = seconds % 3600 / 60;
            final int second = seconds % 3600 % 60;
            sb.append(hour).append(':');
            // Minutes and seconds are zero-padded to two digits, but hours are not, so 0.5 becomes
            // "0:30:00".
            if (minute < 10) {
                sb.append('0').append(minute).append(':');
            } else {
                sb.append(minute).append(':');
            }
            if (second < 10) {
                sb.append('0').append(second);
            } else {
                sb.append(second);
            }
            dynamicObject.set("spendtime", sb.toString());
        }
    }
    /**
     * Blocks the query with a tip when neither the share-center id nor the share-center name
     * filter item is present; either one alone is enough to return true and let the query run.
     */
    @Override
    public boolean verifyQuery(final ReportQueryParam queryParam) {
        final FilterInfo filterInfo = queryParam.getFilter();
        final FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");//共享中心ID
        final FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");//共享中心Name
        if (itemInfoComm == null && itemInfoSche == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心", "RptTaskQualityDetailFormPlugin_0", "ssc-task-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Defaulting runs only while the first-road key is missing from the page cache, so a later
     * init keeps the user's selections. sscid starts as "-1" and is replaced only in the
     * sharecenter.name case. The org, task type and bill type cases therefore see the chosen
     * center only if that column comes earlier in commonFilters; otherwise they use "-1".
     */
    @Override
    protected void filterContainerInit(final FilterContainerInitEvent contInitEvent, final ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        String sscid = "-1";
        this.commonFilters = contInitEvent.getCommonFilterColumns();
        if (this.getPageCache().get(CacheKey.getSSCKey("rptTaskQualityDetailFirstRoad")) == null) {
            for (final FilterColumn filterColumn : this.commonFilters) {
                // Every column is cast to CommonFilterColumn, and any other kind makes the cast
                // throw.
                final CommonFilterColumn commonFilterColumn = (CommonFilterColumn) (Object) filterColumn;
                final String fieldName = commonFilterColumn.getFieldName();
                switch (fieldName) {
                    case "sharecenter.name":
                    {
                        final List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                        final Long orgId = RequestContext.get().getOrgId();
                        // TaskRptHelper picks the default center from the combo items and the
                        // current org. The same id is written to both default setters, and the
                        // column is made mandatory.
                        sscid = TaskRptHelper.getDefSscId(sscItems, orgId);
                        commonFilterColumn.setDefaultValue(sscid);
                        commonFilterColumn.setDefValue(sscid);
                        final boolean flag = true;
                        commonFilterColumn.setMustInput(flag);
                        // The first-road flag is set only in this case, so if no sharecenter.name
                        // column exists, defaulting repeats on every init.
                        this.getPageCache().put(CacheKey.getSSCKey("rptTaskQualityDetailFirstRoad"), "true");
                        // A center already cached, for example one stored by
                        // filterContainerSearchClick, is not overwritten by the default.
                        if (!this.getPageCache().getAll().containsKey("rptTaskQualityDetail_sscid.id")) {
                            this.getPageCache().put("rptTaskQualityDetail_sscid.id", sscid);
                            break;
                        }
                        break;
                    }
                    case "orgcommonfilter":
                    {
                        // The org combo is rebuilt from bos_org using the filter CommonFilterUtil
                        // builds for sscid, and the result is cached under the
                        // rptTaskQualityDetailOrg keys.
                        final QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(
                            this.getPageCache(), "rptTaskQualityDetailOrgFilter", sscid
                        );
                        CommonFilterUtil.resetComboItems(
                            this.getPageCache(),
                            "rptTaskQualityDetailOrg",
                            commonFilterColumn,
                            "bos_org",
                            filter,
                            sscid,
                            true
                        );
                        break;
                    }
                    case "date":
                    {
                        filterColumn.setDefaultValue("92");
                        break;
                    }
                    case "tasktypefilter":
                        // Task types are limited to those whose orgfield is this center and whose
                        // qualityjudge is "0". Long.valueOf throws if sscid is not numeric.
                        if (StringUtils.isNotBlank(sscid)) {
                            final QFilter idFilter = new QFilter("orgfield.id", "=", Long.valueOf(sscid));
                            final QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                            CommonFilterUtil.resetComboItems(
                                this.getPageCache(), "rptTaskQualityDetailTaskType", commonFilterColumn, "task_tasktype",
                                idFilter.and(judgeFilter), sscid, true
                            );
                            break;
                        }
                        break;
                    case "jobstate":
                    {
                        final List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                        // Defaults to the first job state; an empty combo leaves no default.
                        if (comboItems.size() > 0) {
                            commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
                            break;
                        }
                        break;
                    }
                    case "billtypecommonfilter":
                        // Bill types are limited to rows whose ssccenter.id equals the chosen
                        // center.
                        if (StringUtils.isNotBlank(sscid)) {
                            final QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));
                            CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityDetailBillType", commonFilterColumn, "task_taskbill", filter, sscid,
                                    true);
                            break;
                        }
                        break;
                }
            }
        }

    }

    /**
     * Acts only when the first field of the current common filter is sharecenter.id. If that
     * filter has no value, the cached id becomes "", which later makes export denied and leaves
     * the F7 pickers unfiltered.
     */
    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        final Map<String, List<Object>> currentFilter = args.getCurrentCommonFilter();
        final List<Object> currentFieldNames = currentFilter == null ? null : currentFilter.get("FieldName");
        if (currentFieldNames == null || currentFieldNames.isEmpty()) {
            return;
        }
        final String currentFieldName = currentFieldNames.get(0).toString();
        if ("sharecenter.id".equalsIgnoreCase(currentFieldName)) {
            final List<Object> sscidValues = currentFilter.get("Value");
            String sscid = "";
            if (sscidValues != null && !sscidValues.isEmpty()) {
                // The first value must be a String, or the cast throws ClassCastException.
                sscid = (String) sscidValues.get(0);
            }
            // Only a change of center triggers the reset below; re-searching the same center
            // leaves every filter as it was.
            if (!sscid.equals(this.getPageCache().get("rptTaskQualityDetail_sscid.id"))) {
                this.getPageCache().put("rptTaskQualityDetail_sscid.id", sscid);
                // Task type, org and bill type values in the custom filter are blanked, so
                // selections tied to the previous center are not submitted with the new one.
                final Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
                final List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
                for (final Map<String, List<Object>> filter : customFiterList) {
                    final List<Object> fieldNames = filter.get("FieldName");
                    if (fieldNames == null || fieldNames.isEmpty()) {
                        continue;
                    }
                    final String fieldName = fieldNames.get(0).toString();
                    if ("tasktypefilter.id".equalsIgnoreCase(fieldName)) {
                        filter.replace("Value", Collections.singletonList(""));
                    }
                    if ("orgcommonfilter.id".equalsIgnoreCase(fieldName)) {
                        filter.replace("Value", Collections.singletonList(""));
                    }
                    if ("billtypecommonfilter.id".equalsIgnoreCase(fieldName)) {
                        filter.replace("Value", Collections.singletonList(""));
                    }
                }
                // Drops every filter item from the current query parameter except share center,
                // complete time and job state. Iterator.remove lets the list shrink during the
                // walk without a ConcurrentModificationException.
                final List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
                final Iterator<FilterItemInfo> iterator = filterItems.iterator();
                while (iterator.hasNext()) {
                    final FilterItemInfo next = iterator.next();
                    final String propName = next.getPropName();
                    if (!"sharecenter.id".equals(propName)
                            && !"completetime".equals(propName)
                            && !"jobstate".equals(propName)) {
                        iterator.remove();
                    }
                }
            }
        }

    }

    /**
     * Restricts the task type and bill type F7 pickers to the cached center. When the cache holds
     * no id or an empty id, no extra filter is added, and a non-numeric id makes Long.valueOf
     * throw.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String name = args.getFieldName();
        final List<QFilter> qfilters = args.getQfilters();
        final String sscIDStr = this.getPageCache().get("rptTaskQualityDetail_sscid.id");
        if (kd.bos.util.StringUtils.isNotEmpty(sscIDStr)) {
            if ("tasktypefilter.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
                qfilters.add(new QFilter("qualityjudge", "=", "0"));
            } else if ("billtypecommonfilter.id".equals(name)) { // 单据类型过滤条件字段
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            }
        }
    }

    /**
     * Rebuilds the three dependent combos from the query's sharecenter.id item, reusing its
     * compare type and value, so a multi-center selection narrows the options to all of those
     * centers. A column is skipped when that item is absent.
     */
    @Override
    public void beforeQuery(final ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        if (this.commonFilters == null || this.commonFilters.size() == 0) {
            return;
        }
        for (final FilterColumn filterColumn : this.commonFilters) {
            final CommonFilterColumn commonFilterColumn = (CommonFilterColumn) (Object) filterColumn;
            final String fieldName = commonFilterColumn.getFieldName();
            if ("tasktypefilter".equalsIgnoreCase(fieldName)) {

                final FilterInfo oFilterInfo = queryParam.getFilter();
                final FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo == null) {
                    continue;
                }
                final String comType = oItemInfo.getCompareType();
                final Object sscFilterValue = oItemInfo.getValue();
                final QFilter idFilter = new QFilter("orgfield.id", comType, sscFilterValue);
                final QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                CommonFilterUtil.resetComboItems(
                    this.getPageCache(), "rptTaskQualityDetailTaskType", commonFilterColumn, "task_tasktype",
                    idFilter.and(judgeFilter), sscFilterValue, true
                );

            } else if ("orgcommonfilter".equalsIgnoreCase(fieldName)) {

                final FilterInfo oFilterInfo = queryParam.getFilter();
                final FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo == null) {
                    continue;
                }
                final Object sscFilterValue2 = oItemInfo.getValue();
                QFilter filter;
                // For a list value, one filter is built per center and each further one is OR-ed
                // onto the first. For example, centers [a, b] give filter(a) or filter(b).
                if (sscFilterValue2 instanceof List) {
                    final List<Long> sscValues = (List<Long>) sscFilterValue2;
                    filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityDetailOrgFilter",
                            sscValues.get(0));
                    for (int i = 1; i < sscValues.size(); ++i) {
                        filter.or(CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityDetailOrgFilter", sscValues.get(i)));
                    }
                } else {
                    filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityDetailOrgFilter",
                            sscFilterValue2);
                }
                CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityDetailOrg", commonFilterColumn, "bos_org", filter, sscFilterValue2,
                        true);

            } else if ("billtypecommonfilter".equalsIgnoreCase(fieldName)) {

                final FilterInfo oFilterInfo = queryParam.getFilter();
                final FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo == null) {
                    continue;
                }
                final String comType = oItemInfo.getCompareType();
                final Object sscFilterValue = oItemInfo.getValue();
                // Unlike the task type case, bill types get no qualityjudge condition, only the
                // center match.
                final QFilter filter = new QFilter("ssccenter.id", comType, sscFilterValue);
                CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityDetailBillType", commonFilterColumn, "task_taskbill", filter, sscFilterValue,
                        true);

            }
        }
    }

    /**
     * Turns sorting off and filtering on for the user column; every other column keeps the
     * framework settings.
     */
    @Override
    public void setSortAndFilter(final List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        for (final SortAndFilterEvent event : list) {
            if ("user".equals(event.getColumnName())) {
                event.setSort(false);
                event.setFilter(true);
            }
        }
    }
    /**
     * Cancels opening with a "no menu permission" message when SscUtil finds no share center on
     * which the current user holds permission for this report.
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        final List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),"task_taskqualitydetailrpt","ssc");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptTaskQualityDetailFormPlugin_1", "ssc-task-formplugin"));
        }

    }
}
