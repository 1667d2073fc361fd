/*
 * Serves the quality-check progress report: it fills the filter panel, computes rate columns for
 * each row and opens a detail report from a hyperlink. filterContainerInit sets defaults once per
 * page and keeps the filter columns in commonFilters. filterContainerSearchClick then uses those
 * columns to rebuild the organization, scheme and sample-library choices whenever the selected
 * service centers change. The page-cache entry "sscid" carries the current centers to
 * filterContainerBeforeF7Select, which limits what the selection dialogs list. Sample-library
 * choices are also kept in the page cache, keyed by center and scheme, so they are not queried
 * from the database again.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * Report form plugin that also listens for hyperlink clicks in the report list, so drill-down
 * reaches hyperLinkClick.
 */
public class RptQualityCheckProgressFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Suffix of the page-cache flag, passed through CacheKey.getSSCKey, that marks the filter
     * defaults as already applied.
     */
    private static final String KEY_RPTQCPROGRESS_FIRSTROAD = "rptQCProgressFirstRoad";
    /**
     * Filter columns captured in filterContainerInit; stays null until then, and
     * filterContainerSearchClick returns early while it is null or empty.
     */
    private List<FilterColumn> commonFilters;

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registering on "reportlistap" routes that grid's hyperlink clicks to hyperLinkClick
        // below.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        for (DynamicObject row : rowData) {
            // Both rates are percentages; for example, 3 completed of 4 tasks gives 75.0, and 2
            // failed of 8 points gives 25.0.
            int taskcount = row.getInt("taskcount");
            int taskcompletecount = row.getInt("taskcompletecount");

            int pointcount = row.getInt("pointcount");
            int pointfailcount = row.getInt("pointfailcount");

            // A zero denominator yields a rate of 0 instead of a division result, so a person with
            // no tasks or no points shows 0.
            if (taskcount != 0) {
                row.set("completerate", 100.0 * taskcompletecount / taskcount);
            } else {
                row.set("completerate", 0);
            }
            if (pointcount != 0) {
                row.set("pointfailrate", 100.0 * pointfailcount / pointcount);
            } else {
                row.set("pointfailrate", 0);
            }
        }

    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);

        // Stays "-1" until the sharecenter.name column is reached, so columns handled before it in
        // this loop receive "-1" as the center.
        String sscId = "-1";
        commonFilters = contInitEvent.getCommonFilterColumns();

        // The defaults are applied only while the flag is absent, that is on the first
        // filter-panel init of this page; later inits leave user choices alone.
        if (getPageCache().get(CacheKey.getSSCKey(KEY_RPTQCPROGRESS_FIRSTROAD)) == null) {
            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("sharecenter.name".equals(fieldName)) {
                    List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                    Long orgId = RequestContext.get().getOrgId();
                    // The default center is chosen from the column's own combo items and the
                    // current organization, then made mandatory and cached as "sscid" for the
                    // selection-dialog filtering.
                    sscId = TaskRptHelper.getDefSscId(sscItems, orgId);
                    commonFilterColumn.setDefaultValue(sscId);
                    commonFilterColumn.setDefValue(sscId);
                    commonFilterColumn.setMustInput(true);
                    getPageCache().put("sscid", sscId);
                    getPageCache().put(CacheKey.getSSCKey(KEY_RPTQCPROGRESS_FIRSTROAD), "true");
                } else if ("receivetime".equals(fieldName)) {
                    // Sets a fixed default value on the receive-time filter.
                    filterColumn.setDefaultValue("63");
                } else if ("org".equals(fieldName)) {
                    // Organization choices are rebuilt for the center found above, using
                    // page-cache keys specific to this report.
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "qualityCheckProgress_orgFilter", sscId);
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckProgress_org", commonFilterColumn, "bos_org", filter, sscId, false);
                } else if ("qualitycheckscheme".equals(fieldName)) {
                    if (StringUtils.isNotBlank(sscId)) {
                        // Only completed-status ("C") schemes of the single default center are
                        // offered, newest first, and then the smart-scheme option is added for
                        // that center.
                        QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscId));
                        filter.and("status", "=", "C");
                        CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckProgress_schemeId", commonFilterColumn,
                                "task_qualitycheckscheme", filter, "createtime desc", sscId, false);
                        CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, Long.parseLong(sscId));
                    }
                } else if ("qualitysamplelibrary".equals(fieldName)) {
                    // At first load no scheme is selected yet, so every library of the center is
                    // offered, as in the -1 case of querySampleLibFromDb.
                    List<ComboItem> allQualitySampleLib = queryAllQualitySampleLibFromDb(CommonFilterUtil.getSscIdList(sscId));
                    commonFilterColumn.setComboItems(allQualitySampleLib);
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The first pass resolves the selected centers and caches them as "sscid" for
        // filterContainerBeforeF7Select; the second pass below gives the value that drives the
        // column rebuilding.
        List<String> nullFieldValues0 = Arrays.asList(new String[]{"tasktype.id", "taskbill.id"});
        String cacheSscId = CommonFilterUtil.handleMultiSelectSSC(args, "sharecenter.id", nullFieldValues0);
        if (CommonFilterUtil.hasSsc(cacheSscId)) {
            getPageCache().put("sscid", CommonFilterUtil.getSscIdListString(cacheSscId));
        }

        if (commonFilters == null || commonFilters.size() == 0) {
            return;
        }

        List<String> nullFieldValues = Arrays.asList(new String[]{"org.id", "qualitycheckscheme.id"});
        String sscId = CommonFilterUtil.handleMultiSelectSSC(args, "sharecenter.id", nullFieldValues);
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // With no center selected, the loop stops at once and no column choices are rebuilt.
            if (!CommonFilterUtil.hasSsc(sscId)) {
                break;
            }
            List<Long> sscIdList = CommonFilterUtil.getSscIdList(sscId);
            if ("org".equalsIgnoreCase(fieldName)) {
                if (CommonFilterUtil.hasSsc(sscId)) {
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "qualityCheckProgress_orgFilter", sscId);
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckProgress_org", commonFilterColumn, "bos_org", filter, sscId, false);
                }
            } else if ("qualitycheckscheme".equalsIgnoreCase(fieldName)) {
                if (CommonFilterUtil.hasSsc(sscId)) {
                    // Unlike the init path, this handles several selected centers with an "in"
                    // filter, and a smart-scheme option is added once for each center.
                    QFilter filter = new QFilter("ssccenter.id", "in", sscIdList);
                    filter.and("status", "=", "C");
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckProgress_schemeId", commonFilterColumn,
                            "task_qualitycheckscheme", filter, "createtime desc", sscId, false);
                    sscIdList.forEach(id -> {
                        CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, id);
                    });
                }
            } else if ("qualitysamplelibrary".equalsIgnoreCase(fieldName)) {
                // The first "FieldName" of the current common filter tells which filter the user
                // changed; null means none is reported.
                String curFieldName = args.getCurrentCommonFilter() == null ? null : (String) args.getCurrentCommonFilter().get("FieldName").get(0);
                // Runs before the library choices are replaced, so earlier library selections are
                // cleared when the center or the scheme changed.
                clearSelectedPoints(args, curFieldName);
                // A center change offers every library of the new centers; any other change
                // narrows the list by the selected scheme.
                if (StringUtils.equals("sharecenter.id", curFieldName)) {
                    List<ComboItem> allQualitySampleLib = queryAllQualitySampleLibFromDb(sscIdList);
                    commonFilterColumn.setComboItems(allQualitySampleLib);
                } else {
                    // The scheme comes from the first QFilter on qualitycheckscheme.id; with none,
                    // -1 selects all libraries, for example scheme 0 lists smart libraries and 25
                    // lists that scheme's libraries.
                    Optional<Object> qualityCheckSchemeIdOptional = args.getFilterParameter().getQFilters().stream().filter(qFilter -> "qualitycheckscheme.id".equals(qFilter.getProperty())).map(QFilter::getValue).findFirst();
                    Long checkSchemeId = qualityCheckSchemeIdOptional.isPresent() ? (Long) qualityCheckSchemeIdOptional.get() : -1;
                    List<ComboItem> comboItemsFromCache = querySampleLibFromCache(checkSchemeId, sscId);
                    // A cache hit skips the database; on a miss, querySampleLibFromDb both queries
                    // and writes the cache for the next search.
                    if (comboItemsFromCache != null) {
                        commonFilterColumn.setComboItems(comboItemsFromCache);
                        continue;
                    }
                    List<ComboItem> comboItemsFromDb = querySampleLibFromDb(sscIdList, checkSchemeId);
                    commonFilterColumn.setComboItems(comboItemsFromDb);
                }
            }

        }

        // When the center itself changed, every filter item of the report query except center,
        // receive time and "aduittype" is removed, so values chosen for the old center are not
        // applied to the new one.
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null && "sharecenter.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo next = iterator.next();
                String propName = next.getPropName();
                if (!"sharecenter.id".equals(propName) && !"receivetime".equals(propName) && !"aduittype".equals(propName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 根据共享中心和质检方案查询质检样本库，如果质检方案为全部，则查询所有样本库，
     * 如果质检方案为智能方案则查询智能方案下所有样本库，如果选择了特定的质检方案，则查询该方案下所有样本库。
     * 查询结果会写入页面缓存。
     */
    private List<ComboItem> querySampleLibFromDb(List<Long> sscId, Long checkSchemeId) {
        List<ComboItem> retComboItems = new ArrayList<>(16);
        // -1 means no scheme selected and 0 means the smart scheme; any other value is treated as
        // a specific scheme id.
        if (checkSchemeId == -1L) {
            retComboItems = queryAllQualitySampleLibFromDb(sscId);
        } else if (checkSchemeId == 0L) {
            QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "in", sscId);
            filters.and("issmart", "=", "1");
            retComboItems = CommonFilterUtil.getComboItems("task_qualitysamplelibrary", filters, "createtime desc");
        } else {
            QFilter filters = new QFilter("checkscheme", "=", checkSchemeId);
            filters.and("checkscheme.ssccenter.id", "in", sscId);
            retComboItems = CommonFilterUtil.getComboItems("task_qualitysamplelibrary", filters, "createtime desc");
        }
        // Results are stored as JSON under a key built from the center list and scheme id, and
        // querySampleLibFromCache reads that same key prefix back.
        String cbItemStr = SerializationUtils.toJsonString(retComboItems);
        String cachkey = CacheKey.getSOMKey("qualityCheckProgress_samplelib", sscId + "_" + checkSchemeId);
        getPageCache().put(cachkey, cbItemStr);
        return retComboItems;
    }

    /**
     * 从缓存中根据查询条件查询样本库，以减少查询DB次数
     */
    private List<ComboItem> querySampleLibFromCache(Long qualityCheckSchemeId, String sscId) {
        String cachkey = CacheKey.getSOMKey("qualityCheckProgress_samplelib", sscId + "_" + qualityCheckSchemeId);
        IPageCache pageCache = getPageCache();
        String cbItemStr = pageCache.get(cachkey);
        // A missing or empty entry returns null, which callers treat as a cache miss rather than
        // as an empty list.
        if (StringUtils.isEmpty(cbItemStr)) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(cbItemStr, ComboItem.class);
    }

    /**
     * 从DB中查询样本库
     */
    private List<ComboItem> queryAllQualitySampleLibFromDb(List<Long> sscId) {
        // Ordinary libraries come first, ordered newest first; smart libraries of the same centers
        // are then appended after them.
        QFilter filter = new QFilter("checkscheme.ssccenter.id", "in", sscId);
        List<ComboItem> comboItems = CommonFilterUtil.getComboItems("task_qualitysamplelibrary", filter, "createtime desc");
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "in", sscId);
        filters.and("issmart", "=", "1");
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary", "id,number,name", new QFilter[]{filters});
        if (!sampleLibraries.isEmpty()) {
            // Appended smart libraries use their number as the caption and their id, as text, as
            // the value.
            sampleLibraries.forEach(lib ->
                    comboItems.add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
        }
        return comboItems;
    }


    /**
     * 查询条件变更时清除已经填充的自定义条件值
     */
    private void clearSelectedPoints(FilterContainerSearchClickArgs args, String curFieldName) {
        // Only a center or scheme change invalidates the chosen libraries; any other filter change
        // keeps them.
        if (!StringUtils.equals("sharecenter.id", curFieldName) && !StringUtils.equals("qualitycheckscheme.id", curFieldName)) {
            return;
        }
        List<Map<String, List<Object>>> customlist = (List) args.getSearchClickEvent().getFilterValues().get("customfilter");
        // Finds the custom filter entry for the library field and empties its value list in place,
        // so the search runs with no library selected.
        Optional<List<Object>> qualitySampleLibraryValue = customlist.stream().filter(map -> "qualitysamplelibrary.id".equals(map.get("FieldName").get(0).toString())).map(map -> map.get("Value")).findFirst();
        qualitySampleLibraryValue.ifPresent(list -> list.clear());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query is allowed when either the center id item or the center name item is present;
        // otherwise a tip is shown and the query is refused.
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");
        FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");
        if (itemInfoComm == null && itemInfoSche == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择共享中心", "RptQualityCheckProgressFormPlugin_0", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        return true;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject selectData = hyperLinkClickEvent.getRowData();
        // A click with no row data shows a tip; a row without a person is ignored without a
        // message.
        if (selectData == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择您要查看的数据！", "RptQualityCheckProgressFormPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        DynamicObject person = selectData.getDynamicObject("person");
        if (person == null) {
            return;
        }
        Object personid = person.getPkValue();

        ReportQueryParam param = getQueryParam();
        FilterInfo filterInfo = param.getFilter();
        // Earlier person and state items are removed first, so repeated drill-downs do not pile up
        // conditions from previous clicks.
        filterInfo.getFilterItems().removeIf(item -> "personid".equals(item.getPropName()) || "state".equals(item.getPropName()));

        filterInfo.addFilterItem("personid", personid);
        String state = "";
        // "taskdonecount" maps to "done" and "taskundocount" to "undo"; clicks on any other column
        // send an empty state.
        if ("taskdonecount".equalsIgnoreCase(fieldName)) {
            state = "done";
        } else if ("taskundocount".equalsIgnoreCase(fieldName)) {
            state = "undo";
        }

        filterInfo.addFilterItem("state", state);
        showDetailReportForm(param);
    }

    /**
     * Opens the detail report in a new main tab, passing the edited query parameter as its query.
     */
    private void showDetailReportForm(ReportQueryParam queryParam) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("task_qcprogressdetailrpt");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        report.setQueryParam(queryParam);
        report.setCaption(ResManager.loadKDString("质检进度明细报表", "RptQualityCheckProgressFormPlugin_2", "ssc-task-formplugin", new Object[0]));
        getView().showForm(report);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<QFilter> qfilters = args.getQfilters();
        // "sscid" is written by filterContainerInit or by the search click; without a center no
        // extra conditions are added.
        String sscid = getPageCache().get("sscid");
        List<Long> sscIdList = CommonFilterUtil.getSscIdList(sscid);
        String name = args.getFieldName();
        if (CommonFilterUtil.hasSsc(sscid)) {
            if ("qualitycheckscheme.id".equals(name)) {
                // Scheme selection is limited to schemes of the cached centers.
                qfilters.add(new QFilter("ssccenter", "in", sscIdList));
            } else if ("qualitysamplelibrary.id".equals(name)) {
                // 隐藏“显示禁用数据”复选框
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);

                // An absent, empty or blank scheme filter gives -1; for example a value of "12"
                // gives scheme 12 and the specific-scheme branch.
                List<Object> filterValue = getView().getControlFilters().getFilter("qualitycheckscheme.id");
                long checkSchemeId = (filterValue == null || filterValue.isEmpty() || "".equals(filterValue.get(0))) ? -1 : Long.parseLong(filterValue.get(0).toString());
                if (checkSchemeId == -1L) {
                    QFilter qFilter = new QFilter("smartcheckscheme.ssccenter.id", "in", sscIdList);
                    qFilter.and("issmart", "=", "1");
                    // For -1 the smart and ordinary library conditions are combined into a single
                    // QFilter, so both kinds of library stay selectable.
                    qFilter.or(new QFilter("checkscheme.ssccenter.id", "in", sscIdList));
                    qfilters.add(qFilter);
                } else if (checkSchemeId == 0L) {
                    qfilters.add(new QFilter("smartcheckscheme.ssccenter.id", "in", sscIdList));
                    qfilters.add(new QFilter("issmart", "=", "1"));
                } else {
                    qfilters.add(new QFilter("checkscheme", "=", checkSchemeId));
                    qfilters.add(new QFilter("checkscheme.ssccenter.id", "in", sscIdList));
                }

            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The user must hold this report's permission in at least one service center; with none,
        // opening the form is cancelled with a message.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_qcprogressrpt", "som");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptQualityCheckProgressFormPlugin_3", "ssc-task-formplugin", new Object[0]));
        }
    }

}
