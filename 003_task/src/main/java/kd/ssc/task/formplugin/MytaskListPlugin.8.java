package kd.ssc.task.formplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    //操作-权限点映射关系
    private static Map<String, String> permissionMap = new HashMap<>(7);

    /**
     * 记录任务退扫/取消退扫的状态变更
     *
     * @param message
     * @param innerMessage
     * @param operation
     */
    private void insertStateChange(String message, String innerMessage, String operation) {
        // The task id is read from the page cache that checkTaskState fills, so checkTaskState
        // must run first. If nothing is cached, Long.valueOf throws. Only the first selected row
        // is used for the bill data.
        Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
        Long taskIdSec = Long.valueOf(rows.get(0).getPrimaryKeyValue() + "");
        DynamicObjectCollection taskColl = TaskQueryServiceHelper.getDataMyTasklist(taskIdSec, false);

        // These casts unbox, so a null billtype or tasktypeid throws. An empty result throws on
        // get(0).
        long billType = (Long) ((DynamicObject) taskColl.get(0)).get("billtype");
        long taskType = (Long) ((DynamicObject) taskColl.get(0)).get("tasktypeid");
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        long operatorid = Long.parseLong(RequestContext.get().getUserId());

        ORM orm = ORM.create();
        DynamicObject dobj = orm.newDynamicObject("task_statechange");
        dobj.set("message", message);
        dobj.set("innermsg", innerMessage);
        dobj.set("operatorid", Long.valueOf(operatorid));
        dobj.set("operation", operation);
        dobj.set("changetime", changetime);
        dobj.set("jobid", taskId);
        dobj.set("tasktype", Long.valueOf(taskType));
        dobj.set("billtype", Long.valueOf(billType));

        // "5" records the move from to-be-audit to rescan and "20" records the reverse. Any other
        // code is inserted with no old or new state.
        if ("5".equals(operation)) {
            dobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            dobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            dobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            dobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(dobj);
    }

    /**
     * 校验选中任务的状态是否允许执行退扫/取消退扫
     *
     * @param operation
     * @return true / false
     */
    private boolean checkTaskState(String operation) {
        ListSelectedRowCollection rowscol = ((BillList) getControl("billlistap")).getSelectedRows();
        // Only the first selected row is checked. Any further selected rows are ignored.
        if (rowscol.size() == 0) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin",
                        new Object[0]));
            return false;
        }
        // The cast assumes a Long primary key. The id is cached here for insertStateChange.
        Long taskid = (Long) rowscol.get(0).getPrimaryKeyValue();
        this.getPageCache().put("taskid", taskid.toString());

        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", taskid);

        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection collection = orm.query("task_task", "id, state", filters);
        if (collection == null || collection.size() == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("该任务不存在。", "MytaskListPlugin_43", "ssc-task-formplugin",
                    new Object[0]));
            return false;
        }
        DynamicObject obj = (DynamicObject) collection.get(0);
        String taskState = obj.getString("state");
        // Every operation other than "5" is checked as cancel-rescan.
        if (operation.equals("5")) {
            if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(taskState)
                || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(taskState)) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("只有待审核或影像重传状态的任务才可以退扫。", "MytaskListPlugin_44", "ssc-task-formplugin",
                        new Object[0]));
                return false;
            }
        } else {
            if (TaskStateEnum.RESCAN.getValue().equals(taskState)) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("只有退扫状态的任务才可以取消退扫。", "MytaskListPlugin_45", "ssc-task-formplugin",
                        new Object[0]));
                return false;
            }
        }

    }

    private List<Long> getSelectedRowIds() {
        ListSelectedRowCollection rowCollection = ((IListView)this.getView()).getSelectedRows();
        List<Long> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : rowCollection) {
            // Going through a string converts any numeric primary key type to Long.
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * 打开审批结果码填写对话框
     *
     * @param view
     * @param operationKey
     */
    private void openDecisionItemDialog(IFormView view, String operationKey, List<Long> taskIds,
        List<Object> selectRows, List<Object> selectWithDrawals, String opinion, String innermsg) {
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvaldecisionitem");
        para.setMultiSelect(false);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        // 不需要任务管理权限
        para.setHasRight(true);
        // 获取审批结果码维护的id
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(operationKey, taskIds);
        //获取对应的共享中心id
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        // 当前业务单据下所有的结果码id
        if (!CollectionUtils.isEmpty(relationIds)) {
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("id", "in", relationIds));
            // 增加共享中心基础资料控制过滤，按照业务所属共享中心过滤
            QFilter baseDataFilter = BaseDataServiceHelper
                    .getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
            filter.setFilter(baseDataFilter);
            para.setListFilterParameter(filter);
            // The first open preselects the first result code. A reopen keeps the earlier choice.
            if (CollectionUtils.isEmpty(selectRows)) {
                //如果是第一次打开该页，默认选中第一项结果作为选中项
                para.setSelectedRow(relationIds.get(0));
            } else {
                //如果是弹出层继续弹出层框，目前仅发生在打开批量拒绝原因列表时，此时赋已有值
                para.setSelectedRow(selectRows.get(0));
            }
        }

        // For rejection, the whole earlier selection is restored, replacing the single row set
        // above.
        if ("bd_nopass".equalsIgnoreCase(operationKey)
                && !CollectionUtils.isEmpty(selectRows)) {
            //第二次打开拒绝原因列表时，赋已有值
            para.setSelectedRows(selectRows.toArray());
        }

        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("withdrawalids", selectWithDrawals);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);

        CloseCallBack closeCallBack = new CloseCallBack(this, "action_decisionitemdialog");
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * 提供审批结果码选择对话框的回调事件
     *
     * @param dataMap
     */
    private void decisionItemDialogAction(Map<String, Object> dataMap) {
        // These keys mirror the custom params sent to the dialogs, so renaming one side breaks the
        // round trip.
        List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
        List<Long> taskids = (List<Long>)dataMap.get("taskids");
        String operationkey = (String)dataMap.get("operationkey");
        String opinion = null == dataMap.get("opinion") ? null : dataMap.get("opinion").toString();
        String innermsg = null == dataMap.get("innermsg") ? null : dataMap.get("innermsg").toString();
        String nodeItemId = null == dataMap.get("nodeItemId") ? null : dataMap.get("nodeItemId").toString();
        //选择了审批结果码后，打开选择拒绝原因对话框。
        if ("bd_nopass".equalsIgnoreCase(operationkey)) {
            openWithDrawalDialog(this.getView(), operationkey, taskids, decisionItemIds, withdrawalids, opinion,
                innermsg, nodeItemId);
        }
    }

    /**
     * 打开拒绝原因列表
     *
     * @param view
     */
    public void openWithDrawalDialog(IFormView view, String operationKey, List<Long> taskIds,
        List<Object> decisionItemIds, List<Object> withdrawalids, String opinion, String innermsg, String nodeItemId) {
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalwithdrawal");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 控制弹出对话框的位置
        para.getOpenStyle().setTargetKey("tabap");
        // 不需要任务管理权限
        para.setHasRight(true);
        // 获取任务对应的业务单据与任务类型。
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // Both checks guard the get(0) calls below.
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString(
                "打开批退原因列表失败，未查询单此任务的业务单据。", "MytaskListPlugin_46",
                "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString(
                "打开批退原因列表失败，未查询单此任务的任务类型。", "MytaskListPlugin_47",
                "ssc-task-formplugin", new Object[0]));
            return;
        }

        if (withdrawalids != null && withdrawalids.size() > 0) {
            para.setSelectedRows(withdrawalids.toArray());
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // The reasons offered are limited by the first task's bill type and task type.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0),
            taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", idSet);

        filter.setFilter(qFilter);
        // 增加共享中心基础资料控制过滤，按照业务所属共享中心过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("decisionitemids", decisionItemIds);
        para.setCustomParam("nodeItemId", nodeItemId);

        // The "bf" flag is passed through from the page cache and may be null.
        String bf = this.getPageCache().get("bf");
        // 批遍分录标记
        para.setCustomParam("bf", bf);

        para.setCloseCallBack(new CloseCallBack(this, "action_reWithdrawal"));
        view.showForm(para);
    }

    /**
     * 提供拒绝对话框的回调事件,包含分别对拒绝原因的增删改操作
     *
     * @param dataMap
     */
    private void withDrawalDialogAction(Map<String, Object> dataMap) {
        // 拒绝原因的增删改按钮标识号。
        String btnKey = null == dataMap.get("btnkey") ? null : dataMap.get("btnkey").toString();
        List<Long> taskids = (List<Long>)dataMap.get("taskids");
        List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
        String opinion = null == dataMap.get("opinion") ? null : dataMap.get("opinion").toString();
        String innermsg = null == dataMap.get("innermsg") ? null : dataMap.get("innermsg").toString();
        String nodeItemId = null == dataMap.get("nodeItemId") ? null : dataMap.get("nodeItemId").toString();
        //选择拒绝原因的增、删、改操作后，重新打开审批结果码页面。
        if ("btnup".equalsIgnoreCase(btnKey)) {
            openDecisionItemDialog(this.getView(), "bd_nopass", taskids, decisionItemIds,
                withdrawalids, opinion, innermsg);
        } else if ("btndown".equalsIgnoreCase(btnKey)) {
            openOpinionsAndInnerMsg4Repulse("bd_nopass", decisionItemIds, taskids,
                withdrawalids, opinion, innermsg, nodeItemId);
        } else {
            //该 else 针对选择了拒绝原因后，点击确认事件。保存拒绝原因（只保存单条）
            //拒绝原因支持多选
            saveUnPassResion(withdrawalids, taskids.get(0));
        }
    }

    /**
     * 保存拒绝原因到任务拒绝与任务拒绝记录
     *
     * @param withdrawalids
     * @param taskId
     */
    private void saveUnPassResion(List<Object> withdrawalids, Long taskId) {
        // An empty list writes nothing and the task's existing reasons stay as they are. Every
        // element must be a Long, or the cast below throws.
        if (withdrawalids.size() > 0) {
            WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
            List<Long> pkList = new ArrayList<Long>(10);
            for (Object item : withdrawalids) {
                pkList.add((Long)item);
            }
            // All three writes share one new transaction, separate from any caller's. The delete
            // runs first, so saving replaces the task's earlier reasons instead of adding to them.
            // After an exception the transaction is marked for rollback, so none of the three
            // writes persist.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    utils.deleteTaskWithdrawalUnpassById(taskId);
                    utils.saveTaskWithdrawalUnpass(pkList, taskId);
                    // 保存到任务拒绝表
                    utils.saveTaskUnpass(pkList, taskId);
                } catch (Exception excption) {
                    th.markRollback();
                }
            }
        }
    }

    private void batchProcessing(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds,
                                 List<Object> decisionItemIds, List<Object> withdrawalIds) {
        // 开始任务分发，进度条
        FormShowParameter showParameter = getBatchForm(opKey, opinion, innerMsg, pkIds, taskIds,
            decisionItemIds, withdrawalIds);
        this.getView().showForm(showParameter);
    }

    /**
     * 批量操作完成后触发操作
     *
     * @param params
     */
    private void batchProcessedAction(Map<String, Object> params) {
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("批量审批完成", "MytaskListPlugin_50",
                "ssc-task-formplugin", new Object[0]));

        // 刷新列表
        refreshBillListAp(true);
    }

    private FormShowParameter getBatchForm(String opKey, String opinion, String innerMsg, List<Long> pkIds,
        List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_approval_progress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opkey", opKey);
        showParameter.getCustomParams().put("opinion", opinion);
        showParameter.getCustomParams().put("innerMsg", innerMsg);
        // Id lists travel as JSON strings inside the custom params.
        showParameter.getCustomParams().put("pkIds", SerializationUtils.toJsonString(pkIds));
        showParameter.getCustomParams().put("taskIds", SerializationUtils.toJsonString(taskIds));
        showParameter.getCustomParams().put("decisionitemids",
            SerializationUtils.toJsonString(decisionItemIds));
        showParameter.getCustomParams().put("withdrawalids",
            SerializationUtils.toJsonString(withdrawalIds));
        // Batch size for the progress form. It matches the threshold in isBatchProcessing.
        showParameter.getCustomParams().put("batchcount", 20);
        CloseCallBack closeCallBack = new CloseCallBack(this, "action_batchAudit");
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * Twenty is the cut-off, and the same number is passed as batchcount to the progress form.
     * Either list reaching it is enough: 19 ids give false, 20 give true.
     */
    private boolean isBatchProcessing(List<Long> pkIds, List<Long> taskIds) {
        return (pkIds != null && pkIds.size() >= 20)
            || (taskIds != null && taskIds.size() >= 20);
    }

    /**
     * 判断该单据是否有权限执行某操作
     *
     * @param operationKey The operation key.
     * @param sscId The ssc id.
     * @return true / false
     */
    private boolean permission(String operationKey, Long sscId) {
        String appId = "83bfebc8000020ac";
        String entityName = "task_task";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // The permission id comes from permissionMap by operation key. Access is granted only when
        // the check returns exactly 1.
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * 根据任务池获取相应的实体
     *
     * @return
     */
    private String getTaskEntityFromCache() {
        String poolType = this.getPageCache().get("pooltype");
        return getTaskEntityFromCache(poolType);
    }

    private String getTaskEntityFromCache(String poolType) {
        // Only the complete pool type maps to the history entity. A null or any other value gives
        // task_task.
        return TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) ? "task_taskhistory" : "task_task";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String billFormId = "task_tasklist";
        // A non-list show parameter falls back to task_tasklist.
        if (fsp instanceof ListShowParameter)
            billFormId = ((ListShowParameter) fsp).getBillFormId();
        // 根据当前用户和当前打开该页面的单据id，获取该单据下的所有共享中心
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), billFormId, "ssc");
        // Opening is cancelled when the user has no shared center for this bill form.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(
                ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 业务类型收款、付款，收付款，联查凭证按钮设置为不可见
     */
    private void hideVoucherBtn() {
        String sscid = this.getPageCache().get("sscid.id");
        // An empty cached sscid leaves the voucher button visible.
        if (StringUtils.isNotEmpty(sscid) && VoucherUtil.businessType(Long.parseLong(sscid))) {
            this.getView().setVisible(Boolean.FALSE, "checkvoucherbtn");
        } else {
            this.getView().setVisible(Boolean.TRUE, "checkvoucherbtn");
        }
    }

    /**
     * 提供刷新列表界面的方法，传递boolean type 决定选中项是否选中
     *
     * @param isClearSelRows
     */
    private void refreshBillListAp(boolean isClearSelRows) {
        ((IListView) this.getView()).refresh();
        // The list refreshes first, and the selection is then cleared only on request.
        if (isClearSelRows) {
            BillList list = (BillList) getControl("billlistap");
            list.clearSelection();
        }
    }

    /**
     * Flattens each filter followed by its nested filters into one list. For example, A with nests
     * B and C gives [A, B, C]. A null or empty input gives a new empty list.
     */
    private List<QFilter> splitQFilters(List<QFilter> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<QFilter>(0);
        }
        List<QFilter> filters_ = new ArrayList<QFilter>(8);
        Iterator<QFilter> it = filters.iterator();
        while (it.hasNext()) {
            QFilter qFilter = it.next();
            filters_.add(qFilter);
            // The nested filters are copied out, but they stay attached to their parent as well.
            qFilter.getNests(true).forEach(p -> filters_.add(p.getFilter()));
        }
        return filters_;
    }

    /**
     * Only scheme rows whose FieldName list contains "sscid.name" are examined.
     */
    private void extracted(List<Map<String, List<Object>>> schemelist) {
        if (schemelist != null) {
            List<Map<String, List<Object>>> collect = schemelist.stream()
                .filter(p -> p.get("FieldName") != null && p.get("FieldName").contains("sscid.name"))
                .collect(Collectors.toList());
            if (!collect.isEmpty()) {
                // One matching row without "110" in its Compare list is enough to throw
                // KDBizException and stop the query.
                if (collect.stream().anyMatch(p -> !p.get("Compare").contains("110"))) {
                    String msg =
                        ResManager.loadKDString("共享中心目前只支持“等于”比较符进行过滤。", "MytaskListPlugin_74",
                        "ssc-task-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
            }
        }
    }

}
