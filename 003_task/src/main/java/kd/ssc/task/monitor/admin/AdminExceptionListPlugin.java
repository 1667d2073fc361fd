/*
 * Drives the admin workbench list of exception records: it narrows filter options, sets the
 * default status filter, shows or hides the retry toolbar item and opens related forms from
 * operations and hyperlinks. When a filter column loads its options, the current values of the
 * other common filters are saved as JSON in the page cache, and the selected service-center ids
 * restrict the scenario, task bill and task type options. The first filter-container init sets the
 * status default and the retry button state. Later searches recompute that state from the status
 * filter. Operations and hyperlinks load the clicked exception record by id and open a list or
 * bill form from its fields.
 */
package kd.ssc.task.monitor.admin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.monitor.ExceptionStatusEnum;
import kd.ssc.monitor.SolutionHelper;

/**
 * @Classname AdminExceptionListPlugin
 * @Description 管理工作台-异常处理列表插件
 */
public class AdminExceptionListPlugin extends AbstractListPlugin {
    /**
     * Common filter columns captured in filterContainerInit; each init replaces the list.
     */
    List<FilterColumn> listFilterColumns;

    /**
     * Page-cache key whose presence means the status default and button state were already set for
     * this page, so later inits skip that setup.
     */
    private static final String INIT_FLAG = "AdminExceptionListPlugin#init";

    private static final Log log = LogFactory.getLog(AdminExceptionListPlugin.class);

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // 通过SetFilterEvent#getFieldName获取（设置）的字段名
        String fieldName = args.getFieldName();

        // Only FilterColumnSetFilterEvent exposes the other filters' values, so for any other
        // event nothing is cached and no option filter is added.
        if (!(args instanceof FilterColumnSetFilterEvent)) {
            return;
        }

        FilterColumnSetFilterEvent event = (FilterColumnSetFilterEvent) args;
        //过滤控件的值发生变化时，将其它过滤控件的值保存到缓存
        List<Object> sscIdList = event.getCommonFilterValue("ssc.name");
        // The service-center filter holds ids as strings; for example ["100", "", "200"] becomes
        // [100, 200].
        List<Long> orgIdList = convertLongList(sscIdList);
        // Stored as a JSON array such as "[100,200]", overwriting the value from the previous
        // option load; the three keys below follow the same pattern.
        this.getPageCache().put("orgIdList", JSON.toJSONString(orgIdList));

        List<Object> statusObjList = event.getCommonFilterValue("status");
        List<String> statusList = convertStringList(statusObjList);
        this.getPageCache().put("statusList", JSON.toJSONString(statusList));

        List<Object> taskBillObjList = event.getCommonFilterValue("taskbill.name");
        List<Long> taskBillList = convertLongList(taskBillObjList);
        this.getPageCache().put("taskBillList", JSON.toJSONString(taskBillList));

        List<Object> taskTypeObjList = event.getCommonFilterValue("tasktype.name");
        List<Long> taskTypeList = convertLongList(taskTypeObjList);
        this.getPageCache().put("taskTypeList", JSON.toJSONString(taskTypeList));

