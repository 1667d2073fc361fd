/*
 * Serves the list of quality check sample libraries. A replacement data provider adds a
 * completion-rate column to each loaded page. Close and delete run after their operations report
 * success; delete waits for a confirm dialog whose callback does the actual removal inside a
 * transaction. Clicking a library number opens the quality task management list with parameters
 * taken from the library and its check scheme. The common filter is set up once per page cache and
 * refreshed on search, and the selected SSC id is shared with the F7 scheme lookup through the
 * page cache key CACHE_QUALITYCHECKMANAGEMENT_SSCID.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.formplugin.rpt.TaskRptHelper;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.util.SscLicenseUtil;

public class QualitySampleLibraryListPlugin extends AbstractListPlugin implements ItemClickListener {
    private final static Log log = LogFactory.getLog(QualitySampleLibraryListPlugin.class);
    /**
     * Library states that block deletion in confirmCallBack. The state is read as an Object and
     * tested with contains, so it only matches when the stored value is one of these strings;
     * state "0" is allowed but gets an extra task check.
     */
    private static Set<String> processStateList= new HashSet<>(Arrays.asList("1","5","4"));

    /**
     * Base of the page-cache flag (wrapped by CacheKey.getSSCKey) that records that the common
     * filter defaults were already applied, so rebuildCommonFilter does its defaulting only on the
     * first pass for this page cache.
     */
    private final static String KEY_QUALITYCHECKLIBRARY_FIRSTROAD = "qualityCheckLibraryFirstRoad";
    /**
     * Captured in filterContainerInit and reused in filterContainerSearchClick; while it is still
     * null the search handler skips the scheme combo refresh.
     */
    private List<FilterColumn> commonFilters;

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // 设置不展示平展按钮
        args.setNewFilter(false);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 替换 Provider
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start,int limit){
                DynamicObjectCollection dynObjs=super.getData(start,limit);
                // The cmplrate property is added to the collection's dynamic type before the loop,
                // so every row on the page has a slot for the text value set below.
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("cmplrate",String.class, null));
                // The "#%" pattern multiplies by 100 and prints no decimals, and the division is
                // rounded HALF_UP to two places first, so the rate is a whole percent; for example
                // 7 completed of 9 gives 0.78, shown as "78%".
                DecimalFormat format=new DecimalFormat("#%");
                for(DynamicObject dynObj:dynObjs){
                    // completednum is read as a long and totalnum as an int; both become
                    // BigDecimal so the division can set its own scale and rounding.
                    BigDecimal cmplNum=BigDecimal.valueOf(dynObj.getLong("completednum"));
                    BigDecimal totalNum=BigDecimal.valueOf(dynObj.getInt("totalnum"));
                    // A zero total would make the division throw, so such rows show "--" instead
                    // of a rate.
                    if(totalNum.compareTo(BigDecimal.ZERO)!=0){
                        dynObj.set("cmplrate",format.format(cmplNum.divide(totalNum,2,RoundingMode.HALF_UP)));
                    } else {
                        dynObj.set("cmplrate","--");
                    }
                }
                return dynObjs;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String str;
        // Both operate keys below act only after the framework reports a successful result; a null
        // or failed result leaves the list untouched.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        if ("closelibdonothing".equals(e.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
            // More than one selected row is rejected, so the loop below runs once and sum ends as
            // 0 or 1.
            if (selectedRows.size() > 1) {
                str = ResManager.loadKDString("一次只能选择关闭一条质检样本库。",
                    "QualitySampleLibraryListPlugin_1", "ssc-task-formplugin");
                this.getView().showTipNotification(str);
                return;
            }
            int sum = 0;
            long sampleLibId;
            String number;
            String sampleLibState;
            // The same map sets state "5" both on the library's history tasks and on the library
            // itself.
            Map<String, Object> changeMap = new HashMap<String, Object>();
            changeMap.put("state", "5");
            StringBuilder sbMsg = new StringBuilder();
            for (ListSelectedRow listSelectedRow : selectedRows) {
                // The primary key is cast straight to Long, and the loaded library is used without
                // a null check.
                sampleLibId = (Long)listSelectedRow.getPrimaryKeyValue();
                DynamicObject sampleLib = getQualityCheckSampleLib(sampleLibId);
                number = sampleLib.getString("number");
                sampleLibState = sampleLib.getString("state");
                // Only libraries in state "4" can be closed, and only when the count of unfinished
                // quality check tasks is zero; every other case adds a message naming the library
                // number.
                if ("4".equals(sampleLibState)) {
                    int unCompleteCount = QualityCheckSchemeUtil.getUnCompleteQualityCheckTask(sampleLibId);
                    if (unCompleteCount == 0) {
                        // Both state changes share one transaction; if either throws, markRollback
                        // undoes both, sum is not incremented and a failure message is added.
                        try (TXHandle txHandle = TX.required(this.getClass().getName() + "closesamplelibrary")) {
                            try {
                                QualityCheckSchemeUtil.changeQualityCheckHistoryTaskState(sampleLibId, changeMap);
                                QualityCheckSchemeUtil.changeQualitySampleLib(sampleLibId, changeMap);
                                sum++;
                            } catch (Throwable ex) {
                                txHandle.markRollback();
                                log.error("关闭样本库出错，", ex);
                                sbMsg.append(String.format(ResManager.loadKDString(
                                    "编码为：%s的样本库关闭失败,请联系管理员。", "QualitySampleLibraryListPlugin_2",
                                    "ssc-task-formplugin"), number));
                            }
                        }
                    } else {
                        sbMsg.append(String.format(ResManager.loadKDString(
                            "编码为：%s的样本库存在 %d 条未完成的质检任务,不允许关闭。", "QualitySampleLibraryListPlugin_3",
                            "ssc-task-formplugin"), number, unCompleteCount));

                    }
                } else {
                    sbMsg.append(String.format(ResManager.loadKDString(
                        "编码为：%s的样本库关闭失败，只有已完成的样本库才可以关闭。",
                        "QualitySampleLibraryListPlugin_4", "ssc-task-formplugin"), number));
                }
            }
            // Success is shown only when no message was collected; in every case the list is
            // refreshed afterwards so the new state shows.
            if (sbMsg.length() == 0) {
                this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("总共关闭%s条质检样本库。", "QualitySampleLibraryListPlugin_5", "ssc-task-formplugin"),
                        sum));
            } else {
                this.getView().showErrorNotification(sbMsg.toString());
            }
            this.getView().invokeOperation("refresh");
        } else if ("deletedonothing".equalsIgnoreCase(e.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }

            // Deletion is deferred to confirmCallBack; the callback id "deletelibrary" must match
            // the check made there or the confirm does nothing.
            ConfirmCallBackListener deleteConfirmListener = new ConfirmCallBackListener("deletelibrary", this);
            String strDeleteConfirmTip = ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                "QualitySampleLibraryListPlugin_8", "ssc-task-formplugin");
            this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, deleteConfirmListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);
        // Only the "deletelibrary" callback answered with Yes goes on; Cancel leaves the data
        // unchanged and skips the refresh.
        if (args.getCallBackId().equals("deletelibrary")) {
            if (MessageBoxResult.Yes.equals(args.getResult())) {
                BillList billList = this.getControl("billlistap");
                // The selection is read again when the dialog closes, so the rows deleted are the
                // ones selected at that moment.
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] ids = selectedRows.getPrimaryKeyValues();
                // The same id filter is used to load the libraries for checking and later to
                // delete them.
                QFilter filterId = new QFilter("id", "in", ids);
                DynamicObject[] libs =
                    BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id,checkscheme,state", new QFilter[]{filterId});
                // An empty result means none of the selected ids still exist, so nothing is
                // deleted.
                if (libs == null || libs.length == 0) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("您选择的样本库数据不存在，删除失败。",
                            "QualitySampleLibraryListPlugin_9", "ssc-task-formplugin"));
                    return;
                }
                List<Object> checkschemeList = new ArrayList<>();
                // Validation runs over every loaded library before anything is deleted; the first
                // library that fails stops the whole delete, so a mixed selection removes nothing.
                for (DynamicObject item : libs) {
                    Long id = item.getLong("id");
                    Object state = item.get("state");
                    Object checkscheme = item.get("checkscheme.id");
                    if (processStateList.contains(state)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("只能删除未分配状态下的样本库。", "QualitySampleLibraryListPlugin_10", "ssc-task-formplugin"));
                        return;
                    }
                    // A library in state "0" is refused if any of its quality check tasks is
                    // already past the unassigned state.
                    if ("0".equals(state) && QualityCheckSchemeUtil.isExistProcessQualityCheckTask(id)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("您选择的样本库存在非待分配状态下的质检任务，删除失败。",
                                "QualitySampleLibraryListPlugin_11", "ssc-task-formplugin"));
                        return;
                    }
                    // Scheme ids are gathered without duplicates so each scheme's status is
                    // checked once after the delete.
                    if (!checkschemeList.contains(checkscheme)) {
                        checkschemeList.add(checkscheme);
                    }
                }
                // The library delete, the removal of unassigned tasks for the same ids and the
                // scheme status reset share one transaction; any throwable marks it for rollback
                // so none of the three is kept.
                try (TXHandle txHandle = TX.required(this.getClass().getName() + "delete")) {
                    try {
                        DeleteServiceHelper.delete("task_qualitysamplelibrary", new QFilter[] {filterId});
                        QualityCheckSchemeUtil.deleteUnassignedTask(ids);
                        // This must run after the delete: updateQualityCheckSchemeState gives up
                        // while any library still refers to a scheme, and before the delete the
                        // selected libraries themselves would still refer to it.
                        updateQualityCheckSchemeState(checkschemeList);
                        this.getView().showSuccessNotification(
                            ResManager.loadKDString("您选择的样本库删除成功。", "QualitySampleLibraryListPlugin_12", "ssc-task-formplugin"));
                    } catch (Throwable ex) {
                        txHandle.markRollback();
                        log.error("质检样本库删除失败", ex);
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("您选择的样本库删除失败，请联系管理员。",
                                "QualitySampleLibraryListPlugin_13", "ssc-task-formplugin"));
                    }
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest libraries come first, with ties broken by planned finish time, then check begin
        // and check complete times.
        e.setOrderBy("createtime desc, planfinishtime desc,checkbegintime desc, checkcompletetime desc");
    }

    /**
     * Loads the full library by primary key; used by the close loop to read its number and state.
     */
    private DynamicObject getQualityCheckSampleLib(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "task_qualitysamplelibrary");
    }

    /**
     * Returns true only when the schemes were reset from status "C" to "A" and saved. It returns
     * false for an empty list, when any library still refers to any scheme in the list, when none
     * of them is in status "C", or when the save returns nothing. For example, with schemes 10 and
     * 20 where a library still uses 20, neither scheme is reset.
     */
    private boolean updateQualityCheckSchemeState(List<Object> schemeIds) {
        if (schemeIds == null || schemeIds.size() == 0) {
            return false;
        }
        ORM orm = ORM.create();
        QFilter filterSchemeId = new QFilter("checkscheme", "in", schemeIds);
        if (orm.exists("task_qualitysamplelibrary", new QFilter[] {filterSchemeId})) {
            return false;
        }
        QFilter filterQualitySchemeId = new QFilter("id", "in", schemeIds);
        QFilter filterQualitySchemeState = new QFilter("status", "=", "C");
        DynamicObject[] schemes = BusinessDataServiceHelper.load("task_qualitycheckscheme", "id,status",
            new QFilter[] {filterQualitySchemeId, filterQualitySchemeState});
        if (schemes == null || schemes.length == 0) {
            return false;
        }
        for (DynamicObject item : schemes) {
            item.set("status", "A");
        }
        Object[] rets = SaveServiceHelper.save(schemes);
        if (rets == null || rets.length <= 0) {
            return false;
        }
        return true;
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs){
        super.billListHyperLinkClick(hyperlinkclickargs);
        // The default hyperlink handling is cancelled so only the navigation below happens.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args=hyperlinkclickargs.getHyperLinkClickEvent();
        String fieldName=args.getFieldName();
        // The clicked row index is later matched against the row keys of the selected rows to find
        // the clicked library.
        int rowIndex=hyperlinkclickargs.getHyperLinkClickEvent().getRowIndex();
        if ("number".equals(fieldName)){
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择您要打开的一条数据。", "QualitySampleLibraryListPlugin_14", "ssc-task-formplugin"));
                return;
            }
            // getSelectRowId returns 0L when no selected row matches the clicked index, so the
            // load below then runs with id 0.
            Object id = getSelectRowId(selectedRows, rowIndex);
            DynamicObject sampleLibrary = getQualitySampleLibrary(id);
            if (sampleLibrary == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("您选择的数据在系统中不存在。", "QualitySampleLibraryListPlugin_16", "ssc-task-formplugin"));
                return;
            } else {
                Map<String, Object> params = new HashMap<>();
                String sampleLibId = sampleLibrary.getPkValue() == null ? null : sampleLibrary.getPkValue().toString();
                // The issmart value is compared as a string through Optional, so a null value
                // counts as not smart rather than throwing.
                boolean isSmartCheckScheme = Optional.ofNullable(sampleLibrary.getString("issmart")).equals(Optional.of("true"));
                String sampleLibNumber=sampleLibrary.getString("number");
                String sampleLibState = sampleLibrary.getString("state");
                // Smart libraries refer to their scheme through smartcheckscheme, the others
                // through checkscheme; the same choice picks the entity loaded in
                // getQualityCheckScheme.
                Object checkScheme = sampleLibrary.get(isSmartCheckScheme ? "smartcheckscheme" : "checkscheme");
                if (checkScheme == null) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("您选择的数据关联的质检方法在系统中不存在。",
                            "QualitySampleLibraryListPlugin_17", "ssc-task-formplugin"));
                    return;
                }
                DynamicObject dyCheckScheme = (DynamicObject) checkScheme;
                DynamicObject dyCheckSchemeFull = getQualityCheckScheme(dyCheckScheme.getPkValue(), isSmartCheckScheme);
                if (dyCheckSchemeFull == null) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("您选择的数据关联的质检方法在系统中不存在。",
                            "QualitySampleLibraryListPlugin_17", "ssc-task-formplugin"));
                    return;
                } else {
                    // Task type, scheme name and SSC are taken from the fully loaded scheme, not
                    // from the reference on the library.
                    String qualitychecktasktype = dyCheckSchemeFull.getString("qualitychecktasktype.id");
                    String checkschemename = dyCheckSchemeFull.getString("name");
                    Long sscId = dyCheckSchemeFull.getLong("ssccenter.id");
                    List<Object> sscIds = Collections.singletonList(sscId);
                    List qualitystateList = QualityCheckSchemeUtil.getQualityState(Collections.singletonList(sampleLibState));
                    String billFormId = "task_task";
                    // Libraries whose mapped quality state includes "5" or "4" open the history
                    // task form; all others open the live task form.
                    if (qualitystateList.contains("5") || qualitystateList.contains("4")) {
                         billFormId = "task_taskhistory";
                    }
                    params.put("sampleLibid", sampleLibId);
                    params.put("samplelibnumber", sampleLibNumber);
                    // The library state is converted with stateTransfer and passed as a one-item
                    // list, the same list shape used for the SSC ids.
                    params.put("pooltype",Collections.singletonList(QualityCheckSchemeUtil.stateTransfer(sampleLibState)));
                    params.put("qualitysscid", sscIds);
                    params.put("checkschemeid", dyCheckScheme.getPkValue().toString());
                    params.put("checkschemename", checkschemename);
                    params.put("qualitychecktasktype", qualitychecktasktype);
                    params.put("sources","qualitysamplelibrary");
                    params.put("billformid",billFormId);
                    navigateOtherForm(hyperlinkclickargs, params, billFormId);
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
       // Kept in a field because filterContainerSearchClick has to refresh the same scheme column
       // later.
       commonFilters =args.getFilterContainerInitEvent().getCommonFilterColumns();
        rebuildCommonFilter(commonFilters);
    }


    private void rebuildCommonFilter(List<FilterColumn> commonFilters){
        // Custom params come from whoever opened this list: a missing source or checkschemeid
        // becomes an empty string and a missing ssccenterid becomes "-1".
        Map<String,Object> paramMap=getCustomParams();
        String originalType=paramMap.get("source")==null?"":paramMap.get("source").toString();
        String checkschemeid=paramMap.get("checkschemeid")==null?"":paramMap.get("checkschemeid").toString();
        String sscId=paramMap.get("ssccenterid") == null ? "-1" : paramMap.get("ssccenterid").toString();
        String sscKey = CacheKey.getSSCKey(KEY_QUALITYCHECKLIBRARY_FIRSTROAD);
        // The page-cache flag makes the defaulting run once; once it is set, later filter inits
        // change nothing.
        if (getPageCache().get(sscKey) == null) {
            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("checkscheme.ssccenter.name".equals(fieldName)) {
                    // Without a source param the default SSC comes from the column's combo items
                    // and the current org; with one, the passed ssccenterid (or "-1") is used as
                    // is.
                    if (StringUtils.isEmpty(originalType)) {
                        List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                        Long orgId = RequestContext.get().getOrgId();
                        sscId = TaskRptHelper.getDefSscId(sscItems, orgId);
                    }
                    commonFilterColumn.setDefaultValue(sscId);
                    getPageCache().put(sscKey, "true");
                    // The chosen SSC is cached here for the F7 scheme filter and for later
                    // searches.
                    getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID",sscId);
                } else if ("checkscheme.number".equals(fieldName)) {
                    // This uses whatever sscId holds at this point, so the org-based default
                    // applies here only if the SSC column comes before the scheme column in the
                    // list; otherwise the param value, which may be "-1", is parsed.
                    Long sscidl = Long.valueOf(sscId);
                    QFilter filter = new QFilter("ssccenter.id", "=", sscidl);
                    filter.and(new QFilter("status", "=", "C"));
                    // The scheme combo is rebuilt from schemes of this SSC in status "C", newest
                    // first, under the page-cache key qualityCheckLibrary_schemeId.
                    CommonFilterUtil
                        .resetComboItems(getPageCache(), "qualityCheckLibrary_schemeId", commonFilterColumn, "task_qualitycheckscheme",
                            filter, "createtime desc", sscId, false);
                    // When opened from a scheme, that scheme is preselected in the filter.
                    if ("checkscheme".equals(originalType)) {
                       commonFilterColumn.setDefaultValue(checkschemeid);
                    }
                }
            }
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // The scheme id field is handed to the helper as the field it handles when the SSC filter
        // is switched.
        List<String> nullFieldValues= Collections.singletonList("checkscheme.id");
        Object sscId = CommonFilterUtil
            .handleCommonFilterNullWhenClickSwitchSSC(args, "checkscheme.ssccenter.id", nullFieldValues);
        // A non-null SSC from the helper is cached as text so the F7 filter and later searches see
        // the new SSC.
        if (sscId != null) {
            getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID",sscId+"");
        }
        if (commonFilters != null && commonFilters.size() > 0) {
            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // The scheme combo is rebuilt only when an SSC was returned; its value is turned
                // to text and parsed to Long for the filter.
                if ("checkscheme.number".equalsIgnoreCase(fieldName) && sscId != null) {
                    Long sscidl = Long.valueOf(sscId + "");
                    QFilter filter = new QFilter("ssccenter.id", "=", sscidl);
                    filter.and(new QFilter("status", "=", "C"));
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckLibrary_schemeId", commonFilterColumn,
                        "task_qualitycheckscheme", filter, "createtime desc", sscId, false);
                }
            }
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        List<QFilter> qfilters=args.getQfilters();
        String name=args.getFieldName();
        // The F7 for the check scheme is narrowed to the cached SSC; with no cached value no extra
        // filter is added.
        if ("checkscheme.id".equals(name)){ //质检方法
            //设置参数
            String sscId = getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
            if (StringUtils.isNotEmpty(sscId)) {
                qfilters.add(new QFilter("ssccenter", "=", Long.parseLong(sscId)));
            }
        }
    }


    private Map<String,Object> getCustomParams() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        return paramMap;
    }

    /**
     * The task management list opens in a new main tab with the params as its custom params;
     * billFormId is set on the show parameter and is also inside the params map.
     */
    private void navigateOtherForm(HyperLinkClickArgs args, Map<String,Object> map, String billFormId){
        args.setCancel(true);
        ListShowParameter listShowParameter = new ListShowParameter();
        //  往子页面传参
        listShowParameter.setCustomParams(map);
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId("task_doqualitymanagement");
        // 页面在新的中打开
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCaption(ResManager.loadKDString("质检任务管理", "QualitySampleLibraryListPlugin_18", "ssc-task-formplugin"));
        getView().showForm(listShowParameter);
    }


    /**
     * A null id returns null without a load, which the hyperlink handler reports as missing data.
     */
    private DynamicObject getQualitySampleLibrary(Object id){
        if (id == null) {
            return null;
        }
       DynamicObject sampleLibrary = BusinessDataServiceHelper.loadSingle(id,"task_qualitysamplelibrary");
        return sampleLibrary;
    }

    /**
     * The entity loaded depends on the smart flag: task_smartcheckscheme or
     * task_qualitycheckscheme.
     */
    private DynamicObject getQualityCheckScheme(Object id,boolean isSmartCheckScheme){
        if (id == null) {
            return null;
        }

        DynamicObject checkScheme = BusinessDataServiceHelper.loadSingle(id,isSmartCheckScheme?"task_smartcheckscheme":"task_qualitycheckscheme");
        return checkScheme;
    }

    /**
     * Scans the selected rows in order for one whose row key equals the clicked index and returns
     * its primary key, or 0L when none matches.
     */
    private Object getSelectRowId(ListSelectedRowCollection selectedRows,int rowIndex) {
        int rowKey;
        ListSelectedRow listSelectedRow;
        for(int i =0;i<selectedRows.size();i++){
           listSelectedRow = selectedRows.get(i);
           rowKey =  listSelectedRow.getRowKey();
           if(rowIndex == rowKey){
               return selectedRows.get(i).getPrimaryKeyValue();
           }
        }
        return 0L;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        String formId = "task_qualitysamplelibrary";
        // Without the group license the method returns and adds nothing of its own; with it, the
        // form is cancelled when the current user has no permitted SSC for this form under "som".
        boolean  hasLicense = SscLicenseUtil.checkGroupLicense5_0(e,formId);
        if(!hasLicense){
            return;
        }else{
            //是否用有ssc关联
            List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId, "som");
            if (allPermSSC.size() == 0) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。","QualitySampleLibraryListPlugin_19","ssc-task-formplugin"));
            }
        }

    }

}
