package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    private static final Log log = LogFactory.getLog(MytaskListPlugin.class);


    // 退扫
    private void reScan() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // When showTips returns true, a tip has already been shown for this selection and the
        // action stops here.
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) return;

        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }

        // Only the first selected row is acted on, and only when checkTaskState accepts state "5".
        if (checkTaskState("5")) {
            long id =  (long)selectedRows.get(0).getPrimaryKeyValue();// 选中任务
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
            String billid = (String) ((DynamicObject)col.get(0)).get("billid"); // 先根据任务id找出单据id

            String imageEntityName = "billimagemaintain";
            String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
            QFilter qFilter = new QFilter("billid", "=", billid);
            DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName,selectfields, new QFilter[]{qFilter});
            String imageNumber = null;
            // A bill with no image record leaves imageNumber null, which leads to the no-image tip
            // below.
            if(image!=null){
                imageNumber = image.get("imagenumber").toString();
            }
            if(!StringUtils.isEmpty(imageNumber)){
                try {
                    DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
                    // Only image states "2" and "4" may be sent back. A successful rescan sets the
                    // image to "3", so a bill that was already sent back ends up in the no-image
                    // tip instead.
                    if(imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4")) {
                        openRescanDialog();
                    }
                    else{
                        this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    log.error("退扫更新表出错：" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫更新表出错：%s", "MytaskListPlugin_16", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin", new Object[0]));
            }
        }
    }


    /**
     * dataMap must carry the chosen reason ids under "rescanids".
     */
    private void reScanAction(Map<String, Object> dataMap) {
        List<Long> rescanids = (List<Long>)dataMap.get("rescanids");
        RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
        String rescan = rescanSelectorUtil.transformRescan(rescanids);// 退扫原因转字符串
        List<Long> selectedRowIds = getSelectedRowIds();
        if (selectedRowIds.isEmpty()) {
            return;
        }
        // Only the first selected task drives the image lookup and the notifications below.
        Long taskId = selectedRowIds.get(0);
        DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(taskId, false);
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        String billid = (String) ((DynamicObject)col.get(0)).get("billid"); // 先根据任务id找出单据id
        String imageEntityName = "billimagemaintain";
        String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
        QFilter qFilter = new QFilter("billid", "=", billid);
        DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName,selectfields, new QFilter[]{qFilter});
        String imageNumber = "";
        if(image!=null){
            imageNumber = image.get("imagenumber").toString();
        }
        try {
            // 调用影像中心退扫推送接口通知影像更新退扫意见
            log.info("--imagenumber：" + imageNumber + " billid:" + billid);
            // The image center is called before any local write. If it throws, no state change,
            // image status or task message is recorded.
            SscImageServiceHelper.rescan(imageNumber,billid,rescan);
            insertStateChange(rescan,null,"5");
            // "3" marks the image as sent back. reScan refuses images in this state, and
            // cancelReScan returns them to "2".
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber,"3");// 添加退扫意见后修改影像状态
            updateTaskMsg(null,rescan,"5");
            // The opinion and approveop "4" are saved on the task only when exactly one row is
            // selected.
            if(selectedRowIds.size()== 1){
                // 单独保存退扫意见和处理方式
                Long taskid = selectedRowIds.get(0);
                QFilter toDisfilter = new QFilter("id", "in", taskid);
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("task_task",
                        "pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,unpassreasonid,pendingopinion,rescanopinion,unpassreasondesc,unpassreasondata", new QFilter[]{toDisfilter});
                taskObj.set("rescanopinion",rescan);
                taskObj.set("approveop","4");
                SaveServiceHelper.save(new DynamicObject[]{taskObj});
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功", "MytaskListPlugin_35", "ssc-task-formplugin", new Object[0]));
        } catch (Exception exception) {
            log.error("退扫通知出错：" + exception.getMessage() + '\n' + ExceptionUtil.getStackTrace(exception));
            // The failure is rethrown with the stack trace in its message, so the list refresh
            // below runs only on success.
            throw new KDBizException(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin", new Object[0]), exception.getMessage() + '\n' + ExceptionUtil.getStackTrace(exception)));
        }
        // 刷新列表
        this.refreshBillListAp(true);
    }


    private void openRescanDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalrescan");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        // 校验任务是否已被审核或重分配
        String taskid  =  getPageCache().get("taskid");
        // The task may have been approved or reassigned since the list was loaded, so its
        // existence is checked first.
        boolean exists = QueryServiceHelper.exists("task_task", new QFilter("id", "=", Long.valueOf(taskid)).toArray());
        if (!exists) {
            view.showErrorNotification(ResManager.loadKDString("该任务已被审核或重分配，请刷新后重试。", "MytaskListPlugin_64", "ssc-task-formplugin", new Object[0]));
            return;
        }
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的业务单据。", "TaskApprevalPlugin_53", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。", "TaskApprevalPlugin_54", "ssc-task-formplugin", new Object[0]));
            return;
        }
        RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
        // Reason ids are narrowed by the bill type and task type of the first bill found for the
        // task.
        Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        // Base data visibility comes from the first sscid, so billInfo must hold at least one.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        // The chosen reasons come back to this plugin under the action key "action_rescanreason".
        para.setCloseCallBack(new CloseCallBack(this, "action_rescanreason"));
        view.showForm(para);
    }


    private void openPendingDialog(List<Long> taskIds) {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalpending");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // The selection is checked again here. taskIds itself is used as given.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }

        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
        Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "action_repending"));
        // Reasons chosen earlier are kept in the page cache under "pending" as a JSON list of
        // Longs and are preselected in the dialog.
        String withdrawal = (String) this.getPageCache().get("pending");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(((ArrayList<Long>) SerializationUtils.fromJsonStringToList(withdrawal, Long.class)).toArray());
        }
        view.showForm(para);
    }

    /**
     * 取消退扫功能
     */
    private void cancelReScan() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) return;

        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedRowIds = new ArrayList<>(10);
        // State "20" is required before a rescan can be cancelled. As in reScan, only the first
        // selected row is processed.
        if (checkTaskState("20")) {
            long id =  (long)selectedRows.get(0).getPrimaryKeyValue();// 选中任务
            selectedRowIds.add(id);
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
            String billid = (String) ((DynamicObject)col.get(0)).get("billid"); // 先根据任务id找出单据id

            String imageEntityName = "billimagemaintain";
            String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
            QFilter qFilter = new QFilter("billid", "=", billid);
            DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName,selectfields, new QFilter[]{qFilter});
            String imageNumber = "";
            if(image!=null){
                imageNumber = image.get("imagenumber").toString();
            }
            if (!StringUtils.isEmpty(imageNumber)) {
                try {
                    // 调用影像接口
                    log.info("通知--imagenumber：" + imageNumber + "billid:" + billid);
                    // The order matches reScanAction: image center first, then the state-change
                    // record, image status "2" and task message. A failing call therefore leaves
                    // local data unchanged.
                    SscImageServiceHelper.cancelrescan(imageNumber,billid,"20");
                    insertStateChange("",null,"20");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber,"2");// 修改影像状态
                    updateTaskMsg(null,"","20");
                    // approveop is saved only for the single task collected above.
                    saveApproveop(selectedRowIds);
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "MytaskListPlugin_18", "ssc-task-formplugin", new Object[0]));
                } catch (Exception e) {
                    log.error("取消退扫出错：" + e.getMessage(), e);
                    // Errors are shown as a tip rather than thrown, so the list is refreshed
                    // whether or not the cancel succeeded.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("取消退扫出错：%s", "MytaskListPlugin_19", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin", new Object[0]));
            }
            // 刷新列表
            this.refreshBillListAp(true);
        }
    }

    /**
     * 打开我的任务轻分析
     */
    private void qingView() {
        FormShowParameter showParameter = new FormShowParameter();
        String pageId = this.getView().getPageId();
        BillList list = (BillList)this.getControl("billlistap");
        String poolType = getPageCache().get("pooltype");
        String entityName = getTaskEntityFromCache(poolType);
        // The grid's bill form id is switched for the pool type before its filters are read below.
        swichGridBillFormID("task_task", poolType);
        showParameter.setCustomParam("billFormId", entityName);
        // The list's current filters are turned into a string so the analysis tab shows the same
        // tasks as this list.
        String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.getFilterParameter().getQFilters(), false);
        IFormView view = this.getView();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("pageId", pageId);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        showParameter.setCaption(ResManager.loadKDString("我的任务轻分析","MytaskListPlugin_20", "ssc-task-formplugin", new Object[0]));
        FormShowParameter parent = this.getView().getFormShowParameter();
        // The new tab is attached to this view's parent page, not to this list page.
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }
    /** 暂挂 **/
    private void pauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if(selectedRows.size() < 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        // The set drops duplicate ids before they become the task list.
        Set<Long> taskList = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskList.add(selectedRowId);
            // One task query runs per selected row, and each row must return at least one record
            // because get(0) is taken.
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = (DynamicObject) selectedRowData.get(0);
            // A task counts as a quality task when its quality sample library id is above zero.
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskList);
        // A mixed selection only shows a tip and opens nothing.
        if (hasQualityTask && hasAuditTask) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务及质检任务。", "MytaskListPlugin_67", "ssc-task-formplugin", new Object[0]));
        } else if (hasQualityTask) {
            // Quality tasks are rejected only when none of them is in a pausable state. For
            // example, 3 selected with 2 not pausable still opens the dialog with all 3 ids.
            if (taskIds.size() == abnormalQualityTask) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改、待复核的质检任务。", "MytaskListPlugin_66", "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.openQualityPendingDialog(taskIds);
        } else if (hasAuditTask) {
            // Audit tasks are stricter: a single task that is neither to-be-audited nor
            // image-reupload blocks the whole pause.
            if (abnormalAuditTask > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("只有待审核或影像重传状态的任务才可以暂挂", "MytaskListPlugin_25", "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.openPendingDialog(taskIds);
        }
    }

    /**
     * 质检任务-暂挂
     * @param taskIds     任务
     */
    private void openQualityPendingDialog(List<Long> taskIds) {
        // An empty list returns silently, without a tip.
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }

        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_qc_approvalpending");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);

        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);

        ListFilterParameter filter = new ListFilterParameter();
        // The reason list is filtered only by the first sscid found for the tasks.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_qcpendingreason", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "action_qc_repending"));
        // Task ids are handed to the dialog as a custom parameter.
        para.setCustomParam("taskIds", taskIds);
        view.showForm(para);
    }
}
