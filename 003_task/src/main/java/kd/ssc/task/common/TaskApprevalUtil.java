/*
 * Drives the approval of a shared-service task, either from the approval page or from an automatic
 * run. It reads the page parameters and calls the external system's task facade to approve or
 * reject the bill. It then moves the task row from task_task into task_taskhistory, together with
 * its state-change rows, extension parameters, workflow link and prediction result. The history
 * task id from the private updateStateAndRecord is the key for every later step: parallel-task and
 * risk-prediction messages, the bill's sync-result operation, and credit points. Page-level state
 * passes through page-cache keys such as submitResult, dealSuccess, isNext, operation and isSave.
 */
package kd.ssc.task.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.smartscheme.SmartSchemePredictMessage;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.creditupdate.TaskAutoApproveResultHelper;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.factory.PublisherFactory;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.service.approve.ApproveService;
import kd.ssc.task.util.SSCBosUtil;
import kd.ssc.task.workflow.dto.CreditPointDTO;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description:共享系统任务审批公共函数工具类
 */
public class TaskApprevalUtil {

    /**
     * Logger shared by every static method; exceptions are logged here and sometimes also stored
     * through saveExceptionInfo2DB.
     */
    private static final Log log = LogFactory.getLog(TaskApprevalUtil.class);

    /**
     * Compared against flags such as isEmbed, isNext, fixdata and autoappreval. Only the isEmbed
     * checks ignore case; the other comparisons are case-sensitive.
     */
    private final static String TRUE_STR = "true";
    /**
     * Approval operation key. It gives decision 1, selects passDecisionValue, and sets
     * AUDIT_PASSED in updateTaskStatus and createAuditStateChange.
     */
    private final static String BAR_PASS = "bar_pass";
    /**
     * Not-pass operation key. doApproveOperation matches it ignoring case to get decision 2, but
     * updateTaskStatus, createAuditStateChange and deductCreditScore compare it case-sensitively.
     */
    private final static String BAR_NOT_PASS = "bd_nopass";
    /**
     * Repulse operation key. It gives decision 3 and, like the not-pass key, marks the task
     * AUDIT_NOTPASSED, but deductCreditScore takes no action for it.
     */
    private final static String BAR_REPULSE = "bar_repulse";
    /**
     * Bill operation key. When the bill entity declares it, doSyncResultOperation runs it on the
     * bill after the approval is recorded.
     */
    private final static String SYNC_RESULT = "sscsyncresult";
    /**
     * Bill operation key that starts an integration flow named by the bill's flownumber instead of
     * running a bill operation.
     */
    private final static String PUBLIC_SYNC_RESULT = "publicsyncresult";
    /**
     * Entity of completed tasks. Each row points back to its former task_task row through
     * sourcetaskid, and most lookups here filter on that field.
     */
    private final static String HISTORY_TASK = "task_taskhistory";