        //动态加载场景选项和任务单据选项
        if ("scenario.name".equals(fieldName)) {
            // 添加自定义过滤条件
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("ssc_scenario_def", orgIdList, true);
            // The base-data filter limits scenario definitions to those usable by the selected
            // centers; it is added only when the helper returns one.
            if (orgFilter != null) {
                args.addCustomQFilter(orgFilter);
            }

        } else if ("taskbill.name".equals(fieldName)) {
            // With no center selected, no restriction is added and every task bill is offered;
            // task types below follow the same rule using orgfield.
            if (CollectionUtils.isNotEmpty(orgIdList)) {
                QFilter qFilter1 = new QFilter("ssccenter", "in", orgIdList);
                args.addCustomQFilter(qFilter1);
            }

        } else if ("tasktype.name".equals(fieldName)) {
            if (CollectionUtils.isNotEmpty(orgIdList)) {
                QFilter qFilter1 = new QFilter("orgfield", "in", orgIdList);
                args.addCustomQFilter(qFilter1);
            }
        }

    }

    /**
     * @param list 过滤控件中的id列表
     */
    private static List<Long> convertLongList(List<Object> list) {
        // Each element is cast to String, so a non-string value throws ClassCastException and a
        // non-numeric string throws NumberFormatException; null, empty strings and a null or empty
        // list are skipped, giving an empty result.
        List<Long> orgIdList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {

            for (Object o : list) {
                String sscId = (String) o;
                if (StringUtils.isNotEmpty(sscId)) {
                    orgIdList.add(Long.valueOf(sscId));
                }
            }
        }
        return orgIdList;
    }

    /**
     * Same skipping rules as convertLongList, but values are kept as strings, for example ["",
     * "A"] gives ["A"].
     */
    private static List<String> convertStringList(List<Object> list) {
        List<String> statusList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {
            for (Object o : list) {
                String status = (String) o;
                if (StringUtils.isNotEmpty(status)) {
                    statusList.add(String.valueOf(status));
                }
            }
        }
        return statusList;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // Runs once per page cache: the flag is set before the defaults, so any re-init of the
        // filter container leaves the user's choices alone.
        if (this.getPageCache().get(INIT_FLAG) == null) {

            this.getPageCache().put(INIT_FLAG, "true");
            //设置【状态】过滤条件默认值，首次进入列表时，不触发searchClick方法，单据状态过滤条件初始为未处理
            FilterColumn statusFilter = args.getFilterColumn("status");
            List<Object> defaultSteps = statusFilter.getDefaultValues();
            // A status default configured on the form is kept; only when none exists does the
            // filter start at unprocessed.
            if(CollectionUtils.isEmpty(defaultSteps)) {
                statusFilter.setDefaultValue(ExceptionStatusEnum.UN_PROCESSED.getValue());
            }
            // Only the first default value decides the button state, so with several defaults the
            // rest are ignored here.
            String status = statusFilter.getDefaultValues().get(0).toString();
            //统一设置操作列选项按钮
            setButtonByState(status);

        }

    }


    @Override
    public void setFilter(SetFilterEvent e) {

        // Widens the main-organization condition with an OR so records whose ssc is 0 stay visible
        // alongside those of the permitted centers.
        if (e.getMainOrgQFilter() != null) {
            e.getMainOrgQFilter().or("ssc", "=", 0);
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        // Without a changed common filter, there is no field name to switch on, so the button
        // state stays as it is.
        if (currentCommonFilter == null) {
            return;
        }

        // The switch reacts only to a changed service center or status; changes to any other
        // filter leave the retry button untouched.
        String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
        switch (curFieldName) {
            case "ssc.id":
                // A new center makes task bill, task type and scenario selections stale, so they
                // are dropped from the search before it runs.
                customlist.removeIf(t -> t.get("FieldName").get(0).equals("taskbill.id"));
                customlist.removeIf(t -> t.get("FieldName").get(0).equals("tasktype.id"));
                customlist.removeIf(t -> t.get("FieldName").get(0).equals("scenario.id"));
            // The ssc.id case has no break and falls through here, so a center change also
            // re-evaluates the button state.
            case "status":
                // Unprocessed is the fallback when no status entry is present or its value is
                // unrecognised. For example, a status filter whose first value is the processed
                // value sets status to processed, and the retry button is hidden.
                String status = ExceptionStatusEnum.UN_PROCESSED.getValue();
                for (Map<String, List<Object>> customMap : customlist) {
                    List<Object> listValue = customMap.get("Value");
                    List<Object> listFieldName = customMap.get("FieldName");
                    String fieldName = (String) listFieldName.get(0);
                    if ("status".equals(fieldName) && !listValue.isEmpty()) {
                        String key = listValue.get(0).toString();
                        if(ExceptionStatusEnum.UN_PROCESSED.getValue().equals(key)){
                            status = ExceptionStatusEnum.UN_PROCESSED.getValue();
                        }else if(ExceptionStatusEnum.PROCESSED.getValue().equals(key)){
                            status = ExceptionStatusEnum.PROCESSED.getValue();
                        }else if(ExceptionStatusEnum.DISABLED.getValue().equals(key)){
                            status = ExceptionStatusEnum.DISABLED.getValue();
                        }
                    }
                }
                setButtonByState(status);
                break;
        }
    }

    private void setButtonByState(String status) {
        IFormView view = this.getView();
        // The retry toolbar item is shown only for unprocessed exceptions; processed, disabled and
        // other values hide it.
        if(status.equals(ExceptionStatusEnum.UN_PROCESSED.getValue())){
            view.setVisible(Boolean.TRUE, "tblretry");
        }else{
            view.setVisible(Boolean.FALSE, "tblretry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // Passed empty to openFormListById; no custom parameters are added in this method.
        Map<String, Object> params = new HashMap<>(8);
        switch (operateKey) {
            case "show_solution":
                // Anything but one selected row is rejected because only one exception's scenario
                // can be opened.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                            "AdminExceptionListPlugin_0", "ssc-task-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The primary key is cast to Long, and only the scenario id is queried for this
                // operation.
                Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject exceptionDo = BusinessDataServiceHelper.loadSingle("ssc_exception",
                        "id,scenario.id", new QFilter[]{new QFilter("id", "=", pkId)});
                Long defId = exceptionDo.getLong("scenario.id");
                // The operation is not cancelled here, so it proceeds after the solution form
                // opens.
                SolutionHelper.openSolutionForm(this.getView(), defId);
                break;
            case "show_tasklist":
                // Same single-row rule as show_solution.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                            "AdminExceptionListPlugin_0", "ssc-task-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                exceptionDo = BusinessDataServiceHelper.loadSingle("ssc_exception",
                        "id,excep_billno,excep_billid,taskbill,ssc,taskid", new QFilter[]{new QFilter("id", "=", pkId)});
                String taskId = exceptionDo.getString("taskid");
                // A taskid of "0" means no shared task was created when the exception occurred, so
                // the tip is shown and the operation is cancelled. Otherwise the task list opens
                // in the task management form, filtered by link query to that task.
                if (!"0".equals(taskId)) {
                    openFormListById("task_task", "task_administrate",
                            ResManager.loadKDString("任务管理", "AdminExceptionListPlugin_2", "ssc-task-formplugin", new Object[0]),
                            Long.valueOf(taskId), params);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该异常场景发生时，未生成共享任务。",
                            "AdminExceptionListPlugin_1", "ssc-task-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Long pkId = (Long) currentRow.getPrimaryKeyValue();
        Map<String, Object> params = new HashMap<>(8);
        // The exception record is loaded once with the fields both hyperlink cases need: bill id
        // and task bill for one, scenario id for the other.
        DynamicObject exceptionDo = BusinessDataServiceHelper.loadSingle("ssc_exception",
                "id,excep_billno,excep_billid,taskbill,scenario.id,ssc,taskid", new QFilter[]{new QFilter("id", "=", pkId)});
        switch (fieldName) {
            case "excep_billno":
                //解决打开异常单据时，选中单据行数据
                args.setCancel(true);
                // Cancelling the default link handling lets the source bill list open instead. Its
                // form id is the number of the bill bound to the task bill, and excep_billid
                // becomes the link-query key.
                Long excepBillId = exceptionDo.getLong("excep_billid");
                DynamicObject taskBill = (DynamicObject) exceptionDo.get("taskbill");
                String taskBillNumber = taskBill.getString("bindbill.number");

                openFormListById(taskBillNumber, "bos_list", null, excepBillId, params);
                break;

            case "scenario_name":
                //打开场景定义，查看详情
                args.setCancel(true);
                // The scenario definition opens read-only in a modal dialog via openScenarioForm.
                Long scenarioId = exceptionDo.getLong("scenario.id");
                openScenarioForm(scenarioId);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a retry, the list is refreshed so rows whose status changed are re-queried against
        // the current status filter.
        if (operateKey.equals("retry")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 查询列表模板
     *
     * @param billFormId   单据表单标识
     * @param formId       列表模版表单标识
     * @param pkId         已选中的数据主键
     * @param customParams 自定义参数
     */
    private void openFormListById(String billFormId, String formId, String caption, Long pkId,
                                  Map<String, Object> customParams) {

        // The list opens in a new main tab; customParams are applied only when non-null.
        ListShowParameter listShowParameter = new ListShowParameter();

        if (customParams != null) {
            listShowParameter.setCustomParams(customParams);
        }

        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId(formId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // A null or zero key adds no link query, so the list opens unfiltered.
        if (pkId != null && pkId != 0) {
            listShowParameter.addLinkQueryPkId(pkId);
        }

        // With an empty caption, the form keeps its default title, as for the source bill list
        // opened from a hyperlink.
        if (StringUtils.isNotEmpty(caption)) {
            listShowParameter.setCaption(caption);
        }

        getView().showForm(listShowParameter);

    }

    private void openScenarioForm(Long scenarioId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("ssc_scenario_def");
        billShowParameter.setPkId(scenarioId);

        // View status keeps the scenario definition read-only, and Modal makes it a dialog over
        // this list.
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(billShowParameter);
    }

}
