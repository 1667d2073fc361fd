package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskTypeUtil;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

/**
 * Task list plugin for pausing and cancelling pauses, changing priority, and adjusting filters,
 * the grid entity and columns on search.
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    private List<FilterColumn> fastFilter = new ArrayList<>();

    /**
     * In these forms, double-click and search handling fall back to the base list behaviour.
     */
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList(
        "task_doqualitymanagement",
        "task_administrate",
        "task_administratemain"));

    private void pauseAction(Map<String, Object> dataMap) {
        List<Long> selectedRowIds = getSelectedRowIds();
        List<Long> pendingids = (List<Long>)dataMap.get("pendingids");
        PendingSelectorUtil rescanSelectorUtil = new PendingSelectorUtil();
        String pending = rescanSelectorUtil.transformPending(pendingids);
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("message", pending);
        // The state change runs even with an empty selection. The reload that writes the pending
        // opinion and sets approveop to "3" is skipped then, because the id filter would be empty.
        taskPauseOrCancel.changeTaskState(selectedRowIds, paraMap, true);
        if (selectedRowIds.size() >= 1) {
            QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
            DynamicObject[] taskArray = BusinessDataServiceHelper.load("task_task",
                "id,pendingopinion,approveop", new QFilter[] {toDisfilter});
            Arrays.stream(taskArray).forEach(s -> {
                s.set("pendingopinion", pending);
                s.set("approveop", "3");
            });
            SaveServiceHelper.save(taskArray);
        }
        refreshBillListAp(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin"));
    }

    private void cancelPauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        // Ids are deduplicated here, but the abnormal counters count every selected row. The
        // quality tip at the size check fires only when no selected quality task is in a
        // cancellable state. A partly valid selection goes on to the helper.
        Set<Long> taskIdSet = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long)listSelectedRow.getPrimaryKeyValue();
            taskIdSet.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            // Assumes the query returns at least one row for every selected id; an empty result
            // makes get(0) throw.
            DynamicObject taskDo = (DynamicObject)selectedRowData.get(0);
            // A task counts as a quality task when qualitysamplelibrary is greater than zero.
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskIdSet);
        // A mix of quality and audit tasks is refused and nothing is changed.
        if (hasQualityTask && hasAuditTask) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请勿同时选择审核任务及质检任务。", "MytaskListPlugin_67", "ssc-task-formplugin"));
        } else if (hasQualityTask) {
            if (taskIds.size() == abnormalQualityTask) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择质检暂挂、整改暂挂、复核暂挂的质检任务。", "MytaskListPlugin_68", "ssc-task-formplugin"));
                return;
            }
            Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
            QualityApprovalPendingHelper.qualityCancelPauseAction(this.getView(), returnData);
        } else if (hasAuditTask) {
            // Audit tasks are all-or-nothing: a single task not in PAUSE state aborts the whole
            // cancel with no state change.
            if (abnormalAuditTask > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂", "MytaskListPlugin_27", "ssc-task-formplugin"));
                return;
            }
            TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
            taskPauseOrCancel.changeTaskState(taskIds, null, false);
            // Cancelling a pause resets approveop to "1"; pausing sets it to "3".
            saveApproveop(taskIds);
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin"));
        }
    }

    private void saveApproveop(List<Long> selectedRowIds) {
        QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task", "approveop", new QFilter[] {toDisfilter});
        for (DynamicObject taskObj : taskObjs) {
            taskObj.set("approveop", "1");
        }
        SaveServiceHelper.save(taskObjs);
    }

    private void modifyTaskPriorityOp() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String form = (String)parameter.getCustomParam("formId");
        // In the task_administrate form the priority action does nothing and shows no message.
        if ("task_administrate".equals(form)) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        String entityName = this.getTaskEntityFromCache();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }

        Set<Long> selectedRowIds =
            selectedRows.stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + ""))
                .collect(Collectors.toSet());
        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
        // Collects the current priority levels of the selected tasks; the lookup below offers only
        // those levels, and only the enabled ones.
        Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());
        for (Map<String, Object> map : myTaskListInfo) {
            Long qualitySampleLibrary = (Long)map.get("qualitySampleLibrary");
            // Unboxing requires qualitySampleLibrary, and state below, to be present in every info
            // map.
            if (qualitySampleLibrary != 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
                return;
            }
            String state = (String)map.get("state");
            if (!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只有待审核或者影像重传状态的任务才可以修改优先级", "MytaskListPlugin_28", "ssc-task-formplugin"));
                return;
            }
            Long priority = (Long)map.get("priority");
            priorityIdSet.add(priority);
        }
        // The task info is kept in the page cache because modifyPriorityAction reads it back only
        // after the modal closes through the "action_modifypriority" callback.
        this.getPageCache().put("selectedTaskInfo", SerializationUtils.toJsonString(myTaskListInfo));
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setHasRight(true);
        para.setShowTitle(false);
        para.setCloseCallBack(new CloseCallBack(this, "action_modifypriority"));
        para.setIsolationOrg(false);
        ListFilterParameter filter = new ListFilterParameter();
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);
        this.getView().showForm(para);
    }

    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        // The lookup is single-select, so only the first returned row is used; the collection must
        // not be empty.
        ListSelectedRow returnData = selRowCollection.get(0);
        Long taskLevelId = (Long)returnData.getPrimaryKeyValue();
        TaskModifyPriority taskModifyPriority = new TaskModifyPriority();
        List<Map<String, Object>> taskListInfo = SerializationUtils
            .fromJsonStringToList(this.getPageCache().get("selectedTaskInfo"), Map.class);
        taskModifyPriority.modifyPriorityNew(taskListInfo, taskLevelId, this.getView(),"1");
        refreshBillListAp(true);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }

        // Cancels the default row open and shows the approval task form instead; the pages in
        // needSkipPages keep the default.
        evt.setCancel(true);
        this.showFormApprovalTask();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        // "sscid.id" is cached by disposeForState from the last search. When it is present, bill
        // types and task types are limited to that center, and it must parse as a long.
        String sscIDStr = getPageCache().get("sscid.id");
        if (StringUtils.isNotEmpty(sscIDStr)) {
            if ("billtype.id".equals(name)) {
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            } else if ("tasktypeid.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
            }
        }
        // User groups are limited to organisations whose names match the current "sscid.name"
        // filter values. When none match, the "in" list stays empty.
        if ("usergroup.name".equals(name)) {
            List<Long> gids = new ArrayList<>(16);
            List<Object> sscNames = getControlFilters().getFilter("sscid.name");
            QFilter nameFilter = new QFilter("name", "in", sscNames);
            DynamicObjectCollection ids = QueryServiceHelper.query("bos_org", "id", new QFilter[] {nameFilter});
            if (ids != null && !ids.isEmpty()) {
                for (DynamicObject obj : ids) {
                    gids.add(obj.getLong("id"));
                }
            }
            qfilters.add(new QFilter("createorg", "in", gids));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }
        // Runs before the filter values are read so that a to-be-tracked state has already forced
        // the processing pool.
        setPooltypeFilterByState(args);
        Map<String, List<Map<String, List<Object>>>> map = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        extracted(schemelist);

        cacheClickFilter(args);
        if (customlist != null) {

            Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
            List<Object> curFieldNames = curFilterField.get("FieldName");
            boolean isRequiredClear = false;
            boolean isRequiredClearState = false;
            // Picking a service center marks a task-type switch and clears the task type and bill
            // type values, which belong to the previous center.
            if ("sscid.id".equals(curFieldNames.get(0))) {
                hideVoucherBtn();
                isRequiredClear = true;
                this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
            }
            else if ("pooltype".equals(curFieldNames.get(0))) {
                isRequiredClearState = true;
            }
            // Iterate backwards because entries are removed with customlist.remove(i); going
            // forwards would skip the entry that shifts into the removed slot.
            for (int i = customlist.size() - 1; i > -1; i--) {
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");
                disposeForState(listFieldName, listValue, isRequiredClear);

                if (listFieldName instanceof ArrayList) {
                    String isSwitch = getPageCache().get("IS_TASKTYPE_SWITCH");
                    Object fieldName = listFieldName.get(0);
                    if ("state".equals(fieldName)) {
                        // a pool type or task type switch drops the stale state filter
                        boolean expression =
                            "true".equals(this.getPageCache().get("is_pootype_changed"))
                                || StringUtils.isNotEmpty(isSwitch) && Boolean.parseBoolean(isSwitch);
                        if (Boolean.TRUE.equals(expression)) {
                            customlist.remove(i);
                            // The switch flag is consumed once, so the next search keeps its state
                            // filter.
                            this.getPageCache().remove("IS_TASKTYPE_SWITCH");
                        } else if (isRequiredClearState) {
                            listValue.clear();
                            getPageCache().remove("state");
                        }
                    } else if (isRequiredClear && ("tasktypeid.id".equals(fieldName) || ("billtype.id".equals(fieldName)))) {
                        listValue.clear();
                    }
                }
            }
        } else if (schemelist != null) {
            // An empty scheme list returns at once, so column hiding, ordering and selection
            // clearing are skipped.
            if (schemelist.size() == 0) {
                return;
            }
            getPageCache().put("isSchemeFilter", "true");
            String poolType = getPageCache().get("pooltype");
            for (Map<String, List<Object>> map2 : schemelist) {
                List<Object> listFieldName = map2.get("FieldName");
                String fieldName = (String)listFieldName.get(0);
                if ("pooltype".equals(fieldName)) {
                    List<Object> listValue = map2.get("Value");
                    poolType = (String)listValue.get(0);
                }
            }
            // A pool type in the scheme overrides the cached one before the grid entity is chosen.
            String entityName = this.getTaskEntityFromCache(poolType);
            swichGridBillFormID(entityName, poolType);
        }
        String isQualityCheck = getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
        // A missing or "0" flag gets the normal layout; only "1" gets the quality-check layout.
        if (StringUtils.isEmpty(isQualityCheck)
            || "0".equals(isQualityCheck)) {
            this.rebuildCommonFilter();
            List<String> needRemoveColumnNameList = Arrays.asList("personid.name",
                "orignalperson.name", "reformperson.name");
            this.hideButtonPoolTypeSwich();
            this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
        } else {
            this.rebuildCommonFilterForCheck();
            this.hideButtonPoolTypeSwitchForCheck();
            List<String> needRemoveColumnNameList = Arrays.asList("creator.name",
                "personid.name", "expenseitem", "supplier");
            this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
        }

        setListOrder();
        BillList list = (BillList)this.getControl("billlistap");
        // Clears the selection so rows picked under the previous filter are not acted on.
        list.clearSelection();
    }

    private void setPooltypeFilterByState(FilterContainerSearchClickArgs args) {
        List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
        // Only the first "state" filter is considered.
        Optional<QFilter> optional = paramList.stream().filter(p -> p.getProperty().equals("state")).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        QFilter stateQFil = optional.get();
        // tasks to be tracked only exist in the processing pool
        if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(stateQFil.getValue())) {
            for (QFilter qfil : paramList) {
                if (qfil.getProperty().equals("pooltype")) {
                    qfil.__setValue(TaskPoolTypeEnum.PROCESSING.getValue());
                    break;
                }
            }
        }
    }

    private void setListOrder() {
        BillList list = (BillList)this.getControl("billlistap");
        String poolType = getPageCache().get("pooltype");
        // Only the complete pool is sorted, newest completion first; other pools keep the default
        // order.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            list.setOrderBy("completetime desc");
        }
    }

    /**
     * listFieldName and listValue are read in parallel by the same index j.
     */
    private void disposeForState(List<Object> listFieldName, List<Object> listValue, boolean isRequiredClear) {
        int size = listFieldName.size();
        for (int j = 0; j < size; j++) {
            Object fieldName = listFieldName.get(j);
            if ("pooltype".equals(fieldName)) {
                String state = getPageCache().get("state");
                // While the cached state is to-be-tracked, the pool type does not switch the grid,
                // because that state forces the processing pool.
                if (!TaskStateEnum.TO_BE_TRACKED.getValue().equals(state) && listValue.size() > 0) {
                    String key = (String)listValue.get(j);
                    if (TaskPoolTypeEnum.PROCESSING.getValue().equals(key)) {
                        // The processing pool lists task_task; the complete pool lists
                        // task_taskhistory.
                        swichGridBillFormID("task_task", key);
                    } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(key)) {
                        swichGridBillFormID("task_taskhistory", key);
                    }
                }
            }
            else if ("state".equals(fieldName)) {
                if (listValue.size() > 0) {
                    String val = (String)listValue.get(j);
                    if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(val)) {
                        swichGridBillFormID("task_task", TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }
            } else if ("sscid.id".equals(fieldName)) {
                // Unlike the pool type and state branches, this reads listValue at j without a
                // size check, so a value must be present.
                String key = (String)listValue.get(j);
                this.getPageCache().put("sscid.id", key);
            }
            else if ("tasktypeid.id".equals(fieldName)) {
                String key = (String)listValue.get(j);
                // The quality-check flag is stored as "1" or "0". A switch is flagged only when an
                // earlier value exists and differs. For example, old "0" and new "1" gives "true",
                // while a first pick with no old value gives "false".
                String oldVal = getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
                String newVal = "1";
                if (TaskTypeUtil.isQualityCheckTaskType(key)) {
                    getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                } else {
                    newVal = "0";
                    getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                }
                if (StringUtils.isNotEmpty(oldVal) && !newVal.equals(oldVal)) {
                    this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
                } else {
                    this.getPageCache().put("IS_TASKTYPE_SWITCH", "false");
                }
            }
        }
    }


}
