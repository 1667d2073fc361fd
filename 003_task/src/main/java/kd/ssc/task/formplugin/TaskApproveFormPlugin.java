/*
 * Runs a shared-service task approval page. It opens the task's business bill, either embedded
 * through an iframe or shown in a container, and lets the user pass, reject, return to the shared
 * flow's start, pause or send back for rescanning. The results are written to the task, its
 * history and state-change rows. afterCreateNewData copies the launch parameters into the page
 * cache, and the later handlers read task id, bill id, bill type, pool type and state from that
 * cache rather than from the parameters. Clicks pass load and cancel-state guards before doSubmit
 * or a toolbar action runs. Reasons chosen in dialogs come back through closedCallBack and are
 * kept both as display text in the model and as JSON id lists in the cache. Pass and plain
 * rejection end in auditHandle, which hands a string map to TaskApprevalUtil, while return, rescan
 * and pause update task tables directly.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.BillStatus;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务审批页面.
 * <p/>
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);
    /**
     * Operation key passed to auditHandle for an approval; it is also the branch of
     * putCreditSubScoreParams that adds the selected deduction rule ids.
     */
    private static final String OPERATIONKEY_PASS = "bar_pass";
    /**
     * Not-pass operation key: it selects the linked decision items in getDecisionItemId, is the
     * only key processDecisionItemData acts on, and makes putCreditSubScoreParams add the cached
     * withdrawal id JSON.
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
    /**
     * List form opened by openPendingDialog to pick pause reasons; its callback id is rePending.
     */
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    /**
     * List form opened by openRescanDialog to pick rescan reasons; its callback id is reRescan.
     */
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
    /**
     * Bill entity key that switches the page into its inquiry-bill layout, with the opinion hidden
     * and the decision combo limited to process or don't process.
     */
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    /**
     * 传递给sscsavevalidator的决策项id
     */
    private static final String CACHE_SSC_DECISION_ID = "ssc_decisionitem_id";
    /**
     * 常用意见回写标识
     */
    private static final String CBK_CHOSE_OPINION = "chooseOpinion";

    private static final String SELECTBREAKRULE = "selectbreakrule";
    /**
     * Form ids of the three quality pages; on them, or for a completed my-task, the break-rule
     * selector stays visible in the pass layout.
     */
    private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
    private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
    private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";

    /**
     * 是否必录(决策项):0-是 （显示-必录）； 1-否(隐藏)
     */
    private static final String FIELD_ISMUSTINPUT = "isMustInput";
    /**
     * Value stored under FIELD_ISMUSTINPUT when a decision item must be entered; checkMustRecord
     * compares the cached flag with the same literal "0".
     */
    private static final String IS_MUSTINPUT = "0";
    private static final String IS_NOT_MUSTINPUT = "1";

    /**
     * Key of both the field showing the workflow node a rejection goes back to and the button that
     * opens the node dialog; initDecisionRejection and the reDecisionRejection callback fill its
     * text.
     */
    private static final String DECISION_REJECTION = "decisionrejection";
    /**
     * 审批操作折叠/展开标签
     */
    private static final String LABEL_FOLD_OP = "foldapproveop";
    /**
     * Label that expands the folded pending and rescan operations when clicked; LABEL_FOLD_OP
     * collapses them again, and afterBindData starts folded.
     */
    private static final String LABEL_UNFOLD_OP = "unfoldapproveop";

    /**
     * Runs when listeners are registered, so the decision item ids linked to this task's not-pass
     * operation are looked up once and captured by the F7 lambda. The taskid launch parameter must
     * be present, since it is unboxed straight to long.
     */
    @Override
    public void registerListener(EventObject evt) {
        long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(taskId));
        BasedataEdit curDecisionItem = this.getControl("curdecisionitem");
        // Narrows the decision item picker to the linked ids and to base data visible to the
        // task's shared service center (the first sscid of the bill info). With no linked ids, no
        // filter is added and the picker shows its default list.
        curDecisionItem.addBeforeF7SelectListener(event -> {
            if (!CollectionUtils.isEmpty(relationIds)) {
                QFilter idFilter = new QFilter("id", "in", relationIds);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
                event.addCustomQFilter(idFilter.and(baseDataFilter));
            }
        });
        // Rows of the checkpoint entry toggle on click only when the page came from a my-task pool
        // whose type isn't "2"; otherwise no row listener is added.
        final String poolTypeMyTask = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        if (StringUtils.isNotEmpty(poolTypeMyTask) && !"2".equals(poolTypeMyTask)) {

            final AbstractGrid taskBill = this.getView().getControl("entryentity");
            taskBill.addRowClickListener(this);
        }
        addClickListeners(LABEL_FOLD_OP, LABEL_UNFOLD_OP);


    }

    @Override
    public void initialize() {
        // ApprovalRecord is registered as a control type before super.initialize so the approval
        // and pause record controls can be resolved. Toolbar items go to itemClick; the opinion
        // field's button and the listed buttons and panels go to click.
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();
        addItemClickListeners("toolbarap");
        final TextEdit opinionField = this.getControl("opinion");
        opinionField.addButtonClickListener(this);
        addClickListeners("save", "submit", "submitandnext", "cancelpending", "cancelrescan", "nexttask",
                "pendingopinion", "rescanopinion", "approvalrecordtabpage", "pauserecordpanel", "withdrawal", "decisionrejection");
    }

    @Override
    public void click(EventObject evt) {
        // Each button passes two guards before dispatch: the page must have finished loading and
        // the task must not have been cancelled.
        final Control control = (Control) evt.getSource();
        final String fieldKey = control.getKey();
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");

        // SSC_FORM_ISLOAD is written as "false" by openEmbedView and as "true" by
        // openNextBillView; a click proceeds only while the cached value is non-blank and not
        // "true".
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面未加载完全，请稍后重试...", "TaskApprevalPlugin_0", "ssc-task-formplugin"));
            return;
        }
        final String taskId = this.getPageCache().get("taskid");
        // A missing or non-numeric cached task id becomes -1 instead of throwing.
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
        // The cancel state is read from the history row whose sourcetaskid is this task; only a
        // row in the CANCEL state stops the click.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[]{qFilter});
        if (dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成", "TaskApprevalPlugin_47", "ssc-task-formplugin"));
            return;
        }

        if ("opinion".equals(fieldKey)) {
            showOpinionF7Form();
        } else if ("pendingopinion".equals(fieldKey)) {
            openPendingDialog();
        } else if ("rescanopinion".equals(fieldKey)) {
            openRescanDialog();
        } else if ("withdrawal".equals(fieldKey)) {
            openWithDrawalDialog();
        } else if ("nexttask".equals(fieldKey)) {
            doNextTask();
        } else if ("save".equals(fieldKey)) {
            // Save writes an operation log, marks isSave as "true" and saves; doSubmit resets
            // isSave to "false".
            String mesage = ResManager.loadKDString("任务保存操作。", "TaskApprevalPlugin_56", "ssc-task-formplugin");
            String opName = ResManager.loadKDString("保存", "TaskApprevalPlugin_57", "ssc-task-formplugin");
            addOperationLog(mesage, opName);
            this.getView().getPageCache().put("isSave", "true");
            doSave();
        } else if ("submit".equals(fieldKey)) {
            String mesage = ResManager.loadKDString("任务提交操作。", "TaskApprevalPlugin_58", "ssc-task-formplugin");
            String opName = ResManager.loadKDString("提交", "TaskApprevalPlugin_59", "ssc-task-formplugin");
            addOperationLog(mesage, opName);
            // Submit and submit-and-next share doSubmit; the flag decides only whether the next
            // task is opened after a successful branch.
            doSubmit(false);
        } else if ("submitandnext".equals(fieldKey)) {
            String mesage = ResManager.loadKDString("提交并下一条操作。", "TaskApprevalPlugin_60", "ssc-task-formplugin");
            String opName = ResManager.loadKDString("提交并下一条", "TaskApprevalPlugin_61", "ssc-task-formplugin");
            addOperationLog(mesage, opName);
            doSubmit(true);
        } else if ("cancelpending".equals(fieldKey)) {
            cancelPause();
        } else if ("cancelrescan".equals(fieldKey)) {
            cancelRescan();
        } else if ("decisionrejection".equals(fieldKey)) {
            openDecisionRejectionDialog();
        } else if (LABEL_FOLD_OP.equals(fieldKey)) {
            unfoldOperation(false);
        } else if (LABEL_UNFOLD_OP.equals(fieldKey)) {
            unfoldOperation(true);
        }

    }

    /**
     * 新增操作日志
     *
     * @param msg    日志内容
     * @param opName 操作名称
     */
    private void addOperationLog(String msg, String opName) {
        // Builds the log from the current view under the task_approve form key with the localized
        // message and operation name; no extra detail argument is passed.
        AppLogInfo logInfo = LogBuildUtil.buildLogInfo(this.getView(), msg, null, "task_approve", opName);
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * 批退
     */
    private void openWithDrawalDialog() {
        // Opens the withdrawal reason picker as a modal lookup list. The task's bill info must
        // contain both a bill type and a task type; otherwise an error is shown and nothing opens.
        // The first of each selects the reason ids offered.
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("task_withdrawal");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.setHasRight(true);
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setLookUp(true);
        para.setShowTitle(false);
        // Long.valueOf assumes the cached task id is present and numeric.
        String taskid = getPageCache().get("taskid");
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询单此任务的业务单据！", "TaskApprevalPlugin_44", "ssc-task-formplugin"));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询单此任务的任务类型！", "TaskApprevalPlugin_45", "ssc-task-formplugin"));
            return;
        }
        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        // The id, shared-center and enable filters apply together.
        filter.setFilter(new QFilter("id", "in", idSet));
        // The base data filter uses the first shared service center id of the task's bill info, so
        // that list must be non-empty as well.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        QFilter enableFil = new QFilter("enable", "=", '1');
        filter.setFilter(filter.getFilter().and(baseDataFilter).and(enableFil));
        para.setListFilterParameter(filter);

        // The reWithdrawal callback stores the chosen ids as JSON under the withdrawal cache key
        // and their readable text in the withdrawal field.
        para.setCloseCallBack(new CloseCallBack(this, "reWithdrawal"));
        // Reopening the picker preselects the ids saved from the last choice, or the
        // unpassreasondata that afterCreateNewData seeded into the cache.
        String withdrawal = this.getPageCache().get("withdrawal");
        if (StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);
    }

    /**
     * 退扫原因
     */
    private void openRescanDialog() {
        // Follows the withdrawal picker's flow, but opens the rescan reason form inside the tabap
        // target and adds no enable filter; the reRescan callback fills rescanopinion.
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALRESCAN);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        String taskid = getPageCache().get("taskid");
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的业务单据。", "TaskApprevalPlugin_53", "ssc-task-formplugin"));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。", "TaskApprevalPlugin_54", "ssc-task-formplugin"));
            return;
        }
        RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
        Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
        filter.setFilter(filter.getFilter().and(baseDataFilter));
        para.setListFilterParameter(filter);

        para.setCloseCallBack(new CloseCallBack(this, "reRescan"));
        // Preselection reads the rescan cache key, which afterCreateNewData seeds from
        // unpassreasondata.
        String withdrawal = this.getPageCache().get("rescan");
        if (StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);
    }

    /**
     * Opens the pause reason picker inside the tabap target. Unlike the withdrawal and rescan
     * pickers it doesn't check bill type or task type, because the pending id set is looked up
     * without them; only the shared service center filter comes from the task's bill info.
     */
    private void openPendingDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALPENDING);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        String taskid = getPageCache().get("taskid");
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
        Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
        filter.setFilter(filter.getFilter().and(baseDataFilter));
        para.setListFilterParameter(filter);

        para.setCloseCallBack(new CloseCallBack(this, "rePending"));
        // Preselection reads the pending cache key, seeded from unpassreasondata on load.
        String withdrawal = this.getPageCache().get("pending");
        if (StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);
    }

    /**
     * Navigates from the current task to the next one in the same pool. When the task is no longer
     * in task_task, the history row with this sourcetaskid is the starting point instead.
     */
    private void doNextTask() {
        String taskId = getPageCache().get("taskid");

        String poolType = getPageCache().get("pooltype");
        String poolTask = getPageCache().get("pooltype-mytask");
        final DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        //查询历史表
        if (curtask == null) {
            QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
            DynamicObject curtaskHire = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
            // No source page id is passed on this path, unlike the submit-and-next path in
            // doSubmit and confirmCallBack.
            TaskApprevalHelper.getNextTask(curtaskHire, this.getView(), poolType, poolTask, null);
        } else {
            final DynamicObject curtaskHire = curtask;
            TaskApprevalHelper.getNextTask(curtaskHire, this.getView(), poolType, poolTask, null);
        }
    }

    /**
     * @param isNext 是否流转下一条
     */
    private void doSubmit(final boolean isNext) {

        // Dispatches on the operation group: "1" passes, "2" rejects according to the decision
        // item, "3" pauses and "4" sends back for rescanning. Launch parameters supply bill type,
        // task type, bill key and bill id for the KDCC voucher checks; without custom params they
        // stay 0 and empty strings.
        this.getView().getPageCache().put("isSave", "false");
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
        String billnumber = "";
        String billid = "";
        String billNo = null;
        if (customParams != null) {
            billtypeid = (Long) customParams.get("billtypeid");
            tasktypeid = (Long) customParams.get("tasktypeid");
            billnumber = (String) customParams.get("billnumber");
            billid = (String) customParams.get("billid");
            billNo = VoucherUtil.getTaskBillNo(billid);
        }
        // isNext is cached because a voucher check may stop here and the action may resume later
        // in confirmCallBack, which reads the flag back from the cache.
        getPageCache().put("isNext", isNext ? "true" : "false");

        IDataModel model = this.getModel();
        // The operation and decision item are cached because auditHandle and
        // processDecisionItemData read them from the cache rather than from the model.
        final String operation = (String) model.getValue("operationgroupfield");
        getPageCache().put("operation", operation);
        final String decisionitem = (String) model.getValue("decisionitem");
        boolean isSuccess = false;
        getPageCache().put("decisionitem", decisionitem);

        // getErpNumberAndCacheBindNum returns the number in lower case, so the KDCC test ignores
        // case.
        boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
        if (!checkMustRecord(operation)) {
            return;
        }
        // On KDCC bills a failed voucher check stops the pass here; it was given the callback id
        // "submited", which confirmCallBack answers by calling auditPass0.
        if ("1".equals(operation)) {
            if (isKDCC && !VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, "submited")) {
                return;
            }
            auditPass0();
        } else if ("2".equals(operation)) {
            // Return to shared (decision "3") skips the voucher check. For other decisions on KDCC
            // bills a failed check stops here, and its "nopass" callback id makes confirmCallBack
            // repeat the decision dispatch below.
            if (!(decisionitem.equals("3")) && isKDCC && !VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid), view, "nopass", billNo)) {
                return;
            }
            // Decisions "1" and "2" both run nopass; "3" returns the task to the flow's start and
            // "4" rejects with rescanning. Any other value does nothing.
            switch (decisionitem) {
                case "1":
                    nopass();
                    break;
                case "2":
                    nopass();
                    break;
                case "3":
                    isSuccess = processRet();
                    break;
                case "4":

                    isSuccess = returnboth();
                    break;
                default:
                    break;
            }
        } else if ("3".equals(operation)) {
            isSuccess = pendBillData();
        } else if ("4".equals(operation)) {
            isSuccess = rescan();
        }

        // Next-task navigation needs all of these: submit-and-next, a branch that set isSuccess
        // (return to shared, return with rescan, pause or rescan), no submitResult marker and no
        // hasDecision flag. Pass and decisions "1" and "2" leave isSuccess false, so they don't
        // advance here.
        final String hasDecision = getPageCache().get("hasDecision");
        if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null && hasDecision == null) {
            String taskId = getPageCache().get("taskid");
            ((FormView) this.getView()).getClientProxy().getActionResult();

            String poolType = getPageCache().get("pooltype");
            String poolTask = getPageCache().get("pooltype-mytask");
            // The task is looked up in task_task first and by sourcetaskid in history otherwise,
            // so navigation still works after the task has been moved.
            final DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
            if (curtask == null) {
                QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                final DynamicObject curtaskHire = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
                String sourcePageId = view.getPageCache().get("sourcePageId");
                TaskApprevalHelper.getNextTask(curtaskHire, this.getView(), poolType, poolTask, sourcePageId);
            } else {
                final DynamicObject curtaskHire = curtask;
                String sourcePageId = view.getPageCache().get("sourcePageId");
                TaskApprevalHelper.getNextTask(curtaskHire, this.getView(), poolType, poolTask, sourcePageId);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The decision item ids linked to the not-pass operation are queried on every property
        // change, whatever the field, since three branches below need them. A taskid must be
        // cached because it is parsed directly.
        final String name = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        final ChangeData changeData = valueSet[0];
        final Object newValue = changeData.getNewValue();
        IPageCache pageCache = getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {
            setApproveInfoVisible(this.getView(), this.getModel(), true, relationIds);
        } else if (StringUtils.equals("decisionitem", name)) {
            // The decision item picker and rejection node show only when linked decision items
            // exist and the decision is "2" or "4". For example, with no linked items or with
            // decision "3" both are hidden and their values cleared.
            boolean flag = !CollectionUtils.isEmpty(relationIds)
                    && (StringUtils.equals("2", (String) newValue) || StringUtils.equals("4", (String) newValue));
            this.getView().setVisible(flag, "curdecisionitem");
            this.getView().setVisible(flag, DECISION_REJECTION);
            // The cached must-input flag ("0" required, "1" not) is what checkMustRecord reads, so
            // it is updated together with the picker's visibility.
            pageCache.put(FIELD_ISMUSTINPUT, flag ? IS_MUSTINPUT : IS_NOT_MUSTINPUT);
            if (flag) {
                FieldEdit edit = this.getControl("curdecisionitem");
                edit.setMustInput(true);
            } else {
                this.getModel().setValue("curdecisionitem", "");
                this.getModel().setValue(DECISION_REJECTION, "");
            }

        } else if (StringUtils.equals("opinion", name) && FORM_DHC_INQUIRYBILL.equals(metadatatType)) {
            // On inquiry bills the typed opinion is cached as the success message, which
            // setApproveInfoVisible restores into the opinion field when the pass layout is shown.
            pageCache.put("apprevalmessage_success", newValue.toString());
        } else if (StringUtils.equals("curdecisionitem", name)) {
            if (newValue != null) {
                this.getView().setVisible(true, DECISION_REJECTION);
                setDecisionRejectionDefault(taskId);
            }
        } else if ("checkboxfield".equals(name)) {
            this.getView().getPageCache().put("checkPass", "true");
        }

        // Any property change on an inquiry bill reapplies its layout, because the visibility
        // rules above would otherwise show the opinion field that layout hides.
        if (FORM_DHC_INQUIRYBILL.equals(metadatatType)) {
            initViewOfDhcInquirybill();
        }


    }


    /**
     * 显示常用意见标签表单
     */
    private void showOpinionF7Form() {
        // Opens the common opinion templates as a modal tree lookup. It offers leaf rows of the
        // task's shared service center that are either ordinary (isdisplay false) or
        // default-display entries for the current operation. Those use approvaloperation "1" when
        // rejecting (operation "2") and "0" otherwise.
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_appropinions");
        para.setFormId("bos_templatetreelistf7");

        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = null;
        FormShowParameter thisPara = this.getView().getFormShowParameter();
        // The task id comes from the launch parameter here, not from the cache, and the shared
        // service center from the live task row.
        Long taskid = Long.valueOf(thisPara.getCustomParam("taskid").toString());
        DynamicObject taskObj = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[]{new QFilter("id", "=", taskid)});
        String operation = (String) this.getModel().getValue("operationgroupfield");
        String approvalOperation = "0";
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";
        }
        QFilter defaultSelectedFilter = new QFilter("isdisplay", "=", true).and("approvaloperation", "=", approvalOperation);
        QFilter commonFilter = new QFilter("isdisplay", "=", false);
        String sscId = "";
        // When the task row is missing or its sscid isn't positive, the list filter falls back to
        // sscid = "-1" rather than leaving the list unfiltered.
        if (taskObj != null) {
            Long sscid = taskObj.getLong("sscid");
            if (sscid > 0) {
                sscId = String.valueOf(sscid);
                qFilter = new QFilter("sscid", "=", sscid);
                qFilter.and(new QFilter("isleaf", "=", "1"));
                qFilter.and(commonFilter.or(defaultSelectedFilter));
            }
        }
        ListFilterParameter listFilter = new ListFilterParameter();
        if (qFilter != null) {
            listFilter.setFilter(qFilter);
        } else {
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);
        // Multi-select is switched off only when the task parameter reads exactly "false"; any
        // other value, including none, leaves it on.
        if ("false".equals(TaskParamHelper.getTaskParamByName("enableOpinionMultiSelect"))) {
            para.setMultiSelect(false);
        } else {
            para.setMultiSelect(true);
        }
        para.setHasRight(true);
        // The shared service center id is also handed to the list as sscId, empty when none was
        // found.
        para.setCustomParam("sscId", sscId);
        // 设置返回监听
        CloseCallBack callBack = new CloseCallBack(this, CBK_CHOSE_OPINION);
        para.setCloseCallBack(callBack);
        this.getView().showForm(para);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar clicks pass the same load and cancel guards as click; "close" is then ignored,
        // and keys that need an opinion are checked before dispatch.
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面未加载完全，请稍后重试...", "TaskApprevalPlugin_0", "ssc-task-formplugin"));
            return;
        }
        final String taskId = getPageCache().get("taskid");
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[]{qFilter});
        if (dynamicObject != null && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成", "TaskApprevalPlugin_47", "ssc-task-formplugin"));
            return;
        }
        final String key = evt.getItemKey();

        if ("close".equals(key)) {
            return;
        }
        if (!autoPressMsgCheck(key)) {
            return;
        }

        if ("bar_image".equals(key)) {
            viewphoto();
        } else if ("viewflowchart".equals(key)) {
            viewflowchart();
        } else if (key.contains("billbar")) {
            // Keys containing billbar are the up to ten dynamic bill toolbar slots; setBillToolbar
            // cached the target action of each slot.
            doBillOpetator(key);
        } else if ("fixdata".equals(key)) {
            // Fix-data is logged after it runs, with the task id as detail.
            fixData();
            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("修复数据", "TaskApproveFormPlugin_9", "ssc-task-formplugin"), "taskId=" + taskId);
        } else if ("btncirculation".equals(key)) {
            showCirculationPage();
        } else if ("circulatelog".equals(key)) {
            showCirculateLog();
        }
    }


    private void showCirculateLog() {
        // assignId is the workflow task id cached by setBillToolbar and must be present, since
        // Long.valueOf is applied directly. The helper builds the parameter, and the form id is
        // then replaced with the circulation log form.
        String taskId = this.getPageCache().get("assignId");
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        para.setFormId("task_taskcirculationlog");
        this.getView().showForm(para);
    }

    private void doBillOpetator(String key) {
        try {
            // Forwards a dynamic toolbar click to the bill page opened in the container. The
            // slot's key, operation number and toolbar key were cached by setBillToolbar, and the
            // bill page id and its service app are resolved from pageID.
            final String billKey = getPageCache().get(key + "_key");
            final String billOpetator = getPageCache().get(key + "_number");
            final String billToolbar = getPageCache().get(key + "_toolbar");
            String subViewPageID = getPageCache().get("pageID");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // The request imitates a client itemClick on the bill page's toolbar. For toolbar
            // "tb1", key "k1" and operation "op1" it yields one action on key "tb1" with args
            // ["k1","op1"] and empty postData.
            String requestParams = String.format("[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                    billToolbar,
                    billKey,
                    billOpetator
            );// post到子页面的参数，格式固定
            log.info("requestParams:" + requestParams);
            // The bill page's app runs the batch action on that page through its form service; a
            // null result is logged and the click ends there.
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction", new Object[]{subViewPageID, requestParams});// 主页面向子页面进行分发调用
            if (resultObject == null) {
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key=" + key);
                return;
            }
            String result = resultObject.toString();
            log.info("result:" + result);
            // The returned list is relayed to the client as actions of the bill page, so whatever
            // the bill asked the client to do appears on that page.
            java.util.List list = (java.util.List) SerializationUtils.fromJsonString(result, java.util.List.class);
            HashMap<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            view.getClientProxy().addAction("sendDynamicFormAction", arg);// 主页面接收dispatch传来的数据，调用sendDynamicFormAction执行相应的操作，比如弹出页面
        } catch (Exception e) {
            // Any failure is logged with its stack trace and reduced to a generic tip.
            log.error(e.getMessage(), e);
            this.getView().showTipNotification(ResManager.loadKDString("单据操作异常，请联系管理员。", "TaskApproveFormPlugin_1", "ssc-task-formplugin"));
        }
    }

    /**
     * 不通过，登记数据
     */
    private void nopass() {
        // Plain rejection for decisions "1" and "2". When decision items are linked to the
        // not-pass operation, processDecisionItemData takes over with rescanning off and
        // hasDecision is set. Otherwise the cached withdrawal ids are saved and the rejection goes
        // to the embedded page or to auditHandle with decision item id 0.
        String taskId = getPageCache().get("taskid");
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, taskIds);
        if (relationList != null && relationList.size() > 0) {
            processDecisionItemData(OPERATIONKEY_NOPASS, false);
            getPageCache().put("hasDecision", "true");
        } else {
            getPageCache().put("hasDecision", null);

            // The withdrawal cache holds the JSON id list written by the reWithdrawal callback or
            // seeded from unpassreasondata.
            final ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
            if (this.isEmbedBill()) {
                embedBillNoPassHandle(withdrawals);
            } else {
                nextBillNoPassHandle(0L, withdrawals);
            }

        }
    }

    /**
     * 确定页面必录信息
     *
     * @param operation operation
     * @return boolean
     */
    private boolean checkMustRecord(String operation) {
        // Checks the inputs each operation needs and shows a tip for the first one missing. The
        // model values must be non-null because replaceAll is called on them directly.
        IPageCache pageCache = this.getPageCache();
        String opinion = (String) this.getModel().getValue("opinion");
        String pendingopinion = (String) this.getModel().getValue("pendingopinion");
        String rescanopinion = (String) this.getModel().getValue("rescanopinion");
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = this.getPageCache().get("withdrawal");
        // Spaces and line feeds are stripped first, so an opinion of "  \n " counts as empty; tabs
        // and carriage returns are kept.
        opinion = opinion.replaceAll(" +", "").replaceAll("\n", "");
        pendingopinion = pendingopinion.replaceAll(" +", "").replaceAll("\n", "");
        rescanopinion = rescanopinion.replaceAll(" +", "").replaceAll("\n", "");
        if (withdrawal != null) {
            withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
        }
        if ("1".equals(operation)) {
            // Inquiry bills may pass without an opinion; other passes need one.
            if (!this.isDhcInquirybill() && StringUtils.isEmpty(opinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“审批意见”。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
        } else if ("2".equals(operation)) {
            if (StringUtils.isEmpty(opinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“审批意见”。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
            // A decision item is demanded only while the cached must-input flag is "0", which
            // propertyChanged and setApproveInfoVisible keep in step with the picker's visibility;
            // an unset item reads as id 0.
            if (StringUtils.equals("0", pageCache.get(FIELD_ISMUSTINPUT)) && curDecisionItem == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10", "ssc-task-formplugin"));
                return false;
            }
            // A rejection also needs withdrawal reasons, checked on the cached JSON id list rather
            // than on the displayed text.
            if (StringUtils.isEmpty(withdrawal)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin"));
                return false;
            }
        } else if ("3".equals(operation)) {
            if (StringUtils.isEmpty(pendingopinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“暂挂原因”。", "TaskApproveFormPlugin_12", "ssc-task-formplugin"));
                return false;
            }
        } else if ("4".equals(operation)) {
            if (StringUtils.isEmpty(rescanopinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“退扫原因”。", "TaskApproveFormPlugin_13", "ssc-task-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 退回
     */
    private boolean processRet() {

        // Returns the task to the start of its parallel approval instance (decision "3"). The task
        // must still be awaiting audit or image re-upload and be held by the current user. Node
        // messages are then updated, and one transaction moves the processing tasks to history,
        // marks the instance as repulsed and publishes the initial message for the start tasks.
        String taskId = this.getPageCache().get("taskid");
        if (taskId == null) {
            return false;
        }
        QFilter idQfilter = new QFilter("id", "=", Long.valueOf(taskId));
        // Assumes the task row is still in task_task; the result is dereferenced without a null
        // check.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "state,personid,assignid", new QFilter[]{idQfilter});
        Set<String> normalSet = new HashSet<>(Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        if (!normalSet.contains(dynamicObject.getString("state"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成", "TaskApprevalPlugin_49", "ssc-task-formplugin"));
            return false;
        }
        String personId = dynamicObject.getString("personid");
        String userId = RequestContext.get().getUserId();
        // personid is compared with the current user id as strings, so only the assignee can
        // return the task; anyone else gets the same state-updated tip as for a wrong state.
        if (!StringUtils.equals(personId, userId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成", "TaskApprevalPlugin_49", "ssc-task-formplugin"));
            return false;
        }
        // assignid is the workflow task id, passed later to publishInialMessage.
        long workFlowId = dynamicObject.getLong("assignid");
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));

        // Nodes of this instance still in processing state are the ones moved to history and
        // deleted inside the transaction.
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
        DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, nodeStateFilter});


        // Node audit messages get the typed opinion before the transaction starts; only a
        // NumberFormatException is caught, and it aborts the return.
        try{
            String auditMsg = "";
            Object opinion = getModel().getValue("opinion");
            if(opinion instanceof String){
                auditMsg = (String)opinion;
            }
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(Long.valueOf(taskId),auditMsg);
        }catch (NumberFormatException e){
            log.error("TaskApprevalPlugin.processRet: 退回共享 -> 更改节点审批信息异常",e);
            return false;
        }

        // Start tasks are the instance nodes with parenttaskid 0; with none, the method returns
        // false before any task data changes.
        List<Long> taskIds = getStartInstTaskId(instId);
        if (CollectionUtils.isEmpty(taskIds)) {
            return false;
        }
        boolean retSucessFlag = true;
        Object[] keys = new Object[]{};
        // With no processing node the transaction is skipped, and the method still shows success
        // and closes the page.
        if (!taskList.isEmpty()) {
            // TX.required covers the reason save, the task moves, the instance update and the
            // message publish; markRollback on any Throwable undoes all of them when the handle
            // closes.
            try (TXHandle h = TX.required(this.getClass().getName() + "processRet")) {
                try {
                    // 保存拒绝原因
                    final ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                    saveUnpassReason(withdrawals);

                    keys = processCurTask(taskId, taskList);
                    /** 更新审批实例的结束时间和状态 **/
                    DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
                    dyo.set("id", instId);
                    dyo.set("ptendtime", new Date());
                    dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                    SaveServiceHelper.update(new DynamicObject[]{dyo});

                    /**整个流程实例退回，增加退回标志**/
                    QFilter qFilter = new QFilter("sourcetaskid", "in", taskIds);
                    DynamicObjectCollection taskHistCollection = QueryServiceHelper.query("task_taskhistory", "tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
                    // Both tables are queried with the same sourcetaskid filter and merged, so
                    // start tasks count whether they are live or already in history.
                    DynamicObjectCollection allTaskCollection = QueryServiceHelper.query("task_task", "tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
                    if (!CollectionUtils.isEmpty(taskHistCollection)) {
                        allTaskCollection.addAll(taskHistCollection);
                    }
                    if (CollectionUtils.isEmpty(allTaskCollection)) {
                        // This throw reaches the catch below, so an empty result rolls back the
                        // whole return.
                        throw new Exception("根据开始节点获取历史任务失败");
                    }
                    // Each collected row contributes its task type, while bill type and bill id
                    // come from the first row; three start nodes, for example, give a
                    // three-element task type array for one bill.
                    Long[] taskTypeIds = new Long[allTaskCollection.size()];
                    for (int i = 0; i < allTaskCollection.size(); i++) {
                        taskTypeIds[i] = ((DynamicObject) allTaskCollection.get(i)).getLong("tasktypeid");
                    }
                    long billTypeID = ((DynamicObject) allTaskCollection.get(0)).getLong("billtype");
                    String billID = ((DynamicObject) allTaskCollection.get(0)).getString("billid");
                    CreateParTaskByWorkFlow createParTask = new CreateParTaskByWorkFlow();
                    createParTask.publishInialMessage(billID, billTypeID, taskTypeIds, workFlowId);

                } catch (Throwable e) {
                    h.markRollback();
                    log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:退回共享审核出错", e);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("退回失败：%s", "TaskApprevalPlugin_62", "ssc-task-formplugin"), e.getMessage()));
                    retSucessFlag = false;
                    return retSucessFlag;
                }
            }
        }
        // After the transaction, the first saved history row returned by processCurTask is linked
        // to its workflow task; a failure there is only logged.
        if (retSucessFlag) {
            try {
                if (keys != null && keys.length > 0) {
                    Object key = keys[0];
                    if (key instanceof DynamicObject) {
                        DynamicObject taskHis = (DynamicObject) key;
                        TaskApprevalUtil.insertWFTask(taskHis);
                    }
                }
            } catch (Exception e) {
                log.error("记录流程任务关系表失败：{}" + e.getMessage());
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("退回成功", "TaskApprevalPlugin_48", "ssc-task-formplugin"));
            this.getView().close();
        }
        // Returns true after a successful transaction and also when no node was processing.
        return true;
    }

    /**
     * Collects the task ids of the instance's root nodes (parenttaskid 0), skipping rows whose
     * taskid is null; an instance with no such node gives an empty list.
     */
    public List<Long> getStartInstTaskId(Long insId) {
        List<Long> taskIdList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("instantid", "=", insId);
        QFilter qFilter2 = new QFilter("parenttaskid", "=", 0);
        DynamicObjectCollection queryList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{qFilter1, qFilter2});
        for (DynamicObject dyo : queryList) {
            if (dyo.get("taskid") != null) {
                taskIdList.add(dyo.getLong("taskid"));
            }
        }
        return taskIdList;
    }

    /**
     * Moves the current task to history as not passed and deletes every processing task of the
     * instance from task_task. Ids are de-duplicated and must be Long, and only the id equal to
     * the current task gets a history row. Returns that row's save result, or an empty array when
     * the current task isn't among the nodes.
     */
    private Object[] processCurTask(String taskId, DynamicObjectCollection taskList) {
        Object taskIdTmp;
        HashSet<Object> pkList = new HashSet<>();
        Object[] keys = new Object[]{};
        for (DynamicObject task : taskList) {
            taskIdTmp = task.get("taskid");
            if (taskIdTmp != null && !pkList.contains(taskIdTmp) && (taskIdTmp instanceof Long)) {
                pkList.add(taskIdTmp);
                if (taskId.equals(taskIdTmp.toString())) {
                    keys = insertTaskHistoryAndStateChangeHis((Long) taskIdTmp, Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));
                }
            }
        }
        // The delete runs once after the loop, with every collected id in one filter.
        final QFilter qFilter = new QFilter("id", "in", pkList);
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});
        return keys;
    }

    private boolean auditPass0() {


        // A pass is blocked until the required manual checkpoints are ticked. The cached decision
        // item is then cleared, so auditHandle's map carries none; nextBillAudit puts it back for
        // inquiry bills.
        if (!ArtiCheckPointUtil.isArtiCheckPointSelected(this.getView(), this.getModel())) {
            return false;
        }

        getPageCache().put("decisionitem", null);
        if (this.isEmbedBill()) {
            embedBillAudit();
        } else {
            nextBillAudit();
        }

        return true;
    }

    private void cancelPause() {
        // Resumes a paused task; any of the four pause states is accepted. After the state change
        // the pause records are refreshed and the operation is reset to pass and saved. The cached
        // state becomes awaiting audit so the normal pass layout shows, and KDCC bill data is
        // saved with operation "5" in the view cache.
        List<Long> selectedRowIds = this.getSelectedRowIDs();
        String state = this.getSelectRowDataState();
        List<String> pauseStates = Arrays.asList(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());

        if (!pauseStates.contains(state)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂", "TaskApprevalPlugin_11", "ssc-task-formplugin"));
            return;
        }
        // The pause record refresh reads from the live task table (history flag false) using this
        // id.
        final long taskId = this.getCacheTaskIDLong();
        processPauseOrCancel(selectedRowIds, false);
        // 刷新暂挂记录
        List<Map<String, Object>> approvalRecordItems = TaskApproveUtil.setPauseRecord(taskId, false);
        ((ApprovalRecord) this.getControl("pauserecordap")).setData(approvalRecordItems);
        ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);

        // Setting the operation raises propertyChanged, which reruns the visibility rules;
        // saveApproveop then writes the same value to the task.
        this.getModel().setValue("operationgroupfield", "1");
        saveApproveop();
        this.getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin"));
        this.getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), this.getView(), this.getModel(), true);
        // Voucher buttons are enabled again now that the task can be processed.
        List<String> allShow = Arrays.asList("viewvoucherbtn", "checkvoucherbtn", "savevoucherbtn", "deletevoucherbtn");
        IFormView subView = this.getSubViewByPageCachePgID();
        IFormView view = this.getView();
        IPageCache viewPageCache = view.getPageCache();
        viewPageCache.put("operation", "5");
        TaskApprevalUtil.saveKDCCBillData(view, subView, null, this.getPageCache().get("billtypeid"), this.getPageCache().get("tasktypeid"), this.getPageCache().get("metadatatType"), true);
        this.getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
        this.getView().updateView("flexpanelap");
    }

    private void saveApproveop() {
        // Loads only the approveop field of the task, sets it from the operation group and saves
        // it; the task must still be in task_task.
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong(getPageCache().get("taskid")));
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop", new QFilter[]{toDisfilter});
        taskObjs.set("approveop", this.getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[]{taskObjs});
    }

    private void cancelRescan() {
        // Brings a rescan task back to awaiting audit. The image service cancels the rescan with
        // code "20", the same code that insertStateChange and updateTaskMsg turn into the
        // rescan-to-awaiting transition. A single space is used as the opinion.
        final String state = this.getSelectRowDataState();
        if (!(TaskStateEnum.RESCAN.getValue().equals(state))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有退扫状态的任务才可以取消退扫！", "TaskApprevalPlugin_12", "ssc-task-formplugin"));
            return;
        }
        final String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // Without an image mapping for the bill nothing changes.
        if (imageInfoInside == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
            return;
        }
        String opinion = " ";
        String innermsg = (String) this.getModel().getValue("innermsg");
        try {
            final String imageNumber = imageInfoInside.getImageNo();
            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
            insertStateChange(opinion, null, "20");
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
            updateTaskMsg(opinion, innermsg, "20");
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
            this.getModel().setValue("operationgroupfield", "1");
            saveApproveop();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15", "ssc-task-formplugin"));
            this.getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), this.getView(), this.getModel(), true);
            List<String> allShow = Arrays.asList("viewvoucherbtn", "checkvoucherbtn", "savevoucherbtn", "deletevoucherbtn");
            this.getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            this.getView().updateView("flexpanelap");
        } catch (Exception e) {
            log.error("取消退扫出错：" + e.getMessage(), e);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16", "ssc-task-formplugin"), e.getMessage()));
        }
        IFormView subView = this.getSubViewByPageCachePgID();
        IFormView view = this.getView();
        IPageCache viewPageCache = view.getPageCache();
        viewPageCache.put("operation", "6");

        TaskApprevalUtil.saveKDCCBillData(view, subView, null, this.getPageCache().get("billtypeid"), this.getPageCache().get("tasktypeid"), this.getPageCache().get("metadatatType"), true);
    }

    private boolean rescan() {
        // Sends the task back for rescanning. Only tasks awaiting audit or image re-upload
        // qualify, and the bill needs an image mapping whose image state is "2" or "4". An empty
        // opinion falls back to the rescan reason.
        final String state = this.getSelectRowDataState();
        if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            final String billid = getPageCache().get("billID");
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(billid);
            ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
            if (imageInfoInside == null) {
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
                return false;
            }
            String opinion = (String) this.getModel().getValue("opinion");
            String innermsg = (String) this.getModel().getValue("innermsg");
            String rescanOpinion = (String) this.getModel().getValue("rescanopinion");
            if (opinion.isEmpty()) {
                opinion = rescanOpinion;
            }
            try {
                if ("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState())) {
                    log.info("调用退回重扫接口参数：\tbillid:" + billid);
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);
                    insertStateChange(rescanOpinion, null, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
                    ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
                    SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());
                    // doSave writes the model fields to the task first, and updateTaskMsg then
                    // sets the rescan state and opinion, so its values are the last written.
                    doSave();
                    updateTaskMsg(opinion, innermsg, "5");
                    this.getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功", "TaskApprevalPlugin_21", "ssc-task-formplugin"));
                    // The page closes on success, and returning true lets submit-and-next move on.
                    this.getView().close();
                    return true;
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("单据无影像，请先上传影像！", "TaskApprevalPlugin_20", "ssc-task-formplugin"));
                    return false;
                }

            } catch (Exception e) {
                log.error("退扫出错：" + e.getMessage(), e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "TaskApprevalPlugin_22", "ssc-task-formplugin"), e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有待审核或影像重传状态的任务才可以退扫！", "TaskApprevalPlugin_17", "ssc-task-formplugin"));
            return false;
        }
    }

    /**
     * 退回并重扫
     */
    private boolean returnboth() {
        // Rejects and, where possible, also triggers a rescan (decision "4"). A missing image
        // mapping, or an image state other than "2" and "4", only turns rescanning off; the
        // rejection still goes ahead. An empty opinion or internal message defaults to the
        // localized return-and-rescan text.
        final String state = this.getSelectRowDataState();
        boolean isCanRescan = true;
        if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            final String billid = getPageCache().get("billID");
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(billid);
            ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
            if (imageInfoInside == null) {
                log.info("无影像记录" + billid);
                isCanRescan = false;
            }

            String opinion = (String) this.getModel().getValue("opinion");
            String innermsg = (String) this.getModel().getValue("innermsg");
            if (opinion.isEmpty()) {
                opinion =
                        ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin");
            }
            if (innermsg.isEmpty()) {
                innermsg =
                        ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin");
            }
            try {
                // isCanRescan is tested first, so a null imageInfoInside is never dereferenced
                // here.
                if (isCanRescan && !"2".equals(imageInfoInside.getImageState()) && !"4".equals(imageInfoInside.getImageState())) {
                    log.info("单据无影像，请先上传影像" + billid);
                    isCanRescan = false;
                }
                log.info("调用退回重扫接口参数:" + billid);

                final String taskId = getPageCache().get("taskid");
                final List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
                // Decision items are looked up under the not-pass key, the same key that is passed
                // to processDecisionItemData. Only that key does any work there.
                final List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, taskIds);


                // Checkpoint selections are saved before either path, so they persist even when
                // the decision item path handles the rejection.
                ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
                if (relationList != null && relationList.size() != 0) {
                    // With linked decision items, rescanning and rejection go through
                    // processDecisionItemData, and hasDecision stops submit-and-next.
                    processDecisionItemData(OPERATIONKEY_NOPASS, isCanRescan);
                    getPageCache().put("hasDecision", "true");
                } else {
                    getPageCache().put("hasDecision", null);
                    if (isCanRescan) {
                        // Here the rescan reason is the displayed withdrawal text, not the
                        // opinion.
                        final String returnReason = (String) this.getModel().getValue("withdrawal");

                        SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, returnReason);
                        insertStateChange(opinion, innermsg, "5");
                        SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
                        updateTaskMsg(opinion, innermsg, "5");
                    }

                    final ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                    if (this.isEmbedBill()) {
                        embedBillNoPassHandle(withdrawals);
                    } else {
                        nextBillNoPassHandle(0L, withdrawals);
                    }
                }
                // Returns true on either path; an exception shows its message and stack trace in
                // the notification and returns false.
                return true;
            } catch (Exception e) {
                log.error("退扫出错：" + e.getMessage(), e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "TaskApprevalPlugin_22", "ssc-task-formplugin"), e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));

                return false;
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有待审核或影像重传状态的任务才可以退扫！", "TaskApprevalPlugin_17", "ssc-task-formplugin"));

            return false;
        }
    }

    private void processDecisionItemData(String operationKey, boolean isCanRescan) {
        // Shared rejection path used when decision items are linked. The selected decision item id
        // is cached before anything else so auditHandle can pass it on. With decision "4" and
        // rescanning allowed, the image is sent for rescan first, using the opinion as reason.
        final String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);

        long itemId = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String opinion = (String) this.getModel().getValue("opinion");
        String innermsg = (String) this.getModel().getValue("innermsg");
        final String decisionitem = getPageCache().get("decisionitem");
        final ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);

        getPageCache().put(CACHE_SSC_DECISION_ID, String.valueOf(itemId));

        if (OPERATIONKEY_NOPASS.equalsIgnoreCase(operationKey)) {
            // A missing image mapping or a rescan failure returns early, so the task is then not
            // rejected either.
            if("4".equals(decisionitem) && isCanRescan){
                try {
                    if (imageInfoInside == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
                        return;
                    }
                    final String imageNumber = imageInfoInside.getImageNo();
                    SscImageServiceHelper.rescan(imageNumber, billid, opinion);
                    insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                    updateTaskMsg(opinion, innermsg, "5");
                } catch (Exception e) {
                    log.error("退扫出错：" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "TaskApprevalPlugin_22", "ssc-task-formplugin"), e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));

                    return;
                }
            }
            // Non-embedded bills pass the decision item id on, and nextBillNoPassHandle writes it
            // to the cache again.
            if (this.isEmbedBill()) {
                embedBillNoPassHandle(withdrawals);
            } else {
                nextBillNoPassHandle(itemId, withdrawals);
            }
        }
    }

    private boolean pendBillData() {
        // Pauses a task awaiting audit or image re-upload. The model is saved first so the pause
        // reason and opinions are on the task before its state changes, and the page closes
        // afterwards.
        List<Long> selectedRowIds = this.getSelectedRowIDs();
        String state = this.getSelectRowDataState();
        if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.doSave();
            processPauseOrCancel(selectedRowIds, true);
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
            this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin"));
            this.getView().close();
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有待审核或影像重传状态的任务才可以暂挂", "TaskApprevalPlugin_23", "ssc-task-formplugin"));
            // A wrong state sets submitResult to "false", which also blocks submit-and-next in
            // doSubmit.
            this.getView().getPageCache().put("submitResult", "false");
            return false;
        }
    }

    private List<Long> getSelectedRowIDs() {
        // Wraps the cached task id in a one-element list for the pause helper, which works on a
        // batch.
        List<Long> selectedRowIds = new ArrayList<>();
        long taskId = this.getCacheTaskIDLong();
        selectedRowIds.add(taskId);
        return selectedRowIds;
    }

    private long getCacheTaskIDLong() {
        // Throws NumberFormatException when no task id is cached.
        final String taskID = this.getPageCache().get("taskid");
        return Long.parseLong(taskID);
    }

    private String getSelectRowDataState() {
        // Reads the live state from task_task. It returns "empty" when the task isn't there, which
        // matches none of the state checks and so blocks pause, rescan and cancel actions.
        long taskId = this.getCacheTaskIDLong();
        DynamicObjectCollection selectRowData = getDataTasklist(taskId);
        if (selectRowData.size() == 0) {
            return "empty";
        }
        String state = (String) ((DynamicObject) selectRowData.get(0)).get("state");
        return state;
    }

    private void fixData() {
        // Reruns the pass bookkeeping for a non-embedded bill with the fixdata flag set, from the
        // cached bill keys, the typed opinion, the ERP number and the launch state; the tasktypeid
        // launch parameter must be present.
        if (this.isEmbedBill()) {
            this.getView().showTipNotification(ResManager.loadKDString("嵌入单据暂不支持修复数据。", "TaskApproveFormPlugin_8", "ssc-task-formplugin"));
            return;
        }
        final IFormView subView = this.getSubViewByPageCachePgID();
        Map<String, String> map = new HashMap<>();
        map.put("billtypeid", this.getPageCache().get("billtypeid"));
        map.put("billTypeKey", this.getPageCache().get("metadatatType"));
        map.put("billid", this.getPageCache().get("billID"));
        map.put("taskID", this.getPageCache().get("taskid"));
        map.put("opinion", (String) this.getModel().getValue("opinion"));
        map.put("fixdata", "true");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        String personid = this.getPageCache().get("personid") == null ? (String) this.getView().getFormShowParameter().getCustomParam("state") : this.getPageCache().get("personid");
        map.put("personid", personid);
        map.put("state", (String) this.getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        final DynamicObject billData = this.getSubViewBilldata();
        TaskApprevalUtil.updateStateAndRecord(OPERATIONKEY_PASS, billData, map, this.getView(), this.getModel(), subView);
    }

    //任务传阅
    private void showCirculationPage() {
        // The circulation form gets the workflow task id (assignId) under the taskid key; what it
        // returns is the number of contacts, shown by closedCallBack.
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", Long.parseLong(this.getPageCache().get("assignId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin"));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        this.getView().showForm(para);
    }

    private boolean autoPressMsgCheck(String key) {
        // Requires an opinion for the listed pass, reject, pause and return keys. The test is a
        // substring search in the comma-joined text, so "bar_pass" or "bar_return", for example,
        // match; other keys pass without a check. A null or whitespace-only opinion fails.
        if ("bar_pass,bd_nopass,bar_repulse,bar_pending,bar_return,bar_returnboth".indexOf(key) > -1) {
            final String opinion = (String) this.getModel().getValue("opinion");
            if (opinion == null || opinion.trim().length() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“审批意见”。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
        }
        return true;
    }

    private void doSave() {
        // Embedded bills save inside the iframe; the others write the task row directly and update
        // the bill data.
        if (this.isEmbedBill()) {
            embedBillSave();
        } else {
            notEmbedBillSave();
        }

    }

    private void embedBillSave() {
        // The embedded page gets a kdcc_bill_save message with this page's id; the "*" target lets
        // it reach whatever origin the frame shows.
        IFrame frame = this.getControl("iframeap");
        IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", this.getView().getPageId());
        frame.postMessage(msg);
    }

    private void notEmbedBillSave() {
        // Copies the approval inputs from the model onto the task and caches the opinion as the
        // pass or fail message for the current operation. It then saves, records checkpoints and
        // updates the bill data. The filter is the cached task id, so at most one task is loaded.
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task",
                "pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,decisionitemnew,unpassreasonid,pendingopinion,rescanopinion,unpassreasondesc,unpassreasondata,itemid",
                new QFilter("id", "in", Long.parseLong(getPageCache().get("taskid"))).toArray());
        for (DynamicObject task : taskObjs) {
            final String opinion = this.getModel().getValue("opinion").toString();
            // An opinion longer than 2000 characters is cut to its first 2000 here.
            task.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
            task.set("innermsg", this.getModel().getValue("innermsg"));
            task.set("approveop", this.getModel().getValue("operationgroupfield"));
            task.set("decisionitem", this.getModel().getValue("decisionitem"));
            task.set("decisionitemnew", this.getModel().getValue("curdecisionitem"));
            // itemid takes the rejection node from the nodeItemId cache, set by the node dialog or
            // the default node lookup.
            task.set("itemid", getPageCache().get("nodeItemId"));
            task.set("unpassreasondesc", this.getModel().getValue("withdrawal"));
            task.set("pendingopinion", this.getModel().getValue("pendingopinion"));
            task.set("rescanopinion", this.getModel().getValue("rescanopinion"));
            //新的批退原因特别记录
            task.set("unpassreasondata", getPageCache().get("withdrawal"));
            String apprevalmessage = String.valueOf(this.getModel().getValue("opinion"));
            task.set("apprevalmessage", apprevalmessage);
            // Caching the opinion by operation lets setApproveInfoVisible put back the right text
            // when the user switches between pass and reject.
            String operation = (String) this.getModel().getValue("operationgroupfield");
            if ("1".equals(operation))
                this.getPageCache().put("apprevalmessage_success", apprevalmessage);
            else if ("2".equals(operation))
                this.getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
        // For non-KDCC bills, bizdata_tag is set on the task objects after this save, and the
        // tasks are saved again below.
        SaveServiceHelper.save(taskObjs);
        // Checkpoint selections are saved after the task save and before the bill data is touched.
        ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
        // 更新单据业务数据
        DynamicObject billData = this.getSubViewBilldata();
        if (!"KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum())) {
            // For non-KDCC bills, the serializer writes the bill page's data with full locale
            // values and includes properties that aren't stored in the database.
            final DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(billData.getDynamicObjectType());
            final DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            final String json = jser.serializeToString(billData, null);
            for (final DynamicObject task : taskObjs) {
                task.set("bizdata_tag", json);
            }
            SaveServiceHelper.save(taskObjs);
        } else {
            // 报账中心的数据更新
            final IFormView subView = this.getSubViewByPageCachePgID();
            IFormView view = this.getView();
            IPageCache viewPageCache = view.getPageCache();
            // The operation is put into the view cache before saveKDCCBillData, as cancelPause and
            // cancelRescan do with "5" and "6".
            viewPageCache.put("operation", (String) this.getModel().getValue("operationgroupfield"));
            TaskApprevalUtil.saveKDCCBillData(view,subView, billData, this.getPageCache().get("billtypeid"), this.getPageCache().get("tasktypeid"), this.getPageCache().get("metadatatType"), true);
        }
    }

    private IFormView getSubViewByPageCachePgID() {
        // pageID is the bill page id cached by openNextBillView; the view is fetched without its
        // plugins.
        final IFormView subView = this.getView().getViewNoPlugin(getPageCache().get("pageID"));
        return subView;
    }

    private DynamicObject getSubViewBilldata() {
        final IFormView subView = this.getSubViewByPageCachePgID();
        final DynamicObject billData = subView.getModel().getDataEntity(true);
        return billData;
    }

    private void viewflowchart() {
        // Embedded bills ask the ERP facade for a flowchart URL; other bills open a chart for the
        // bill page's data.
        if (this.isEmbedBill()) {
            openEmbBillFlowChart();
        } else {
            openNoEmbBillFlowChart();
        }
    }

    private void openEmbBillFlowChart() {
        String url = getEmbWFCharUrl();
        openUrlByNewWindow(url);
    }

    private void openUrlByNewWindow(String url) {
        // The approval page opens the URL; the bill page is used only when there is no current
        // view.
        IFormView parentView = this.getView();
        IFormView subView = this.getSubViewByPageCachePgID();
        if (parentView == null) {
            subView.openUrl(url);
        } else {
            parentView.openUrl(url);
        }
    }

    private String getEmbWFCharUrl() {
        // Pool type comes from pooltype, else from pooltype-mytask; a completed pool asks the ERP
        // facade for the history variant of the flowchart URL.
        String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
        if (pooltype == null) {
            pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        }
        boolean isHis = false;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
            isHis = true;
        }
        TaskFacade taskFacade = ErpFactory.getTaskFacade(this.getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl taskID:" + getCacheTaskIDLong() + ";isHis:" + isHis);
        String url = taskFacade.getEmbedWFUrl(getCacheTaskIDLong(), isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl end");
        return url;
    }

    private void openNoEmbBillFlowChart() {
        DynamicObject billData = getSubViewBilldata();
        IFormView subView = this.getSubViewByPageCachePgID();
        // EAS bills use their own flowchart helper with the cached bill id, and other bills open
        // the platform workflow chart for the bill page's id. The cached ERP number is lower case,
        // hence equalsIgnoreCase.
        if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, this.getPageCache().get("billID"), this.getView());
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));
        }
    }

    private boolean isEmbedBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing isembed parameter means the bill isn't embedded.
        Boolean isembed = ((formShowParameter.getCustomParam("isembed") == null) ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("isembed"));
        return isembed;
    }

    /**
     * 处理暂挂和取消暂挂逻辑
     *
     * @param selectedRowIds 任务id列表
     * @param isPending      是否暂挂
     */
    private void processPauseOrCancel(List<Long> selectedRowIds, boolean isPending) {
        // Only pausing passes the pause reason as the message; both directions pass the internal
        // message, and the helper changes the state of every id in the list.
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> extendMap = new HashMap<>();
        if (isPending) {
            extendMap.put("message", this.getModel().getValue("pendingopinion"));
        }
        extendMap.put("innermsg", this.getModel().getValue("innermsg"));
        taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
    }

    protected String getErpNumberAndCacheBindNum() {
        // Looks up the external ERP number of the task's bill type once and caches it in lower
        // case, together with the bound bill number that getBindBillById and handleNextAttachment
        // read. An ERP number "KDCC", for example, is cached and returned as "kdcc". Requires
        // billtypeid in the cache and a bill type with an ERP number.
        String erpNumber = getPageCache().get("erpNumber");
        if (this.getPageCache().get("erpNumber") != null) {
            return erpNumber;
        }
        final String billtypeidStr = this.getPageCache().get("billtypeid");
        long billtypeid = Long.parseLong(billtypeidStr);

        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill",
                "id,externalerp.id,externalerp.number,bindbill.number",
                new QFilter[]{new QFilter("id", "=", billtypeid)});
        erpNumber = (String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        this.getPageCache().put("erpNumber", erpNumber.toLowerCase());
        this.getPageCache().put("bindbillNumber", bindbillNumber);
        return erpNumber.toLowerCase();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Initialises the page once; when a bill id is already cached the whole block is skipped.
        // Launch parameters are copied into the page cache first, because the helpers called
        // afterwards, such as setBillToolbar, openBillView and setApproveInfoVisible, read task
        // id, bill type, state and pool type from there.
        super.afterCreateNewData(e);
        if (this.getPageCache().get("billID") == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billID = (String) formShowParameter.getCustomParam("billid");
            String imageNumber = (String) formShowParameter.getCustomParam("imageNumber");
            String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
            String billNumber = (String) formShowParameter.getCustomParam("sourcebillnumber");

            String bindform = (String) formShowParameter.getCustomParam("bindform");
            String approveop = (String) formShowParameter.getCustomParam("approveop");
            // Without a bind form the bill is opened with its own bill number as the form id.
            if (bindform == null) {
                bindform = metadatatType;
            }
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            Long taskid = (Long) formShowParameter.getCustomParam("taskid");
            String bizdata = (String) formShowParameter.getCustomParam("bizdata");
            Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
            // isembed defaults to false when not passed.
            final boolean isembed = ((formShowParameter.getCustomParam("isembed") == null) ? false : ((boolean) formShowParameter.getCustomParam("isembed")));
            String state = (String) formShowParameter.getCustomParam("state");
            String pooltype = (String) formShowParameter.getCustomParam("pooltype");
            String pooltype_mytask = (String) formShowParameter.getCustomParam("pooltype-mytask");
            // Concatenation turns a missing sscid into the text "null" instead of throwing.
            String sscid = formShowParameter.getCustomParam("sscid") + "";

            String unpassreasondata = (String) formShowParameter.getCustomParam("unpassreasondata");
            String sourcePageId = (String) formShowParameter.getCustomParam("sourcePageId");
            this.getPageCache().put("state", state);
            this.getPageCache().put("billID", billID);
            this.getPageCache().put("metadatatType", metadatatType);
            this.getPageCache().put("bindform", bindform);
            this.getPageCache().put("taskid", taskid.toString());
            this.getPageCache().put("billtypeid", billTypeId.toString());
            this.getPageCache().put("tasktypeid", tasktypeid.toString());
            this.getPageCache().put("imageNumber", imageNumber);
            this.getPageCache().put("sscid", sscid);
            this.getPageCache().put("pooltype", pooltype);
            this.getPageCache().put("pooltype-mytask", pooltype_mytask);
            // Saved withdrawal reasons are seeded only when present, while the pending and rescan
            // keys get the same value even when it is null.
            if (StringUtils.isNotEmpty(unpassreasondata)) {
                this.getPageCache().put("withdrawal", unpassreasondata);
            }
            this.getPageCache().put("pending", unpassreasondata);
            this.getPageCache().put("rescan", unpassreasondata);
            this.getPageCache().put("sourcePageId", sourcePageId);
            setEmbedViewVisible();
            // The operation group is filled before setApprovalHandleMsg runs, because that method
            // picks the default opinion from the chosen operation.
            setAuditButtonVisble(formShowParameter, state, pooltype);
            setApproveopVisibleAndEnable(approveop, formShowParameter, state, pooltype,taskid);
            setBillToolbar(billTypeId, tasktypeid);
            // openBillView returns false only when a non-embedded bill can't be opened; the steps
            // up to the checkpoints still run, but image auto-open and the mutex entry are
            // skipped.
            final boolean flag = openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed, billNumber);
            setApprovalHandleMsg(formShowParameter);
            setAuditRecord(taskid, billTypeId);
            if (FORM_DHC_INQUIRYBILL.equals(metadatatType)) {
                initViewOfDhcInquirybill();
            }
            setArtiCheckPoint(taskid, billTypeId, pooltype, tasktypeid);
            if (!flag) {
                return;
            }
            // The shared service center id comes from the live task, or from its history row when
            // the task has left task_task; with neither the method stops.
            QFilter qFilter = new QFilter("id", "=", taskid);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "sscid", new QFilter[]{qFilter});
            }
            if (dynamicObject == null) {
                return;
            }
            // 双屏获取影像
            boolean autoopenimage = TeamLeaderApi.getBooleanParam("autoopenimage", dynamicObject.getLong("sscid"), false);
            log.info("双屏获取影像autoopenimage: " + autoopenimage);
            // Images open automatically only when the center enables autoopenimage and the page
            // wasn't opened with a from parameter; image errors are shown but don't stop loading.
            if (formShowParameter.getCustomParam("from") == null && autoopenimage) {
                log.info("双屏获取影像:准备获取url");
                String billType = (String) formShowParameter.getCustomParam("billtype");
                try {
                    SscImageServiceHelper.autoOpenImage(billID, this.getView(), billType);
                } catch (Exception ex) {
                    this.getView().showErrorNotification(ex.getMessage());
                }
            }
            // 互斥逻辑
            if ("1".equals(pooltype_mytask)) {
                // Tasks opened from my-task pool "1" are registered in the mutex cache under the
                // current user; beforeClosed removes the entry when the page closes.
                MutexCacheHelper.putMutexCache(String.valueOf(RequestContext.get().getCurrUserId()), taskid.toString());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Every data bind collapses the pending and rescan operations.
        super.afterBindData(e);
        unfoldOperation(false);

    }

    private void setApproveopVisibleAndEnable(String approveop, final FormShowParameter formShowParameter, final String state, final String pooltype, Long taskid) {

        // Restores the saved inputs, picks the operation and then applies visibility. The order
        // matters because setApproveInfoVisible reads the operation the first two calls set.
        // Coming from my tasks means the pooltype-mytask parameter is non-empty.
        boolean isFromMytask = false;
        if (StringUtils.isNotEmpty((String) formShowParameter.getCustomParam("pooltype-mytask"))) {
            isFromMytask = true;
        }

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        setApproveInfo(formShowParameter, model);
        setOpVisible(approveop, state, pooltype, view, model);
        setApproveInfoVisible(state, pooltype, view, model, isFromMytask);
    }

    private void setDecisionItem() {
        // Replaces the decision combo with two choices, value "4" for a return including images
        // and "2" for a return without images, in that order.
        ComboEdit com = this.getControl("decisionitem");
        List<ComboItem> list = new ArrayList<>(2);
        ComboItem citem0 = new ComboItem();
        LocaleString caption1 = new LocaleString(ResManager.loadKDString("打回（含影像）", "TaskApproveFormPlugin_2", "ssc-task-formplugin"));
        citem0.setCaption(caption1);
        citem0.setValue("4");
        ComboItem citem1 = new ComboItem();
        LocaleString caption0 = new LocaleString(ResManager.loadKDString("打回（不含影像）", "TaskApproveFormPlugin_3", "ssc-task-formplugin"));
        citem1.setCaption(caption0);
        citem1.setValue("2");
        list.add(citem0);
        list.add(citem1);
        com.setComboItems(list);
    }

    private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
        // Fills the approval fields from launch parameters. For decisions "2" and "4" the decision
        // item and rejection node are read from the task row, from task_taskhistory for a history
        // task; that row must exist.
        Object decisionitem = formShowParameter.getCustomParam("decisionitem");
        Object approveop = formShowParameter.getCustomParam("approveop");
        Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
        Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
        Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
        if (StringUtils.isNotBlank(approveop)) {
            model.setValue("operationgroupfield", approveop);
        }
        if (StringUtils.isNotBlank(decisionitem)) {
            model.setValue("decisionitem", decisionitem);
            if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
                String entityName = "task_task";
                if (isHisTask()) {
                    entityName = "task_taskhistory";
                }
                final DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingleFromCache(formShowParameter.getCustomParam("taskid"), entityName, "decisionitemnew.id,assignid,billid,itemid");
                model.setValue("curdecisionitem", Long.valueOf(taskDynObj.getLong("decisionitemnew.id")));
                loadHisDecisionRejection(taskDynObj);
            }
        }

        if (StringUtils.isNotBlank(unpassreasondesc)) {
            model.setValue("withdrawal", unpassreasondesc);
        }
        // Pending and rescan opinions are set even when their parameters are null.
        model.setValue("pendingopinion", pendingopinion);
        model.setValue("rescanopinion", rescanopinion);
    }

    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        // Shows the node a stored rejection went back to; no decision item (id 0) means nothing to
        // show. With reject nodes from the workflow, only the one whose item id equals the task's
        // stored itemid is used, and without a match the field is left alone. An empty node list
        // falls back to the approval record or clears the field.
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        if (decisionId == 0) return;
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId != null && itemId.equals(wfRejectNodesModel.getItemId())) {
                    initDecisionRejection(itemId, billId, wfRejectNodesModel);
                    return;
                }
            }
        } else {
            initDecisionRejection(itemId, billId, null);
        }
    }

    /**
     * 控制审批意见等字段可见性
     *
     * @param state      状态
     * @param pooltype   任务所在池类型
     * @param view       IFormView
     * @param model      IDataModel
     * @param isFromMyTask 是否是我的任务进入的
     */
    private void setApproveInfoVisible(String state, String pooltype, IFormView view, IDataModel model, boolean isFromMyTask) {
        // Delegates with no prefetched decision ids, so the rejection branch queries them itself
        // when it needs them.
        setApproveInfoVisible(view, model, isFromMyTask, null);
    }

    /**
     * 控制审批意见等字段可见性
     *
     * @param view       IFormView
     * @param model      IDataModel
     * @param isFromMyTask 是否是我的任务进入的
     * @param relationIds 决策项列表
     */
    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMyTask, List<Long> relationIds) {
        // State and pool type are read from the page cache, so callers that change the state, such
        // as cancelPause and cancelRescan, update the cache before calling.
        String state = view.getPageCache().get("state");
        String poolType = view.getPageCache().get("pooltype");
        /**
         * 非我的任务进入或已完成池的任务，隐藏按钮组并禁用处理区域
         */
        if (!isFromMyTask || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            view.setVisible(Boolean.FALSE, "buttongroup");
            view.setEnable(Boolean.FALSE, "operation", "flexpanelap20", "nexttask");
        }
        final String operation = (String) model.getValue("operationgroupfield");
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            // 退扫状态下：隐藏处理区域，只读显示退扫原因
            view.setVisible(Boolean.FALSE, "operation", "opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion",
                    "rescanopinion", SELECTBREAKRULE, "selectsubscorerule", "save", "submit", "submitandnext", "cancelpending", "checkpointpanelap", "curdecisionitem", DECISION_REJECTION);
            view.setEnable(Boolean.FALSE, "rescanopinion");
            view.setEnable(Boolean.FALSE, -1, "checkboxfield");
            view.setVisible(Boolean.TRUE, "rescanopinion");
            // 仅从我的任务进入时显示“取消退扫”
            view.setVisible(isFromMyTask, "cancelrescan");
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            // 暂挂状态下：隐藏处理区域，暂挂原因只读，显示“取消暂挂”
            view.setVisible(Boolean.FALSE, "operation", "opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion",
                    SELECTBREAKRULE, "selectsubscorerule", "save", "submit", "submitandnext", "cancelrescan", "checkpointpanelap", "curdecisionitem", DECISION_REJECTION);
            view.setEnable(Boolean.FALSE, "pendingopinion");
            view.setEnable(Boolean.FALSE, -1, "checkboxfield");
            view.setVisible(Boolean.TRUE, "pendingopinion", "cancelpending");
        } else if ("1".equals(operation)) {
            // Pass layout: the cached success message replaces the opinion, rejection fields are
            // hidden and checkpoints become editable, unless setArtiCheckPoint flagged the panel
            // as hidden.
            model.setValue("opinion", getPageCache().get("apprevalmessage_success"));
            view.setVisible(Boolean.FALSE, "decisionitem", "withdrawal", "pendingopinion", "rescanopinion", "cancelpending", "cancelrescan", "curdecisionitem", DECISION_REJECTION);
            view.setVisible(Boolean.TRUE, "opinion", "innermsg", "save", "submit", "submitandnext", "operation", "checkpointpanelap");
            view.setEnable(Boolean.TRUE, -1, "checkboxfield");
            if (getPageCache().get("hide-checkpointpanelap") != null) {
                view.setVisible(Boolean.FALSE, "checkpointpanelap");
            }
            view.setEnable(Boolean.TRUE, "rescanopinion", "pendingopinion");
            setSubScoreRuleVisiable(view);
            FormShowParameter showParam = this.getView().getFormShowParameter();
            String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
            // The break-rule selector stays only on the quality check, rectify and review pages or
            // for a completed my-task, and never on inquiry bills.
            boolean isQualityTask = TASK_QUALITY_DOCHECK.equals(showParam.getFormId()) || TASK_QUALITY_DORECTITY.equals(showParam.getFormId()) || TASK_QUALITY_DOREVIEW.equals(showParam.getFormId());
            boolean isCompletMyTask = StringUtils.isNotEmpty(poolType_Mytask) && "2".equals(poolType_Mytask);
            if (!(isQualityTask || isCompletMyTask) || this.isDhcInquirybill()) {
                view.setVisible(Boolean.FALSE, "selectbreakrule");
            }
            // A default pass opinion fills the field only when it is still empty after the cached
            // message was restored.
            setDefaultOpinion(true);
        } else if ("2".equals(operation)) {
            // Rejection layout: the cached fail message replaces the opinion, and the decision
            // item picker appears only for decisions "2" and "4". For completed tasks it needs a
            // recorded decision item; otherwise it needs decision items linked to the not-pass
            // operation.
            model.setValue("opinion", getPageCache().get("apprevalmessage_fail"));
            view.setVisible(Boolean.FALSE, "pendingopinion", "rescanopinion", SELECTBREAKRULE, "selectsubscorerule", "cancelpending", "cancelrescan");
            view.setVisible(Boolean.TRUE, "opinion", "decisionitem", "withdrawal", "innermsg", "save", "submit", "submitandnext", "checkpointpanelap");
            if (getPageCache().get("hide-checkpointpanelap") != null) {
                view.setVisible(Boolean.FALSE, "checkpointpanelap");
            }
            setDefaultOpinion(false);
            String taskId = getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
            // toString assumes a decision value is set whenever the rejection layout is shown.
            String decisionItem = model.getValue("decisionitem").toString();
            boolean con1 = StringUtils.equals("2", decisionItem) || StringUtils.equals("4", decisionItem);
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isShowDecisionItem = con1 && model.getValue("curdecisionitem") != null;
            } else if (con1) {
                if (CollectionUtils.isEmpty(relationIds))
                    relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(Long.parseLong(taskId)));
                isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);
            }
            this.getView().setVisible(isShowDecisionItem, "curdecisionitem");
            this.getView().setVisible(Boolean.FALSE, DECISION_REJECTION);
            if (model.getValue("curdecisionitem") != null) {
                this.getView().setVisible(Boolean.TRUE, DECISION_REJECTION);
            }
            // The must-input flag follows the picker's visibility, so checkMustRecord only demands
            // a decision item the user can see.
            this.getPageCache().put(FIELD_ISMUSTINPUT, isShowDecisionItem ? IS_MUSTINPUT : IS_NOT_MUSTINPUT);
            if (isShowDecisionItem) {
                FieldEdit edit = this.getControl("curdecisionitem");
                edit.setMustInput(true);
            }
        } else if ("3".equals(operation)) {
            // The pause and rescan layouts show only their own reason field and the save and
            // submit buttons.
            view.setVisible(Boolean.FALSE, "opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion", SELECTBREAKRULE, "selectsubscorerule", "cancelpending", "cancelrescan", "curdecisionitem", DECISION_REJECTION);
            view.setVisible(Boolean.TRUE, "pendingopinion", "save", "submit", "submitandnext");
        } else if ("4".equals(operation)) {
            view.setVisible(Boolean.FALSE, "opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion", SELECTBREAKRULE, "selectsubscorerule", "cancelpending", "cancelrescan", "curdecisionitem", DECISION_REJECTION);
            view.setVisible(Boolean.TRUE, "rescanopinion", "save", "submit", "submitandnext");
        }
    }

    /**
     * 控制“相关信用分扣分规则的可见性”
     */
    private void setSubScoreRuleVisiable(IFormView view) {
        // The deduction rule selector is hidden only when credit control is explicitly off; a null
        // answer, like true, falls through to the check for the bill's own defect-pass rules.
        boolean isHisTask = isHisTask();
        long taskId = this.getCacheTaskIDLong();
        Boolean openCreditControl;
        // "相关信用分扣分规则"按钮可见性判断逻辑：
        if (isHisTask) {
            // 当前任务ID在历史任务表中
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(taskId);
        } else {
            // 当前任务ID在任务池中
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskId);
        }
        if (openCreditControl != null && !openCreditControl) {
            view.setVisible(Boolean.FALSE, "selectsubscorerule");
        } else {
            // 用缺陷合格扣分规则提供的接口判断
            boolean relatedSubScoreRule = billRelatedSubScoreRule();
            view.setVisible(relatedSubScoreRule, "selectsubscorerule");
        }
    }

    private void setOpVisible(String operation, String state, String pooltype, IFormView view, IDataModel model) {
        // Passed and not-passed states fix the operation to "1" or "2" whatever approveop says.
        // Otherwise the saved approveop decides, and only when none is saved do the rescan and
        // pause states hide the operation group.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "1");
        } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "2");
        } else if ("1".equals(operation)) {
            model.setValue("operationgroupfield", "1");
        } else if ("2".equals(operation)) {
            model.setValue("operationgroupfield", "2");
        } else if ("3".equals(operation)) {
            model.setValue("operationgroupfield", "3");
        } else if ("4".equals(operation)) {
            model.setValue("operationgroupfield", "4");
        } else if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE, "operation");
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE, "operation");
        }
    }

    private void setBillToolbar(Long billTypeId, Long tasktypeid) {
        // Maps the bill type's configured buttons onto the fixed slots billbar1 to billbar10.
        // Slots beyond the configured count are hidden first; three buttons, for example, leave
        // billbar4 to billbar10 hidden. Each used slot's key, operation key and toolbar key are
        // cached for doBillOpetator.
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil.getNeedShowButtonAps(billTypeId, tasktypeid);
        int needShowButtonSize = needShowButtonAps.size();
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            this.getView().setVisible(Boolean.FALSE, "billbar" + i);
        }
        int index = 1;
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
            String key = entry.getKey();
            // On inquiry bills a skipped knowledge button still uses up its slot, which is hidden
            // instead of being reused by the next button.
            if (this.isDhcInquirybill()) {
                if (this.isHisTask()) {
                    // 历史任务不显示添加知识的工具栏
                    if ("addknowledge".equals(key)) {
                        this.getView().setVisible(Boolean.FALSE, "billbar" + index);
                        index++;
                        continue;
                    }
                } else {
                    // 非历史任务不显示查看知识的工具栏
                    if ("viewknowledge".equals(key)) {
                        this.getView().setVisible(Boolean.FALSE, "billbar" + index);
                        index++;
                        continue;
                    }
                    // 管理员进入时，添加知识按钮置灰
                    if (this.isFromAdmin() && "addknowledge".equals(key)) {
                        this.getView().setEnable(Boolean.FALSE, "billbar" + index);
                    }
                }
            }
            Map<String, Object> value = entry.getValue();
            // With ctrlapname "a.b.save" the slot text is "save", and with ctrlapnumber "tb1.save"
            // the cached toolbar key is "tb1".
            String[] ctrlapnames = value.get("ctrlapname").toString().split("\\.");
            String[] ctrlapnumbers = value.get("ctrlapnumber").toString().split("\\.");
            HashMap<String, Object> map = new HashMap<>();
            IPageCache pageCache = this.getPageCache();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);
            pageCache.put("billbar" + index + "_key", key);
            pageCache.put("billbar" + index + "_number", value.get("opkey") == null ? "" : value.get("opkey").toString());
            pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            // Only the first ten configured buttons get a slot.
            if (++index > 10) {
                break;
            }
        }
        // 控制“任务传阅”按钮的显示逻辑
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(getPageCache().get("taskid")));
        DynamicObject dynamicObject;
        String entityName = null;
        if (isHisTask()) {
            dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            entityName = "task_taskhistory";
        } else {
            dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            entityName = "task_task";
        }
        // A task without an assignid has no workflow task to circulate, so the button is hidden
        // and no assignId is cached; showCirculateLog and showCirculationPage parse that cache
        // entry. The task row must exist, since it is read without a null check.
        if (StringUtils.isEmpty((String) dynamicObject.get("assignid"))) {
            this.getView().setVisible(Boolean.FALSE, "btncirculation");
            return;
        }
        Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
        getPageCache().put("assignId", assignId.toString());
        TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
        // For a live workflow task the circulate value of its control JSON decides; anything but
        // "true" (case-insensitive), including a missing key, hides the button.
        if (task != null && StringUtils.isNotBlank(task.getControl())) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), java.util.Map.class);
            String circulate = (String) map.get("circulate");
            if (!Boolean.parseBoolean(circulate)) {
                this.getView().setVisible(Boolean.FALSE, "btncirculation");
            }
        }
        // A finished history task has no live workflow task, so the control text of wf_hitaskinst
        // is scanned with a regex, and the last row read wins. {"circulate":"true"} keeps the
        // button, while a missing key, an unquoted true or no control text hides it.
        if (task == null && entityName.equals("task_taskhistory")) {
            DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control", new QFilter[]{new QFilter("id", "=", assignId)});
            String circulate = null;
            for (DynamicObject controlValue : control) {
                circulate = (String) controlValue.get("control");
            }
            if (!StringUtils.isEmpty(circulate)) {
                String circulateResult = "false";
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(circulate);
                if (matcher.find())
                    circulateResult = matcher.group(1);
                if (circulateResult.equals("false")) {
                    this.getView().setVisible(Boolean.FALSE, "btncirculation");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, "btncirculation");
            }
        }
    }

    /**
     * 设置人工检查点列表
     */
    private void setArtiCheckPoint(Long taskid, Long billTypeId, String pooltype, Long tasktypeid) {

        // Builds the checkpoint entry rows. Records saved for this task come first. Without them,
        // completed tasks hide the panel and other tasks fall back to the checkpoints configured
        // for the bill and task type. A null configuration hides the panel and sets
        // hide-checkpointpanelap, which setApproveInfoVisible honours later.
        QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord",
                "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname,iscontented as articheckpointselected",
                new QFilter[]{filter});

        if (articheckpointrecords == null || articheckpointrecords.size() == 0) {
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                this.getView().setVisible(Boolean.FALSE, "checkpointpanelap");
                return;
            }
            articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(tasktypeid));
            if (articheckpointrecords == null) {
                this.getView().setVisible(Boolean.FALSE, "checkpointpanelap");
                this.getPageCache().put("hide-checkpointpanelap", "true");
                return;
            }
        }

        // Each record becomes one row with id, ticked state and name, read through the column
        // aliases of the query above; an empty collection adds no rows.
        final TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < articheckpointrecords.size(); i++) {
            final DynamicObject articheckpointrecord = (DynamicObject) articheckpointrecords.get(i);
            vs.set("articheckpointid", articheckpointrecord.getString("articheckpointid"), i);
            vs.set("checkboxfield", articheckpointrecord.getString("articheckpointselected"), i);
            vs.set("articheckpointname", articheckpointrecord.getString("articheckpointname"), i);
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
    }


    /**
     * 是否显示嵌入式单据页面
     */
    private void setEmbedViewVisible() {
        // The iframe is only kept for embedded bills.
        if (!isEmbedBill()) {
            this.getView().setVisible(Boolean.FALSE, "iframeap");
        }
    }

    /**
     * 打开单据页面
     */
    private boolean openBillView(final String billID, final String bindform, final Long taskid, final String bizdata, final String state, final String pooltype, final String pooltype_mytask, final boolean isembed, String billNumber) {
        // Embedded bills always report success; non-embedded bills fail when the bill id is blank
        // or a KDCC bill no longer exists.
        if (isembed) {
            // 加载嵌入单据页面
            openEmbedView(billID);
            return true;
        } else {
            return openNextBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, billNumber);
        }
    }

    /**
     * 打开嵌入单据页面
     */
    private void openEmbedView(final String billID) {
        // Sets the load flag to "false" and points the iframe at the ERP facade's view URL, using
        // the history variant for history tasks.
        getPageCache().put("SSC_FORM_ISLOAD", "false");
        final String taskID = this.getPageCache().get("taskid");
        boolean isHis = isHisTask();
        String extUrl = getExtUrl(billID, taskID, isHis);
        IFrame frame = this.getControl("iframeap");
        frame.setSrc(extUrl);
    }

    /**
     * 获取嵌入单据地址
     */
    private String getExtUrl(String billID, String taskID, boolean isHis) {
        TaskFacade taskFacade = ErpFactory.getTaskFacade(this.getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl billID : " + billID +
                "; taskID: " + taskID + "; isHis:" + isHis);
        String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }

    /**
     * 获取任务扩展参数
     */
    private DynamicObject getExtparam() {
        String taskID = this.getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

    public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
        // History tasks keep their extension parameters in taskhis_ext_param. Only the first
        // matching row is returned, or null when there is none.
        String extParamEntityName = "task_ext_param";
        if (isHis) {
            extParamEntityName = "taskhis_ext_param";
        }
        final QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
        final DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName,
                "extparam_tag,isstoredindb", new QFilter[]{extParamFilter});
        if (extParamArrays.length < 1) {
            return null;
        } else {
            final DynamicObject extParam = extParamArrays[0];
            return extParam;
        }
    }

    private boolean openNextBillView(final String billID, final String bindform, final Long taskid, final String bizdata, final String state, final String pooltype, final String pooltype_mytask, String billNumber) {
        // Opens the bill in billcontainer with the task context as custom parameters, and returns
        // false with an error when the bill id is blank.
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "ssc-task-formplugin", billNumber));
            return false;
        }
        // For KDCC bills the bill must still exist in its entity, named by the cached
        // metadatatType, or the page reports it as deleted.
        if ("KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(billID));
            boolean exists = QueryServiceHelper.exists(this.getPageCache().get("metadatatType"), new QFilter[]{idFilter});
            if (!exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "ssc-task-formplugin", billNumber));
                return false;
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        // bizdata is passed only when the extension data isn't stored in the database; KDCC bills
        // always count as not stored.
        if (bizdata != null && (!isExtBillStoreInDB(taskid))) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Without a my-task pool the bill opens view-only; passed and not-passed tasks are forced
        // to view mode below as well.
        if (pooltype_mytask == null) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCustomParam("taskID", taskid.toString());
        parameter.setCustomParam("billID", billID);
        parameter.setCustomParam("sscId", this.getPageCache().get("sscid"));
        parameter.setCustomParam("pooltype", pooltype);
        parameter.setCustomParam("pooltype-mytask", pooltype_mytask);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        final boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
        }
        parameter.setHasRight(true);
        // Three SSC plugins are attached to the bill page by class name.
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");
        // The generated page id is cached before the form is shown so getSubViewByPageCachePgID
        // and doBillOpetator can reach the bill page, and the load flag is set to "true".
        getPageCache().put("pageID", parameter.getPageId());
        getPageCache().put("SSC_FORM_ISLOAD", "true");
        this.getView().showForm(parameter);

        return true;
    }

    private boolean isExtBillStoreInDB(Long taskid) {
        // Returns the isstoredindb flag of the task's extension row; KDCC bills and tasks without
        // such a row give false.
        if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
            return false;
        }
        final DynamicObject extParam = getExtparam();
        if (extParam == null) {
            return false;
        } else {
            return extParam.getBoolean("isstoredindb");
        }
    }

    private void setAuditButtonVisble(final FormShowParameter formShowParameter, final String state, final String pooltype) {
        // Fix-data stays only for admins on the processing pool, voucher generation is hidden
        // whenever a from parameter is present, and passed or not-passed tasks get every listed
        // action control disabled.
        final Object valueoffrom = formShowParameter.getCustomParam("from");
        Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
        Object billTypeId = formShowParameter.getCustomParam("billtypeid");
        if (!("admin".equals(valueoffrom) && TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype))) {
            this.getView().setVisible(Boolean.FALSE, "fixdata");
        }
        if (valueoffrom != null) {
            this.getView().setVisible(Boolean.FALSE, "genvoucher");
        }

        final boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            this.getView().setEnable(Boolean.FALSE, "nexttask", "bar_pass", "bd_nopass", "bar_repulse", "bar_rescan", "bar_cancelrescan", "bar_pending", "bar_cancelpause", "opinion", "innermsg", "save", "genvoucher", "bar_return", "bar_returnboth");
        }
        final String taskid = formShowParameter.getCustomParam("taskid") + "";
        QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[]{qFilter});
        // Tasks no longer in task_task keep the default decision combo.
        if (dynamicObject == null) {
            return;
        }
        Object source = dynamicObject.get("source");
        Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2"));
        // Sources "1" and "2" narrow the decision combo to the two return choices; source "5" does
        // so only when the child configuration for the bill type and task type has a taskoriginal
        // other than "2".
        if (null != source && notParSet.contains(source.toString())) {
            this.setDecisionItem();
        } else if (null != source && StringUtils.equals(source.toString(), "5")) {
            String entityName = "task_taskbill";
            String selectFields = "id,entryentity.childpkid as childpkid";
            QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
            QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
            // Both filters apply, so the row found is the bill type's entry for this task type,
            // with its child configuration id.
            DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{billTypeFilter, taskTypeFilter});
            if (dynObjCol == null) {
                return;
            }
            Long childpkid = dynObjCol.getLong("childpkid");
            QFilter filter = new QFilter("id", "=", childpkid);
            DynamicObject dyo = QueryServiceHelper.queryOne("task_taskbill_child", "taskoriginal", new QFilter[]{filter});
            if (dyo == null) {
                return;
            }
            Object taskoriginal = dyo.get("taskoriginal");
            if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
                this.setDecisionItem();
            }
        }
    }

    private void setApprovalHandleMsg(final FormShowParameter formShowParameter) {
        // A blank opinion parameter is replaced with the default opinion for pass ("1") or
        // rejection ("2"); other operations leave it blank. The result is also cached as the
        // success or fail message so switching operations can restore it.
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        String operation = (String) this.getModel().getValue("operationgroupfield");
        if (StringUtils.isBlank(apprevalmessage)) {
            String taskId = getPageCache().get("taskid");
            if ("1".equals(operation)) {
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), true);
            } else if ("2".equals(operation)) {
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), false);
            }
        }
        final String innermsg = (String) formShowParameter.getCustomParam("innermsg");
        IDataModel dataModel = this.getModel();
        dataModel.setValue("opinion", apprevalmessage);
        dataModel.setValue("innermsg", innermsg);
        if ("1".equals(operation))
            this.getPageCache().put("apprevalmessage_success", apprevalmessage);
        else if ("2".equals(operation))
            this.getPageCache().put("apprevalmessage_fail", apprevalmessage);
    }

    /**
     * 审批记录
     */
    private void setAuditRecord(Long taskid, Long billTypeId) {
        // Shows the approval record form built by the helper and fills the pause record control,
        // both read from history when the task is a history task.
        boolean isHist = isHisTask();
        FormShowParameter parameEdit = TaskApproveUtil.setAuditRecord(taskid, billTypeId, isHist);
        this.getView().showForm(parameEdit);

        // 暂挂记录
        List<Map<String, Object>> approvalRecordItems = TaskApproveUtil.setPauseRecord(taskid, isHist);
        ((ApprovalRecord) this.getControl("pauserecordap")).setData(approvalRecordItems);
    }

    /**
     * 是否是历史任务
     */
    private boolean isHisTask() {
        // A positive sourcetaskid launch parameter marks a history task; a missing or zero value
        // means a live one.
        Object sourcetaskid = this.getView().getFormShowParameter().getCustomParam("sourcetaskid");
        boolean isHist = (sourcetaskid != null) && (Long.parseLong(sourcetaskid.toString()) > 0L);
        return isHist;
    }

    /**
     * 审核、不审核按钮判断
     */
    private boolean isOperLocked(final String state, final String pooltype) {
        // Locked means the task already has a final audit result, passed or not passed; the pool
        // type plays no part.
        boolean isLock = false;
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state))) {
            isLock = true;
        }
        return isLock;
    }

    /**
     * 查询任务池中的任务数据
     *
     * @param taskid 任务id
     * @return 任务数据
     */
    private DynamicObjectCollection getDataTasklist(long taskid) {
        // Queries the task by id as a DataSet and converts it to a collection. The DataSet is
        // closed in finally so it is released even when conversion fails. The result is empty when
        // the id isn't in task_task.
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};
        DataSet dataset = orm.queryDataSet("tasklist", "task_task", "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid", filters);
        try {
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataset, "task_task");
            return collection;
        } finally {
            dataset.close();
        }
    }

    /**
     * 影像查看
     */
    private void viewphoto() {
        if (this.isEmbedBill()) {
            embedViewPhoto();
        } else {
            notembedViewPhoto();
        }
    }

    private void embedViewPhoto() {
        viewPhotoBase();
    }

    private void notembedViewPhoto() {
        viewPhotoBase();
    }

    private void viewPhotoBase() {
        // Image editing ("1") is allowed only when there is no from parameter, the state is "1" or
        // "7" and the pool type is "1"; pooltype-mytask is used when pooltype is missing. State
        // "7" in pool "1" edits, for example, while any page opened with from views only.
        final String imageNumber = getPageCache().get("imageNumber");
        final String billId = getPageCache().get("billID");
        String billtype = getPageCache().get("metadatatType");


        final Object valueoffrom = this.getView().getFormShowParameter().getCustomParam("from");
        String state = getPageCache().get("state");
        String pooltype = getPageCache().get("pooltype");
        String pooltype_mytask = getPageCache().get("pooltype-mytask");
        if (pooltype == null) {
            pooltype = pooltype_mytask;
        }
        final String isEdit;
        if (valueoffrom != null) {
            isEdit = "0";
        } else if (state != null && pooltype != null && (state.equals("1") || state.equals("7")) && pooltype.equals("1")) {
            isEdit = "1";
        } else {
            isEdit = "0";
        }
        SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, this.getView(), isEdit);
    }

    /**
     * 点击检查点分录行时切换勾选状态
     */
    @Override
    public void entryRowClick(final RowClickEvent e) {
        // Clicking a checkpoint row toggles its check box unless the click came from the check box
        // itself, which propertyChanged signals through checkPass. The flag is removed after each
        // row click so it applies to one click only.
        if (e.getSource() instanceof CardEntry && ((CardEntry) e.getSource()).getKey().equals("entryentity")) {
            int row = e.getRow();
            IPageCache pageCache = this.getView().getPageCache();
            if (!"true".equals(pageCache.get("checkPass"))) {
                IDataModel model = this.getModel();
                Boolean checkboxfieldValue = (Boolean) model.getValue("checkboxfield", row);
                model.beginInit();
                model.setValue("checkboxfield", !checkboxfieldValue, row);
                model.endInit();
                this.getView().updateView("entryentity");
            }
            pageCache.remove("checkPass");
        }
    }

    public void entryRowDoubleClick(final RowClickEvent e) {
    }

    /**
     * 弹窗关闭回调处理
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Each dialog opened by this page closes back here, told apart by its action id.
        super.closedCallBack(closedCallBackEvent);
        // Selected common opinions replace the opinion text and are cached as the pass or fail
        // message for the current operation.
        if (CBK_CHOSE_OPINION.equals(closedCallBackEvent.getActionId())) {
            final Object rtnData = closedCallBackEvent.getReturnData();
            if (rtnData instanceof ListSelectedRowCollection) {
                final ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;
                String opinion = getOpinions(rtnCollection);

                this.getModel().setValue("opinion", opinion);
                final String operation = (String) this.getModel().getValue("operationgroupfield");
                if ("1".equals(operation))
                    this.getPageCache().put("apprevalmessage_success", opinion);
                else if ("2".equals(operation))
                    this.getPageCache().put("apprevalmessage_fail", opinion);
            }
        } else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // A picker closed without a selection leaves the previous reasons untouched.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Object returnData = closedCallBackEvent.getReturnData();
            List<Long> withdrawalids;
            WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();
            // 返回结果可能是ListSelectedRowCollection或Map
            String withdrawal;
            // The lookup list returns selected rows whose primary keys must be Long, and other
            // pickers return a map with withdrawalids. Either way the ids are cached as JSON for
            // checkMustRecord, saving and auditHandle, and their text goes into the field.
            if (returnData instanceof ListSelectedRowCollection) {
                final ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection) returnData;
                withdrawalids = withdrawalidList.stream().map(value -> ((Long) value.getPrimaryKeyValue())).collect(Collectors.toList());
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            } else {
                final Map<String, Object> ret = (Map<String, Object>) returnData;
                withdrawalids = (List<Long>) ret.get("withdrawalids");
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            }
            this.getModel().setValue("withdrawal", withdrawal);
            this.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
        } else if ("rePending".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // Pause reason ids are cached as JSON under pendingopinion, and the field gets their
            // text.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            final Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Long> pendingids = (List<Long>) ret.get("pendingids");
            PendingSelectorUtil pendingSelectorUtil = new PendingSelectorUtil();
            String pending = pendingSelectorUtil.transformPending(pendingids);
            this.getModel().setValue("pendingopinion", pending);
            this.getPageCache().put("pendingopinion", SerializationUtils.toJsonString(pendingids));
        } else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // Rescan reason ids are cached as JSON under rescanopinion, and the field gets their
            // text.
            final Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Long> rescanids = (List<Long>) ret.get("rescanids");
            RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
            String rescan = rescanSelectorUtil.transformRescan(rescanids);
            this.getModel().setValue("rescanopinion", rescan);
            this.getPageCache().put("rescanopinion", SerializationUtils.toJsonString(rescanids));
        } else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The node dialog returns JSON with nodeItemId and nodeShowName; the id is cached for
            // saving and auditHandle, and the name goes into the rejection field.
            String jsonString = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(jsonString)) {
                final Map returnDataMap = (Map) JSON.parseObject(jsonString, Map.class);
                final String nodeItemId = (String) returnDataMap.get("nodeItemId");
                final String nodeShowName = (String) returnDataMap.get("nodeShowName");
                getPageCache().put("nodeItemId", nodeItemId);
                this.getModel().setValue(DECISION_REJECTION, nodeShowName);
            }
        } else if ("showCirculationPage".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // The circulation form returns the number of contacts, shown in the success tip.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin"), returnData));
            }
        }
    }

    /**
     * 获取常用意见
     *
     * @param rtnCollection rtnCollection
     * @return String
     */
    private String getOpinions(final ListSelectedRowCollection rtnCollection) {
        // Joins the texts of the chosen opinion templates; keys that aren't Long are skipped. With
        // several rows each text is numbered and separated by a line feed, so "Agree" and
        // "Checked" become "1. Agree\n2. Checked". A single row is used as is, and none gives an
        // empty string.
        StringBuilder opinionBuilder = new StringBuilder();
        List<Long> pkidList = new ArrayList<>(rtnCollection.size());
        for (final ListSelectedRow row : rtnCollection) {
            Object pkValue = row.getPrimaryKeyValue();
            if (pkValue instanceof Long) {
                pkidList.add((Long) pkValue);
            }
        }
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", pkidList);
        String selectField = "opinions";
        DynamicObjectCollection opinionCollection = QueryServiceHelper.query("task_appropinions", selectField, qFilters);
        int opSize = opinionCollection.size();
        if (opSize > 1) {
            int i = 1;
            for (final DynamicObject dyo : opinionCollection) {
                Object opinionTmp = dyo.get(selectField);
                if (opinionTmp instanceof String) {
                    opinionBuilder.append(i).append(". ");
                    opinionBuilder.append(((String) opinionTmp));
                    if (i < opSize) {
                        opinionBuilder.append('\n');
                    }
                    i++;
                }
            }
        } else if (opSize == 1) {
            Object opinionTmp = ((DynamicObject) opinionCollection.get(0)).get(selectField);
            if (opinionTmp instanceof String) {
                opinionBuilder.append(((String) opinionTmp));
            }
        }
        return opinionBuilder.toString();
    }

    // 嵌入式单据打回前,保存数据
    public void embedBillNoPassHandle(List<Long> withdrawalids) {
        // Reasons are saved before the embedded page is told to reject.
        saveUnpassReason(withdrawalids);
        embedBillNoPass();
    }

    // 非嵌入式单据打回前,保存数据
    public void nextBillNoPassHandle(long decisionItemId, List<Long> withdrawalids) {
        // Caches the decision item id (0 when none applies), saves the reasons and sends the bill
        // page's data to auditHandle under the not-pass key.
        getPageCache().put(CACHE_SSC_DECISION_ID, String.valueOf(decisionItemId));
        saveUnpassReason(withdrawalids);
        DynamicObject billData = getSubViewBilldata();
        auditHandle(OPERATIONKEY_NOPASS, billData);
    }

    private void saveUnpassReason(List<Long> pkList) {
        // Parses the cached task id, then replaces the task's reason records through the selector
        // helper, writing the same id list twice.
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        long taskid = Long.parseLong(getPageCache().get("taskid"));
        // 先删除原有批退原因记录
        utils.deleteTaskWithdrawalUnpassById(taskid);
        utils.saveTaskWithdrawalUnpass(pkList, taskid);
        utils.saveTaskUnpass(pkList, taskid);
    }

    private String getBindBillById() {
        // Returns the bound bill number cached by getErpNumberAndCacheBindNum, or null if that
        // method hasn't run yet.
        return getPageCache().get("bindbillNumber");
    }

    /**
     * 更新任务状态及审批信息
     *
     * @param opinion   审批意见
     * @param msg       内部信息
     * @param operation 操作
     */
    private void updateTaskMsg(String opinion, String msg, String operation) {
        // Sets the task's state, internal message and opinion directly through ORM. Operation "5"
        // means rescan and any other value awaiting audit, such as the "20" from cancelRescan. The
        // task row must exist, since the first row of the query is updated.
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject("task_task");
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};
        DynamicObjectCollection collection = orm.query("task_task", "id, state, innerMsg,apprevalmessage", filters);
        obj = (DynamicObject) collection.get(0);
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        obj.set("innerMsg", msg);
        obj.set("apprevalmessage", opinion);
        orm.update(obj);
    }

    private void insertStateChange(String rescanmsg, String innermsg, String operation) {
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        insertStateChangeFUT(rescanmsg, innermsg, operation, taskid);
    }

    // 插入任务状态变更记录
    public void insertStateChangeFUT(String rescanmsg, String innermsg, String operation, Long taskid) {
        // Writes one task_statechange row for the current user at the current time. Bill type and
        // task type come from the live task, which must still exist.
        DynamicObjectCollection col = getDataTasklist(taskid);
        long billtypeid = (Long) ((DynamicObject) col.get(0)).get("billtype");
        long tasktypeid = (Long) ((DynamicObject) col.get(0)).get("tasktypeid");
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        long operatorid = Long.parseLong(RequestContext.get().getUserId());
        ORM orm = ORM.create();
        DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
        stateChangeobj.set("innermsg", innermsg);
        stateChangeobj.set("message", rescanmsg);
        stateChangeobj.set("operatorid", operatorid);
        stateChangeobj.set("operation", operation);
        stateChangeobj.set("changetime", changetime);
        stateChangeobj.set("jobid", taskid);
        stateChangeobj.set("tasktype", tasktypeid);
        stateChangeobj.set("billtype", billtypeid);
        // Only "5" (awaiting audit to rescan) and "20" (rescan to awaiting audit) get old and new
        // states; any other code leaves both unset.
        if ("5".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(stateChangeobj);
    }


    /**
     * 处理嵌入的单据的操作
     */
    public void customEvent(CustomEventArgs e) {
        // Handles custom events from the embedded bill page. Attachment and custom control events
        // are ignored, as are arguments that StringUtils.isEmail accepts; the rest are parsed as
        // JSON.
        List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (String key : keys) {
            if (key.equalsIgnoreCase(e.getKey())) {
                return;
            }
        }
        if (StringUtils.isEmail(e.getEventArgs())) {
            return;
        }

        // The content entry selects the action: kdcc-audit passes, while kdcc-nopass and
        // kdcc-repulse both reject.
        final Map<String, Object> extParamMap = (Map<String, Object>) SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);//自定义参数 json字符串转map
        String operKey = (extParamMap.get("content") == null) ? null : extParamMap.get("content").toString();
        if ("kdcc-audit".equalsIgnoreCase(operKey)) {
            embedBillAuditSscHandle();
        } else if ("kdcc-nopass".equalsIgnoreCase(operKey)) {
            embedBillNoPassHandle();
        } else if ("kdcc-repulse".equalsIgnoreCase(operKey)) {
            embedBillNoPassHandle();
        }
    }

    private void embedBillNoPassHandle() {
        // The embedded page sends no bill data, so auditHandle gets null.
        auditHandle(OPERATIONKEY_NOPASS, null);
    }

    /**
     * 确认框回调处理
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent m) {
        // Resumes actions that stopped for a confirmation. passReminder continues the audit only
        // on Yes. submited and nopass are the callback ids doSubmit gave the voucher checks, and
        // they resume whatever the dialog result was.
        super.confirmCallBack(m);
        final String callBackId = m.getCallBackId();
        if ("passReminder".equals(callBackId)) {
            if (m.getResult() == MessageBoxResult.Yes) {
                if (this.isEmbedBill()) {
                    embedBillAudit();
                } else {
                    nextBillAudit();
                }
            }
        } else if ("submited".equals(callBackId)) {
            auditPass0();
        } else if ("nopass".equals(callBackId)) {

            // The decision is read from the model again and isNext from the cache doSubmit wrote,
            // so the next-task rule matches a direct submit.
            String decisionitem = (String) this.getModel().getValue("decisionitem");
            boolean isSuccess = false;
            switch (decisionitem) {
                case "1":
                    nopass();
                    break;
                case "2":
                    nopass();
                    break;
                case "3":
                    isSuccess = processRet();
                    break;
                case "4":
                    isSuccess = returnboth();
                    break;
                default:
                    break;
            }

            final String hasDecision = getPageCache().get("hasDecision");
            final boolean isNext = Boolean.parseBoolean(this.getPageCache().get("isNext"));
            if (isNext && isSuccess && this.getView().getPageCache().get("submitResult") == null && hasDecision == null) {
                String taskId = getPageCache().get("taskid");
                ((FormView) this.getView()).getClientProxy().getActionResult();

                String poolType = getPageCache().get("pooltype");
                String poolTask = getPageCache().get("pooltype-mytask");
                final DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
                if (curtask == null) {
                    QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                    final DynamicObject curtaskHire = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
                    String sourcePageId = this.getView().getPageCache().get("sourcePageId");
                    TaskApprevalHelper.getNextTask(curtaskHire, this.getView(), poolType, poolTask, sourcePageId);
                } else {
                    final DynamicObject curtaskHire = curtask;
                    String sourcePageId = this.getView().getPageCache().get("sourcePageId");
                    TaskApprevalHelper.getNextTask(curtaskHire, this.getView(), poolType, poolTask, sourcePageId);
                }
            }
        }
    }

    private void embedBillAudit() {
        postEmbedBillMsg("kdcc_bill_audit");
    }

    private void postEmbedBillMsg(String msgKey) {
        // Posts a message with the given key and this page's id to the embedded page in the
        // iframe.
        IFrame frame = this.getControl("iframeap");
        IFrameMessage msg = new IFrameMessage(msgKey, "*", this.getView().getPageId());
        frame.postMessage(msg);
    }

    private void embedBillNoPass() {
        postEmbedBillMsg("kdcc_bill_nopass");
    }

    private void embedBillAuditSscHandle() {
        auditHandle(OPERATIONKEY_PASS, null);
    }

    private void nextBillAudit() {
        // 询证单需先校验问题回复
        DynamicObject billData = getSubViewByPageCachePgID().getModel().getDataEntity(true);
        String formName = billData.getDataEntityType().getName();
        if ("dhc_inquirybill".equals(formName)) {
            String questionReply = billData.getString("questionreply");
            if (org.apache.commons.lang3.StringUtils.isBlank(questionReply)) {
                this.getView().showTipNotification(ResManager.loadKDString("问题回复不能为空。", "TaskApproveFormPlugin_0", "ssc-task-formplugin"));
                return;
            }
            // For inquiry bills the chosen process or don't-process value is put back in the cache
            // that auditPass0 cleared.
            String decisionItem = (String) this.getModel().getValue("decisionitem");
            getPageCache().put("decisionitem", decisionItem);
        }
        auditHandle(OPERATIONKEY_PASS, billData);
    }

    private void auditHandle(String key, DynamicObject billData) {
        // Collects the cached bill and task keys, the model inputs, the ERP number and the
        // decision data into a string map for TaskApprevalUtil.doApproveOperation. Entries may be
        // null, such as decisionitem after auditPass0 or itemId when no node was chosen.
        Map<String, String> map = new HashMap<>();
        boolean flag = false;
        map.put("billtypeid", getPageCache().get("billtypeid"));
        map.put("billTypeKey", getPageCache().get("metadatatType"));
        map.put("billid", getPageCache().get("billID"));
        map.put("taskID", getPageCache().get("taskid"));
        map.put("opinion", (String) this.getModel().getValue("opinion"));
        map.put("withdrawal", (String) this.getModel().getValue("withdrawal"));
        map.put("innermsg", (String) this.getModel().getValue("innermsg"));
        map.put("isEmbed", this.isEmbedBill() + "");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        map.put("personid", this.getPageCache().get("personid"));
        map.put("state", (String) this.getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        map.put("decisionitem", getPageCache().get("decisionitem"));
        map.put("decisionitemid", getPageCache().get(CACHE_SSC_DECISION_ID));
        map.put("itemId", getPageCache().get("nodeItemId"));
        putCreditSubScoreParams(key, map);
        final IFormView subView = this.getSubViewByPageCachePgID();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // The trailing flag is true only on the task_approval_spilt1 form.
        if ("task_approval_spilt1".equals(formId)) {
            flag = true;
        }
        TaskApprevalUtil.doApproveOperation(key, billData, map, this.getView(), this.getModel(), subView, flag);
    }

    /**
     * 添加几种操作对应的参数（部分操作需要）
     * 审核：合格扣分规则id；
     * 不通过：批退原因id
     *
     * @param key 操作标识
     * @param map 参数
     */
    private void putCreditSubScoreParams(String key, Map<String, String> map) {
        // For a pass, the selected deduction rule ids are added as a JSON array, and only when at
        // least one is selected; for a rejection the cached withdrawal JSON is added as is.
        switch (key) {
            case OPERATIONKEY_PASS:
                final DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
                List<Long> breaskRuleIds = new ArrayList<>();
                for (DynamicObject dynObj : breakRules) {
                    breaskRuleIds.add(Long.valueOf(dynObj.getLong("fbasedataid_id")));
                }
                if (breaskRuleIds.size() > 0) {
                    map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
                }
                break;
            case OPERATIONKEY_NOPASS:
                map.put("withdrawalids", getPageCache().get("withdrawal"));
                break;
            default:
                break;
        }
    }

    /**
     * 保存报账中心单据的临时附件
     */
    private void handleNextAttachment() {
        // For KDCC bills, temporary attachments that the bill page cached under TampAttCache plus
        // its page id are saved against the bound bill number and the bill's primary key. The
        // cache entry is then removed so they aren't saved twice.
        if ("KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {
            final IFormView subView = this.getSubViewByPageCachePgID();
            IPageCache cache = subView.getService(IPageCache.class);
            String attInfoString = cache.get(("TampAttCache" + subView.getPageId()));
            if (StringUtils.isNotEmpty(attInfoString)) {
                Map<String, Object> attInfo = (Map<String, Object>) SerializationUtils.fromJsonString(attInfoString, Map.class);
                String formId = this.getBindBillById();
                Object pkValue = subView.getModel().getDataEntity().getPkValue();
                String appId = subView.getFormShowParameter().getFormConfig().getAppId();
                AttachmentServiceHelper.saveTempAttachments(formId, pkValue, appId, attInfo);
                cache.remove(("TampAttCache" + subView.getPageId()));
            }
        }
    }

    /**
     * 把任务表中的数据插入到历史表
     */
    private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
        // Copies the live task into a new history row with the given state, pool type 2, decision
        // "3" and the current completion time, taking opinion and internal message from the model.
        // The state-change history is written only after the save returns a row.
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime，sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime";
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[]{fiterTaskId});
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
        historyTask.set("sourcetaskid", taskId);
        // 将要保存到历史任务表时的状态需要根据参数传进来
        historyTask.set("state", state);

        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("innermsg", this.getModel().getValue("innermsg"));
        final String opinion = this.getModel().getValue("opinion").toString();
        // Opinions over 2000 characters keep only their first 2000.
        historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        // 决策项设置为3（退回共享）
        historyTask.set("decisionitem", "3");
        // 审核未通过设置原因
        historyTask.set("unpassreasondesc", this.getModel().getValue("withdrawal"));
        historyTask.set("receivetime", taskData.get("receivetime"));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("completetime", new Date());
        historyTask.set("personid", taskData.get("personid"));
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", 2);
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        //设置已计算标识为否
        historyTask.set("iscalculated", "0");
        historyTask.set("assignid", taskData.get("assignid"));
        //组织单元长编码
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));

        // 增加和更新对应的时间
        CalRemainingTime cal = new CalRemainingTime();
        // Remaining and wait times are calculated for this one task; when no result comes back,
        // those history fields stay unset.
        final RemainingTimeInfo remainingTimeInfo = (RemainingTimeInfo) cal.calCompletedTimeNoDB(Collections.singletonList(taskId)).get(taskId);
        if (remainingTimeInfo != null) {
            historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());
            historyTask.set("resttime", remainingTimeInfo.getReminderTime());
            historyTask.set("waittime", remainingTimeInfo.getWaitTime());
            historyTask.set("expirestate", remainingTimeInfo.getExpireState());
            // 第一个处理时长
            historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());
        }
        DynamicObject[] hisTasks = new DynamicObject[]{historyTask};
        Object[] result = SaveServiceHelper.save(hisTasks);
        if (result.length > 0) {
            final DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
            TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"), ((DynamicObject) result[0]).getLong("id"), stateChange, true);
        }
        return result;
    }

    private String getBillNo() {
        // Returns the bound bill number of the task's bill type, from history for a history task,
        // or an empty string when the row isn't found.
        String entityName = "task_task";
        if (isHisTask()) {
            entityName = "task_taskhistory";
        }
        final long taskId = this.getCacheTaskIDLong();
        QFilter idFilter = new QFilter("id", "=", taskId);
        DynamicObject taskDyo = QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number", new QFilter[]{idFilter});
        if (taskDyo != null) {
            return taskDyo.getString("billtype.bindbill.number");
        }
        return "";
    }

    /**
     * 判断单据是否存在合格扣分规则
     */
    private boolean billRelatedSubScoreRule() {
        // Asks the finance credit service for the defect-pass deduction rules of the bound bill;
        // no bound bill, a null answer or an empty list all mean no rule.
        String billNum = getBillNo();
        if (StringUtils.isEmpty(billNum)) {
            return false;
        }
        List<Long> subScoreRuleIds = (List<Long>) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService",
                "getSubScoreRuleIdsByBillNumAndType", new Object[]{billNum, SubScoreRuleTypeEnum.DEFECT_PASS.getValue()});
        if (subScoreRuleIds == null || subScoreRuleIds.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 初始化询证单的审批界面
     */
    private void initViewOfDhcInquirybill() {
        // Inquiry bill layout: the reply field in the bill page becomes editable, reject and
        // rescan options are hidden, and the opinion is cleared, hidden and made optional. With
        // the pass operation the decision combo offers process or don't process, and withdrawal
        // stays hidden.
        final IFormView view = this.getView();
        IDataModel model = this.getModel();
        final IFormView subView = this.getSubViewByPageCachePgID();
        subView.setEnable(Boolean.TRUE, "questionreply");
        inquiryOperationVisible();
        view.setVisible(Boolean.FALSE, "selectsubscorerule", "opinion");
        model.setValue("opinion", "");
        FieldEdit opinionEdit = this.getControl("opinion");
        opinionEdit.setMustInput(false);
        String operation = (String) model.getValue("operationgroupfield");
        if (StringUtils.isBlank(operation) || "2".equals(operation) || "4".equals(operation)) {
            // Blank, "2" or "4" switches to pass. Setting the value raises propertyChanged, which
            // calls this method again for inquiry bills; by then the operation is "1", so it
            // doesn't switch again.
            model.setValue("operationgroupfield", "1");
            operation = "1";
        }
        if ("1".equals(operation)) {
            setDecisionItemOfDhcInquirybill();
            view.setVisible(Boolean.TRUE, "decisionitem");
            view.setVisible(Boolean.FALSE, "withdrawal");
        }

    }

    /**
     * 设置DHC询证单的处理意见
     */
    private void setDecisionItemOfDhcInquirybill() {
        // Offers "5" and "6" as required choices and defaults to "5" whenever the current value is
        // blank or neither of them.
        ComboEdit com = this.getControl("decisionitem");
        List<ComboItem> list = new ArrayList<>(2);
        ComboItem citem0 = new ComboItem();
        LocaleString caption0 = new LocaleString(ResManager.loadKDString("处理", "TaskApproveFormPlugin_6", "ssc-task-formplugin"));
        citem0.setCaption(caption0);
        // citem0: 处理
        citem0.setValue("5");
        ComboItem citem1 = new ComboItem();
        LocaleString caption1 = new LocaleString(ResManager.loadKDString("不处理", "TaskApproveFormPlugin_7", "ssc-task-formplugin"));
        citem1.setCaption(caption1);
        // citem1: 不处理
        citem1.setValue("6");
        list.add(citem0);
        list.add(citem1);
        com.setComboItems(list);
        com.setMustInput(true);
        // 初始化给值
        String decisionItemVal = (String) this.getModel().getValue("decisionitem");
        if (StringUtils.isBlank(decisionItemVal) || (!decisionItemVal.equals("5") && !decisionItemVal.equals("6"))) {
            this.getModel().setValue("decisionitem", "5");
        }
    }

    private boolean isDhcInquirybill() {
        // Inquiry bills are recognised by the billnumber launch parameter.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billNumber = (String) formShowParameter.getCustomParam("billnumber");
        if (FORM_DHC_INQUIRYBILL.equals(billNumber)) {
            return true;
        }
        return false;
    }

    private boolean isFromAdmin() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Admin entry is recognised by the from launch parameter being "admin".
        Object valueoffrom = formShowParameter.getCustomParam("from");
        if ("admin".equals(valueoffrom)) {
            return true;
        }
        return false;
    }

    private boolean isDhcInquirybillAudited() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billId = (String) formShowParameter.getCustomParam("billid");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "dhc_inquirybill", "id, billstatus");
        if (bill != null) {
            String billStatus = bill.getString("billstatus");
            if (BillStatus.AUDIT.getStatus().equals(billStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 审批意见为空时设置默认处理意见
     */
    private void setDefaultOpinion(boolean isPassed) {
        // Looks up the default opinion for a pass or a rejection but writes it only when the field
        // is empty, so typed or cached text is kept.
        String taskId = getPageCache().get("taskid");
        String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), isPassed);
        Object opinion = this.getModel().getValue("opinion");
        if (ObjectUtils.isEmpty(opinion)) {
            this.getModel().setValue("opinion", approvalMessage);
        }
    }

    private void openDecisionRejectionDialog() {
        // Opens the rejection node dialog with the task id, the decision value of the chosen
        // decision item (null when none is chosen) and the cached node id.
        String taskId = getPageCache().get("taskid");
        String decisionValue = getDecisionValue();

        FormShowParameter para = new FormShowParameter();
        para.setFormId("task_decisionrejection");
        para.getOpenStyle().setShowType(ShowType.Modal);

        para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
        para.setCustomParam("taskId", taskId);
        para.setCustomParam("decisionValue", decisionValue);
        para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
        this.getView().showForm(para);
    }

    /**
     * 获取决策项值
     *
     * @return 决策项值
     */
    private String getDecisionValue() {
        // Reads decisionvalue from the chosen decision item, whose row must exist; with no item
        // chosen it returns null.
        String decisionValue = null;
        DynamicObject curDecisionItem = (DynamicObject) this.getModel().getValue("curdecisionitem");
        if (curDecisionItem != null) {
            Long decisionId = (Long) this.getModel().getValue("curdecisionitem_id");
            final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem");
            decisionValue = dynamicObject.getString("decisionvalue");
        }
        return decisionValue;
    }

    /**
     * 退回至节点默认取第一个可驳回节点
     */
    private void setDecisionRejectionDefault(String taskId) {
        // Defaults the rejection target to the first node the workflow allows for this decision
        // value; with none, the field and cached node id are cleared. The task must still be in
        // task_task.
        final DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "billid,assignid,itemid");
        String billId = taskDynObj.getString("billid");

        Long workFlowId = taskDynObj.getLong("assignid");
        String decisionValue = getDecisionValue();
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);

        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
            initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
        } else {
            this.getModel().setValue(DECISION_REJECTION, "");
            getPageCache().put("nodeItemId", null);
        }
    }

    /**
     * 回显决策项被打回节点信息
     * @param itemId 节点id
     * @param billId 单据id
     * @param wfRejectNodesModel 可驳回节点
     */
    private void initDecisionRejection(String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
        // Prefers the latest approval record for the node, shown as activity name and assignee.
        // Activity "Review" with assignee "user1", for example, shows "Review-user1", and the
        // record's activity id becomes the cached node id. Without a record the reject node's name
        // is shown with the given item id; otherwise both are cleared.
        final Map<String, ApprovalRecordItem> latestApprovalRecordMap =
                WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
        final ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);
        if (approvalRecordItem != null) {
            String decisionRejection = approvalRecordItem.getActivityName() + "-" + approvalRecordItem.getAssignee();
            this.getModel().setValue(DECISION_REJECTION, decisionRejection);
            getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
        } else if (wfRejectNodesModel != null && wfRejectNodesModel.getName() != null) {
            this.getModel().setValue(DECISION_REJECTION, wfRejectNodesModel.getName());
            getPageCache().put("nodeItemId", itemId);
        } else {
            this.getModel().setValue(DECISION_REJECTION, "");
            getPageCache().put("nodeItemId", null);
        }
    }

    /**
     * 关闭页面，清理缓存
     *
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Releases the mutex entry that afterCreateNewData registered for tasks opened from
        // my-task pool "1".
        if ("1".equals(getPageCache().get("pooltype-mytask"))) {
            MutexCacheHelper.containsMutexCache(getPageCache().get("taskid"));
            MutexCacheHelper.removeMutexCache(getPageCache().get("taskid"));
        }


    }
    /**
     * Shows or hides the pending and rescan operations and swaps which of the fold and unfold
     * labels is visible; inquiry bills hide reject and rescan again afterwards.
     */
    private void unfoldOperation(boolean unfold) {
        getView().setVisible(unfold, "op_pending", "op_rescan");
        getView().setVisible(unfold, LABEL_FOLD_OP);
        getView().setVisible(!unfold, LABEL_UNFOLD_OP);
        if (isDhcInquirybill()) {
            inquiryOperationVisible();
        }

    }

    private void inquiryOperationVisible() {
        getView().setVisible(Boolean.FALSE, "op_nopass", "op_rescan");
    }


}
