package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    private static final Log log = LogFactory.getLog(MytaskListPlugin.class);
    /**
     * itemClick returns at once on these form ids, so none of the toolbar buttons below are
     * handled by this plugin when it runs on those forms.
     */
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList("task_doqualitymanagement", "task_administrate", "task_administratemain"));

    private void noPassAction(Map<String, Object> params) {
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        String btnKey = params.get("btnkey") == null ? null : params.get("btnkey").toString();
        List<Long> taskids = (List) params.get("taskids");
        List<Object> decisionitemids = (List) params.get("decisionitemids");
        // 获取到自定义节点的流程步骤id
        String nodeItemId = (String) params.get("nodeItemId");
        // 缓存流程步骤id
        this.getView().getPageCache().put("nodeItemId", nodeItemId);
        List<Object> withDrawalIds = (List) params.get("withdrawalids");
        List<Long> pkIds = getSelectedRowIds();
        // A missing opinion or inner message means the dialog was not filled in, so nothing is
        // checked or saved.
        if (opinion == null || innermsg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin"));
            return;
        }

        // 判断单据是否已删
        List<String> notExistList = getNotExistsTaskData(pkIds);
        if (!CollectionUtils.isEmpty(notExistList)) {
            String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "ssc-task-formplugin", join));
            return;
        }

        // The "btnup" button opens the withdrawal dialog and returns before the voucher checks and
        // the save below.
        if ("btnup".equalsIgnoreCase(btnKey)) {
            openWithDrawalDialog(getView(), "bd_nopass", taskids, decisionitemids, (List) params.get("withdrawalids"), opinion, innermsg,nodeItemId);
            return;
        }

        // With no task ids, nothing further happens and no message is shown.
        if (taskids != null && taskids.size() != 0) {
            IFormView view = getView();
            // 凭证校验不通过则不允许退回
            DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskids, "task_task");
            String billnumber = null;
            String billNo = null;
            Long billid = 0L;
            // Tasks with a non-numeric billid skip voucher verification. The first failed check
            // returns, so no selected task is rejected if any voucher fails.
            for (DynamicObject task : taskVoucherInfos) {
                if (!StringUtils.isNumeric(task.getString("billid"))) {
                    continue;
                }
                billid = task.getLong("billid");
                billnumber = task.getString("billnumber");
                billNo = task.getString("billNo");
                if (!VoucherUtil.voucherVerifyByReturn(billnumber, billid, view, null, billNo)) {
                    return;
                }
            }
            // The cached action decides whether a rescan notice is sent. pass() clears it, so a
            // value left from an earlier rejection does not carry over.
            String action = (String) getPageCache().get("action");
            if ("repulse_both".equals(action)) {
                // A false result from the state check aborts the rejection before any rescan
                // notice or save.
                if (!checkTaskState("5")) {
                    return;
                }
                try {
                    String rejectReason = "";
                    // Any exception in this block, such as a failed cast or query, is logged and
                    // shown to the user, and the rejection stops before anything is saved.
                    JSONArray jsonArray = (JSONArray) params.get("withdrawalids");
                    List<Long> rejectIds = jsonArray.toJavaList(Long.class);
                    DynamicObjectCollection rejectInfos = QueryServiceHelper.query("task_withdrawal", "id,name", new QFilter[]{new QFilter("id", "in", rejectIds)});
                    // Withdrawal names are joined with ";". For example, names "A" and "B" give
                    // "A;B". The reason stays empty when no id matches.
                    if (rejectIds != null && rejectInfos.size() > 0) {
                        rejectReason = String.join(";", (Iterable) rejectInfos.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
                    }
                    checkRescan(opinion, innermsg, rejectReason);
                } catch (Exception exception) {
                    log.error("退扫通知出错：" + exception.getMessage(), exception);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin"), exception.getMessage()));
                    return;
                }
            }

            // Rejection reasons are saved against the first task id only, even when several tasks
            // are rejected together.
            this.saveUnPassResion(withDrawalIds, (Long) taskids.get(0));
            // With decision items, the task ids from the dialog are used. Otherwise the ids of the
            // selected list rows are used.
            if (decisionitemids != null && decisionitemids.size() != 0) {
                this.getTaskAndApprevalExt("bd_nopass", opinion, innermsg, taskids, decisionitemids, withDrawalIds, this.getView(), false);
            } else {
                this.getTaskAndAppreval("bd_nopass", pkIds, opinion, innermsg, withDrawalIds, this.getView(), false);
            }
        }
    }

    private void pass() {
        IFormView view = getView();
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
        String billnumber = "";
        String billid = "";

        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Clears any action left from an earlier rejection before the pass flow starts.
        getPageCache().put("action", null);
        if (this.checkTaskState(selectedRows)) {


            List<Long> taskIdList = new ArrayList<>(10);
            Object[] ids = selectedRows.getPrimaryKeyValues();
            for (Object item : ids) {
                // The primary keys must be Long values, or this cast throws.
                taskIdList.add((Long) item);
            }

            // All selected tasks must share one bill type and one task type before the dialog
            // opens.
            if (!TaskApprevalPluginUtil.beforeApprovalValidateBillType(taskIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同种类的业务单据,请选择同一种类的业务单据数据。", "MytaskListPlugin_7", "ssc-task-formplugin"));
                return;
            }

            if (!TaskApprevalPluginUtil.beforeApprovalValidateTaskType(taskIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同种类的任务类型,请选择同一种类的任务类型数据。", "MytaskListPlugin_8", "ssc-task-formplugin"));
                return;
            }

            DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(taskIdList, "task_task");
            if (taskObjs != null && taskObjs.size() > 0) {
                for (DynamicObject task : taskObjs) {
                    billtypeid = task.getLong("billtype");
                    tasktypeid = task.getLong("tasktypeid");
                    billnumber = task.getString("billnumber");
                    billid = task.getString("billid");
                    //如果选择的任务列表中包括共享问询工单任务，提示‘选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理’
                    if ("dhc_inquirybill".equals(billnumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理。", "MytaskListPlugin_63", "ssc-task-formplugin"));
                        return;
                    }
                    // Voucher checks need a numeric bill id. Other tasks are passed without one.
                    if (!StringUtils.isNumeric(billid)) {
                        continue;
                    }
                    //凭证校验不通过则不允许审核通过
                    if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, null)) {
                        return;
                    }
                }
            }
            // 校验抽查点
            if (!ArtiCheckPointUtil.isArtiCheckPointSelectedOfList(this.getView(), taskIdList)) {
                return;
            }
            this.openOpinionsAndInnerMsg4Pass();
        }

    }

    private void passAction(Map<String, Object> params) {
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        List<Long> taskids = (List) params.get("taskids");
        List<Long> pkIds = getSelectedRowIds();
        if (opinion == null || innermsg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin"));
            return;
        }

        // 判断单据是否已删
        List<String> notExistList = getNotExistsTaskData(pkIds);
        if (!CollectionUtils.isEmpty(notExistList)) {
            String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "ssc-task-formplugin", join));
            return;
        }

        // Batch or single processing is chosen from the selected rows and the task ids returned by
        // the dialog.
        if (isBatchProcessing(pkIds, taskids)) {
            batchProcessing("bar_pass", opinion, innermsg, pkIds, taskids, null, null);
        } else {
            getTaskAndAppreval("bar_pass", pkIds, opinion, innermsg, null, this.getView(), false);
        }
    }

    /**
     * Returns the billnumber of each task whose business bill no longer exists. The list is empty
     * when every bill is found.
     */
    private List<String> getNotExistsTaskData(List<Long> taskIds) {
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billtype,billid,pooltype,billnumber";
        DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
        // 类型映射
        Map<Long, String> billTypeMap = buildTypeMap();
        List<String> notExistList = new ArrayList<>(20);
        for (DynamicObject dyo : taskList) {
            // 业务单实体编码
            String metaNum = billTypeMap.get(dyo.getLong("billtype.id"));
            // 赋值过滤条件
            Object billId;
            // A numeric billid is compared as a Long and any other as a String, to match the id
            // type of the target entity.
            if (StringUtils.isNumeric(dyo.getString("billid"))) {
                billId = dyo.getLong("billid");
            } else {
                billId = dyo.getString("billid");
            }
            QFilter idFilters = new QFilter("id", "=", billId);
            // One exists query is run per task.
            boolean exists = QueryServiceHelper.exists(metaNum, new QFilter[]{idFilters});
            if (!exists) {
                notExistList.add(dyo.getString("billnumber"));
            }
        }

        return notExistList;
    }

    /**
     * The checks run in a fixed order: empty selection, finished-state page, quality-check tasks,
     * then each row's task records. The first failure shows a tip and returns false.
     */
    private boolean checkTaskState(ListSelectedRowCollection selectedRows) {
        String state = (String) getPageCache().get("state");
        String entityName = getTaskEntityFromCache();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return false;
        } else if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            this.getView().showTipNotification(ResManager.loadKDString("已完成的任务不在进行审批", "MytaskListPlugin_2", "ssc-task-formplugin"));
            return false;
        } else {
            Object[] ids = selectedRows.getPrimaryKeyValues();
            if (QualityCheckSchemeUtil.isQualityCheckTask(ids,entityName)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
                return false;
            } else {
                for (int m = 0; m < selectedRows.size(); ++m) {
                    // The key is turned into a Long through its string form. A key that is not
                    // numeric throws here.
                    Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
                    // One query is made per selected row.
                    DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);

                    for (int i = 0; i < col.size(); ++i) {
                        String tempState = col.get(i).getString("state");
                        // Only tasks that are to be audited or awaiting image re-upload may be
                        // passed or rejected.
                        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
                            this.getView().showTipNotification(ResManager.loadKDString("待审核和影像重传的状态才能进行审批通过或不通过", "MytaskListPlugin_4", "ssc-task-formplugin"));
                            return false;
                        }

                        // A record missing billid, billtype or tasktypeid is refused, because the
                        // approval steps need all three.
                        if (col.get(i).get("billid") == null || col.get(i).get("billtype") == null || col.get(i).get("tasktypeid") == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("此任务数据有误", "MytaskListPlugin_5", "ssc-task-formplugin"));
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    }

    private void openOpinionsAndInnerMsg4Pass() {
        BillList billList = getControl("billlistap");
        ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Only the focused row is sent to the dialog. With several rows selected, the pass dialog
        // receives just this one task id, although the checks in pass() covered every selected
        // row.
        long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));

        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.setCustomParam("taskids", Collections.singletonList(taskId));
        // ispass is 0 for the pass dialog and 1 for the rejection dialog.
        parameEdit.setCustomParam("ispass", Integer.valueOf(0));
        ((FormShowParameter) parameEdit).getOpenStyle().setShowType(ShowType.Modal);
        // The "action_pass" key routes the dialog result back to this plugin.
        CloseCallBack closeCallBack = new CloseCallBack(this, "action_pass");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }


    private void openOpinionsAndInnerMsg4Repulse(String key, List<Object> decisionItemIds, List<Long> taskids, List<Object> withDrawalIds, String opinion, String innermsg, String nodeItemId) {
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        ((FormShowParameter) parameEdit).getOpenStyle().setShowType(ShowType.Modal);
        // The same key is used as the close-callback key and is also passed as the "key"
        // parameter.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameEdit.setCloseCallBack(closeCallBack);
        // Null lists are replaced with empty ones, so the dialog always receives a list for each
        // of these parameters.
        if (decisionItemIds == null) {
            decisionItemIds = new ArrayList();
        }

        if (taskids == null) {
            taskids = new ArrayList();
        }

        if (withDrawalIds == null) {
            withDrawalIds = new ArrayList();
        }

        parameEdit.setCustomParam("decisionitemids", decisionItemIds);
        //自定义节点id
        parameEdit.setCustomParam("nodeItemId", nodeItemId);

        parameEdit.setCustomParam("taskids", taskids);
        parameEdit.setCustomParam("withdrawalids", withDrawalIds);
        parameEdit.setCustomParam("opinion", opinion);
        parameEdit.setCustomParam("innermsg", innermsg);
        parameEdit.setCustomParam("key", key);
        parameEdit.setCustomParam("ispass", Integer.valueOf(1));
        this.getView().showForm(parameEdit);
    }

    /**
     * 列表按钮的Item点击事件
     *
     * @param evt evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }
        String sscId = this.getPageCache().get("sscid.id");
        // Without an sscid in the page cache, no button is handled, including refresh.
        if (StringUtils.isNotEmpty(sscId)) {
            String key = evt.getItemKey();
            switch (key) {
                case "mytask_viewphotocheck":
                    // The permission check uses the button key and the sscid. A non-numeric sscid
                    // makes parseLong throw.
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.viewPhoto();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看影像”的权限。", "MytaskListPlugin_53", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_viewflowchart":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.viewFlowchart();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看流程图”的权限。", "MytaskListPlugin_54", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_qingviewlist":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.qingView();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“轻分析”的权限。", "MytaskListPlugin_55", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_statetracker":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.stateTracker();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“状态跟踪”的权限。", "MytaskListPlugin_56", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_exportexcel":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.getView().invokeOperation("exportlistbyselectfields");
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“引出”的权限。", "MytaskListPlugin_57", "ssc-task-formplugin"));
                    }
                    break;
                // Refresh, circulation and the circulation log run without a permission check.
                case "refresh":
                    this.refreshBillListAp(true);
                    break;
                case "checkvoucherbtn":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        VoucherUtil.checkVoucher(this.getView());
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。", "MytaskListPlugin_62", "ssc-task-formplugin"));
                    }
                    break;
                case "btncirculation":
                    circulate();
                    break;
                case "circulatelog":
                    circulatelog();
                    break;
            }
        }
    }

}
