package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * 我的任务列表插件
 *
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    private static final Log log = LogFactory.getLog(MytaskListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Follow-up actions run only for operations that returned a result and succeeded; a null
        // or failed result leaves the list as it is.
        if (e.getOperationResult() ==  null || !e.getOperationResult().isSuccess()) {
            return;
        }

        switch (e.getOperateKey()) {
            case "viewphoto":
                viewPhoto();
                break;
            case "rescan":
                reScan();
                break;
            case "cancelrescan":
                cancelReScan();
                break;
            case "pass":
                pass();
                break;
            case "repulse":
            case "repulse_both":
                // Both rejection keys share one handler, which receives the key so it can tell the
                // two apart.
                noPass(e.getOperateKey());
                break;
            case "pause":
                pauseOp();
                break;
            case "cancelpause":
                cancelPauseOp();
                // Only cancelling a pause refreshes the list here.
                refreshBillListAp(true);
                break;
            case "modifypriority":
                modifyTaskPriorityOp();
                break;
            case "ask":
                askTaskOp();
                break;
            default:
                break;
        }
    }

    private void circulate() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        // Exactly one row must be selected; zero or several rows are rejected with the same tip.
        if (taskIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","SlaInitListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // Quality-check tasks cannot be circulated; only audit tasks continue.
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName);
        if(isQualityCheckTask){
            getView().showTipNotification(ResManager.loadKDString("请选择审单任务进行传阅。","TaskCirculationPlugin_7", "ssc-task-formplugin"));
            return;
        }
        if(!taskIds.isEmpty()){
            QFilter qFilter = new QFilter("id", "=",taskIds.get(0));
            DynamicObject dynamicObject = null;
            // The cached entity name decides whether the live task table or the history table is
            // read; both expose assignid.
            if(entityName.equals("task_task")){
                dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            }else {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            }
            // assignid is stored as a string and parsed into the workflow task id; a non-numeric
            // value throws NumberFormatException.
            Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
            TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
            if(task != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(task.getControl())){
                // The task's control JSON carries the circulate flag. Boolean.parseBoolean returns
                // false for null, so a missing flag or any value other than "true"
                // (case-insensitive) blocks circulation.
                Map<String, Object> map = SerializationUtils.fromJsonString(task.getControl(), Map.class);
                String circulate = (String) map.get("circulate");
                if(!Boolean.parseBoolean(circulate)){
                    getView().showTipNotification(ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "TaskCirculationPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
            // For history tasks the workflow engine may no longer return the task, so the flag is
            // read from the stored wf_hitaskinst control text instead.
            if(task == null && entityName.equals("task_taskhistory")) {
                DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control", new QFilter[]{new QFilter("id", "=", assignId)});
                String circulate = null;
                // If several rows come back, the last row's control text wins; no rows leaves it
                // null, which blocks below.
                for (DynamicObject controlValue : control) {
                    circulate = ((String) controlValue.get("control"));
                }
                if(StringUtils.isEmpty(circulate)){
                    getView().showTipNotification(ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "TaskCirculationPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                String circulateResult = "false";
                // Non-greedy capture of the quoted circulate value. If nothing matches, the
                // default "false" stays and circulation is blocked; only the exact value "false"
                // blocks, and any other captured value lets it through.
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(circulate);
                if (matcher.find()) {
                    circulateResult = matcher.group(1);
                }
                if(circulateResult.equals("false")){
                    getView().showTipNotification(ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "TaskCirculationPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
            showCirculationPage(assignId);
        }
    }

    private void showCirculationPage(Long assignId) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", assignId);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        //参阅传阅页面
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin", new Object[0]));
        para.setCustomParams(customParams);
        // The close event comes back to this plugin under the callback id "showCirculationPage".
        para.setCloseCallBack(new CloseCallBack(this,"showCirculationPage"));
        getView().showForm(para);
    }

    private void circulatelog() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","SlaInitListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName);
        if(isQualityCheckTask){
            getView().showTipNotification(ResManager.loadKDString("请选择审单任务查询传阅记录。","TaskCirculationPlugin_8", "ssc-task-formplugin"));
            return;
        }
        if(!taskIds.isEmpty()){
            QFilter qFilter = new QFilter("id", "=",taskIds.get(0));
            DynamicObject dynamicObject;
            if(entityName.equals("task_task")){
                dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            }else {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            }
            Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
            FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(assignId);
            para.setFormId("task_taskcirculationlog");
            getView().showForm(para);
        }
    }

    private void viewPhoto() {
        //影像查看及权限判断
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // A true result means a tip was already shown, for example because of an invalid
        // selection, so nothing more is done.
        boolean flag = SscImageServiceUtil.showTips(selectedRows, this.getView());
        if(flag){
            return;
        }
        // The key is converted through its string form, so any numeric key type yields a Long.
        Long selectedRowId = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue()+"");
        DynamicObjectCollection selectedRowData = null;
        // The cached pool type selects the history query (true) for completed tasks and the active
        // query otherwise.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))){
            selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, true);
        }else{
            selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
        }
        String imageNumber = selectedRowData.get(0).getString("imagenumber");
        String billid = selectedRowData.get(0).getString("billid");
        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        //判断当前是否审单需要进行的影像操作
        String pooltype = selectedRowData.get(0).getString("pooltype");
        String state = selectedRowData.get(0).getString("state");
        String qualitysamplelibrary = selectedRowData.get(0).getString("qualitysamplelibrary");
        // Images are editable only for tasks in the processing pool whose state is awaiting audit
        // or awaiting image re-upload, and which are not in the quality sample library (null or
        // "0").
        boolean condition = StringUtils.isNotEmpty(pooltype) && StringUtils.isNotEmpty(state) && pooltype.equals(TaskPoolTypeEnum.PROCESSING.getValue())
                && (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))
                && (null == qualitysamplelibrary || qualitysamplelibrary.equals("0"));
        // The viewer takes the edit permission as "1" for editable and "0" for read-only.
        String isEdit = condition ? "1" : "0";
        //SSC影像查看
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(),isEdit);
    }

    private void viewFlowchart() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        //获取选中行的任务id
        long id = (long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection col = null;
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))){
            col = TaskQueryServiceHelper.getDataMyTasklist(id, true);
        }else{
            col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
        }
        // Embedded bill types get their chart URL from the external ERP facade; the others open a
        // chart by bill id.
        boolean isEmbed = col.get(0).getBoolean("billtype.isembed");
        if (isEmbed) {
            openEmbBillFlowChart(col);
        } else {
            openNoEmbBillFlowChart(col);
        }
    }

    private void doQuaTaskMsgAction(String msg) {
        if("submit".equals(msg)){
            // Notifications stay visible for 5000 ms. An unrecognised message shows nothing, but
            // the list is still refreshed.
            getView().showSuccessNotification(ResManager.loadKDString( "提交成功。", "MytaskListPlugin_30", "ssc-task-formplugin"),5000);
        }else if("haschecked".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已发送给整改人进行整改。", "MytaskListPlugin_31", "ssc-task-formplugin"),5000);
        }else if("hasreturnorignalperson".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已发送给质检员进行复核。", "MytaskListPlugin_32", "ssc-task-formplugin"),5000);
        }else if("returncheck".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已退回给整改人进行再次整改。", "MytaskListPlugin_33", "ssc-task-formplugin"),5000);
        }else if("hasreviewd".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已质检完成。", "MytaskListPlugin_34", "ssc-task-formplugin"),5000);
        }
        refreshBillListAp(true);
    }

    private void openEmbBillFlowChart(DynamicObjectCollection col) {
        String url = getEmbWFCharUrl(col);
        if(StringUtils.isEmpty(url)){
            getView().showErrorNotification(ResManager.loadKDString("嵌入单据流程图url为空。", "MytaskListPlugin_72", "ssc-task-formplugin", new Object[0]));
            return;
        }
        getView().openUrl(url);
    }

    private String getEmbWFCharUrl(DynamicObjectCollection col) {
        Long taskId =  col.get(0).getLong("id");
        String pooltype = col.get(0).getString("pooltype");
        boolean isHis = false;
        // Completed-pool tasks ask for the historical chart URL. This comparison ignores case.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)){
            isHis = true;
        }
        String erpNumber = col.get(0).getString("billtype.externalerp.number");
        // The facade is chosen by the bill type's external ERP number.
        TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
        log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl taskID:"+taskId+";isHis:"+isHis);
        String url = taskFacade.getEmbedWFUrl(taskId,isHis);
        log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl end");
        return url;
    }

    /**
     * 查看非嵌入类流程图
     */
    private void openNoEmbBillFlowChart(DynamicObjectCollection col) {
        String billid = (String) col.get(0).get("billid");
        // The billtype field holds the bill type id as a long, which is used to look up its ERP
        // number.
        long billtypeid = (long) col.get(0).get("billtype");
        String erpNumber = TaskQueryServiceHelper.getErpNumber(billtypeid);
        // EAS bills use the EAS-specific chart viewer; every other ERP uses the platform workflow
        // chart.
        if ("EAS".equalsIgnoreCase(erpNumber)) {
            ViewFlowchartUtil.viewFlowchart(log, getView(), billid);
        } else {
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(), billid);
        }
    }

    private void askTaskOp() {
        FormShowParameter parameEdit = new FormShowParameter();
        String sscIDStr = this.getPageCache().get("sscid.id");
        // Without a shared-center id in the page cache, no task can be fetched, so the user is
        // told and the dialog is not opened.
        if(sscIDStr == null){
            this.getView().showConfirm(ResManager.loadKDString("无共享中心不能获取任务","MytaskListPlugin_13", "ssc-task-formplugin"), MessageBoxOptions.OK);
            return;
        }
        parameEdit.setFormId("task_taskask");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("sscid.id",sscIDStr);
        // The result of the ask dialog returns under "action_asktask".
        CloseCallBack closeCallBack = new CloseCallBack(this,"action_asktask");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    private void askTaskAction(Map<String,StringBuffer> dataMap) {
        if(dataMap != null){
            // Only one message is shown, in the order success, then parent, then local. The log
            // entry is written whenever a map is passed, even if it holds none of these keys.
            if(dataMap.containsKey("success")){
                StringBuffer successRsMap = dataMap.get("success");
                this.getView().showSuccessNotification(successRsMap.toString(),Integer.valueOf(3000));
            }else if(dataMap.containsKey("parent")){
                StringBuffer sucessMsg = dataMap.get("parent");
                this.getView().showTipNotification(sucessMsg.toString(),Integer.valueOf(3000));
            } else if (dataMap.containsKey("local")) {
                StringBuffer local = dataMap.get("local");
                this.getView().showTipNotification(local.toString(), Integer.valueOf(3000));
            }
            //记录操作日志
            AppLogInfo logInfo = LogBuildUtil.buildLogInfo(this.getView(), ResManager.loadKDString("获取任务操作。", "MytaskListPlugin_70", "ssc-task-formplugin"),null, "task_task",ResManager.loadKDString("获取任务", "MytaskListPlugin_71", "ssc-task-formplugin"));
            LogServiceHelper.addLog(logInfo);
        }
        // The list is refreshed even when no result map was returned.
        refreshBillListAp(true);
    }

    /**
     * - 状态跟踪小灯泡：查看当前任务的“状态跟踪”。
     */
    private void stateTracker() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        // A set removes duplicate ids, so the same task selected twice still counts as one.
        Set<Long> taskIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        // Several distinct tasks are rejected; the trace page shows one task at a time.
        if (taskIds.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString( "不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(taskIds.toArray(), entityName);
        if(isQualityCheckTask){
            getView().showTipNotification(ResManager.loadKDString( "选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }
        List<Long> taskidList = new ArrayList<>(taskIds);
        FormShowParameter parameterEdit = new FormShowParameter();
        parameterEdit.setFormId("task_statechangeshow");
        // The parameter key "taskdis" must match what the trace page reads; the value is a list
        // holding the single task id.
        parameterEdit.setCustomParam("taskdis",taskidList);
        parameterEdit.setCustomParam("state_trace_pooltype", this.getPageCache().get("pooltype"));
        // This tells the trace page that it was opened from the my-tasks list.
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_mytask");
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameterEdit);
    }
}
