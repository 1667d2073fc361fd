/*
 * A report form plugin that keeps the filter panel, the export and the row drill-down of this
 * report in step with the chosen share center. filterContainerInit captures the common filter
 * columns into commonFilters and, on first open only, presets the share center and loads the
 * bill-type and org choices for it. filterContainerSearchClick and beforeQuery later reload those
 * choices from the current center. The page cache key rptReductionAccountSSC, written at init and
 * on center switches, is what the export check falls back to. Clicking a bill number reads the
 * task history and its task bill and opens the task in a read-only approval form.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.ExportExcel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * 核减金额统计表
 */
public class RptReductionAccountFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Columns read from task_taskhistory for a clicked row: hyperLinkClick takes oprt, billtype
     * and sourcetaskid from them, and openVoucherDialog passes most of the rest to the opened form
     * as custom parameters.
     */
    private static final String FIELD_TASKHISTORY = "id,billtype,billtype.isembed,billtype.isstoredindb,oprt,billid," +
            "pooltype,state,subject,tasktypeid,"
            + "bizdata_tag,qualitystate,apprevalmessage,imagenumber,billnumber,innermsg,sourcetaskid";
    /**
     * Set in filterContainerInit and null before it runs; while it is null or empty, beforeQuery
     * and filterContainerSearchClick return without touching any column.
     */
    private List<FilterColumn> commonFilters = null;

    /**
     * Passed through CacheKey.getSSCKey; once that key is in the page cache, filterContainerInit
     * stops applying its first-open defaults.
     */
    private static final String KEY_RPTREDUCTION_FIRSTROAD = "rptReductionFirstRoad";

    /**
     * Reloads the task type and org combo choices from the share center in the query filter before
     * each query, so the lists match the center actually being queried.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {

        // Nothing to reload until filterContainerInit has captured the columns.
        if (commonFilters == null || commonFilters.size() == 0) {
            return;
        }
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Task types are limited to those whose orgfield matches the share center with the
            // same comparison type the filter uses, and whose qualityjudge is "0".
            if ("tasktype".equalsIgnoreCase(fieldName)) {
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                // Without a share-center item the column keeps whatever choices it already had.
                if (oItemInfo != null) {
                    String comType = oItemInfo.getCompareType();
                    Object sscFilterValue = oItemInfo.getValue();
                    QFilter idFilter = new QFilter("orgfield.id", comType, sscFilterValue);
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");

                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityTaskType", commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscFilterValue,false);
                }

            } else if ("org".equalsIgnoreCase(fieldName)) {
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo != null) {
                    QFilter filter = null;
                    Object sscFilterValue = oItemInfo.getValue();
                    // A multi-select center value arrives as a list. The first center's depute-org
                    // filter is the base, and each further center's filter is combined with it
                    // through or.
                    if (sscFilterValue instanceof List) {
                        List<Long> sscValues = (List<Long>) sscFilterValue;
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(0));
                        for (int i = 1; i < sscValues.size(); i++) {
                            filter.or(CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(i)));
                        }
                    } else {
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscFilterValue);
                    }

                    // The combo is rebuilt from bos_org rows matching the combined filter, with
                    // rptTaskQualityOrg as the cache key.
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityOrg", commonFilterColumn, "bos_org", filter, sscFilterValue,false);
                }

            }

        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operation = args.getSource();
        if (operation instanceof ExportExcel) {
            // Every share center of the queried center filter is checked. Without that filter the
            // center comes from the page cache, which filterContainerInit fills on first open and
            // filterContainerSearchClick refreshes when the center changes. If neither has run, or
            // the stored value is not numeric, parseLong throws before the permission check.
            FilterItemInfo sscItem = this.getQueryParam().getFilter().getFilterItem("sharecenter.id");
            // A null filter item falls back to the cached center, which can be a single id string.
            Object sscValue = sscItem == null ? this.getPageCache().get("rptReductionAccountSSC") : sscItem.getValue();
            Long userId = RequestContext.get().getCurrUserId();
            // A single value is wrapped in a one-element list, so single and multi-select centers
            // go through the same loop.
            for (Object ssc : sscValue instanceof List ? (List<?>) sscValue : Collections.singletonList(sscValue)) {
                Long sscId = Long.parseLong(String.valueOf(ssc));
                //查看此账号是否在此共享中心下有此单据的引出权限
                int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", "ssc", "task_reductionaccount", "4730fc9f000004ae");
                // The first center without export permission shows the error, cancels the
                // operation and ends the loop. Export goes ahead only if checkPermission returns 1
                // for every center.
                if ( isPermission!= 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“核减金额统计表”的“引出”的权限。","RptReductionAccountFormPlugin_4", "ssc-task-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registers this plugin on the reportlistap grid so that hyperLinkClick receives clicks on
        // hyperlink cells.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        // commonFilters is refreshed on every init, but the defaults below run only while the
        // first-open flag is absent from the page cache.
        super.filterContainerInit(contInitEvent, queryParam);
        // Starts as "-1" and changes only when the sharecenter column is reached. Bill-type and
        // org columns met before it are therefore loaded for "-1", since isNotEmpty is true for
        // that string.
        String sscid = "-1";
        commonFilters = contInitEvent.getCommonFilterColumns();
        String sscKEY = CacheKey.getSSCKey(KEY_RPTREDUCTION_FIRSTROAD);

        //菜单首次打开的时候默认调用
        if(this.getPageCache().get(sscKEY)==null){
            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("sharecenter".equalsIgnoreCase(fieldName)) {
                    List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                    Long orgId = RequestContext.get().getOrgId();
                    // The default center comes from the column's own combo items and the current
                    // org. It is made mandatory and stored both as the first-open flag and under
                    // rptReductionAccountSSC for the export check.
                    sscid = TaskRptHelper.getDefSscId(sscItems,orgId);
                    commonFilterColumn.setDefaultValue(sscid);
                    commonFilterColumn.setDefValue(sscid);
                    commonFilterColumn.setMustInput(true);
                    this.getPageCache().put(CacheKey.getSSCKey(KEY_RPTREDUCTION_FIRSTROAD), "true");
                    this.getPageCache().put("rptReductionAccountSSC", sscid);
                } else if ("completetime".equalsIgnoreCase(fieldName)) {
                    filterColumn.setDefaultValue("63");
                } else if ("billtypename".equalsIgnoreCase(fieldName)) {
                    if (StringUtils.isNotEmpty(sscid)) {
                        QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));

                        // Bill types are narrowed to task bills of this center that are bound to
                        // one of these three forms. When getBillType returns null, only the center
                        // condition applies.
                        List<String> list = Arrays.asList("er_dailyloanbill", "er_dailyreimbursebill", "er_tripreimbursebill");
                        QFilter filterBillTypeId = getBillType(list);
                        if (filterBillTypeId != null) {
                            filter = filter.and(filterBillTypeId);
                        }
                        CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountBillType", commonFilterColumn, "task_taskbill", filter, sscid,false);
                    }
                } else if ("org".equalsIgnoreCase(fieldName)) {
                    if (StringUtils.isNotEmpty(sscid)) {
                        // Org choices are the orgs deputed to the default center, cached under the
                        // rptReductionAccountOrgFilter and rptReductionAccountOrg keys.
                        QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptReductionAccountOrgFilter", sscid);
                        CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountOrg", commonFilterColumn, "bos_org", filter, sscid,false);
                    }
                }

            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (commonFilters == null || commonFilters.size() == 0) {
            return;
        }
        // The dependent org and bill-type fields are named to the helper along with the
        // share-center field. The center id it returns drives the reloads below.
        List<String> nullFieldValues = Arrays.asList("org.id",
                "billtypename.id");
        Object sscId = CommonFilterUtil.handleCommonFilterNullWhenClickSwitchSSC(args, "sharecenter.id", nullFieldValues);
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("billtypename".equalsIgnoreCase(fieldName)) {
                // An empty-string center is skipped here because Long.valueOf would fail on it.
                // The org branch below checks only for null.
                if (sscId != null && !sscId.equals("")) {
                    QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscId + ""));
                    List<String> list = Arrays.asList("er_dailyloanbill", "er_dailyreimbursebill", "er_tripreimbursebill");
                    QFilter filterBillTypeId = getBillType(list);
                    if (filterBillTypeId != null) {
                        filter = filter.and(filterBillTypeId);
                    }
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountBillType", commonFilterColumn, "task_taskbill", filter, sscId,false);
                }

            } else if ("org".equalsIgnoreCase(fieldName)) {
                if (sscId != null) {
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptReductionAccountOrgFilter", sscId);
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountOrg", commonFilterColumn, "bos_org", filter, sscId,false);
                }

            }

        }
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Acts only when the clicked filter is the share center. The new center is cached for the
        // export check, and every query filter item except sharecenter.id and completetime is
        // removed, so org and bill-type picks made under the old center are not carried into the
        // next query.
        if (currentCommonFilter != null && "sharecenter.id" .equals(currentCommonFilter.get("FieldName").get(0))) {
            this.getPageCache().put("rptReductionAccountSSC", sscId.toString());
            List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo next = iterator.next();
                if ("sharecenter.id".equals(next.getPropName()) || "completetime".equals(next.getPropName())) {
                    continue;
                }
                iterator.remove();

            }

        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Every query is accepted; this plugin adds no validation before the report runs.
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperlinkclickevent) {
        // Only the billno column has drill-down. Clicks on other hyperlink columns do nothing
        // unless the row data is null.
        String fieldName = hyperlinkclickevent.getFieldName();
        DynamicObject selectData = hyperlinkclickevent.getRowData();
        if (selectData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择您要查看的数据！","RptReductionAccountFormPlugin_0", "ssc-task-formplugin",new Object[0]));
            return;
        }
        if ("billno".equalsIgnoreCase(fieldName)) {
            // An empty taskid means the row has no task in the pool, so the user gets an error
            // instead of a lookup.
            String taskid = selectData.getString("taskid");
            if (StringUtils.isEmpty(taskid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("在共享任务池中未查询到您选择的任务，数据查看失败！","RptReductionAccountFormPlugin_1", "ssc-task-formplugin",new Object[0]));
                return;

            }
            // The task row gives the bill type id, and the bill type id finds the task bill. That
            // bill supplies the bound bill and form numbers the approval form needs.
            DynamicObject dyTask = getTaskHistoryData(Long.valueOf(taskid));

            String operationnumber = dyTask.getString("oprt");
            long billtypeid = dyTask.getLong("billtype");
            long sourcetaskid = dyTask.getLong("sourcetaskid");
            DynamicObject dyTaskBill = getTaskBillData(billtypeid);

            if (dyTaskBill == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("在共享任务池中未查询到您选择的数据业务单据，数据查看失败！","RptReductionAccountFormPlugin_2", "ssc-task-formplugin",new Object[0]));
                return;
            }
            String billType = dyTaskBill.getString("bindbill.number");
            String bindform = dyTaskBill.getString("bindform.number");

            // The pool type "2" is passed to the form as both pooltype and pooltype-mytask.
            openVoucherDialog(dyTask, billType, bindform, operationnumber, "2", sourcetaskid);
        }
    }

    /**
     * 任务信息
     *
     * @param pkid：id
     * @return
     */
    private DynamicObject getTaskHistoryData(Long pkid) {
        QFilter filter = new QFilter("id", "=", pkid);

        // queryOne returns a single matching row for the id, with only the FIELD_TASKHISTORY
        // columns filled in.
        return QueryServiceHelper.queryOne("task_taskhistory", FIELD_TASKHISTORY, new QFilter[]{filter});
    }

    /**
     * 任务单据信息
     *
     * @param billid:id
     * @return
     */
    private DynamicObject getTaskBillData(long billid) {
        QFilter filter = new QFilter("id", "=", billid);

        // Only the bound bill and bound form numbers are read; hyperLinkClick treats a null result
        // as a missing business bill.
        return QueryServiceHelper.queryOne("task_taskbill", "bindbill.number,bindform.number", new QFilter[]{filter});
    }

    /**
     * 显示单据界面
     *
     * @param task：任务
     * @param billType:单据类型
     * @param poolType:任务池类型
     */
    private void openVoucherDialog(DynamicObject task, String billType, String bindform, String operationnumber,
                                   String poolType, long sourcetaskid) {
        FormShowParameter parameEdit = new FormShowParameter();
        String formId =  "task_approve";
        Object bizdata_tag = task.get("bizdata_tag");
        String bizdata = null;
        // bizdata stays null unless the stored tag is present and not an empty string, so the form
        // gets null rather than "".
        if (bizdata_tag != null) {
            String bizdata_tagStr = bizdata_tag.toString();
            if (!StringUtils.isEmpty(bizdata_tagStr)) {
                bizdata = bizdata_tagStr;
            }
        }

        parameEdit.setFormId(formId);
        // The task opens in a new main tab inside the _submaintab_ container, in view status, so
        // it cannot be edited from the report.
        parameEdit.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameEdit.getOpenStyle().setTargetKey("_submaintab_");
        parameEdit.setStatus(OperationStatus.VIEW);
        parameEdit.setCustomParam("taskid", task.getLong("id"));
        parameEdit.setCustomParam("tasktypeid", (Long) task.get("tasktypeid"));
        parameEdit.setCustomParam("billtypeid", task.getLong("billtype"));
        parameEdit.setCustomParam("billid", task.getString("billid"));
        parameEdit.setCustomParam("bizdata", bizdata);
        parameEdit.setCustomParam("apprevalmessage", task.getString("apprevalmessage"));
        parameEdit.setCustomParam("innermsg", task.getString("innermsg"));
        parameEdit.setCustomParam("state", task.getString("state"));
        parameEdit.setCustomParam("billnumber", billType);
        parameEdit.setCustomParam("bindform", bindform);
        parameEdit.setCustomParam("operationnumber", operationnumber);
        parameEdit.setCustomParam("pooltype-mytask", poolType);
        parameEdit.setCustomParam("pooltype", poolType);
        parameEdit.setCustomParam("sourcetaskid", sourcetaskid);
        // isembed is read through the billtype reference, which is why FIELD_TASKHISTORY includes
        // billtype.isembed.
        parameEdit.setCustomParam("isembed", task.getBoolean("billtype.isembed"));
        parameEdit.setCustomParam("imageNumber", task.getString("imagenumber"));
        parameEdit.setCustomParam("sourcebillnumber", task.getString("billnumber"));
        this.getView().showForm(parameEdit);
    }

    /**
     * @param formNumbers：单据标识集合
     * @description 根据模板获取其对应的单据
     */
    public static QFilter getBillType(List<String> formNumbers) {
        // Two lookups: the form numbers give bos_formmeta ids, and those ids give the
        // task_taskbill rows bound to them. For the three expense forms, each form found
        // contributes every task bill whose bindbill is that form.
        Set<String> formIds = new HashSet<>(16);
        QFilter filterNumber = new QFilter("number", "in", formNumbers);
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("RptReductionAccountFormPlugin.getVourcherIds", "bos_formmeta", "id", new QFilter[]{filterNumber}, null)) {
            Iterator<Row> rows = ds.iterator();
            Row data = null;
            String id = null;
            while (rows != null && rows.hasNext()) {
                data = rows.next();
                id = data.getString("id");
                formIds.add(id);
            }
        }
        // No matching form metadata gives null, which callers read as "no bill-type restriction".
        if (formIds == null || formIds.size() == 0) {
            return null;
        }
        Set<Long> billTypeIds = new HashSet<>(16);
        QFilter filterForm = new QFilter("bindbill", "in", formIds);
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("RptReductionAccountFormPlugin.getBillTypeIds", "task_taskbill", "id,bindbill", new QFilter[]{filterForm}, null)) {
            Iterator<Row> rows = ds.iterator();
            Row data = null;
            String id = null;
            while (rows != null && rows.hasNext()) {
                data = rows.next();
                id = data.getString("id");
                // Blank ids are skipped so that Long.valueOf only sees non-blank text.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(id)) {
                    billTypeIds.add(Long.valueOf(id));
                }

            }
        }
        // Forms that exist but have no bound task bill also give null, not an empty "in" filter.
        if (billTypeIds == null || billTypeIds.size() == 0) {
            return null;
        }
        return new QFilter("id", "in", billTypeIds);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //判断菜单权限
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_reductionaccount", "ssc");
        if(allPermSSC.size()==0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。","RptReductionAccountFormPlugin_3", "ssc-task-formplugin",new Object[0]));
        }
    }
}