    /**
     * 审批处理操作通用函数
     *
     * @param key        ： 操作事件名
     * @param billData   : 页面上业务单据数据对象
     * @param map        : 页面初始化参数
     * @param view       ：当前Form对象
     * @param model      : 当前model对象
     * @param subView    ： 业务单据Form对象
     * @param isMultiBiz : 是否多业务单据对象
     */
    public static void doApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
            IDataModel model, IFormView subView, boolean isMultiBiz) {
        // Optional extension hook read from task_interfaceconfig. It is null when no enabled
        // implementation exists, and then both the before and after hooks are skipped. A
        // reflection failure throws before any approval work starts.
        ApproveService approveService = getApproveService();
        if (approveService != null) {
            approveService.beforeApproveOperation(key, billData, map, view, model, subView, isMultiBiz);
        }
        String taskID = map.get("taskID");
        String billTypeID = map.get("billtypeid");
        // A missing or non-numeric taskID becomes 0 here. The raw string is still used for logging
        // and for the rollback call in the first catch block.
        Long taskid = NumberUtils.toLong(taskID, 0);
        String billTypeKey = map.get("billTypeKey");
        boolean isTaskadministor = BooleanUtils.toBoolean(map.get("isTaskadministor"));

        // isPass uses a case-sensitive match, while decision uses case-insensitive ones. Example:
        // "bd_nopass" gives 2, "bar_repulse" gives 3, and any other key, including "bar_pass",
        // gives 1.
        boolean isPass = BAR_PASS.equals(key);
        int decision = BAR_NOT_PASS.equalsIgnoreCase(key) ? 2
                : BAR_REPULSE.equalsIgnoreCase(key) ? 3
                        : 1;
        String message = map.get("opinion");
        String decisionValue;
        if (isPass) {
            // An approval sends "Consent" to the external system unless the page supplied
            // passDecisionValue; the log line records when that override is present.
            decisionValue = map.getOrDefault("passDecisionValue", "Consent");
            if (map.containsKey("passDecisionValue")) {
                log.info("Extended passDecisionValue[{}] exists", decisionValue);
            }
        } else {
            // For any non-pass key, the value comes from the chosen task_decisionitem row. A
            // missing or zero decisionitemid returns null, so "Reject" is used.
            decisionValue = getDecisionValue(NumberUtils.toLong(map.get("decisionitemid")));
            if (StringUtils.isEmpty(decisionValue)) {
                decisionValue = "Reject";
                log.info("Using default because no pass decision[{}] not exists", map.get("decisionitemid"));
            }
        }

        String erpNumber = getErpNumber(map);
        // getExtUserID has already shown the mapping message when it returns the sentinel.
        // Returning here leaves the task, the bill and the external system untouched.
        String extUserID = getExtUserID(view, erpNumber);
        if (extUserID.equals("errorUserID")) {
            return;
        }
        // 调用外部系统接口，更新外部业务对象
        TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
        // 获取共享业务单据信息
        String json = "";
        // Embedded bills skip both serialization and the original-bill operation. In that case
        // json stays empty, and the empty string is stored later as the history bizdata_tag.
        if (!TRUE_STR.equalsIgnoreCase(map.get("isEmbed"))) {
            json = buildExtKDCCBillData(billData, erpNumber);
            // 保存共享原单
            if ("KDCC".equalsIgnoreCase(erpNumber)) {
                String taskTypeId = map.get("tasktypeid");
                // For KDCC, the configured original-bill operation runs before the external
                // approval. If it reports failure, the approval stops with nothing recorded.
                boolean success = saveKDCCBillData(view, subView, billData, billTypeID, taskTypeId, billTypeKey, false);
                if (!success) {
                    return;
                }
            }
        }
        // Assigned only inside the local transaction. Every step after it (parallel-task messages,
        // prediction, after-hook) is keyed by this history id.
        long hisTaskId = 0;
        try {
            // Credit workflow variables and the external audit share one try block. A failure in
            // either is reported the same way and stops the method before any local task data
            // changes.
            creditSetWfVariable(key, map, taskid);
            sysAudit(map, billData, view, subView, taskid, isTaskadministor, isPass, message, decision, decisionValue,
                    extUserID, taskFacade);
        } catch (Exception e) {
            // Marks the submit as failed in the page cache, so page code that reads submitResult
            // can tell that the approval did not go through.
            view.getPageCache().put("submitResult", "false");

            String errorInfo = ResManager.loadKDString("审核出错[1]", "TaskApprevalUtil_14", "ssc-task-formplugin");
            log.error(errorInfo, e);
            String errorMsg = e.getMessage();
            if (e instanceof KDException) {
                ErrorCode code = ((KDException)e).getErrorCode();
                // Errors whose code starts with approve_partask and carry a non-empty code message
                // show that message to the user instead of the raw exception text.
                if (code.getCode() != null && code.getCode().startsWith("approve_partask") && code.getMessage() != null
                        && !code.getMessage().isEmpty()) {
                    errorMsg = code.getMessage();
                }
            }
            view.showMessage(errorInfo, errorMsg, MessageTypes.Default);
            // The error record is written in its own new transaction (see saveExceptionInfo2DB),
            // so it is kept even though the approval failed.
            saveExceptionInfo2DB(e, "taskId = " + taskID);
            // 异常回滚
            deleteUnPassResion(Long.parseLong(taskID));
            return;
        }

        // Completion time, task state and history rows are written in a new transaction. The
        // external approval call above is not part of it, so markRollback undoes only the local
        // writes.
        try (TXHandle h = TX.requiresNew("kd.ssc.task.common.TaskApprevalUtil.doApproveOperation")) {
            try {
                // 更新修改任务相关表的数据
                calCompletedTime(Collections.singletonList(taskid));
                hisTaskId = updateStateAndRecord(model, key, taskid, json, map);

                // dealSuccess makes sure the success notification appears at most once per page,
                // even if this method runs several times for the same view.
                if (view.getPageCache().get("dealSuccess") == null) {
                    view.showSuccessNotification(
                            ResManager.loadKDString("操作成功。", "TaskApprevalUtil_1", "ssc-task-formplugin"));
                    view.getPageCache().put("dealSuccess", "yes");
                }
            } catch (Exception e) {
                // Rolls back the completion time and the history, state-change and credit writes
                // made by updateStateAndRecord. The external system has already accepted the
                // decision.
                h.markRollback();
                view.getPageCache().put("submitResult", "false");

                String errorInfo = ResManager.loadKDString("审核出错[2]", "TaskApprevalUtil_15", "ssc-task-formplugin");
                log.error(errorInfo, e);
                view.showMessage(errorInfo, e.getMessage(), MessageTypes.Default);
                saveExceptionInfo2DB(e, "taskId = " + taskID);

                return;
            }
        }

        // Only decision 1 (every key other than not-pass and repulse) notifies waiting
        // parallel-task nodes.
        if (decision == 1) {
            sendParTaskMessageIfNecessary(hisTaskId);
        }

        // 任务风险预测
        predictMQ(hisTaskId, map.get("billTypeKey"));
        // 完成并下一条
        String isNext = view.getPageCache().get("isNext");
        // isNext is set by the page for "complete and next". The next task opens before the sync
        // step. If opening fails, the view closes and the sync, credit points and after-hook are
        // skipped.
        if (TRUE_STR.equals(isNext)) {
            try {
                switchNextTask(view);
            } catch (Exception e1) {
                log.error("任务审批完成，提交并下一条报错", e1);
                view.close();
                return;
            }
        }
        // Runs after the local transaction has committed, so the bill's write-back follows the
        // task's move to history.
        doSyncResultOperation(billTypeKey, billData, subView);
        // In multi-business mode the view stays open. When model is null (no page model) the view
        // is also left open.
        if (model != null && !isMultiBiz) {
            view.close();
        }
        // 加积分
        plusCreditPoints(taskid, erpNumber, map);

        // The after-hook gets the history task id, which stays 0 only when updateStateAndRecord
        // did not run; on that path this line is never reached.
        if (approveService != null) {
            approveService.afterApproveOperation(key, billData, map, view, model, subView, isMultiBiz, hisTaskId);
        }
    }

    /**
     * Only acts when credit control is on for the task. A null answer from WorkFlowCreditHelper
     * counts as off.
     */
    private static void creditSetWfVariable(String key, Map<String, String> map, Long taskId) {
        Boolean openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskId);
        if (openCreditControl == null || !openCreditControl) {
            return;
        }
        TaskCreditHelper.updateWfVariableByTaskId(key, map, taskId);
    }

    public static void doSyncResultOperation(String billTypeKey, DynamicObject billData, IFormView subView) {
        // Goes through every operation declared on the bill entity in declared order. If both sync
        // keys are declared, both run.
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(billTypeKey);
        // 业务单据执行通过、驳回后回写
        for (Map<String, Object> operate : dataEntityOperate) {
            String operateKey = (String)operate.get("key");
            switch (operateKey) {
                case SYNC_RESULT:
                    workBillSyncResult(billTypeKey, billData, subView);
                    break;
                case PUBLIC_SYNC_RESULT:
                    workBillSyncResultNew(billData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every error is logged and swallowed, so a failed integration-flow start never turns a
     * completed approval into a failure.
     */
    private static void workBillSyncResultNew(DynamicObject billData) {
        try {
            String flowNum = billData.getString("flownumber");
            Long id = billData.getLong("id");
            // A bill without a flownumber has no flow to start; the id is logged and nothing else
            // happens.
            if (StringUtils.isEmpty(flowNum)) {
                log.error("flowNum is empty,billId:" + id);
                return;
            }
            // 以单据ID为输入启动集成流程
            List<Object> inputs = new ArrayList<>(1);
            inputs.add(id);
            // Calls IscFlowService.start in the isc/iscb service with two arguments: the flow
            // number, and a one-element list holding the bill id.
            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                    new Object[] {flowNum, inputs});
        } catch (Exception e) {
            log.error("sync result error", e);
        }
    }

    /**
     * Automatic approval passes a null subView, so the operation runs through the operation
     * service on the given bill data. Page approval runs it on the open bill form.
     */
    private static void workBillSyncResult(String billTypeKey, DynamicObject billData, IFormView subView) {
        if (subView == null) {
            OperationServiceHelper.executeOperate(SYNC_RESULT, billTypeKey, new DynamicObject[] {billData}, null);
        } else {
            subView.invokeOperation(SYNC_RESULT);
        }
    }

    /**
     * 加积分
     */
    public static void plusCreditPoints(long taskId, String erpNumber, Map<String, String> map) {
        // 共享不加积分
        if ("KDCC".equalsIgnoreCase(erpNumber)) {
            // Points are never added when the task's ERP number is KDCC.
            return;
        }
        // An empty parameter map means there is no page context, and no points are added.
        if (map.isEmpty()) {
            return;
        }

        // 触发点-子工作流用【参与评分条目】的ID变量，格式为JSON数组 如:["1231453","1231454"]
        String subScoreRuleIdsJson = map.get("subscorerule");
        // Any non-blank sub-score rule list (a JSON array of rule ids) disables the plus-points
        // path for this task.
        if (StringUtils.isNotBlank(subScoreRuleIdsJson)) {
            return;
        }

        // The task has already moved to history; its history row is read by the source task id.
        QFilter filter = new QFilter("sourcetaskid", "=", taskId);
        // Runs after updateStateAndRecord has moved the task. It needs the history row, read by
        // source task id, and reads the bill type's ERP and bound bill numbers from it.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(HISTORY_TASK,
                "billtype,billid,creator,billnumber", filter.toArray());
        DynamicObject billType = dy.getDynamicObject("billtype");
        String number = billType.getString("externalerp.number");
        String billNumber = billType.getString("bindbill.number");
        String billId = dy.getString("billid");
        long userId = dy.getLong("creator.id");
        String billNo = dy.getString("billnumber");
        // 共享不加分
        if (StringUtils.equals("KDCC", number)) {
            return;
        }
        CreditPointDTO dto = new CreditPointDTO(billId, billNumber, billNo, userId);
        try {
            // The credit service may name a different user for the bill. A null answer keeps the
            // history row's creator as the user.
            Long userIdByAppObj = (Long)DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService",
                    "getCreditArgAppObj", new Object[] {dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userIdByAppObj).ifPresent(id -> dto.setUserId(id));
            // A user id of -1 after the lookup means no one should receive points, so the call is
            // logged and skipped.
            if (dto.getUserId() == -1) {
                log.error(String.format("plusCreditPoints error, billType:{%s}, billNo:{%s}", dto.getBillNumber(),
                        dto.getBillNo()));
                return;
            }

            log.info("start to call ICreditService#directCreditPoints, param:" + dto);
            String creditPointDTOStr = SerializationUtils.toJsonString(dto);
            DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "directCreditPoints",
                    new Object[] {creditPointDTOStr});
        } catch (Exception e) {
            // Failures are logged and stored on the exception platform with the DTO text but not
            // rethrown, so the approval result stands.
            log.error(String.format("deductCreditPoints error, msg:%s", ExceptionUtil.getStackTrace(e)));
            ExceptionPlatformUtil.saveErrorInfo(TaskApprevalUtil.class.getName(), "plusCreditPoints", dto.toString(), e);
        }
    }

    /**
     * 完成并下一条，取下一条任务
     *
     * @param view
     */
    private static void switchNextTask(IFormView view) {
        // All inputs for finding the next task come from the page cache; taskid must be numeric,
        // or Long.valueOf throws.
        String taskId = view.getPageCache().get("taskid");
        String poolType = view.getPageCache().get("pooltype");
        String poolTask = view.getPageCache().get("pooltype-mytask");
        String sourcePageId = view.getPageCache().get("sourcePageId");

        // After approval the live task is normally gone, so the history row with the same source
        // task id is used as the anchor for the next task.
        DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
        // 任务已转入历史表时，按来源任务ID查询历史任务
        if (curtask == null) {
            QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
            curtask = BusinessDataServiceHelper.loadSingleFromCache(HISTORY_TASK, new QFilter[] {idFilter});
        }
        // 获取下一条任务并打开
        TaskApprevalHelper.getNextTask(curtask, view, poolType, poolTask, sourcePageId);
    }

    // 按来源任务ID查询历史任务
    private static DynamicObject getTaskHisObj(Long taskid, Map<String, Object> params) {
        // Returns the first history row for the source task, with billnumber and orgid loaded, or
        // null when there is none. params is not read.
        QFilter filter = new QFilter("sourcetaskid", "=", taskid);
        DynamicObject[] taskObjCol =
                BusinessDataServiceHelper.load(HISTORY_TASK, "billnumber,orgid.id", filter.toArray());
        if (taskObjCol == null || taskObjCol.length == 0) {
            return null;
        }
        DynamicObject taskObj = taskObjCol[0];
        return taskObj;
    }

    /**
     * 审批处理操作通用函数，调用子系统API，进行审批操作
     *
     * @param map : 页面初始化参数
     * @param billData ：page上业务单据数据对象
     * @param taskid : 任务ID
     * @param isTaskadministor : 是否授权代理审批
     * @param isPassmessage : 审批意见
     * @param decision : 审批结果：流程需要使用（1：同意；2：退回重签；3：驳回；）
     * @param decisionValue : 审批结果值(ERP中的审批结果值)
     * @param extUserID ： 审批人ERP中userID
     * @return true：成功，false：失败
     */
    private static boolean sysAudit(Map<String, String> map, DynamicObject billData, IFormView view,
            IFormView subView, Long taskid, boolean isTaskadministor, boolean isPass, String isPassmessage,
            int decision, String decisionValue, String extUserID, TaskFacade taskFacade) throws Exception {
        // Logs every approval input. For embedded calls without bill data the entity name and bill
        // id print as "isEmbed".
        String info = String.format(
                "kd.ssc.task.common.TaskApprevalUtil.sysAudit# entityName: %s, billid: %s, taskid: %s, extUserID: %s, isPass: %s, isPassmessage: %s, decision: %s, decisionValue: %s, isTaskadministor: %s",
                (billData != null ? billData.getDataEntityType().getName() : "isEmbed"),
                (billData != null ? billData.getPkValue() : "isEmbed"), taskid, extUserID, isPass, isPassmessage,
                decision, decisionValue, isTaskadministor);
        log.info(info);
        // The isEmbed flag, compared ignoring case, chooses between the facade's embedApprove and
        // approve entry points.
        if (TRUE_STR.equalsIgnoreCase(map.get("isEmbed"))) {
            return embedBizAudit(billData, view, subView, taskid, isTaskadministor, isPass, isPassmessage, decision,
                    decisionValue, extUserID, taskFacade);
        } else {
            return notEmbedBizAudit(billData, view, subView, taskid, isTaskadministor, isPass, isPassmessage, decision,
                    decisionValue, extUserID, taskFacade);

        }
    }

    /**
     * 嵌入式单据通过调用该接口进行审批
     */
    public static boolean embedBizAudit(DynamicObject billData, IFormView view, IFormView subView, Long taskid,
            boolean isTaskadministor, boolean isPass, String isPassmessage, int decision, String decisionValue,
            String extUserID, TaskFacade taskFacade) throws Exception {
        // A null opinion is passed as an empty string. The facade gets the sub view so it can act
        // on the bill form.
        boolean remoteInvoke = taskFacade.embedApprove(taskid, extUserID, isPass,
                isPassmessage == null ? "" : isPassmessage, billData, decision, decisionValue, isTaskadministor,
                subView);
        log.info("kd.ssc.task.common.TaskApprevalUtil.embedBizAudit end");
        // A false result becomes a KDException with code embedBizAudit_0. So this method either
        // returns true or throws.
        if (!remoteInvoke) {
            ErrorCode errorCode =
                    new ErrorCode("embedBizAudit_0", "invoke embedBizAudit() fail! remoteInvoke = false ");
            throw new KDException(errorCode, new Object[] {ResManager.loadKDString("嵌入式单据处理出错", "TaskApprevalUtil_9",
                    "ssc-task-formplugin")});
        }
        return remoteInvoke;
    }

    /**
     * 非嵌入式单据通过调用该接口进行审批
     */
    private static boolean notEmbedBizAudit(DynamicObject billData, IFormView view, IFormView subView, Long taskid,
            boolean isTaskadministor, boolean isPass, String isPassmessage, int decision, String decisionValue,
            String extUserID, TaskFacade taskFacade) throws Exception {
        Map<String, Object> paramMap = new HashMap<>(8);
        // nodeItemId from the page cache is the only extra parameter passed to the facade, under
        // the key itemId.
        String itemId = view.getPageCache().get("nodeItemId");
        paramMap.put("itemId", itemId);
        boolean remoteInvoke = taskFacade.approve(taskid, extUserID, isPass,
                isPassmessage == null ? "" : isPassmessage, billData, decision, decisionValue, isTaskadministor,
                subView, paramMap);

        log.info("kd.ssc.task.common.TaskApprevalUtil.notEmbedBizAudit end");
        // As in embedBizAudit, false becomes a KDException (code notEmbedBizAudit_0), so callers
        // only ever see true.
        if (!remoteInvoke) {
            ErrorCode errorCode =
                    new ErrorCode("notEmbedBizAudit_0", "invoke notEmbedBizAudit() fail! remoteInvoke = false ");
            throw new KDException(errorCode, new Object[] {ResManager.loadKDString("非嵌入式单据处理出错", "TaskApprevalUtil_10",
                    "ssc-task-formplugin")});
        }
        return remoteInvoke;
    }

    /**
     * 调用工作日历类接口，算用时
     *
     * @param taskIds ：任务ID List
     */
    private static void calCompletedTime(List<Long> taskIds) {
        // Delegates the completion-time calculation for the listed tasks to the work-calendar
        // helper. It runs inside the caller's transaction when there is one.
        CalRemainingTime cal = new CalRemainingTime();
        cal.calCompletedTimeOfTaskApprove(taskIds);
    }

    /**
     * 重新计算历史任务用时
     */
    public static void reCalcCompletedTime(List<Long> hisTaskIds) {
        // Recalculates times for tasks that are already in history, by history id; the
        // work-calendar helper does the computation.
        CalRemainingTime cal = new CalRemainingTime();
        cal.reCalcCompletedTime(hisTaskIds);
    }

    /**
     * 构造保存数据包
     *
     * @param billData : 业务单据数据包
     */
    public static String buildExtKDCCBillData(DynamicObject billData, String erpNumber) {

        // Returns null for KDCC. For other ERPs, returns the bill serialized to JSON so it can be
        // kept with the history task.
        String json = null;
        // 解析单据body为json字符串
        if (!"KDCC".equalsIgnoreCase(erpNumber)) {
            // 将DynamicObject序列化字符串，保存在已审表中
            DynamicObjectSerializationBinder binder =
                    new DynamicObjectSerializationBinder(billData.getDynamicObjectType());
            // Property names match ignoring case, full multi-language values are written, and
            // non-database properties are included as well.
            binder.setIgnoreCase(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setIsLocaleValueFull(true);

            binder.setOnlyDbProperty(false);
            json = jser.serializeToString(billData, null);
        }

        return json;
    }

    /**
     * 保存编辑信息中设置的共享原单字段值
     *
     * @param showOpResultMsg 是否显示操作成功提示
     */
    public static boolean saveKDCCBillData(IFormView view, IFormView subView, DynamicObject billData, String taskBillId,
            String taskTypeId, String bindBillNumber, boolean showOpResultMsg) {
        // Embedded bills have no sub view and no original-bill operation, so success is reported
        // straight away.
        if (subView == null) {// 嵌入式不需要处理原单
            return true;
        }
        // Both ids must be numeric strings; null or other text makes parseLong throw before any
        // operation runs.
        long taskBill = Long.parseLong(taskBillId);
        long taskType = Long.parseLong(taskTypeId);
        String operation = view.getPageCache().get("operation");
        boolean isSave = TRUE_STR.equals(view.getPageCache().get("isSave"));
        String operationKey = getOriginBillOp(taskBill, taskType, operation, isSave);
        // The operation and isSave cache entries are removed once read, so each applies to a
        // single call and cannot affect the next one.
        view.getPageCache().remove("operation");
        view.getPageCache().remove("isSave");
        // Missing configuration counts as success. With showOpResultMsg set, the user still sees
        // the save message.
        if (StringUtils.isEmpty(operationKey)) {
            log.info("未读取到审批操作配置，不执行原单操作");
            if (showOpResultMsg) {
                view.showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "TaskApprevalPlugin_26", "ssc-task-formplugin"));
            }
            return true;
        }
        log.info("读取到审批操作配置：" + operationKey);
        boolean returnResult = false;

        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);

        try {
            // 用于跳过权限校验
            Map<String, String> variable = new HashMap<String, String>(1);
            // The ishasright variable is passed to the bill operation as "true", the same way for
            // every operation key.
            variable.put("ishasright", String.valueOf(true));
            // Runs the operation on the sub page through the FormService of the bill's own app.
            // The result comes back as a serialized OperationResult under operationResult.
            Map<String, Object> resultMap =
                    (Map<String, Object>)DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(),
                            "invokeOperationFromService", new Object[] {subPageId, operationKey, variable});

            String opResultStr = (String)resultMap.get("operationResult");
            Object opResultObj =
                    DataEntitySerializer.deSerializerFromString(opResultStr, OrmUtils.getDataEntityType(OperationResult.class));
            OperationResult opResult = (OperationResult)opResultObj;

            // On failure, the result is shown on the sub view and sendFormAction pushes the sub
            // view's actions through the main view.
            if (!opResult.isSuccess()) {
                subView.showOperationResult(opResult);
                view.sendFormAction(subView);
            } else {
                if (showOpResultMsg) {
                    view.showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "TaskApprevalPlugin_26", "ssc-task-formplugin"));
                }
            }

            returnResult = opResult.isSuccess();
        } catch (Exception e) {
            log.error("Error on invoking \"{}\" operation", operationKey, e);
            throw new KDBizException(ResManager.loadKDString("审批调用操作报错，请检查业务单据配置", "TaskApprevalUtil_16",
                    "ssc-task-formplugin"));
        }
        return returnResult;

    }

    /**
     * 读取原单操作配置
     *
     * @param operationType 当前共享操作类型
     * @param isSave 是否为保存操作
     */
    private static String getOriginBillOp(Long taskBill, Long taskType, String operationType, boolean isSave) {
        log.info("当前共享操作类型 operationType = " + operationType + "，是否为保存操作：" + isSave);
        String operationKey = null;
        // A save always looks up the configuration entry whose ssc_auditop is "7", whatever
        // operation type is cached.
        if (isSave) {
            operationType = "7";
        }
        TaskBillChildUtil taskBillChildUtil = new TaskBillChildUtil();
        DynamicObjectCollection billOpConfigCollection = taskBillChildUtil.query(taskBill, taskType,
                "entryentitybillop.ssc_auditop,entryentitybillop.srcoperation_key");

        // 遍历操作配置得到当前配置具体操作值
        for (DynamicObject billOpConfig : billOpConfigCollection) {
            String sscOperation = billOpConfig.getString("entryentitybillop.ssc_auditop");
            if (sscOperation != null && operationType.equals(sscOperation)) {
                operationKey = billOpConfig.getString("entryentitybillop.srcoperation_key");
                break;
            }
        }
        return operationKey;
    }

    /**
     * 获取当前用户在外部系统中的用户ID，未维护映射时返回 errorUserID
     */
    private static String getExtUserID(IFormView view, String erpNumber) {
        // The current request user is the one being mapped. For KDCC no mapping is needed, and the
        // empty id is returned.
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = Long.valueOf(requestContext.getUserId());
        String id = "";
        if (!"KDCC".equalsIgnoreCase(erpNumber)) {
            try {
                // Looks up the external id of the bos_user record. Errors are logged and treated
                // the same as a missing mapping.
                Map<String, String> userMap =
                        SysIntegrationServiceHelper.getExternalData(1L, "bos_user", currentUserId.toString(), null,
                                null);
                id = userMap.get("id");
            } catch (Exception e) {
                log.error("Error on get external data",e);
            }
            if (StringUtils.isEmpty(id)) {
                view.showMessage(
                        String.format(
                                ResManager.loadKDString("当前用户%s没有维护与外部系统映射关系，请在基础服务设置！", "TaskApprevalUtil_3",
                                        "ssc-task-formplugin"),
                                requestContext.getUserName()));
                // Sentinel checked by doApproveOperation; the warning has already been shown to
                // the user.
                return "errorUserID";
            }
        }
        return id;
    }

    /**
     * 自动审批处理操作通用函数，调用子系统API，进行审批操作
     *
     * @param key : 操作事件名
     * @param billData ：page上业务单据数据对象
     * @param map : 页面初始化参数
     */
    public static void autoDoApproveOperation(String key, DynamicObject billData, Map<String, String> map) {
        // Same flow as doApproveOperation without a page: always an approval with decision 1, the
        // user mapped from personID, and no before or after hooks.
        String taskID = map.get("taskID");
        boolean isTaskadministor = false;
        String isTaskAdminStr = map.get("isTaskadministor");
        if (isTaskAdminStr != null) {
            isTaskadministor = Boolean.parseBoolean(isTaskAdminStr);
        }
        String isPassmessage = map.get("opinion");
        String erpNumber = getErpNumber(map);
        TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
        // The robot user comes from personID. It needs an external mapping unless the ERP number
        // is KDCC.
        String robotId = map.get("personID");
        String id = "";
        if (!"KDCC".equalsIgnoreCase(erpNumber)) {
            try {
                Map<String, String> userMap =
                        SysIntegrationServiceHelper.getExternalData(1L, "bos_user", robotId, null, null);
                id = userMap.get("id");
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            // Without a mapping the method only logs and returns, leaving the task unapproved and
            // unchanged.
            if (StringUtils.isEmpty(id)) {
                log.error("财务机器人用户没有维护与外部系统映射关系，请在基础服务设置！");
                return;
            }
        }
        // 构造数据
        String json = null;
        // 解析单据body为json字符串
        if (!"KDCC".equalsIgnoreCase(erpNumber)) {
            // 将DynamicObject序列化字符串，保存在已审表中
            DynamicObjectSerializationBinder binder =
                    new DynamicObjectSerializationBinder(billData.getDynamicObjectType());
            binder.setIgnoreCase(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setIsLocaleValueFull(true);

            binder.setOnlyDbProperty(false);
            json = jser.serializeToString(billData, null);
            // 如果是共享则需要先保存
        } else {
            // For KDCC the bill is saved directly before approval, instead of running a configured
            // original-bill operation as page approval does.
            SaveServiceHelper.save(new DynamicObject[] {billData});
        }
        // 外部系统审批操作
        try {
            log.info("kd.ssc.task.common.TaskApprevalUtil.autoDoApproveOperation" + " task:"
                    + taskID+";id:"+id+";isPassmessage:"+isPassmessage+"; billData:"+billData+"; isTaskadministor:"+isTaskadministor);
            creditSetWfVariable(key, map, Long.parseLong(taskID));
            // Decision value is null and the result is always approval. The facade's return value
            // is not checked, unlike in embedBizAudit and notEmbedBizAudit.
            taskFacade.approve(Long.parseLong(taskID), id, true, isPassmessage == null ? "" : isPassmessage, billData,
                    1, null, isTaskadministor, null);

            log.info("kd.ssc.task.common.TaskApprevalUtil.autoDoApproveOperation end");

        } catch (Exception e1) {
            log.error("自动审批：业务系统单据处理出错，请查看业务系统日志！", e1);
            // An external failure is stored and the method returns before any local task data is
            // touched.
            saveExceptionInfo2DB(e1, "taskId= " + taskID);
            return;
        }

        // 业务侧数据持久化
        Long taskid = Long.valueOf(taskID);
        calCompletedTime(Collections.singletonList(taskid));
        // 保存自动审批结果
        TaskAutoApproveResultHelper approveResultHelper = new TaskAutoApproveResultHelper();
        // Records the PASS auto-process result for the task before it moves to history.
        approveResultHelper.saveAutoApproveResult(taskid, AutoProcessResultEnum.PASS.getValue());
        // No transaction is opened here and the model is null, so opinion and innermsg are read
        // from the map.
        long hisId = updateStateAndRecord(null, key, taskid, json, map);

        // Unlike page approval, parallel-task messages are always sent, since the decision is
        // always approval.
        sendParTaskMessageIfNecessary(hisId);

        // 任务风险预测
        predictMQ(hisId, map.get("billTypeKey"));
        // 加分
        plusCreditPoints(taskid, erpNumber, map);
        String billTypeKey = map.get("billTypeKey");
        doSyncResultOperation(billTypeKey, billData, null);
    }

    /**
     * A page-supplied erpNumber wins. Otherwise it is read from the task_taskbill row whose id is
     * billtypeid.
     */
    public static String getErpNumber(Map<String, String> map) {
        // 页面数据优先，直接动态表单需要
        String erpNumber = map.get("erpNumber");
        if (!StringUtils.isEmpty(erpNumber)) {
            return erpNumber;
        }
        String billtypeidStr = map.get("billtypeid");
        // billtypeid must be numeric, and the bill type row must exist, or the lookup below
        // throws.
        long billtypeid = Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number",
                new QFilter[] {new QFilter("id", "=", billtypeid)});
        erpNumber = (String)billType.get("externalerp.number");

        return erpNumber;
    }

    /**
     * 更新业务表，保存审批记录
     *
     * @param key ： 操作事件名
     * @param billData：单据的数据对象
     * @param map ：业务参数
     * @param view ：当前Form对象
     * @param model ：当前model
     * @param subView ：业务单据Form对象
     */
    public static void updateStateAndRecord(String key, DynamicObject billData, Map<String, String> map, IFormView view,
            IDataModel model, IFormView subView) {
        // Re-records an approval for a task. It first removes any history row for the task and
        // that row's state-change history, then writes them again from the live task.
        String erpNumber = getErpNumber(map);
        Long taskid = Long.valueOf(map.get("taskID"));

        // Serializes like buildExtKDCCBillData but without setIgnoreCase, and stays null for KDCC.
        String json = null;
        // 解析单据body为json字符串
        if (!"KDCC".equalsIgnoreCase(erpNumber)) {
            // 将DynamicObject序列化字符串，保存在已审表中
            DynamicObjectSerializationBinder binder =
                    new DynamicObjectSerializationBinder(billData.getDynamicObjectType());
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setIsLocaleValueFull(true);

            binder.setOnlyDbProperty(false);
            json = jser.serializeToString(billData, null);
        }

        QFilter hisJobFilter = new QFilter("sourcetaskid", "=", taskid);
        DynamicObject[] hisObjs =
                BusinessDataServiceHelper.load(HISTORY_TASK, "id", new QFilter[] {hisJobFilter});
        long hisTaskId = 0L;
        // With no history row, hisTaskId stays 0 and the state-history delete below filters on
        // jobid 0.
        if (hisObjs.length > 0) {
            hisTaskId = hisObjs[0].getLong("id");
        }
        QFilter hisStateJobFilter = new QFilter("jobid", "=", hisTaskId);
        // State history is deleted before the history task, while its id is still known from the
        // query above.
        DeleteServiceHelper.delete("task_statechangehis", new QFilter[] {hisStateJobFilter});
        DeleteServiceHelper.delete(HISTORY_TASK, new QFilter[] {hisJobFilter});

        long hisId = updateStateAndRecord(model, key, taskid, json, map);
        // 任务风险预测
        predictMQ(hisId, map.get("billTypeKey"));
    }

    /**
     * Order matters: update the task in memory, save history (which deletes the live task), link
     * the workflow, copy the state changes, copy the extension params, then record checkpoints,
     * credit and the prediction result.
     */
    private static long updateStateAndRecord(IDataModel model, String key, Long taskid, String json,
            Map<String, String> map) {

        // billtypeid, state and tasktypeid must all be numeric strings in the map, or parseLong
        // throws before anything is written.
        long billtype = Long.parseLong(map.get("billtypeid"));

        long oldState = Long.parseLong(map.get("state"));
        long tasktypeid = Long.parseLong(map.get("tasktypeid"));
        RequestContext requestContext = RequestContext.get();
        Long personid = Long.valueOf(requestContext.getUserId());
        // Data-fix scripts and automatic approval take the operator from personid in the map
        // instead of the request user.
        if (TRUE_STR.equals(map.get("fixdata")) || TRUE_STR.equals(map.get("autoappreval"))) { // 数据修复脚本使用。
            personid = Long.valueOf(map.get("personid"));
        }
        // 更新任务信息
        DynamicObject task = updateTaskStatus(key, json, taskid, model, map);
        boolean deleteTask = true;
        // In fixdata mode the live task and its state-change rows are kept, and older unhandled
        // history rows for the same bill are marked handled.
        if (TRUE_STR.equals(map.get("fixdata"))) { // 修复历史数据，不删除数据
            deleteTask = false;
            markSameJobHandled(taskid);
        }

        // 插入审批记录
        DynamicObject taskHis = insertDataToHistoryTask(taskid, task, deleteTask, key, map);
        // 记录任务工作流关系表
        try {
            // A failed workflow link is only logged, so it never rolls back the approval.
            insertWFTask(taskHis);
        } catch (Exception e) {
            log.error("记录流程任务关系表失败：{}"+ e.getMessage());
        }


        // Id of the newly saved history task. It becomes jobid for the state history and taskid
        // for the extension params.
        long hisID = taskHis.getLong("ID");

        // 更新任务状态变更表
        DynamicObject auditStateChange =
                createAuditStateChange(model, key, taskid, map, billtype, oldState, tasktypeid, personid);
        // Copies every existing state change for the task plus the new audit change into the
        // history state table.
        insertDataToHistoryState(taskid, hisID, auditStateChange, deleteTask);

        insertTaskHistExtParam(taskid, hisID);
        // 人工核对/重跑标识标识，供智能学习相关使用
        ArtiCheckPointUtil.saveArtiCheckPointInfo(key, String.valueOf(taskid), model, hisID,
                map.get("origin") != null, billtype, String.valueOf(tasktypeid));
        // 保存违规记录并扣减信用分
        creditSubScore(key, hisID, map);
        // Fills the actual outcome into the prediction record last, after the history row holds
        // its final state.
        updatePredictResult(taskHis, map);

        return hisID;
    }

    /**
     * Loads the prediction row for the source task. Any failure, including a missing row, is
     * logged and ignored, so the approval is unaffected.
     */
    private static void updatePredictResult(DynamicObject taskHis, Map<String, String> map) {
        try {
            DynamicObject approvalRes = BusinessDataServiceHelper.loadSingle("task_approval_result",
                    "billnumber,subject,realpass,realbreakrule,realoperation," + "realwithdrawal,predictpass,"
                            + "breakrule,operation,withdrawal,realpredictresult,"
                            + "breakrulepredictresult,operationpredictresult,withdrawalpredictresult,newrealbreakrule,newrealwithdrawal",
                    new QFilter("taskid", "=", taskHis.getLong("sourcetaskid")).toArray());
            approvalRes.set("billnumber", taskHis.getString("billnumber"));
            approvalRes.set("subject", taskHis.getString("subject"));
            String state = taskHis.getString("state");
            // Only AUDIT_PASSED and AUDIT_NOTPASSED histories update the prediction row; any other
            // state leaves it unchanged and unsaved.
            if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
                approvalRes.set("realpass", "1");
                // realpredictresult is 1 when the model predicted a pass ("1") and the task
                // passed; otherwise 0.
                approvalRes.set("realpredictresult",
                        "1".equals(approvalRes.getString("predictpass")) ? "1" : "0");

                // A missing list defaults to " ", which counts as blank and scores the break-rule
                // prediction as 1. Example: ["12","34"] scores 1 if the stored breakrule text
                // contains "34" in quotes.
                String breakRule = map.getOrDefault("subscorerule", " ");
                if (!StringUtils.isBlank(breakRule)) {
                    String breakRulePredictRes = "0";
                    JSONArray array = JSON.parseArray(breakRule);
                    for (Object id : array) {
                        if (approvalRes.getString("breakrule").contains("\"" + id + "\"")) {
                            breakRulePredictRes = "1";
                            break;
                        }
                    }
                    putMulDynamicObject(approvalRes, "newrealbreakrule", array);
                    approvalRes.set("breakrulepredictresult", breakRulePredictRes);
                } else {
                    approvalRes.set("breakrulepredictresult", "1");
                }

                // Over 1000 characters, the JSON text is cut to 1000 and then back to its last
                // comma, and "]" is added. Example: a 1005-character list loses its partly cut
                // last id.
                if (breakRule.length() > 1000) {
                    breakRule = breakRule.substring(0, 1000);
                    breakRule = breakRule.substring(0, breakRule.lastIndexOf(',')) + ']';
                }
                approvalRes.set("realbreakrule", breakRule);
                SaveServiceHelper.save(new DynamicObject[] {approvalRes});
            } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
                // realpredictresult is 1 when the model predicted a rejection ("0") and the task
                // was rejected.
                approvalRes.set("realpass", "0");
                approvalRes.set("realpredictresult",
                        "0".equals(approvalRes.getString("predictpass")) ? "1" : "0");

                // Same scoring and 1000-character trim as the break rules, using the withdrawal
                // ids given for the rejection.
                String withdrawalIds = map.getOrDefault("withdrawalids", " ");
                if (!StringUtils.isBlank(withdrawalIds)) {
                    String withdrawalPredictRes = "0";
                    JSONArray array = JSON.parseArray(withdrawalIds);
                    for (Object id : array) {
                        if (approvalRes.getString("withdrawal").contains("\"" + id + "\"")) {
                            withdrawalPredictRes = "1";
                            break;
                        }
                    }
                    putMulDynamicObject(approvalRes, "newrealwithdrawal", array);
                    approvalRes.set("withdrawalpredictresult", withdrawalPredictRes);
                } else {
                    approvalRes.set("withdrawalpredictresult", "1");
                }
                if (withdrawalIds.length() > 1000) {
                    withdrawalIds = withdrawalIds.substring(0, 1000);
                    withdrawalIds = withdrawalIds.substring(0, withdrawalIds.lastIndexOf(',')) + ']';
                }
                approvalRes.set("realwithdrawal", withdrawalIds);

                // The chosen decision item is stored as realoperation. A blank item, or one found
                // in quotes in the predicted operation text, scores 1.
                String operation = map.getOrDefault("decisionitem", " ");
                approvalRes.set("realoperation", operation);
                if (StringUtils.isBlank(operation)
                        || approvalRes.getString("operation").contains("\"" + operation + "\"")) {
                    approvalRes.set("operationpredictresult", "1");
                } else {
                    approvalRes.set("operationpredictresult", "0");
                }

                SaveServiceHelper.save(new DynamicObject[] {approvalRes});
            }
        } catch (Exception e) {
            log.error("Error on saving approval info to t_tk_approval_result", e);
        }
    }


    /**
     * Appends one row per id to the named multi-value collection, with fbasedataid set to the
     * approval row's id and fbasedataid_id to the element. Existing rows are kept.
     */
    private static void putMulDynamicObject(DynamicObject approvalRes, String property,
            Collection<Object> collection) {
        DynamicObjectCollection newrealwithdrawal = approvalRes.getDynamicObjectCollection(property);
        for (Object o : collection) {
            DynamicObject dynamicObject = newrealwithdrawal.addNew();
            dynamicObject.set("fbasedataid", approvalRes.get("id"));
            dynamicObject.set("fbasedataid_id", o);
        }
        approvalRes.set(property, newrealwithdrawal);
    }

    /**
     * A break-rule record is saved only for approvals. Deduction is skipped only when credit
     * control reports true for the history task; null counts as off.
     */
    private static void creditSubScore(String key, long historyTaskId, Map<String, String> map) {
        if (BAR_PASS.equals(key)) { // 保存违规记录
            TaskCreditHelper.saveBreakRuleRecord(historyTaskId, map);
        }
        // 未开启信用控制子流程时直接扣分
        Boolean openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(historyTaskId);
        if (Boolean.TRUE.equals(openCreditControl)) {
            return;
        }
        deductCreditScore(key, historyTaskId, map);
    }

    private static void deductCreditScore(String key, long taskId, Map<String, String> map) {
        // Approvals go through passedButFlawed and not-pass through approvalFailed. The repulse
        // key and any other key deduct nothing.
        switch (key) {
            // 通过
            case TaskApprevalUtil.BAR_PASS:
                TaskCreditHelper.passedButFlawed(map, taskId);
                break;
            // 不通过
            case TaskApprevalUtil.BAR_NOT_PASS:
                TaskCreditHelper.approvalFailed(map, taskId);
        }
    }

    /**
     * Not-pass, repulse and bar_repulse_mytask give AUDIT_NOTPASSED with operation 2, and pass
     * gives AUDIT_PASSED with operation 1. Other keys leave both fields unset. Messages come from
     * the model when one exists.
     */
    private static DynamicObject createAuditStateChange(IDataModel model, String key, Long taskid,
            Map<String, String> map, long billtype, long oldState, long tasktypeid, Long personid) {
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject("task_statechange");
        // 构建审批状态变更数据
        if (BAR_NOT_PASS.equals(key) || BAR_REPULSE.equals(key) || "bar_repulse_mytask".equals(key)) {// 不通过、驳回
            obj.set("newjobstate", TaskStateEnum.AUDIT_NOTPASSED.getValue()); // 未通过
            obj.set("operation", "2");
        } else if (BAR_PASS.equals(key)) {// 通过
            obj.set("newjobstate", TaskStateEnum.AUDIT_PASSED.getValue()); // 通过
            obj.set("operation", "1");
        }
        obj.set("oldjobstate", oldState);
        obj.set("changetime", new Date());
        obj.set("operatorid", personid);
        obj.set("tasktype", tasktypeid);
        obj.set("billtype", billtype);
        if (model != null) {
            obj.set("message", model.getValue("opinion"));
            obj.set("innermsg", model.getValue("innermsg"));
        } else {
            obj.set("message", map.get("opinion"));
            obj.set("innermsg", map.get("innermsg"));
        }
        obj.set("jobid", taskid);
        return obj;
    }

    /**
     * 创建状态变更数据，用于共享退回时记录用
     */
    public static DynamicObject createStateChange4ReturnSsc(DynamicObject task, DynamicObject taskHistory) {
        // Builds a rejection state change (operation 2) for a task being returned. Operator, task
        // type, bill type and messages come from the given history row, and the object is not
        // saved here.
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject("task_statechange");
        obj.set("jobid", task.getLong("id"));
        obj.set("newjobstate", TaskStateEnum.AUDIT_NOTPASSED.getValue());
        obj.set("operation", "2");
        obj.set("oldjobstate", task.get("state"));
        obj.set("changetime", new Date());
        obj.set("operatorid", taskHistory.get("personid"));
        obj.set("tasktype", taskHistory.get("tasktypeid"));
        obj.set("billtype", taskHistory.get("billtype"));
        obj.set("message", taskHistory.get("apprevalmessage"));
        obj.set("innermsg", taskHistory.get("innermsg"));
        return obj;
    }

    /**
     * Copies only the first extension-param row found for the task: createdate, creator,
     * extparam_tag and isstoredindb, keyed by the history task id. Nothing is written when the
     * task has none.
     */
    public static void insertTaskHistExtParam(Long taskid, long hisID) {
        // 将任务扩展参数复制到历史任务扩展参数表
        QFilter extParamFilter = new QFilter("taskid", "=", taskid);
        DynamicObject extParam = BusinessDataServiceHelper.loadSingle("task_ext_param",
                "creator,createdate,taskid,extparam,extparam_tag,isstoredindb",
                new QFilter[] {extParamFilter});
        if (extParam != null) {
            ORM orm = ORM.create();
            DynamicObject hisTaskExtParam = orm.newDynamicObject("taskhis_ext_param");
            hisTaskExtParam.set("taskid", hisID);
            hisTaskExtParam.set("createdate", extParam.get("createdate"));
            hisTaskExtParam.set("creator", extParam.get("creator"));
            hisTaskExtParam.set("extparam_tag", extParam.get("extparam_tag"));
            hisTaskExtParam.set("isstoredindb", extParam.get("isstoredindb"));
            SaveServiceHelper.save(new DynamicObject[] {hisTaskExtParam});
        }
    }

    /**
     * Marks every unhandled history row with the same task type, bill type and bill id as handled
     * ("1"), so the data-fix run leaves only one open record.
     */
    public static void markSameJobHandled(Long taskid) {
        // 将相同任务类型、单据类型的的前面的任务标记为已处理
        DynamicObject taskData =
                BusinessDataServiceHelper.loadSingle(taskid, "task_task", "tasktypeid,billtype,billid");
        Long taskTypeID = taskData.getLong("tasktypeid.id");
        Long billTypeID = taskData.getLong("billtype.id");
        String billID = taskData.getString("billid");
        QFilter taskTypeFilter = new QFilter("tasktypeid", "=", taskTypeID);
        QFilter billTypeFilter = new QFilter("billtype", "=", billTypeID);
        QFilter billIDFilter = new QFilter("billid", "=", billID);
        QFilter ishandledFilter = new QFilter("ishandled", "=", "0");
        DynamicObject[] taskHisDatas =
                BusinessDataServiceHelper.load(HISTORY_TASK, "id,ishandled",
                        new QFilter[] {taskTypeFilter, billTypeFilter, billIDFilter, ishandledFilter});
        if (taskHisDatas.length > 0) {
            for (DynamicObject taskhis : taskHisDatas) {
                taskhis.set("ishandled", "1");
            }
            SaveServiceHelper.save(taskHisDatas);
        }
    }

    /**
     * The new audit change is added to the queried collection but never saved to task_statechange.
     * Example: two stored changes plus the new one give three history rows, all with jobid set to
     * the history id.
     */
    public static void insertDataToHistoryState(long taskid, long hisID, DynamicObject auditStateChange,
            boolean deleteTask) {

        ORM orm = ORM.create();
        // 将数据插入任务状态变更历史表
        QFilter filter = new QFilter("jobid", "=", taskid);
        DynamicObjectCollection col = orm.query("task_statechange", filter.toArray());

        col.add(auditStateChange);

        // 构建历史任务对象
        List<DynamicObject> hisTaskStateList = new ArrayList<>(10);
        DynamicObject historyTaskState;
        for (int i = 0; i < col.size(); i++) {
            historyTaskState = orm.newDynamicObject("task_statechangehis");
            historyTaskState.set("newjobstate", col.get(i).get("newjobstate"));
            historyTaskState.set("operation", col.get(i).get("operation"));
            historyTaskState.set("oldjobstate", col.get(i).get("oldjobstate"));
            historyTaskState.set("changetime", col.get(i).get("changetime"));
            historyTaskState.set("operatorid", col.get(i).get("operatorid"));
            historyTaskState.set("allocatedpersonid", col.get(i).get("allocatedpersonid"));
            historyTaskState.set("tasktype", col.get(i).get("tasktype"));
            historyTaskState.set("billtype", col.get(i).get("billtype"));
            historyTaskState.set("message", col.get(i).get("message"));
            historyTaskState.set("innermsg", col.get(i).get("innermsg"));
            historyTaskState.set("jobid", hisID);
            hisTaskStateList.add(historyTaskState);
        }

        // 保存历史任务对象
        if (!hisTaskStateList.isEmpty()) {
            SaveServiceHelper.save(hisTaskStateList.toArray(new DynamicObject[0]));
        }

        // Live state-change rows are removed only when the live task itself is deleted, so fixdata
        // mode keeps both.
        if (deleteTask) {
            // 删除任务状态表中的对应的数据
            DeleteServiceHelper.delete("task_statechange", filter.toArray());
        }

    }

    /**
     * Returns the task_task row with the given id as a collection, holding only the listed fields.
     * The DataSet is closed even when the conversion fails.
     */
    public static DynamicObjectCollection getDataTasklist(long taskid) {
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};

        DataSet dataset = orm.queryDataSet("tasklist", "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid",
                filters);
        try {
            DynamicObjectCollection collection =
                    ORMUtil.toDynamicObjectCollection(dataset, "task_task");
            return collection;
        } finally {
            dataset.close();
        }
    }

    /**
     * Loads the task and changes it in memory without saving. The page model's messages win over
     * the map when a model exists.
     */
    private static DynamicObject updateTaskStatus(String key, String bizdata, Long taskid, IDataModel model,
            Map<String, String> map) {
        List<Long> taskIDS = new ArrayList<>();
        taskIDS.add(taskid);
        QFilter toDisfilter = new QFilter("id", "in", taskIDS);
        String innermsg = "";
        String apprevalmessage = "";
        if (model != null) {
            innermsg = model.getDataEntity().get("innermsg") == null ? ""
                    : model.getDataEntity().get("innermsg").toString();
            apprevalmessage = model.getDataEntity().get("opinion") == null ? ""
                    : model.getDataEntity().get("opinion").toString();
        } else {
            innermsg = map.get("innermsg");
            apprevalmessage = map.get("opinion");

        }
        String decisionitem = map.get("decisionitem");

        // 表tasklist和历史任务表
        String selectFields =
                "id,resttime,billnumber,orgid,costwaittime,billtype,tasktypeid,sscid,creator,usergroup,subject,state,innermsg,apprevalmessage,"
                        + "taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,"
                        + "pooltype,expirestate,bizdata_tag,billid,assignid,procinstid,coefficient,unpassreasondesc,imagenumber,applytime,"
                        + "createtime,entryentity.voucherid,entryentity.vouchernumber,billinfoentry.costdept,billinfoentry.expenseitem,"
                        + "billinfoentry.expenseamount,billinfoentry.supplier,orglongnumber,matchrule,autoprocessresult,"
                        + "firstcostwaittime,firstreceivetime";
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task", selectFields, new QFilter[] {toDisfilter});

        for (DynamicObject task : taskObjs) {
            task.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
            if (BAR_NOT_PASS.equals(key) || BAR_REPULSE.equals(key)) {// 不通过
                task.set("state", TaskStateEnum.AUDIT_NOTPASSED.getValue()); // 未通过
            } else if (BAR_PASS.equals(key)) {// 通过
                task.set("state", TaskStateEnum.AUDIT_PASSED.getValue()); // 通过
            }
            // Decision items "1", "2" and "4" force AUDIT_NOTPASSED even when the key is bar_pass,
            // because this check runs after the key-based state.
            if ("1".equals(decisionitem) || "2".equals(decisionitem) || "4".equals(decisionitem)) {// 按决策项置为未通过
                task.set("state", TaskStateEnum.AUDIT_NOTPASSED.getValue()); // 未通过
            }
            task.set("completetime", new Date());
            task.set("innermsg", innermsg);
            // Approval messages over 2000 characters are cut to their first 2000; a null message
            // stays null.
            task.set("apprevalmessage", apprevalmessage != null && apprevalmessage.length() > 2000
                    ? apprevalmessage.substring(0, 2000) : apprevalmessage);
            task.set("bizdata_tag", bizdata);
        }
        // The task must still exist in task_task; only the first loaded row is returned.
        return taskObjs[0];
    }

    private static DynamicObject insertDataToHistoryTask(Long taskid, DynamicObject taskData, boolean deleteTask,
            String key, Map<String, String> map) {
        ORM orm = ORM.create();
        DynamicObject historyTask = orm.newDynamicObject("task_taskhistory");

        historyTask.set("sourcetaskid", taskid);
        // 待办列表中选择情况
        historyTask.set("decisionitem", map.get("decisionitem"));
        // 审批弹框中选择情况
        historyTask.set("decisionitemnew", Long.valueOf(NumberUtils.toLong(map.get("decisionitemid"))));
        // 任务来源节点  内控流程使用
        String itemId = map.get("itemId");
        historyTask.set("itemid", itemId);

        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("state", taskData.get("state"));
        historyTask.set("innermsg", taskData.get("innermsg"));
        historyTask.set("billnumber", taskData.get("billnumber"));

        historyTask.set("apprevalmessage", taskData.get("apprevalmessage"));
        // 任务无处理人时，以当前用户作为处理人
        long personid = taskData.getLong("personid.id");
        // A task with no handler records the current user as handler, with receive and complete
        // times both set to now.
        if (personid == 0) {
            RequestContext requestContext = RequestContext.get();
            Long currentUserId = Long.valueOf(requestContext.getUserId());
            historyTask.set("receivetime", new Date());
            historyTask.set("completetime", new Date());
            historyTask.set("personid", currentUserId);
        } else {
            historyTask.set("receivetime", taskData.get("receivetime"));
            historyTask.set("completetime", taskData.get("completetime"));
            historyTask.set("personid", taskData.get("personid"));
        }

        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", taskData.get("pooltype"));
        historyTask.set("expirestate", taskData.get("expirestate"));
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("applytime", taskData.get("applytime"));
        historyTask.set("createtime", taskData.get("createtime"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("costwaittime", taskData.get("costwaittime"));
        historyTask.set("resttime", taskData.get("resttime"));
        // 等待时间直接设置为0
        historyTask.set("waittime", new BigDecimal(0));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));

        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
        historyTask.set("billid", taskData.get("billid"));
        // 工作流相关字段
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        String state = taskData.getString("state");
        // A not-pass reason is copied only when the task did not pass.
        if (!TaskStateEnum.AUDIT_PASSED.getValue().equalsIgnoreCase(state)) {
            historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        }
        // 单据第三方影像系统编号
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        // 不计算时长
        historyTask.set("iscalculated", "0");
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        // 页面传入的内部说明、审批意见和不通过原因优先
        if (!StringUtils.isEmpty(map.get("innermsg"))) {
            historyTask.set("innermsg", map.get("innermsg"));
        }
        if (!StringUtils.isEmpty(map.get("opinion"))) {
            String opinion = map.get("opinion");
            historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        }
        if (!TaskStateEnum.AUDIT_PASSED.getValue().equalsIgnoreCase(state)
                && !StringUtils.isEmpty(map.get("withdrawal"))) {
            historyTask.set("unpassreasondesc", map.get("withdrawal"));
        }
        historyTask.set("matchrule", taskData.get("matchrule"));
        historyTask.set("autoprocessresult", taskData.get("autoprocessresult"));
        setBillInfoEntry(taskData, historyTask);

        DynamicObject[] hisTasks = new DynamicObject[] {historyTask};
        // The history row is saved before the live task is deleted, and the same object is
        // returned so the caller can read its id.
        SaveServiceHelper.save(hisTasks);
        historyTask = hisTasks[0];
        if (deleteTask) {
            // 删除任务表中对应的待完成数据
            QFilter taskIDQfilter = new QFilter("id", "=", taskid);
            DeleteServiceHelper.delete("task_task", new QFilter[] {taskIDQfilter});
        }

        return historyTask;
    }

    /**
     * Returns true unless task_paramcontrol has isSendTaskDataToPA with the exact value "false". A
     * missing parameter is logged and treated as true.
     */
    public static boolean isSend() {
        boolean isSend = true;
        // 判断是否需要推送任务数据到PA
        String entityName = "task_paramcontrol";
        String selectProp = "paramname,paramvalue";
        QFilter nameFilter = new QFilter("paramname", "=", "isSendTaskDataToPA");
        DynamicObject paramObj =
                BusinessDataServiceHelper.loadSingle(entityName, selectProp, new QFilter[] {nameFilter});
        if (paramObj == null) {
            log.error("共享系统控制参数isSendTaskDataToPA丢失，请尽快处理。");
            return isSend;
        }
        String paramVal = paramObj.getString("paramvalue");
        // 未配置，则默认推送
        if (StringUtils.isNotEmpty(paramVal) && "false".equals(paramVal)) {
            isSend = false;
        }
        return isSend;
    }

    private static void setBillInfoEntry(DynamicObject taskData, DynamicObject historyTask) {
        // 获取待完成任务的费用相关分录信息
        DynamicObjectCollection billInfoEntry = taskData.getDynamicObjectCollection("billinfoentry");
        // 获取历史任务的费用相关分录信息
        DynamicObjectCollection hisBillInfoEntry = historyTask.getDynamicObjectCollection("billinfoentry");
        // Copies each cost-detail line (department, expense item, amount, supplier) from the task
        // into a new line on the history task.
        for (DynamicObject dynObj : billInfoEntry) {
            DynamicObject hisDynObj = hisBillInfoEntry.addNew();
            hisDynObj.set("costdept", dynObj.get("costdept"));
            hisDynObj.set("expenseitem", dynObj.get("expenseitem"));
            hisDynObj.set("expenseamount", dynObj.get("expenseamount"));
            hisDynObj.set("supplier", dynObj.get("supplier"));
        }
    }

    // 发送MQ进行任务风险预测，taskId 为历史任务ID
    private static void predictMQ(Long taskId, String billTypeKey) {
        // Callers pass 0 when no history row was created; nothing is predicted then.
        if (taskId == 0) {
            log.info("任务风险预测失败, taskId = 0");
            return;
        }
        boolean predic = getSscSettingInfo("taskpredict");
        // Only sent when the taskpredict setting is true and the bill type is one of the four
        // listed expense or trip bills. billTypeKey must not be null.
        if (predic && (billTypeKey.equals("er_tripreqbill") || billTypeKey.equals("er_dailyloanbill")
                || billTypeKey.equals("er_dailyreimbursebill") || billTypeKey.equals("er_tripreimbursebill"))) {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc",
                    "kd.ssc.task.ssc_smartscheme_queue");
            try {
                // A publish failure is rethrown as a system-error KDException, and the publisher
                // is closed either way.
                pub.publish(new SmartSchemePredictMessage(Collections.singletonList(taskId),
                        Collections.singletonList(billTypeKey)));
            } catch (Exception e) {
                log.error("kd.ssc.task.ssc_smartscheme_queue", e);
                throw new KDException(BosErrorCode.systemError, e);
            } finally {
                pub.close();
            }
        }
    }

    /**
     * Any missing or non-Boolean setting value reads as false, so prediction stays off unless it
     * is set to true.
     */
    private static boolean getSscSettingInfo(String key) {
        Object params = SSCBosUtil.getSscSettingInfo(key, false);
        if (params == null || !(params instanceof Boolean)) {
            log.info("任务风险预测-获取配置：获取 " + key + "设置参数为空");
            return false;
        } else {
            return (boolean)params;
        }
    }

    private static void saveExceptionInfo2DB(Exception e, String keyInfo) {
        // Writes in a new transaction so the record survives a rollback of the caller. A failure
        // to save is only logged as a warning.
        try (TXHandle tx = TX.requiresNew("ssc_taskApproval_saveExcInfo")) {
            try {
                ExceptionPlatformUtil.saveErrorInfo(TaskApprevalUtil.class.getName(),
                        "doApproveOperation/autoDoApproveOperation", keyInfo, e);
            } catch (Exception e_) {
                log.warn("kd.ssc.exception.ExceptionPlatformUtil.saveErrorInfo() excute failed! ",e_);
            }
        }
    }

    /**
     * 异常回滚
     */
    private static void deleteUnPassResion(Long taskid) {
        // Clears withdrawal and not-pass reasons in a new transaction. Errors roll that
        // transaction back and are not logged or rethrown.
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        try (TXHandle th = TX.requiresNew()) {
            try {
                // 清空驳回原因
                utils.deleteTaskWithdrawalUnpassById(taskid);
                // 批量操作,清空不通过原因
                utils.deleteTaskUnpass(" ", taskid);
            } catch (Exception excption) {
                th.markRollback();
            }
        }
    }

    /**
     * 记录任务工作流关系表
     */
    public static void insertWFTask(DynamicObject taskHis) {
        // Looks up the workflow task instance by the history row's assignid and saves a
        // task_wftask link with its process definition, instance, task key and completion time.
        long taskId = taskHis.getLong("id");
        long assignId = taskHis.getLong("assignid");
        Date completeTime = taskHis.getDate("completetime");
        DynamicObject wfTask = QueryServiceHelper.queryOne("wf_hitaskinst",
                "processdefinitionid, processinstanceid, taskdefinitionkey", new QFilter[] {new QFilter("id", "=", assignId)});
        if (wfTask != null) {
            long processdefinitionid = wfTask.getLong("processdefinitionid");
            long processinstanceid = wfTask.getLong("processinstanceid");
            String taskdefinitionkey = wfTask.getString("taskdefinitionkey");
            DynamicObject taskWFtask = BusinessDataServiceHelper.newDynamicObject("task_wftask");
            taskWFtask.set("taskhistoryid", taskId);
            taskWFtask.set("assignid", assignId);
            taskWFtask.set("processdefinitionid", processdefinitionid);
            taskWFtask.set("processinstanceid", processinstanceid);
            taskWFtask.set("taskdefinitionkey", taskdefinitionkey);
            taskWFtask.set("completetime", completeTime);
            log.info("记录任务工作流关系表，taskWFtask：{}", taskWFtask);
            SaveServiceHelper.save(new DynamicObject[] {taskWFtask});
        } else {
            // No matching workflow task (for example assignid 0) is logged, and no link is
            // written.
            log.info("记录任务工作流关系表，查询工作流任务为空assignid：{}", assignId);
        }
    }

    /**
     * Id 0 means no decision item was chosen. Otherwise the cached task_decisionitem row must
     * exist, or getString is called on null.
     */
    private static String getDecisionValue(long decisionItemId) {
        if (decisionItemId == 0) {
            return null;
        }
        DynamicObject decisionItem = BusinessDataServiceHelper.loadSingleFromCache("task_decisionitem", "decisionvalue",
                new QFilter[] {new QFilter("id", "=", decisionItemId)});
        return decisionItem.getString("decisionvalue");
    }

    /**
     * Uses the first enabled ApproveService implementation name. A new instance is created on each
     * call and needs a public no-argument constructor.
     */
    private static ApproveService getApproveService() {
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        QFilter qFilter2 = new QFilter("interfacename", "=", "ApproveService");
        DynamicObjectCollection collection = QueryServiceHelper.query("task_interfaceconfig", "implementname",
                new QFilter[] {qFilter1, qFilter2});

        if (collection.isEmpty()) {
            return null;
        } else {
            try {
                String value = (String)collection.get(0).get("implementname");
                Class<?> aClass = Class.forName(value);
                return (ApproveService)aClass.newInstance();
            } catch (Exception e) {
                log.error("Error on instantiating ApproveService", e);
                throw TaskKDExcetptionUtil
                        .createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                        ResManager.loadKDString("反射ApproveService实现类异常。",
                                "ExceptionTaskReflect_1", "ssc-task-common"));
            }
        }
    }

    /**
     * 工作流任务完成后按同意结果通知对应的并行任务
     */
    private static void sendParTaskMessageIfNecessary(long hisTaskId) {
        // The history row gives the source task and workflow assignment that decide which parallel
        // nodes come next.
        DynamicObject hisTask = QueryServiceHelper.queryOne(HISTORY_TASK, "sourcetaskid,assignid",
                new QFilter("id", "=", hisTaskId).toArray());
        MessagePublisher parTaskPub = PublisherFactory.getParTaskPub();
        try {
            List<ParTaskMessage> msgList = new ParTaskNodeServiceImpl().getNextNodeMsg(hisTask.getLong("sourcetaskid"),
                    hisTask.getLong("assignid"));
            // Each returned message is published in turn. A null list sends nothing, and errors
            // are logged rather than rethrown so the approval stands.
            if (msgList != null) {
                for (ParTaskMessage msg : msgList) {
                    parTaskPub.publish(msg);
                }
            }
        } catch (Exception e) {
            log.error("Fail to send ParTaskMessage for hisTask[{}], workflow[{}]", hisTaskId,
                    hisTask.getLong("assignid"), e);
        } finally {
            parTaskPub.close();
        }
    }
}
