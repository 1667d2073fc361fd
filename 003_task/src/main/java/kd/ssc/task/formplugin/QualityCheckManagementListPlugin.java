/*
 * Runs the quality-check task management list. It restricts the grid to tasks linked to a quality
 * sample library, trims and rebuilds the filter panel, and switches the grid between the live task
 * entity and the task-history entity based on the pool type picked in the filters. Each toolbar
 * item first checks the selection and the operation permission, then opens a confirm box, the
 * workload form or the pause dialog. The replies arrive in confirmCallBack and closedCallBack,
 * which save the task changes, adjust the affected sample libraries, write operation logs and
 * refresh the grid. Events hand state to each other through the page cache: pool type,
 * shared-center id, chosen scheme id, the selected task ids and the identity flag.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.quality.QualityTaskHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.dis.TaskAutoDisTaskPro;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import kd.ssc.task.util.SscLicenseUtil;

public class QualityCheckManagementListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    private static final Log log = LogFactory.getLog(QualityCheckManagementListPlugin.class);
    /**
     * Set to true by afterCreateNewData and used once by filterContainerInit, which then rebuilds
     * the common filter without a custom filter list and clears the flag again.
     */
    private boolean isFirstInitialForCommonFilter = false;
    /**
     * Replaced by setMetaData on every entity switch. beforeCreateListColumns hands this list to
     * the platform, and setColumnVisable toggles visibility on the same objects.
     */
    private List<IListColumn> listColumns = new ArrayList<>();
    /**
     * Captured in filterContainerInit and then changed in place by removeFilterForCheck,
     * reBuildCommonFilter, removeFilterColsByPoolType and setUserGroupDefault. Those methods cast
     * every entry to CommonFilterColumn.
     */
    private List<FilterColumn> listFilterColumns = new ArrayList<>();
    /**
     * Fast and scheme filter columns are captured together with the common ones. Every
     * switchGridBillFormID call passes all three lists to SwitchBillListEntryEntity.
     */
    private List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);
    /**
     * Field name of the check-scheme filter column. When a shared-center id is cached,
     * reBuildCommonFilter fills its options through CommonFilterUtil.createSmartSchemeFilter.
     */
    private String qualityCheckFilter = "qualitysamplelibrary.checkscheme.name";
    /**
     * Field name of the sample-library filter column. On every rebuild its nested filter columns
     * are cleared, and smart-library combo items may be added.
     */
    private String qualityLibraryFilter = "qualitysamplelibrary.number";
    /**
     * Maps each permission-checked toolbar item key to the permission item id passed to
     * PermissionServiceHelper.checkPermission. All twelve keys that itemClick sends through
     * permission() have an entry here. A key without an entry would send a null permission id.
     */
    private static Map<String, String> permissionMap = new HashMap<String, String>(7);
    /**
     * Batch size for splitTaskIdList, so each "in" query in openRedistributeForm carries at most
     * 1000 task ids.
     */
    private static final int RUNPAGESIZE = 1000;
    static {
        permissionMap.put("quality_delete", "4715e1f1000000ac");
        permissionMap.put("quality_assignimme", "3FM3FR5W5OOB");
        permissionMap.put("quality_assigntask", "2STQTJ0/14T6");
        permissionMap.put("quality_returnassigntask", "16G+3Q55J2QA");
        permissionMap.put("quality_viewphoto", "/KT4ZAX6VRY0");
        permissionMap.put("quality_qingviewlist", "16G+83U7CY=/");
        permissionMap.put("quality_export", "4730fc9f000004ae");
        permissionMap.put("quality_recycle", "350U13O0WKB+");
        permissionMap.put("quality_cancelrecycle", "350UZ94KHS0L");
        permissionMap.put("quality_pause", "3D0XKLZXMPM8");
        permissionMap.put("quality_cancelpause", "3D0XNHQU6KKI");
        permissionMap.put("quality_discard", "3G+67S/Q53RL");
    }

    @Override
    public void beforeBindData(EventObject e) {

        // Each time data binds, the filter container is told to join its conditions with AND
        // instead of OR.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addQueryByOrListener(event -> event.setQueryByOr(false));
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Keeps the filter container off the new-filter layout whenever the platform asks whether
        // to flatten it.
        args.setNewFilter(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();

        // Only tasks whose sample-library reference is greater than zero are quality-check tasks.
        // This condition keeps every other task out of the grid.
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", ">", 0);
        filters.add(filterQualityCheckTask);

        // The scheme id is appended to an empty string, so a missing cache entry becomes the text
        // "null". Only a cached value of exactly "0" reaches the branch below.
        String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
        String schemeId = getPageCache(somSchemeIdKey) + "";

        String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");

        // When the scheme id is "0" and a center is cached, the plain check-scheme condition is
        // replaced by one over all smart check schemes of that center. Those come from the primary
        // keys of task_smartcheckscheme rows whose ssccenter equals the cached id. A non-numeric
        // center id makes Long.parseLong throw.
        if (schemeId.equals("0") && StringUtils.isNotBlank(sscId)) {
            QFilter qFilter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
            List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("task_smartcheckscheme", new QFilter[]{qFilter},
                    null, -1);
            QFilter delFilter = null;
            // Finds the first condition on the plain check-scheme id and removes it after the
            // loop. Removing it inside the for-each would modify the list while it is being
            // iterated.
            for (QFilter filter : filters) {
                if (filter.getProperty().equals("qualitysamplelibrary.checkscheme.id")) {
                    delFilter = filter;
                    break;
                }
            }
            if (delFilter != null) {
                filters.remove(delFilter);
            }
            // Added even when the center has no smart schemes, in which case the "in" list is
            // empty.
            filters.add(new QFilter("qualitysamplelibrary.smartcheckscheme.id", "in", schemeIds));
        }

        String pageCacheByKey = getPageCache("identity");

        // Any identity other than "sysadmin", including none cached, sees only tasks that have a
        // user group. That group must also be among the groups UserGroupUtil reports as managed by
        // the current user in the cached center.
        if (!"sysadmin".equals(pageCacheByKey)) {
            QFilter leaderGroupFilter = new QFilter("usergroup", "!=", 0L);
            String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, currUserId);
            QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
            filters.add(leaderGroupFilter);
            filters.add(leaderGroupFilter2);
        }

        // Newest first: by creation time, then receive time, then check time. switchGridBillFormID
        // puts the same order on the grid itself.
        e.setOrderBy("taskcreatetime desc,receivetime desc, qualitychecktime desc");

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // These are the live lists of the filter container, so the removals below change what the
        // panel shows, not a copy.
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns();
        schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        List<String> needRemoveColumnNameList = Arrays.asList("expirestate", "creator.name", "personid.name",
                "applytime", "expenseitem", "supplier", "billno");
        // The remaining common filters are marked as not removable before the unwanted ones are
        // dropped from both the common and the fast lists.
        CommonFilterUtil.setCanRemove(listFilterColumns, false);
        removeFilterForCheck(listFilterColumns, needRemoveColumnNameList);
        removeFilterForCheck(fastFilterColumns, needRemoveColumnNameList);
        // Saved schemes drop a different set, which includes the expense entry fields that
        // switchGridBillFormID maps to the bill entry.
        List<String> schemeRemove = Arrays.asList("applytime", "costdept.name", "expenseamount", "expenseitem",
                "supplier");
        removeFilterForCheck(schemeFilterColumns, schemeRemove);
        // Only the first init after a new page rebuilds here. Passing null skips
        // setTimeFilterColsByPoolType, because no search values exist yet.
        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            reBuildCommonFilter(listFilterColumns, null);
        }
        // Any cached "isright" entry makes this list close itself and open the form chosen by
        // TeamLeaderApi. The one-entry parameter map carries this list's title.
        String isright = getPageCache().get("isright");
        if (isright != null) {
            this.getView().close();
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("QualityCheckManagementListPlugin_28", "质检任务管理列表");
            TeamLeaderApi.showForm(this.getView(), paramMap);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // From the second call on, the grid's current page-row count is stored in the
        // "qualitytask-admin" user config and this page's row cache is cleared. setMetaData can
        // then restore that count after a switch. The first call only sets the marker.
        if (getPageCache("setListUserConfig") != null) {
            BillList billList = this.getControl("billlistap");
            ListUserConfig instance = new ListUserConfig();
            instance.setPageRows(billList.getPageRow());
            instance.store("qualitytask-admin");
            PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
        } else {
            setPageCache("setListUserConfig", "1");
        }
        // The history entity is used when the COMPLETE pool value contains the cached pool type;
        // otherwise the live task entity is used. Either way listColumns is rebuilt before it is
        // handed over below.
        String poolType = getPageCache("pooltype");
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(poolType)) {
            switchGridBillFormID("task_taskhistory", listFilterColumns);
        } else {
            switchGridBillFormID("task_task", listFilterColumns);
        }
        args.setListColumns(listColumns);
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Only the state column is changed. Combo items whose value maps to no TaskStateEnum, or
        // to one of the nine listed states, are removed, so they cannot be chosen as filter
        // values.
        String fieldKey = args.getListFieldKey();
        if ("state".equals(fieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            List<TaskStateEnum> notNeedShowStates = Arrays.asList(TaskStateEnum.TO_UPLOAD_IMAGE,
                    TaskStateEnum.TO_BE_AUDIT, TaskStateEnum.PAUSE, TaskStateEnum.RESCAN,
                TaskStateEnum.REUPLOAD_IMAGE, TaskStateEnum.AUDIT_PASSED, TaskStateEnum.AUDIT_NOTPASSED, TaskStateEnum.CANCEL,
                    TaskStateEnum.FLOWBACK);
            comboItems.removeIf(p -> {
                TaskStateEnum taskState = TaskStateEnum.getTaskState(p.getValue());
                return taskState == null || notNeedShowStates.contains(taskState);
            });
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);
        // Describes the one common filter the user just changed. The first entry of its FieldName
        // list decides which dependent filters are emptied further down.
        Map<String, List<Object>> curCommonFilterMap = args.getCurrentCommonFilter();

        // These filters hold values tied to a shared center or user group. They are emptied when
        // either of those changes.
        List<String> nullFieldValues = Arrays.asList("tasktypeid.id", "orgid.id", "billtype.id",
                "qualitysamplelibrary.checkscheme.id");
        // isCleared marks a center or user-group change. isClearLibrary marks a scheme change.
        // isClearGroup resets the user-group default after a center change. isRequiredClearState
        // empties the state filter after a pool-type change. selectCurMonthOnSearchClick narrows
        // completion time when switching to the complete pool.
        boolean isCleared = false;
        boolean isClearLibrary = false;
        boolean isClearGroup = false;
        boolean isRequiredClearState = false;
        boolean selectCurMonthOnSearchClick = false;
        String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");

        if (curCommonFilterMap != null) {
            List<Object> curFieldNames = curCommonFilterMap.get("FieldName");
            String curComFieldName = curFieldNames.get(0).toString();
            if ("sscid.id".equals(curComFieldName) || "usergroup.id".equals(curComFieldName)) {
                isCleared = true;
                if ("sscid.id".equals(curComFieldName)) {
                    isClearGroup = true;
                    // Changing the center also blanks the cached scheme id. setFilter and the
                    // library F7 then stop taking the smart-scheme path until a scheme is picked
                    // again.
                    setPageCache(somSchemeIdKey, "");
                }
            } else if ("qualitysamplelibrary.checkscheme.id".equals(curComFieldName)) {
                isClearLibrary = true;
                List<Object> curValues = curCommonFilterMap.get("Value");
                // Caches the picked scheme id as text. A value of "0" later routes setFilter,
                // reBuildCommonFilter and the library F7 to smart schemes.
                setPageCache(somSchemeIdKey, curValues.get(0).toString());
            }
            else if ("pooltype".equals(curFieldNames.get(0))) {
                isRequiredClearState = true;
                // The value is compared with equals here, so only the exact COMPLETE value turns
                // on the current-month default.
                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(curCommonFilterMap.get("Value").get(0))) {
                    selectCurMonthOnSearchClick = true;
                }
            }
        }

        ListView view = (ListView) getView();
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Values arrive grouped by source: "customfilter" for the common filter row and
        // "schemefilter" for saved schemes. Each entry holds parallel FieldName and Value lists.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        // Starts from the live entity. Any pool-type value contained in the COMPLETE value
        // switches it to the history entity.
        String billFormId = "task_task";
        if (customlist != null && customlist.size() > 0) {
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> filterMap = customlist.get(i);
                List<Object> listValue = filterMap.get("Value");
                List<Object> listFieldName = filterMap.get("FieldName");
                String fieldName = null;
                String fieldValue = null;
                String curFieldName = listFieldName.get(0).toString();
                // Walks the parallel field and value lists, copying pool type, center and user
                // group into the page cache. setFilter, permission(), the F7 filters and the
                // toolbar read those entries later.
                for (int j = 0; j < listFieldName.size(); j++) {
                    fieldName = listFieldName.get(j).toString();
                    fieldValue = listValue.get(j).toString();
                    if ("pooltype".equalsIgnoreCase(fieldName)) {
                        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(fieldValue)) {
                            billFormId = "task_taskhistory";
                        }
                        setPageCache("pooltype", fieldValue);
                    } else if ("sscid.id".equalsIgnoreCase(fieldName) || "sscid.name".equalsIgnoreCase(fieldName)) {
                        setPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID", fieldValue);
                    } else if ("usergroup.id".equals(fieldName)) {
                        String key = (String) listValue.get(0);
                        setPageCache("usergroupid", key);
                    }
                }
                // Empties dependent values. The four nullFieldValues fields are cleared after a
                // center or group change, the sample library after a center, group or scheme
                // change, and state after a pool-type change. The branches are tested in that
                // order, and the state test uses the last field name seen in the inner loop.
                if (nullFieldValues.contains(curFieldName) && isCleared) {
                    listValue.clear();
                }
                else if ("qualitysamplelibrary.id".equals(curFieldName) && (isCleared || isClearLibrary)) {
                    listValue.clear();
                } else if (isRequiredClearState && "state".equals(fieldName)) {
                    listValue.clear();
                }
            }
        }

        if (schemelist != null && schemelist.size() > 0) {
            for (int i = 0; i < schemelist.size(); i++) {
                Map<String, List<Object>> schemeMap = schemelist.get(i);
                List<Object> listValue = schemeMap.get("Value");
                List<Object> listFieldName = schemeMap.get("FieldName");
                // Saved-scheme values also drive the pool type and the entity. A blank center
                // stops the whole method with a tip, so none of the rebuild steps below run.
                if ("pooltype".equals(listFieldName.get(0))) {
                    String pooltype = listValue.get(0).toString();
                    setPageCache("pooltype", pooltype);
                    if (TaskPoolTypeEnum.COMPLETE.getValue().contains(pooltype)) {
                        billFormId = "task_taskhistory";
                    }
                } else if ("sscid.id".equals(listFieldName.get(0))) {
                    if (null == listValue.get(0) || StringUtils.isEmpty(listValue.get(0).toString())) {
                        view.showTipNotification(ResManager.loadKDString("请选择共享中心",
                                "QualityCheckManagementListPlugin_0", "ssc-task-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
        // The order matters. The common filter is rebuilt first from the fresh cache, then the
        // user-group default reads the rebuilt combo items, then the toolbar and grid follow the
        // pool type.
        reBuildCommonFilter(listFilterColumns, customlist);
        setUserGroupDefault(isClearGroup, customlist);
        handleToolBarState(view);
        switchGridBillFormID(billFormId, listFilterColumns);
        // reBuildCommonFilter has already renamed any time filter to completetime for the complete
        // pool. For example, a creation-time filter is renamed by then, and here its value becomes
        // the THISMONTH compare id.
        if (customlist != null && selectCurMonthOnSearchClick) {
            for (Map<String, List<Object>> customMap : customlist) {
                if (("completetime").equals(customMap.get("FieldName").get(0))) {
                    customMap.put("Value", Collections.singletonList(CompareTypeEnum.THISMONTH.getId()));
                }
            }
        }
    }

    /**
     * Does nothing unless the center changed. Resets the first user-group custom filter to a
     * default taken from the usergroup.name common column.
     */
    private void setUserGroupDefault(boolean isRequiredClearGroup,
        List<Map<String, List<Object>>> customlist) {
        if (!isRequiredClearGroup) {
            return;
        }
        for (Map<String, List<Object>> customMap : customlist) {
            List<Object> listValue = customMap.get("Value");
            List<Object> listFieldName = customMap.get("FieldName");
            String fieldName = (String) listFieldName.get(0);
            if (!"usergroup.id".equals(fieldName)) {
                continue;
            }
            String defaultValue = "";
            for (int k = 0; k < listFilterColumns.size(); k++) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) listFilterColumns.get(k);
                if ("usergroup.name".equals(commonFilterColumn.getFieldName())) {
                    IPageCache pageCache = getPageCache();
                    String identity = pageCache.get("identity");
                    // A sysadmin gets an empty default, clearing the group. Other users get the
                    // column's first combo item. If that column has no items the method returns
                    // and the filter keeps its old value.
                    if ("sysadmin".equals(identity)) {
                        commonFilterColumn.setDefaultValue(defaultValue);
                    } else {
                        List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                        if (comboItems == null || comboItems.size() == 0) {
                            return;
                        }
                        defaultValue = comboItems.get(0).getValue();
                        commonFilterColumn.setDefaultValue(defaultValue);
                    }

                }
            }
            // Only the first value slot is overwritten, and the loop stops after the first
            // user-group filter.
            listValue.set(0, defaultValue);
            break;
        }
    }

    /**
     * Reads the task from the history table only when the cached pool type equals COMPLETE
     * exactly. The bill id, image number and bound bill type number are taken from the first
     * returned row.
     */
    private void viewPhoto(Object selectedRowId) {
        String poolType = getPageCache("pooltype");
        boolean isHistoryTask = TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);
        DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, isHistoryTask);
        String billid = (String) ((DynamicObject) selectedRowData.get(0)).get("billid");
        String imageNumber = ((DynamicObject) selectedRowData.get(0)).getString("imagenumber");
        String billtype = ((DynamicObject) selectedRowData.get(0)).getString("billtype.bindbill.number");
        // The image viewer is opened with an edit flag of "0".
        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, getView(), isEdit);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Most items need a non-empty selection and then a permission check. Failing either shows
        // a notification and changes nothing. Refresh, Qing view and export need no selection.
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        switch (itemKey) {
            case "quality_delete":
                // Only this case and the immediate-assign case also guard against a null
                // selection. The other cases call size() directly.
                if (selectedRows == null || selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        delete();
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“删除”的权限。",
                                "QualityCheckManagementListPlugin_29", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "refresh":
                refreshBillList();
                break;

            case "quality_assignimme":
                if (selectedRows == null || selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        assign(selectedRows.getPrimaryKeyValues());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“立即分配”的权限。",
                                "QualityCheckManagementListPlugin_30", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "quality_qingviewlist":
                if (permission(itemKey)) {
                    qingView();
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“轻分析”的权限。",
                            "QualityCheckManagementListPlugin_31", "ssc-task-formplugin", new Object[0]));
                }
                break;

            // Export needs no selection. It runs the platform's export-by-selected-fields
            // operation on the list.
            case "quality_export":
                if (permission(itemKey)) {
                    this.getView().invokeOperation("exportlistbyselectfields");
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“引出”的权限。",
                            "QualityCheckManagementListPlugin_32", "ssc-task-formplugin", new Object[0]));
                }
                break;

            case "quality_returnassigntask":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        reAssign(selectedRows.getPrimaryKeyValues());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“重分配”的权限。",
                                "QualityCheckManagementListPlugin_33", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            // Viewing images requires exactly one selected row.
            case "quality_viewphoto":
                if (selectedRows.size() > 1 || selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个任务。",
                            "QualityCheckManagementListPlugin_1", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        viewPhoto(selectedRows.get(0).getPrimaryKeyValue());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“查看影像”的权限。",
                                "QualityCheckManagementListPlugin_28", "ssc-task-formplugin", new Object[0]));
                    }

                }
                break;

            case "quality_recycle":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        recycle(selectedRows.getPrimaryKeyValues());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“回收”的权限。",
                                "QualityCheckManagementListPlugin_40", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "quality_cancelrecycle":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        cancelRecycle(selectedRows.getPrimaryKeyValues());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“取消回收”的权限。",
                                "QualityCheckManagementListPlugin_41", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "quality_pause":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        qualityPause(selectedRows);
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“暂挂”的权限。",
                                "QualityCheckManagementListPlugin_43", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "quality_cancelpause":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        // Unlike pause, which refreshes in closedCallBack after its dialog, cancel
                        // pause needs no dialog, so the grid is refreshed right away.
                        qualityCancelPause(selectedRows);
                        refreshBillList();
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“取消暂挂”的权限。",
                                "QualityCheckManagementListPlugin_44", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "quality_assigntask":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin", new Object[0]));
                    break;
                } else {
                    if (permission(itemKey)) {
                        assignTask(selectedRows.getPrimaryKeyValues());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“任务分配”的权限。",
                                "QualityCheckManagementListPlugin_47", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;

            case "quality_discard":
                if (selectedRows.size() == 0) {
                    // Discard with nothing selected returns without any tip.
                    return;
                }
                if (permission(itemKey)) {
                    discardTask(selectedRows.getPrimaryKeyValues());
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“废弃”的权限。",
                            "QualityCheckManagementListPlugin_51", "ssc-task-formplugin", new Object[0]));
                }

                break;

            default:
                break;
        }
    }

    /**
     * Refused when any selected task is outside the PROCESSING pool. The ids are cached as a
     * comma-joined string for closedCallBack, and the workload form opens with callback
     * "redistributetask".
     */
    private void reAssign(Object[] selectedRowIds) {
        if (isUnHandingTask(selectedRowIds)) {
            getView().showTipNotification(ResManager.loadKDString("只有处理中环节的任务才允许重分配，请重新选择",
                            "QualityCheckManagementListPlugin_12", "ssc-task-formplugin", new Object[0]));
            return;
        }

        List<Long> taskidList = new ArrayList<>(10);
        StringBuilder sbTaskId = new StringBuilder();
        for (Object selectedRow : selectedRowIds) {
            taskidList.add((Long) selectedRow);
            // For example, ids 11 and 12 build "11,12," and the trailing comma is removed below,
            // giving "11,12".
            sbTaskId.append(selectedRow);
            sbTaskId.append(',');
        }

        // The length guard keeps deleteCharAt from failing when no ids were appended.
        if (sbTaskId.length() > 0) {
            sbTaskId.deleteCharAt(sbTaskId.length() - 1);
        }
        getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID", sbTaskId.toString());
        openRedistributeForm(taskidList, "redistributetask");
    }

    private void assignTask(Object[] selectedRowIds) {

        // Every task must be in the TO_BE_DIS pool and none may be in RECYCLE state. The
        // "distributetask" callback later moves the tasks to CHECKING and PROCESSING.
        if (isUnNeedToDoTask(selectedRowIds) || isRecycle(selectedRowIds)) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择待分配状态的质检任务进行分配。", "QualityCheckManagementListPlugin_10", "ssc-task-formplugin", new Object[0]));
            return;
        }
        List<Long> taskidList = new ArrayList<>(10);
        StringBuilder sbTaskId = new StringBuilder();
        for (Object selectedRow : selectedRowIds) {
            taskidList.add((Long) selectedRow);
            sbTaskId.append(selectedRow);
            sbTaskId.append(',');
        }
        if (sbTaskId.length() > 0) {
            sbTaskId.deleteCharAt(sbTaskId.length() - 1);
        }
        getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID", sbTaskId.toString());
        openRedistributeForm(taskidList, "distributetask");

    }

    private void discardTask(Object[] selectedRowIds) {

        // Needs every task in the TO_BE_DIS pool, but unlike assignment it allows recycled tasks.
        // The actual discard runs under callback "btndiscard" after confirmation.
        if (isUnNeedToDoTask(selectedRowIds)) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择待分配状态的质检任务进行分配。", "QualityCheckManagementListPlugin_10", "ssc-task-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("btndiscard", this);

        String strDeleteConfirmTip = ResManager.loadKDString("废弃质检任务操作不可逆，确认废弃选择的质检任务吗？",
                "QualityCheckManagementListPlugin_52", "ssc-task-formplugin", new Object[0]);
        getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBackListener);

    }

    /**
     * Opens the Qing analysis page in a new main tab. It passes the serialized general filter of
     * the current grid, the entity matching the pool type, the pool type, the user id and this
     * page id.
     */
    private void qingView() {

        BillList list = this.getControl("billlistap");
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        String pooltype = getPageCache("pooltype");
        String qFilter = getGeneralFiler(list);
        String qingbillFormID = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(pooltype)) {
            qingbillFormID = "task_taskhistory";
        }
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("billFormId", qingbillFormID);
        showParameter.setCustomParam("pooltype", pooltype);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        String pageId = this.getView().getPageId();
        showParameter.setCustomParam("pageId", pageId);
        // The new tab gets this list's own parent page id as its parent.
        FormShowParameter parent = this.getView().getFormShowParameter();
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);

    }

    private void assign(Object[] selectedRowIds) {

        // Uses the same pool and recycle checks as assignTask. After the "btnassigntask"
        // confirmation the automatic dispatcher runs instead of the workload form.
        if (isUnNeedToDoTask(selectedRowIds) || isRecycle(selectedRowIds)) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择待分配状态的质检任务进行分配。", "QualityCheckManagementListPlugin_10", "ssc-task-formplugin", new Object[0]));
            return;
        }

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("btnassigntask", this);
        String strDeleteConfirmTip = ResManager.loadKDString("立即分配将会使您选择的质检任务分配给质检员，确认要执行操作吗？",
                "QualityCheckManagementListPlugin_11", "ssc-task-formplugin", new Object[0]);
        getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBackListener);

    }

    private void delete() {

        // No state check happens before the box opens. confirmCallBack verifies the pool type only
        // after the user agrees.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteTask", this);
        String strDeleteConfirmTip = ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                "QualityCheckManagementListPlugin_8", "ssc-task-formplugin", new Object[0]);
        getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    private void recycle(Object[] selectedRowIds) {
        // Allowed only when every selected task is in CHECKING state. Otherwise a tip is shown and
        // no confirm box opens.
        if (isUnChecking(selectedRowIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择待质检状态的质检任务进行回收。",
                    "QualityCheckManagementListPlugin_36", "ssc-task-formplugin", new Object[0]));
        } else {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("btnrecycle", this);
            String strDeleteConfirmTip = ResManager.loadKDString("确认要执行回收操作吗？",
                    "QualityCheckManagementListPlugin_37", "ssc-task-formplugin", new Object[0]);
            getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    private void cancelRecycle(Object[] selectedRowIds) {
        // Allowed only when every selected task is in RECYCLE state.
        if (isUnRecycle(selectedRowIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择回收状态的质检任务取消回收。",
                    "QualityCheckManagementListPlugin_38", "ssc-task-formplugin", new Object[0]));
        } else {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("btncancelrecycle", this);
            String strDeleteConfirmTip = ResManager.loadKDString("确认要执行取消回收操作吗？",
                    "QualityCheckManagementListPlugin_39", "ssc-task-formplugin", new Object[0]);
            getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxEvent) {

        super.confirmCallBack(messageBoxEvent);

        // Every branch reads the grid's selection again at confirm time rather than the ids
        // checked before the box opened. Only a Yes result acts.
        if ("deleteTask".equalsIgnoreCase(messageBoxEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxEvent.getResult())) {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();

                List<Object> ids = new ArrayList<Object>();
                for (ListSelectedRow row : selectedRows) {
                    ids.add(row.getPrimaryKeyValue());
                }

                // Deletion is refused if any selected id is outside the TO_BE_DIS pool in either
                // the live or the history table.
                if (isExistedUnToDoTasks(ids)) {
                    getView().showTipNotification(ResManager.loadKDString("只能删除待分配状态下的质检任务！",
                            "QualityCheckManagementListPlugin_13", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                // Inside a required transaction the steps run in a fixed order. Per-library task
                // counts are read first, and the log is written next because it reads bill numbers
                // from task_task. Then the rows are deleted and the libraries are adjusted.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        if (ids.size() > 0) {
                            QFilter longNumberQfilter = new QFilter("id", "in", ids);
                            Map<Long, Integer> libIdAndTaskNum = TaskQueryServiceHelper.getQualitySampleLibraryId(ids);
                            addLog4DeletedTask(ids);
                            DeleteServiceHelper.delete("task_task", new QFilter[]{longNumberQfilter});
                            List<Long> libIdList = new ArrayList<>();
                            // Each library is adjusted by the number of its tasks counted before
                            // the delete. Its id is collected for the plan-finish-time step.
                            libIdAndTaskNum.forEach((key, value) -> {
                                QualityCheckSchemeUtil.changeQualitySampleLib(key, value.intValue());
                                libIdList.add(key);
                            });
                            setPlanFinishTimeIfNotExistTask(libIdList);
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                                    "QualityCheckManagementListPlugin_14", "ssc-task-formplugin", new Object[0]));
                            getView().invokeOperation("refresh");
                        }
                    } catch (Exception ex) {
                        // Any failure in the steps above marks the whole transaction for rollback,
                        // shows a failure notice and refreshes the list.
                        txHandle.markRollback();
                        getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                                "QualityCheckManagementListPlugin_15", "ssc-task-formplugin", new Object[0]));
                        getView().invokeOperation("refresh");
                        log.error("任务删除失败", ex);
                    }
                }
            }
        } else if ("btnassigntask".equalsIgnoreCase(messageBoxEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxEvent.getResult())) {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter filterId = new QFilter("id", "in", selectedRowIds);
                // Runs the automatic dispatcher over the selected ids. getDispatcherResult then
                // reports 2 for all assigned, 1 for partly assigned and anything else for failure.
                new TaskAutoDisTaskPro().autdoDis(filterId, DisTaskSourceEnum.AUTO_DIS_3, true);
                int count = QualityCheckSchemeUtil.getDispatcherResult(selectedRowIds);
               // The log is written whatever the dispatch outcome was.
               addLog( ResManager.loadKDString("立即分配",
                       "QualityCheckManagementListPlugin_62", "ssc-task-formplugin", new Object[0]),
                    Arrays.asList(selectedRowIds));
                if (count == 2) {
                    getView().showSuccessNotification(ResManager.loadKDString("您选择的质检任务已分配成功。",
                            "QualityCheckManagementListPlugin_16", "ssc-task-formplugin", new Object[0]));

                } else if (count == 1) {
                    getView().showTipNotification(ResManager.loadKDString("您选择的质检任务部分分配成功，可联系管理员查看原因！",
                            "QualityCheckManagementListPlugin_17", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您选择的质检任务分配失败，请确认员工在岗情况及任务分配规则。",
                            "QualityCheckManagementListPlugin_18", "ssc-task-formplugin", new Object[0]));
                }
                refreshBillList();
            }
        } else if ("btnrecycle".equalsIgnoreCase(messageBoxEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxEvent.getResult())) {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                // Recycling moves each task back to the TO_BE_DIS pool in RECYCLE state, clears
                // the handler with 0 and sets expirestate to "1". The tasks are saved as one
                // batch.
                String selectRecycleIds = "id,pooltype,state,personid,expirestate,qualitysamplelibrary";
                DynamicObject[] recycleIds = BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[]{qFilter});
                Object state = TaskStateEnum.RECYCLE.getValue();
                Object pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject lib = recycleIds[i];
                    lib.set("pooltype", pooltype);
                    lib.set("state", state);
                    lib.set("personid", 0);
                    lib.set("expirestate", "1");
                }
                SaveServiceHelper.save(recycleIds);
                // changeQualitySampleLib is called once per task with 0, so a library holding
                // three recycled tasks is refreshed three times.
                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject idData = recycleIds[i];
                    Long id = (Long) idData.get("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.changeQualitySampleLib(id, 0);
                }
                List<Object> ids = Arrays.stream(recycleIds).map(r -> r.get("id")).collect(Collectors.toList());
                addLog(ResManager.loadKDString("回收", "QualityCheckManagementListPlugin_60", "ssc-task-formplugin", new Object[0]),
                    ids);

                String msg = null;
                // The count shown is the number of loaded tasks, which can differ from the
                // selection if some ids were not found in task_task.
                msg = String.format(ResManager.loadKDString("任务回收成功%s条。", "TaskAdministrateListPlugin_35",
                    "ssc-task-formplugin", new Object[0]), recycleIds.length);

                getView().showSuccessNotification(msg, 2000);
                refreshBillList();
            }
        } else if ("btncancelrecycle".equalsIgnoreCase(messageBoxEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxEvent.getResult())) {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,qualitysamplelibrary,state";
                DynamicObject[] recycleIds = BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[]{qFilter});
                Map<Long, Long> qualityCheckSchemeIds = new HashMap<>(16);
                Map<Long, Long> smartQualityCheckSchemeIds = new HashMap<>(16);
                // Splits tasks by library type. Ordinary libraries map the task to its check
                // scheme, and smart libraries map it to its smart check scheme.
                for (int i = 0; i < recycleIds.length; i++) {
                    boolean isSmart = (boolean) recycleIds[i].get("qualitysamplelibrary.issmart");
                    if (!isSmart) {
                        Long taskId = (Long) recycleIds[i].get("id");
                        Long qualityCheckSchemeId = (Long) recycleIds[i].get("qualitysamplelibrary.checkscheme.id");
                        qualityCheckSchemeIds.put(taskId, qualityCheckSchemeId);
                    } else {
                        Long taskId = (Long) recycleIds[i].get("id");
                        Long qualityCheckSchemeId = (Long) recycleIds[i].get("qualitysamplelibrary.smartcheckscheme.id");
                        smartQualityCheckSchemeIds.put(taskId, qualityCheckSchemeId);
                    }
                }
                Set<Object> ids = new HashSet<>(recycleIds.length);
                int successCount = 0;
                // Each task and its scheme are loaded and saved one by one. A dismethod of "0"
                // sets TO_BE_MANUAL_DIS and "1" sets TO_BE_DIS. Any other value leaves the state
                // unchanged but still saves and counts as a success.
                for (Map.Entry<Long, Long> entry : qualityCheckSchemeIds.entrySet()) {
                    Long value = entry.getValue();
                    QFilter filter = new QFilter("id", "=", value);
                    String disMethods = "id,dismethod";
                    DynamicObject[] idDisMethod = BusinessDataServiceHelper.load("task_qualitycheckscheme", disMethods,
                            new QFilter[]{filter});
                    String disMethod = (String) idDisMethod[0].get("dismethod");
                    Long key = entry.getKey();
                    QFilter qfilter = new QFilter("id", "=", key);
                    String state = "id,state";
                    DynamicObject[] idStates = BusinessDataServiceHelper.load("task_task", state, new QFilter[]{qfilter});
                    if (disMethod.equals("0")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
                    } else if (disMethod.equals("1")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_DIS.getValue());
                    }
                    SaveServiceHelper.save(idStates);
                    ids.add(key);
                    successCount++;
                }
                // Does the same for smart schemes, reading dismethod from task_smartcheckscheme
                // instead.
                Iterator<Map.Entry<Long, Long>> it = smartQualityCheckSchemeIds.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, Long> entry = it.next();
                    Long value = entry.getValue();
                    QFilter filter = new QFilter("id", "=", value);
                    String disMethods = "id,dismethod";
                    DynamicObject[] idDisMethod = BusinessDataServiceHelper.load("task_smartcheckscheme", disMethods,
                            new QFilter[]{filter});
                    String disMethod = (String) idDisMethod[0].get("dismethod");
                    Long key = entry.getKey();
                    QFilter qfilter = new QFilter("id", "=", key);
                    String state = "id,state";
                    DynamicObject[] idStates = BusinessDataServiceHelper.load("task_task", state, new QFilter[]{qfilter});
                    if (disMethod.equals("0")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
                    } else if (disMethod.equals("1")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_DIS.getValue());
                    }
                    SaveServiceHelper.save(idStates);
                    ids.add(key);
                    successCount++;
                }

                // Refreshes the sample libraries once per task, as recycling does.
                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject idData = recycleIds[i];
                    Long id = (Long) idData.get("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.changeQualitySampleLib(id, 0);
                }
                // Logs the ids that passed through either loop. The success count equals the
                // number of tasks mapped in the two maps.
                addLog(ResManager.loadKDString("取消回收", "QualityCheckManagementListPlugin_59",
                    "ssc-task-formplugin", new Object[0]), new ArrayList<Object>(ids));

                String msg = null;
                msg = String.format(ResManager.loadKDString("取消回收成功%s条。", "QualityCheckManagementListPlugin_42",
                    "ssc-task-formplugin", new Object[0]), successCount);

                getView().showSuccessNotification(msg, 2000);
                refreshBillList();
            }
        } else if ("btndiscard".equalsIgnoreCase(messageBoxEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxEvent.getResult())) {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,pooltype,state,qualitysamplelibrary";
                DynamicObject[] discardTasks = BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[]{qFilter});
                Object state = TaskStateEnum.DISCARD.getValue();
                Object poolType = TaskPoolTypeEnum.COMPLETE.getValue();
                // Only sets the fields in memory. Saving happens inside the new transaction below,
                // so a failure there leaves the tasks unsaved.
                for (int i = 0; i < discardTasks.length; i++) {
                    DynamicObject task = discardTasks[i];
                    task.set("pooltype", poolType);
                    task.set("state", state);
                }
                // A new transaction named for this operation wraps the save, the log, the history
                // copies and the library updates.
                try (TXHandle txHandle = TX.requiresNew("som_do_qualitymanagement_discard")) {
                    try {
                        SaveServiceHelper.save(discardTasks);
                        addLog(ResManager.loadKDString("废弃", "QualityCheckManagementListPlugin_57", "ssc-task-formplugin",
                            new Object[0]), Arrays.stream(discardTasks).map(d -> d.get("id")).collect(Collectors.toList()));
                        for (DynamicObject discardId : discardTasks) {
                            QualityTaskHelper.saveQualityHistoryTask(discardId.getLong("id"));
                        }
                        // Counts discarded tasks per library. For example, three tasks from
                        // library A and one from library B give {A=3, B=1}.
                        Map<Long, Integer> libTasks = new HashMap<>();
                        for (int i = 0; i < discardTasks.length; i++) {
                            DynamicObject idData = discardTasks[i];
                            Long id = (Long) idData.get("qualitysamplelibrary.id");
                            libTasks.compute(id, (k, v) -> v == null ? 1 : v + 1);
                        }

                        libTasks.forEach((lib, addNum) -> {
                            Map<String, Object> changeData = new HashMap<>(3);
                            changeData.put("addnum", addNum);

                            // A library that is now complete gets the current time as completion
                            // time and state "4". Otherwise its state is recomputed, and its
                            // expire state is recomputed in both cases.
                            if (QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(lib)) {
                                changeData.put("checkcompletetime", new Date());
                                changeData.put("state", "4");
                            } else {
                                changeData.put("state", QualityCheckSchemeUtil.getLibState(lib));
                            }
                            changeData.put("expirestate", QualityCheckSchemeUtil.getLibExpireState(lib));
                            QualityCheckSchemeUtil.changeQualitySampleLib(lib.longValue(), changeData);
                        });

                    } catch (Exception ex) {
                        txHandle.markRollback();
                        getView().showErrorNotification(
                                ResManager.loadKDString("废弃失败。", "QualityCheckManagementListPlugin_54", "ssc-task-formplugin", new Object[0]));
                        log.error("废弃失败。", ex);
                        // Returns before the success message and refresh, so after a rollback the
                        // grid keeps its selection.
                        return;
                    }
                }
                String msg = String.format(ResManager.loadKDString("任务废弃成功%s条。", "QualityCheckManagementListPlugin_53",
                        "ssc-task-formplugin", new Object[0]), discardTasks.length);
                getView().showSuccessNotification(msg);
                refreshBillList();
            }
        }
    }

    private void addLog4DeletedTask(List<Object> deletedTaskIds) {
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        // Uses a single space when the form has no app number or the app is unknown.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String entityId = view.getEntityId();
        String opName = ResManager.loadKDString("删除任务", "QualityCheckManagementListPlugin_55", "ssc-task-formplugin",
                new Object[0]);

        // Bill numbers must be read before the rows are deleted, which is why confirmCallBack
        // calls this method before DeleteServiceHelper.
        Map<Long, String> taskBillNumMap = getTaskBillNumMap(deletedTaskIds);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(deletedTaskIds.size());
        for (Object taskId : deletedTaskIds) {
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID(appId);
            appLogInfo.setBizObjID(entityId);
            appLogInfo.setOpName(opName);
            // One entry per requested id. An id with no loaded bill number is formatted with the
            // text "null".
            appLogInfo.setOpDescription(
                    String.format(
                            ResManager.loadKDString("任务单据编号%s，删除成功", "TaskAdministrateListPlugin_86", "ssc-task-formplugin",
                                    new Object[0]), taskBillNumMap.get(taskId)));
            appLogInfoList.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    private Map<Long, String> getTaskBillNumMap(List<Object> taskIds) {
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billnumber";
        DynamicObject[] taskList = BusinessDataServiceHelper
                .load("task_task", selector, filter.toArray());
        // Ids not found in task_task are missing from the map. Ids are primary keys, so toMap
        // never sees a duplicate key.
        return Arrays.stream(taskList).collect(
                Collectors.toMap(dyo -> dyo.getLong("id"),
                        dyo -> dyo.getString("billnumber")));
    }

    /**
     * For each library with no undistributed tasks left, finds the latest receive time across its
     * processing live tasks and its completed history tasks. That time is then fed into the
     * scheme's plan-finish calculation.
     */
    private void setPlanFinishTimeIfNotExistTask(List<Long> libIdList) {
        HashMap<Long, Date> receiveTimeMap = new HashMap<>();
        for (Long libId : libIdList) {
            QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
            QFilter filterProcess = new QFilter("pooltype", "=",
                    TaskPoolTypeEnum.TO_BE_DIS.getValue());
            // Libraries that still hold TO_BE_DIS tasks keep their current plan finish time.
            if (QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId, filterProcess}))
                continue;

            QFilter filterTask = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
            QFilter filterTaskHistory = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());

            DynamicObjectCollection taskList = QueryServiceHelper.query("task_task",
                    "id,receivetime,qualitysamplelibrary", new QFilter[]{filterLibId, filterTask});
            DynamicObjectCollection taskHistoryList = QueryServiceHelper.query("task_taskhistory",
                    "id,receivetime,qualitysamplelibrary", new QFilter[]{filterLibId, filterTaskHistory});

            // A library none of whose tasks were received gets no entry, so its plan finish time
            // is not updated.
            if (taskList.isEmpty() && taskHistoryList.isEmpty())
                continue;
            // Keeps the maximum. For example, receive times t1 < t3 in the live table and t2 in
            // the history table leave t3 for that library.
            for (DynamicObject dynamicObject : taskList) {
                if (receiveTimeMap.get(libId) == null) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                } else if (receiveTimeMap.get(libId).compareTo(dynamicObject.getDate("receivetime")) < 0) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                }
            }
            for (DynamicObject dynamicObject : taskHistoryList) {
                if (receiveTimeMap.get(libId) == null) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                } else if (receiveTimeMap.get(libId).compareTo(dynamicObject.getDate("receivetime")) < 0) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                }
            }
        }

        for (Map.Entry<Long, Date> entry : receiveTimeMap.entrySet()) {
            DynamicObject checkScheme = QualityCheckSchemeUtil
                    .getQualityCheckScheme(Long.parseLong(entry.getKey() + ""));
            Date planFinishTime = QualityCheckSchemeUtil.getPlanFinishTime(checkScheme, entry.getValue());
            // A fresh object carrying only the id and planFinishTime is passed to
            // SaveServiceHelper.update.
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", entry.getKey());
            dyo.set("planFinishTime", planFinishTime);
            SaveServiceHelper.update(new DynamicObject[]{dyo});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return value, such as a dialog closed without a choice, ends the handling here.
        if (returnData == null) {
            return;
        }

        if ("redistributetask".equalsIgnoreCase(actionId) || "distributetask".equalsIgnoreCase(actionId)) {

            boolean isReDis = "redistributetask".equalsIgnoreCase(actionId);

            try {
                // Reads the comma-joined ids that reAssign or assignTask cached just before
                // opening the workload form.
                String taskIdStr = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID");
                String[] taskIds = StringUtils.split(taskIdStr, ",");
                Set<Long> taskIdSet = new HashSet<Long>(16);
                for (String taskId : taskIds) {
                    taskIdSet.add(Long.valueOf(taskId));
                }
                QFilter filterId = new QFilter("id", "in", taskIdSet);
                DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task",
                        "id,personid,usergroup,orignalperson,receivetime,state,reformperson,matchrule,pooltype,qualitysamplelibrary.id",
                        new QFilter[]{filterId});

                if (tasks == null || tasks.length == 0) {
                    if (isReDis) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("您选择的质检任务重分配失败，原因：未获取到您选择质检任务信息！",
                                        "QualityCheckManagementListPlugin_19", "ssc-task-formplugin", new Object[0]));
                    } else {
                        getView().showErrorNotification(
                                ResManager.loadKDString("您选择的质检任务任务分配失败，原因：未获取到您选择质检任务信息。",
                                        "QualityCheckManagementListPlugin_48", "ssc-task-formplugin", new Object[0]));
                    }
                    return;
                }

                // The operation log is written before the tasks are saved.
                if (isReDis) {
                    addLog(ResManager.loadKDString("重分配", "QualityCheckManagementListPlugin_58", "ssc-task-formplugin",
                                    new Object[0]),
                        Arrays.stream(tasks).map(t -> t.get("id")).collect(Collectors.toList()));
                } else {
                    addLog( ResManager.loadKDString("任务分配",
                            "QualityCheckManagementListPlugin_61", "ssc-task-formplugin", new Object[0]),
                            Arrays.stream(tasks).map(t -> t.get("id")).collect(Collectors.toList()));
                }

                // the return value has the form "<personId>_<userGroupId>"
                for (DynamicObject item : tasks) {
                    // splits[0] is the chosen person and splits[1] the user group. A value without
                    // an underscore throws here and is caught by the handler below.
                    String[] splits = ((String) returnData).split("_");
                    item.set("personid", splits[0]);
                    // A task in rectification, paused or not, stores the person as the rectifier.
                    // Any other task stores the person as the original handler.
                    String taskState = item.getString("state");
                    if (taskState.equals(TaskStateEnum.RECTIFYING.getValue())
                            || taskState.equals(TaskStateEnum.PAUSE_RECTIFYING.getValue())) {
                        item.set("reformperson", splits[0]);
                    } else {
                        item.set("orignalperson", splits[0]);
                    }
                    item.set("usergroup", splits[1]);
                    item.set("receivetime", new Date());
                    item.set("matchrule", 0L);
                    // Only first assignment moves the task to CHECKING in the PROCESSING pool.
                    // Reassignment keeps the current state and pool.
                    if (!isReDis) {
                        item.set("state", TaskStateEnum.CHECKING.getValue());
                        item.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }
                SaveServiceHelper.save(tasks);
                // Library id 0 is skipped, and each distinct library is refreshed once.
                Set<Long> libs = Arrays.stream(tasks).filter(t -> t.getLong("qualitysamplelibrary.id") != 0)
                        .map(t -> t.getLong("qualitysamplelibrary.id")).collect(Collectors.toSet());
                libs.forEach(lib -> QualityCheckSchemeUtil.changeQualitySampleLib(lib, 0));
                if (isReDis) {
                    getView().showSuccessNotification(
                            ResManager.loadKDString("您选择的质检任务重分配成功。", "QualityCheckManagementListPlugin_20", "ssc-task-formplugin", new Object[0]),
                            3000);
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("您选择的质检任务任务分配成功。",
                            "QualityCheckManagementListPlugin_49", "ssc-task-formplugin", new Object[0]), 3000);
                }

                refreshBillList();

            } catch (Exception exp) {
                // No transaction wraps this block. Any exception shows a failure notice and
                // refreshes through the refresh operation.
                if (isReDis) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("质检任务重分配失败！", "QualityCheckManagementListPlugin_21", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("质检任务任务分配失败。",
                            "QualityCheckManagementListPlugin_50", "ssc-task-formplugin", new Object[0]));
                }
                getView().invokeOperation("refresh");
            }
        } else if ("action_quality_pause".equals(actionId)) {
            // The pause dialog's return map is handed to the helper, and the grid is refreshed
            // afterwards.
            QualityApprovalPendingHelper.qualityPauseAction(getView(), (Map) returnData);
            refreshBillList();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Triggers the one-time filter rebuild in filterContainerInit.
        isFirstInitialForCommonFilter = true;
        Map<String, Object> params = getCustomParams();
        String billformid = params.get("billformid") == null ? null :  (String) params.get("billformid");
        List poolTypeList = params.get("pooltype") == null ? null : (List) params.get("pooltype");

        // The first element of the "pooltype" custom parameter becomes the cached pool type.
        // Without one, the list starts in the TO_BE_DIS pool.
        if (poolTypeList != null && poolTypeList.size() > 0) {
            setPageCache("pooltype", (String) poolTypeList.get(0));
        } else {
            setPageCache("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        }

        // A "task_taskhistory" bill form parameter gets the read-only toolbar. Any other value
        // gets the toolbar chosen by pool type.
        if ("task_taskhistory".equalsIgnoreCase(billformid)) {
            handleToolBarStateFromTaskHistory(this.getView());
        } else {
            handleToolBarState(this.getView());
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        // Cancels the platform's default link handling. Only the subject link opens something.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        IFormView view = getView();

        String fieldName = args.getFieldName();
        if ("subject".equals(fieldName)) {
            BillList billList = view.getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            if (row == null) {
                view.showTipNotification(ResManager.loadKDString("请选择您要查看的质检任务。",
                        "QualityCheckManagementListPlugin_22", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Opens the quality-check page for the focused row. It is marked as a history task
            // when the cached pool type equals COMPLETE exactly.
            Long taskId = Long.valueOf(row.getPrimaryKeyValue() + "");

            String poolType = getPageCache("pooltype");
            boolean isHisTask = TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);
            TaskApprevalHelper.showFormToQualityCheck(view, taskId, isHisTask, null,
                    TaskApprovePageInvokerEnum.QUALITY_CHECK_MANAGE_LIST.getValue(), false);
        }
    }

    private void removeFilterForCheck(List<FilterColumn> filterColumns, List<String> needRemoveColumnNameList) {
        // Removes the named columns from the given list in place.
        filterColumns.removeIf(p -> needRemoveColumnNameList.contains(p.getFieldName()));
    }

    private String getPageCache(String key) {
        // Returns null when the key was never cached.
        return getPageCache().get(key);
    }

    private void setPageCache(String key, String value) {
        getPageCache().put(key, value);
    }

    private void refreshBillList() {
        BillList list = this.getControl("billlistap");
        // Clears the selection first, so the next toolbar action cannot reuse ids from rows that
        // changed.
        list.clearSelection();
        list.refresh();
    }

    private String getGeneralFiler(BillList list) {
        List<QFilter> generalfilter = list.generalFilterParameter().getQFilters();
        // Starts from an always-true "1 = 1" condition, so an empty general filter still
        // serializes to a valid filter. Every general filter is ANDed onto it.
        QFilter generalqf = new QFilter("1", "=", 1);
        for (QFilter f : generalfilter) {
            generalqf = generalqf.and(f);
        }
        String qFilter = generalqf.toSerializedString();
        return qFilter;
    }

    private void switchGridBillFormID(String localBillFormId, List<FilterColumn> listFilter) {
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(localBillFormId);
        // The entity id is blanked here and set again by setMetaData from the target form's list
        // metadata.
        billList.setEntityId("");
        billList.setOrderBy("taskcreatetime desc,receivetime desc, qualitychecktime desc");
        setMetaData(localBillFormId);
        Map<String, List<String>> entryFields = new HashMap<>(1);
        // The four expense fields belong to the "billinfoentry" entry. SwitchBillListEntryEntity
        // uses this map to repoint the filter and list columns at the new entity.
        entryFields.put("billinfoentry", Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        switchEntryEntity.setFilterColumns(fastFilterColumns, listFilterColumns, schemeFilterColumns);
        switchEntryEntity.setListColumns(listColumns);
        switchEntryEntity.switchAction(billList);
        // Runs last because it changes visibility on the columns that setMetaData has just
        // rebuilt.
        rebuildGridColumn();

    }

    private void setMetaData(String billFormId) {
        BillList billList = this.getControl("billlistap");
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        // Copies page rows, entity id and list items from the target form's cached list metadata.
        // A stored "qualitytask-admin" page-row count then overrides the metadata value.
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);
            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());

            ListUserConfig userConfig = ListUserConfig.retrieve("qualitytask-admin");
            if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }
        }

        // Builds fresh column arguments for the reconfigured grid and keeps their column list for
        // beforeCreateListColumns and setColumnVisable.
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        this.listColumns = beforeCreateListColumnsArgs.getListColumns();
    }

    private void handleToolBarStateFromTaskHistory(IFormView view) {
        List<String> hideButtons = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more", "admin_repulse", "admin_viewphoto", "admin_pause",
                "admin_redistribution", "admin_qingviewlist", "admin_assigntask", "admin_modifypriority",
                "admin_viewflowchart", "admin_back", "admin_cancleback", "admin_more", "maintenance",
                "identifyinginvoice", "quality_returnassigntask", "quality_delete", "quality_assignimme",
                "quality_assigntask", "checkvoucherbtn", "quality_recycle", "quality_cancelrecycle", "removemutexcache",
                "admin_checkvoucher", "quality_pause", "quality_cancelpause", "recalctime", "quality_discard",
                "btncirculation", "circulatelog");

        // The history toolbar leaves only image viewing, Qing analysis and export visible.
        List<String> showButtons = Arrays.asList("quality_viewphoto", "quality_qingviewlist", "quality_export");
        view.setVisible(false, hideButtons.toArray(new String[30]));
        view.setVisible(true, showButtons.toArray(new String[5]));
    }

    private void handleToolBarState(IFormView view) {
        String poolType = getPageCache("pooltype");
        // An empty pool type is treated like the TO_BE_DIS pool.
        if (StringUtils.isEmpty(poolType) || TaskPoolTypeEnum.TO_BE_DIS.getValue().equalsIgnoreCase(poolType)) {
            setUndistributedState(view);
        } else {
            setDistributedState(view, poolType);
        }
    }

    private void setUndistributedState(IFormView view) {
        List<String> hideButtons = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more", "admin_repulse", "admin_viewphoto", "admin_pause",
                "admin_redistribution", "admin_qingviewlist", "admin_assigntask", "admin_modifypriority",
                "admin_viewflowchart", "admin_back", "admin_cancleback", "admin_more", "maintenance",
                "identifyinginvoice", "quality_returnassigntask", "checkvoucherbtn", "quality_recycle",
                "removemutexcache", "admin_checkvoucher", "quality_pause", "quality_cancelpause", "recalctime",
                "btncirculation", "circulatelog");
        // The undistributed pool shows discard, delete, both assign actions, cancel recycle and
        // the three read-only actions. Recycle, pause and reassign stay hidden.
        List<String> showButtons = Arrays.asList("quality_discard", "quality_delete", "quality_assignimme", "quality_assigntask",
                "quality_viewphoto", "quality_qingviewlist", "quality_export", "quality_cancelrecycle");

        view.setVisible(false, hideButtons.toArray(new String[29]));
        view.setVisible(true, showButtons.toArray(new String[7]));
    }

    private void setDistributedState(IFormView view, String poolType) {
        List<String> hideButtons = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more", "admin_repulse", "admin_viewphoto", "admin_pause",
                "admin_redistribution", "admin_qingviewlist", "admin_assigntask", "admin_modifypriority",
                "admin_viewflowchart", "admin_back", "admin_cancleback", "admin_more", "maintenance",
                "identifyinginvoice", "quality_returnassigntask", "quality_delete", "quality_assignimme",
                "quality_assigntask", "checkvoucherbtn", "quality_cancelrecycle", "removemutexcache",
                "admin_checkvoucher", "recalctime", "quality_discard", "btncirculation", "circulatelog");
        List<String> showButton = Arrays.asList("quality_viewphoto", "quality_qingviewlist", "quality_export");

        view.setVisible(false, hideButtons.toArray(new String[29]));
        view.setVisible(true, showButton.toArray(new String[5]));

        // Only the PROCESSING pool shows reassign, recycle, pause and cancel pause. For other
        // pools, such as COMPLETE, they are hidden.
        if (TaskPoolTypeEnum.PROCESSING.getValue().equalsIgnoreCase(poolType)) {
            view.setVisible(true, "quality_returnassigntask");
            view.setVisible(true, "quality_recycle");
            view.setVisible(true, "quality_pause", "quality_cancelpause");
        } else {
            view.setVisible(false, "quality_returnassigntask");
            view.setVisible(false, "quality_recycle");
            view.setVisible(false, "quality_pause", "quality_cancelpause");
        }
    }

    /**
     * True when any of the given ids is a live task outside the TO_BE_DIS pool. Ids not present in
     * task_task are ignored.
     */
    private boolean isUnNeedToDoTask(Object ids) {
        ORM orm = ORM.create();
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        return orm.exists("task_task", new QFilter[]{filterId, filterPoolType});
    }

    /**
     * True when any of the given ids is a live task outside the PROCESSING pool.
     */
    private boolean isUnHandingTask(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.PROCESSING.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterPoolType});
    }

    /**
     * True when any of the given ids is a live task not in CHECKING state.
     */
    private boolean isUnChecking(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterState = new QFilter("state", "!=", TaskStateEnum.CHECKING.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterState});
    }

    /**
     * True when any of the given ids is a live task not in RECYCLE state.
     */
    private boolean isUnRecycle(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterState = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterState});
    }

    /**
     * True when any of the given ids is a live task in RECYCLE state.
     */
    private boolean isRecycle(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterState = new QFilter("state", "=", TaskStateEnum.RECYCLE.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterState});
    }

    private Map<String, Object> getCustomParams() {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        return paramMap;
    }

    /**
     * Checks the live table first and then the history table with the same conditions. It is true
     * if either holds a task outside the TO_BE_DIS pool.
     */
    private boolean isExistedUnToDoTasks(List<Object> ids) {
        QFilter filterIds = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype",
                "!=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        if (QueryServiceHelper.exists("task_task", new QFilter[]{filterIds, filterPoolType})) {
            return true;
        }
        return  QueryServiceHelper.exists("task_taskhistory",
                new QFilter[]{filterIds, filterPoolType});
    }

    private void reBuildCommonFilter(List<FilterColumn> listFilter, List<Map<String, List<Object>>> customlist) {
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // The library column's nested filter columns are cleared on every rebuild before any
            // options are added back.
            if (columnName.equals(qualityLibraryFilter)) {
                filterColumn.getFilterColumns().clear();
            }
            // Columns in the factory's quality-list field set get their options from a
            // field-specific filter service. That service gets the column, page cache, view and
            // filter container.
            if (TaskCommonFilterFactory.getQualityListFieldSet().contains(columnName)) {
                TaskCommonFilterService service = TaskCommonFilterFactory.getFilterService(columnName);
                CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, getPageCache(),this.getView(), (FilterContainer) getControl("filtercontainerap"));
                service.invokeQualityList(commonFilterDTO);
            }
            String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
            if (columnName.equals(qualityCheckFilter) && StringUtils.isNotBlank(sscId)) {
                CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, Long.parseLong(sscId));
            }
            String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
            String schemeId = getPageCache(somSchemeIdKey);
            // The library column gets smart libraries only when a center is cached. Scheme "0"
            // appends them to the existing items, an empty scheme copies the items into a new list
            // first, and any other scheme adds none.
            if (columnName.equals(qualityLibraryFilter) && StringUtils.isNotBlank(sscId)) {
                if ("0".equals(schemeId)) {
                    createSmartLibraryFilter(commonFilterColumn, Long.parseLong(sscId));
                    // The "0" marker is stored again, so the cached scheme keeps its smart choice
                    // across rebuilds.
                    setPageCache(somSchemeIdKey, "0");
                } else if (StringUtils.isEmpty(schemeId)){
                    createSmartLibraryFilter2(commonFilterColumn, Long.parseLong(sscId));
                }
            }
        }
        // Drops the time filters that do not fit the cached pool type. The custom-list sync then
        // runs only when search values were passed in.
        removeFilterColsByPoolType();
        if (null != customlist) {
            setTimeFilterColsByPoolType(listFilter, customlist);
        }
    }

    /**
     * Adds one combo item per smart library of the center, labelled with the library number and
     * valued with its id, straight into the column's current item list.
     */
    private void createSmartLibraryFilter(CommonFilterColumn filterColumn, Long sscId) {
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "=", sscId);
        filters.and(new QFilter("issmart", "=", "1"));
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary",
                "id,number,name", new QFilter[]{filters});
        if (!sampleLibraries.isEmpty()) {
            List<ComboItem> hadComboItems = filterColumn.getComboItems();
            sampleLibraries.forEach(lib -> hadComboItems
                    .add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
        }
    }

    private void createSmartLibraryFilter2(CommonFilterColumn filterColumn, Long sscId) {
        List<ComboItem> hadComboItems = filterColumn.getComboItems();
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "=", sscId);
        filters.and(new QFilter("issmart", "=", "1"));
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary",
                "id,number,name", new QFilter[]{filters});
        if (!sampleLibraries.isEmpty()) {
            // Builds a new list of the existing items plus the smart libraries and sets it on the
            // column. The column's previous list object is left unchanged.
            List<ComboItem> comboItems = new ArrayList<>(10);
            comboItems.addAll(hadComboItems);
            sampleLibraries.forEach(lib -> comboItems
                    .add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
            filterColumn.setComboItems(comboItems);
        }
    }

    private void removeFilterColsByPoolType() {
        String poolType = getPageCache("pooltype");
        Set<String> needRemoveCols = new HashSet<>(4);
        // Only a pooltype column triggers the removal. Each pool keeps one time filter: TO_BE_DIS
        // keeps creation time, PROCESSING keeps receive time and COMPLETE keeps completion time.
        for (int i = 0, size = listFilterColumns.size(); i < size; i++) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) listFilterColumns.get(i);
            if (filterColumn.getFieldName().equals("pooltype")) {
                if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                    needRemoveCols.add("receivetime");
                    needRemoveCols.add("completetime");
                } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
                    needRemoveCols.add("taskcreatetime");
                    needRemoveCols.add("completetime");
                } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                    needRemoveCols.add("taskcreatetime");
                    needRemoveCols.add("receivetime");
                }
                break;
            }
        }
        if (!needRemoveCols.isEmpty()) {
            listFilterColumns.removeIf(o -> needRemoveCols.contains(o.getFieldName()));
        }
    }

    private void setTimeFilterColsByPoolType(List<FilterColumn> listFilter,
            List<Map<String, List<Object>>> customlist) {
        Set<String> timeFieldSet = TaskCommonFilterFactory.getQuaAdminTimeFieldSet();
        String pooltype = getPageCache("pooltype");
        // An empty cached pool type is treated as TO_BE_DIS, whose time field is creation time.
        if (StringUtils.isEmpty(pooltype)) {
            pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        // Defaults to creation time and switches to receive time for PROCESSING or completion time
        // for COMPLETE.
        String timeFieldName = "taskcreatetime";
        TaskPoolTypeEnum poolTypeEnum = TaskPoolTypeEnum.getTaskPoolType(pooltype);
        switch (poolTypeEnum) {
            case PROCESSING:
                timeFieldName = "receivetime";
                break;
            case COMPLETE:
                timeFieldName = "completetime";
                break;
            default:
                break;
        }
        // For every time column in the factory's set, each custom filter on any of the three time
        // fields takes that column's default values. Its field name is then renamed to the pool's
        // time field.
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (!timeFieldSet.contains(columnName)) {
                continue;
            }
            for (Map<String, List<Object>> customMap : customlist) {
                List<Object> listValue = customMap.get("Value");
                List<Object> listFieldName = customMap.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if ("taskcreatetime".equals(listFieldName.get(j))
                            || "receivetime".equals(listFieldName.get(j))
                            || "completetime".equals(listFieldName.get(j))) {
                        // For example, in the PROCESSING pool a creation-time custom filter
                        // becomes a receive-time filter with the same values.
                        commonFilterColumn.setDefaultValues(listValue);
                        listFieldName.set(j, timeFieldName);
                    }
                }
            }
        }
    }

    private void rebuildGridColumn() {
        String poolType = getPageCache("pooltype");
        setColumnVisable(listColumns, poolType);
    }

    private void setColumnVisable(List<IListColumn> listColumns, String poolType) {
        List<String> needShowFields = Arrays.asList("fseq", "qualitysamplelibrary.number", "subject",
                "billtype.name", "createtime", "receivetime", "qualitychecktime",
                "completetime", "expirestate", "qualityresult", "qualitystate", "state", "autoprocessforcheck",
                "billnumber", "creator.number");
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and its
        // remove calls below would throw.
        needShowFields = new ArrayList<>(needShowFields);
        boolean flag = false;
        // Without a pool type all fifteen fields stay visible. Pools other than COMPLETE drop
        // completion time, and TO_BE_DIS also drops receive time, check time, expire state and
        // result, and sets the flag.
        if (StringUtils.isNotEmpty(poolType)) {
            if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                needShowFields.remove("completetime");
            }
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                needShowFields.remove("receivetime");
                needShowFields.remove("qualitychecktime");
                needShowFields.remove("expirestate");
                needShowFields.remove("qualityresult");
                flag = true;
            }
        }
        for (IListColumn iListColumn : listColumns) {

            // A merged column is hidden as a whole when it contains the current handler. In the
            // undistributed pool it is also hidden when it contains the original handler.
            if (iListColumn instanceof MergeListColumn) {
                List<Control> listColumnsMerges = ((MergeListColumn) iListColumn).getItems();
                for (Control listMergeColumn : listColumnsMerges) {
                    IListColumn listColumn = (IListColumn) listMergeColumn;
                    String key = listColumn.getListFieldKey();

                    if ("personid.name".equalsIgnoreCase(key)) {
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    } else if (("orignalperson.name").equalsIgnoreCase(key) && flag) {
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                }
                continue;
            } else if (iListColumn instanceof DynamicTextListColumn) {
                continue;
            }

            ListColumn listcolumn = (ListColumn) iListColumn;
            String key = listcolumn.getListFieldKey();
            if (needShowFields != null && needShowFields.contains(key)) {
                listcolumn.setVisible(ListColumnDisplay.show.getValue());
            } else {
                listcolumn.setVisible(ListColumnDisplay.hide.getValue());
            }
            // The subject column is made a hyperlink, which billListHyperLinkClick turns into
            // opening the quality-check page.
            if ("subject".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    /**
     * Gathers dispatch parameters for each task: type and bill type, organization and center. They
     * come from the task itself, or from its source history task when the scheme rules say so. The
     * workload form then opens in a modal with the given close callback id.
     */
    private void openRedistributeForm(List<Long> taskidList, String closeCallBackId) {
        List<String> tTypeBTypeList = new ArrayList<>();
        List<String> orgIDList = new ArrayList<>();
        List<String> sscList = new ArrayList<>();

        Set<Long> userGroupSet = new HashSet<>(8);

        ORM orm = ORM.create();
        String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";

        // Queries the tasks in batches of at most RUNPAGESIZE ids, and looks up the scheme of each
        // batch's libraries in one call.
        List<List<Long>> taskIdListList = splitTaskIdList(taskidList);
        boolean isRectification = false;
        for (List<Long> taskIdList : taskIdListList) {
            QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
            DynamicObjectCollection taskObjects = orm.query("task_task",
                    "id,tasktypeid,billtype,state,orgid,sscid, autoprocess, sourcetaskid,autoprocessforcheck,qualitysamplelibrary,usergroup", new QFilter[] {taskIdFilter});
            Set<Long> libIdSet =
                    taskObjects.stream().map(dy -> dy.getLong("qualitysamplelibrary")).collect(Collectors.toSet());
            String approvalType = null;
            String dislueType = null;
            String tTypeBType = null;
            boolean autoprocess = false;
            boolean quaCheckDisRule = false;

            Map<Long, DynamicObject> libMapSchemeObject = QualityCheckSchemeUtil.getLibMapSchemeObject(libIdSet);
            for (DynamicObject taskRow : taskObjects) {
                Long libId = taskRow.getLong("qualitysamplelibrary");
                String state = taskRow.getString("state");
                // The user group is collected before the scheme check, so tasks without a scheme
                // still count toward the group check below.
                userGroupSet.add(taskRow.getLong("usergroup"));
                DynamicObject dyScheme = libMapSchemeObject.get(libId);
                // A task whose library has no scheme adds nothing to the parameter lists.
                if (dyScheme == null) {
                    continue;
                }
                approvalType = dyScheme.getString("isautoprocess");
                dislueType = dyScheme.getString("disrule");
                autoprocess = taskRow.getBoolean("autoprocess");
                quaCheckDisRule = isQualityCheckDisRule(approvalType, dislueType, autoprocess, state);
                // For example, task type 5 and bill type 7 yield the entry "5,7". The three lists
                // grow in step, one entry per task.
                if (quaCheckDisRule) {
                    tTypeBType = taskRow.getString("tasktypeid") + ","
                            + taskRow.getString("billtype");
                    tTypeBTypeList.add(tTypeBType);
                    orgIDList.add(taskRow.getString("orgid"));
                    sscList.add(taskRow.getString("sscid"));
                } else {
                    // rectification tasks are distributed by the data of their source history task
                    Long sourcetaskid = taskRow.getLong("sourcetaskid");
                    QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                    DynamicObject taskHistory =
                            orm.queryOne("task_taskhistory", selectFields, new QFilter[] {filterHistoryTaskId});

                    tTypeBType = taskHistory.getString("tasktypeid") + ","
                            + taskHistory.getString("billtype");
                    tTypeBTypeList.add(tTypeBType);
                    orgIDList.add(taskHistory.getString("orgid"));
                    sscList.add(taskHistory.getString("sscid"));
                    isRectification = true;
                }
            }
        }
        // A non-sysadmin user must manage every collected user group in the collected centers, or
        // the workload form is not opened.
        String pageCacheByKey = getPageCache("identity");
        if (!"sysadmin".equals(pageCacheByKey)) {
            if (!UserGroupUtil.allMyManageGroup(sscList, userGroupSet, this.getView())) {
                return;
            }
        }
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setCustomParam("operation", null);
        parameEdit.setCustomParam("taskdis", taskidList);
        parameEdit.setCustomParam("taskdisParameters", tTypeBTypeList);
        parameEdit.setCustomParam("orgIDList", orgIDList);
        parameEdit.setCustomParam("sscs", sscList);
        parameEdit.setCustomParam("isexceptrebots", Boolean.TRUE);
        // True if at least one task took the source-history path.
        parameEdit.setCustomParam("isRectification", isRectification);
        parameEdit.setCustomParam("identity", pageCacheByKey);
        parameEdit.setFormId("task_userworkload");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id decides in closedCallBack whether this is a first assignment or a
        // reassignment.
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);
        parameEdit.setCloseCallBack(closeCallBack);
        getView().showForm(parameEdit);
    }

    private boolean isQualityCheckDisRule(String approvalType, String dislueType, boolean autoprocess, String state) {
        // Rectification tasks, paused or not, always return false, so their parameters come from
        // the source history task.
        if (TaskStateEnum.RECTIFYING.getValue().equals(state) || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)) {
            return false;
        }
        // Approval type "0" always uses the task's own data, and type "1" does so only with
        // distribution rule "0". All other combinations return false.
        if ("0".equals(approvalType)) {
            return true;
        } else if ("1".equals(approvalType)) {
            if ("0".equals(dislueType)) {
                return true;
            }
        } else if ("2".equals(approvalType)) {
            // For approval type "2", rule "0" qualifies, and rule "1" qualifies only for tasks not
            // processed automatically. For example, type "2", rule "1" with autoprocess true
            // returns false.
            if ("0".equals(dislueType)) {
                return true;
            } else if (!autoprocess && "1".equals(dislueType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String userId = RequestContext.get().getUserId();
        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();
        String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        // F7 lists are narrowed only once a shared center is cached. Otherwise the lists open
        // unfiltered.
        if (StringUtils.isNotEmpty(sscId)) {
            switch (name) {
            case "billtype.id":
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
                break;

            // Libraries of the center's plain or smart schemes are offered. When the cached scheme
            // is "0" the issmart condition is added to the same filter.
            case "qualitysamplelibrary.id":
                String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
                String checkSchemeId = getPageCache(somSchemeIdKey);
                QFilter filter = new QFilter("checkscheme.ssccenter", "=", Long.valueOf(sscId));
                filter.or(new QFilter("smartcheckscheme.ssccenter", "=", Long.valueOf(sscId)));
                if ("0".equals(checkSchemeId)) {
                    filter.and(new QFilter("issmart", "=", "1"));
                }
                qfilters.add(filter);
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                break;

            case "qualitysamplelibrary.checkscheme.id":
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
                break;
            // The center list is limited to the ids in the cached "schemeFilter" JSON array.
            case "sscid.name":
                String schemeFilter = getPageCache().get("schemeFilter");
                ArrayList<Long> sscIdList = (ArrayList) SerializationUtils.fromJsonStringToList(schemeFilter, Long.class);
                qfilters.add(new QFilter("id", "in", sscIdList));
                break;
            case "usergroup.id":
                qfilters.add(new QFilter("createorg", "=", Long.valueOf(sscId)));
                break;
            // Centers are found by matching their names to the current sscid.name filter values.
            // Their user groups are offered, and in centers with team-leader mode only groups
            // where the current user is marked team leader are offered.
            case "usergroup.name":
                List<Long> gids = new ArrayList<>(16);
                List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
                QFilter nameFilter = new QFilter("name", "in", sscNames);
                DynamicObjectCollection ids = QueryServiceHelper.query("bos_org", "id",
                        new QFilter[] {nameFilter});
                if (ids != null && !ids.isEmpty()) {
                    for (DynamicObject obj : ids) {
                        Long sid = obj.getLong("id");
                        QFilter gfilter = new QFilter("createorg", "=", sid);
                        if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sid))) {
                            gfilter.and("entryentity.userfield", "=", Long.valueOf(userId));
                            gfilter.and("entryentity.teamleader", "=", '1');
                        }
                        DynamicObjectCollection groupIds =
                                QueryServiceHelper.query("task_usergroup", "id", new QFilter[] {gfilter});
                        if (groupIds != null && !groupIds.isEmpty()) {
                            gids.addAll(groupIds.stream().map(g -> g.getLong("id"))
                                    .collect(Collectors.toList()));
                        }
                    }
                }
                // An empty id list is still added, so no centers or groups found leaves the list
                // with no group choices.
                qfilters.add(new QFilter("id", "in", gids));
                break;
            default:
                break;
            }
        }
    }

    private boolean permission(String operationKey) {

        String appId = "/K1N3DDJX/R9";


        String entityName = "task_doqualitymanagement";


        Long userId = Long.parseLong(RequestContext.get().getUserId());


        // Requires a cached center id. Long.parseLong throws NumberFormatException when the cache
        // holds none.
        Long sscId = Long.parseLong(getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));


        String permissionId = permissionMap.get(operationKey);


        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);

        // Only a result of 1 counts as granted. Any other value denies the operation.
        if (result == 1) {
            return true;
        }
        return false;

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = "task_doqualitymanagement";
        // When the license check fails the method returns at once, leaving the event as the
        // license helper set it.
        boolean hasLicense = SscLicenseUtil.checkGroupLicense5_0(e, formId);
        if (!hasLicense) {
            return;
        }
        // Opening is cancelled with a message when the user has permission for this form in no
        // shared center.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId, "som");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。",
                    "QualityCheckManagementListPlugin_35", "ssc-task-formplugin", new Object[0]));
        }
    }

    // splits the ids into batches of RUNPAGESIZE for the "in" queries
    private List<List<Long>> splitTaskIdList(List<Long> taskIdList) {
        int inputSize = taskIdList.size();
        // For example, 2500 ids give times = 3 and the ranges [0,1000), [1000,2000) and
        // [2000,2500). An empty list gives no batches.
        int times = (int) Math.ceil(inputSize * 1.0 / RUNPAGESIZE);
        List<List<Long>> taskIdListList = new ArrayList<>(times);
        int fromIndex = 0;
        int toIndex = Math.min(inputSize, RUNPAGESIZE);
        while(times-- > 0){
            // subList returns views of the input list, so the batches reflect the caller's list
            // and must not outlive changes to it.
            taskIdListList.add(taskIdList.subList(fromIndex, toIndex));
            fromIndex = toIndex;
            toIndex = Math.min(inputSize, toIndex + RUNPAGESIZE);
        }
        return taskIdListList;
    }

    private void qualityPause(ListSelectedRowCollection selectedRows) {
        List<Long> taskIds = new ArrayList<>(8);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
            "id,personid,pooltype,state", new QFilter[]{idFilter});
        // Counts tasks whose state cannot be paused. Only when every task is in that group is the
        // tip shown, so a mixed selection still opens the dialog with all ids.
        int abnormalQualityTask = 0;
        for (DynamicObject taskDo : taskDos) {
            long id = taskDo.getLong("id");
            taskIds.add(id);
            String state = taskDo.getString("state");
            if (!QualityApprovalPendingHelper.isPause(state)) {
                abnormalQualityTask++;
            }
        }
        if (taskIds.size() == abnormalQualityTask) {
            getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改、待复核的质检任务。",
                "QualityCheckManagementListPlugin_45", "ssc-task-formplugin", new Object[0]));
            return;
        }
        openQualityPendingDialog(taskIds);
    }

    private void openQualityPendingDialog(List<Long> taskIds) {
        // Nothing opens for an empty id list.
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = getView();
            ListShowParameter para = new ListShowParameter();
            para.setFormId("task_qc_approvalpending");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            // The pause-reason list is filtered by the base-data filter of the first task's shared
            // center.
            Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
            ListFilterParameter filter = new ListFilterParameter();
            QFilter baseDataFilter =
                BaseDataServiceHelper.getBaseDataFilter("task_qcpendingreason", billInfo.get("sscid").get(0));
            filter.setFilter(baseDataFilter);
            para.setListFilterParameter(filter);
            // The dialog's result returns in closedCallBack under "action_quality_pause".
            para.setCloseCallBack(new CloseCallBack(this, "action_quality_pause"));
            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }

    private void qualityCancelPause(ListSelectedRowCollection selectedRows) {
        List<Long> taskIds = new ArrayList<>(8);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
            "id,personid,pooltype,state", new QFilter[]{idFilter});
        int abnormalQualityTask = 0;
        for (DynamicObject taskDo : taskDos) {
            long id = taskDo.getLong("id");
            taskIds.add(id);
            String state = taskDo.getString("state");
            if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                abnormalQualityTask++;
            }
        }
        // As with pausing, a tip is shown only when no selected task is cancellable. The helper
        // then receives every selected id.
        if (taskIds.size() == abnormalQualityTask) {
            getView().showTipNotification(ResManager.loadKDString("请选择质检暂挂、整改暂挂、复核暂挂的质检任务。",
                "QualityCheckManagementListPlugin_46", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // The helper's result map is logged first and then passed to qualityCancelPauseAction for
        // the view.
        Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
        addLog(ResManager.loadKDString("取消暂挂", "QualityCheckManagementListPlugin_56",
            "ssc-task-formplugin", new Object[0]), new ArrayList<>(taskIds));
        QualityApprovalPendingHelper.qualityCancelPauseAction(getView(), returnData);
    }
    private void addLog(String opName, List<Object> ids) {
        // Null or empty id lists write nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The log names the history entity when the COMPLETE value contains the cached pool type.
        // Otherwise it names the live task entity.
        String poolType = getPageCache("pooltype");
        String formId = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(poolType)) {
            formId = "task_taskhistory";
        }
        IFormView view = getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String bizAppID = appId;
        String bizObjID = formId;
        // Bill numbers come from task_task only, so ids no longer there get no log entry. One
        // entry is written per bill number found.
        Map<Long, String> taskBillNumMap = getTaskBillNumMap(ids);
        List<AppLogInfo> logs = taskBillNumMap.values().stream().map(row -> {
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID(bizAppID);
            appLogInfo.setBizObjID(bizObjID);
            appLogInfo.setOpName(opName);
            appLogInfo.setOpDescription( String.format(ResManager.loadKDString("任务单据编号%1$s，%2$s成功。",
                "QualityCheckManagementListPlugin_63", "ssc-task-formplugin", new Object[0]), row, opName));
            return appLogInfo;
        }).collect(Collectors.toList());
        // A failure to write the logs is recorded in the error log and does not interrupt the
        // calling operation.
        try {
            LogServiceHelper.addBatchLog(logs);
        } catch (Exception e) {
            log.error(e);
        }
    }
}
