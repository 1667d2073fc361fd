/*
 * Turns the outcome of a shared-service audit into credit-score actions. updateWfVariableByTaskId
 * gathers the violated sub-score rule ids for the current task from the post-approval parameters.
 * It adds those found on earlier history tasks of the same workflow assignment, then stores them
 * as a JSON list of per-node records in a process variable through WorkFlowCreditHelper.
 * passedButFlawed and approvalFailed resolve rule ids for one history task, look up the credited
 * user and call fircm's ICreditService to deduct points or to log a zero-point change.
 * saveBreakRuleRecord stores the violated rules per history task, and QUERY_SQL_PASS later reads
 * those rows back. The parameter map carries "subscorerule" as a JSON array of rule ids and
 * "withdrawalids" as a JSON array of withdrawal-reason ids.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fircm.dto.ApproveTaskResult;
import kd.bos.ext.fircm.dto.WorkFlowNodeCreditRecordDto;
import kd.bos.ext.fircm.enums.WorkFlowAuditTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.ssc.enums.CreditModifySourceEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.workflow.dto.CreditPointDTO;

import org.apache.commons.lang3.StringUtils;

public class TaskCreditHelper {

    private static final Log log = LogFactory.getLog(TaskCreditHelper.class);

    /**
     * Only these two keys are handled by updateWfVariableByTaskId: BAR_PASS takes the
     * passed-with-violations path and BAR_NOT_PASS the rejection path.
     */
    private static final String BAR_PASS = "bar_pass";
    private static final String BAR_NOT_PASS = "bd_nopass";

    /**
     * Joins history rows in state '3' to the break-rule records written by saveBreakRuleRecord,
     * giving one row (subject, rule id) per violated rule for the assign id filled into %s by
     * String.format.
     */
    private static final String QUERY_SQL_PASS = "SELECT a.fsubject,b.fsubscorerule FROM t_tk_taskhistory a,t_tk_crebreakrulerecord b"
            + " WHERE a.fstate='3' AND a.fid=b.fhistaskid AND a.fassignid='%s'";

    /**
     * Joins history rows in state '4' through the unpass link table to the withdrawal reasons,
     * giving one row (subject, reason's rule id) per reason linked to the history row's source
     * task, for the assign id filled into %s.
     */
    private static final String QUERY_SQL_NOT_PASS = "SELECT a.fsubject,c.fsubscorerule FROM t_tk_taskhistory a,"
            + "t_tk_withdrawal_unpass b,t_tk_withdrawal c WHERE a.fstate='4' "
            + "AND a.fsourcetaskid=b.ftask AND b.fwithdrawal = c.fid AND a.fassignid='%s'";

    /**
     * 更新流程变量，只支持驳回案件和通过但是有违规
     */
    public static void updateWfVariableByTaskId(String key, Map<String, String> afterProcessParam, long taskId) {
        // Any other key returns before any query runs, so the process variable is left as it was.
        boolean supportBar = StringUtils.equals(BAR_PASS, key) || StringUtils.equals(BAR_NOT_PASS, key);
        if (!supportBar) {
            return;
        }
        // 获取当前任务的值
        DynamicObject taskInfo = getTaskInfo(taskId);
        // The subject only feeds the description text; assignid is the workflow history task id,
        // kept as a string and used both in the SQL and for the wf_hitaskinst lookup.
        String currentTaskSubject = taskInfo.getString("subject");
        String assignId = taskInfo.getString("assignid");
        List<ApproveTaskResult> approveTaskResultList = new ArrayList<>();

        // 当前环节，获取执行操作之后的返回值
        addCurrentTaskApproveResult(key, afterProcessParam, approveTaskResultList, currentTaskSubject);

        // 之前环节
        loadApproveResultFromHisTask(assignId, approveTaskResultList, key);

        // Nothing found at all leaves the existing variable untouched rather than writing an empty
        // record.
        if (approveTaskResultList.isEmpty()) {
            return;
        }

        // Long.parseLong throws NumberFormatException if assignid is empty or not numeric.
        DynamicObject wfHiTaskInst = WorkFlowCreditHelper.getWfHiTaskInst(Long.parseLong(assignId));
        // 已有流程变量数据
        List<WorkFlowNodeCreditRecordDto> flowCSSInfo = buildWfNodeCreditRecordDto(approveTaskResultList, wfHiTaskInst);
        // The serialized list replaces the whole variable value, so the merged list built just
        // above must already hold the records of the other nodes.
        WorkFlowCreditHelper.updateWfVariable(wfHiTaskInst.getLong("processinstanceid"), SerializationUtils.toJsonString(flowCSSInfo));
    }

    private static void addCurrentTaskApproveResult(String key, Map<String, String> afterProcessParam, List<ApproveTaskResult> approveTaskResultList,
                                                    String currentTaskSubject) {
        // The default branch adds nothing; the empty-list returns below only skip the current
        // task, and the caller still loads the history results.
        switch (key) {
            case BAR_PASS:
                List<Long> subScoreRuleIdList = getFlawedSubScoreRule(afterProcessParam);
                if (CollectionUtils.isEmpty(subScoreRuleIdList)) {
                    return;
                }
                String passDescription = String.format(ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "ssc-task-business", new Object[0]), currentTaskSubject);
                approveTaskResultList.add(new ApproveTaskResult(subScoreRuleIdList, WorkFlowAuditTypeEnum.APPROVE.getCode(),
                        passDescription));
                break;
            case BAR_NOT_PASS:
                List<Long> subScoreRuleByWithdrawal = getSubScoreRuleByWithdrawal(afterProcessParam);
                if (CollectionUtils.isEmpty(subScoreRuleByWithdrawal)) {
                    return;
                }
                String notPassDescription = String.format(ResManager.loadKDString("审批不通过，任务主题为：%s", "TaskCreditHelper_1", "ssc-task-business", new Object[0]), currentTaskSubject);
                approveTaskResultList.add(new ApproveTaskResult(subScoreRuleByWithdrawal, WorkFlowAuditTypeEnum.REJECT.getCode(),
                        notPassDescription));
                break;
            default:
        }
    }

    /**
     * Merges the current node into the stored records so that each flow node id keeps one entry.
     * For example, stored [A, B] with current node B' gives [A, B'], and stored [B, A] gives [A,
     * B'], because the old entry is removed and the new one is appended.
     */
    private static List<WorkFlowNodeCreditRecordDto> buildWfNodeCreditRecordDto(List<ApproveTaskResult> approveTaskResultList,
                                                                                DynamicObject wfHiTaskInst) {
        List<WorkFlowNodeCreditRecordDto> flowCSSInfo;
        WorkFlowNodeCreditRecordDto nowNodeCSSInfoDto =
                new WorkFlowNodeCreditRecordDto(wfHiTaskInst.getString("taskdefinitionkey"),
                        wfHiTaskInst.getString("name"), approveTaskResultList);
        // 已有流程变量数据
        String flowCSSInfoStr = WorkFlowCreditHelper.getWfVariable(wfHiTaskInst.getLong("processinstanceid"));
        if (flowCSSInfoStr == null || flowCSSInfoStr.isEmpty()) {
            // No stored value yet means the record list is just the current node; the singleton
            // list is only serialized, never changed.
            flowCSSInfo = Collections.singletonList(nowNodeCSSInfoDto);
        } else {
            flowCSSInfo = SerializationUtils.fromJsonStringToList(flowCSSInfoStr, WorkFlowNodeCreditRecordDto.class);
            // Existing entries must have a non-null flow node id, since equals is called on each
            // stored id.
            flowCSSInfo.removeIf(item -> item.getFlowNodeId().equals(nowNodeCSSInfoDto.getFlowNodeId()));
            flowCSSInfo.add(nowNodeCSSInfoDto);
        }
        return flowCSSInfo;
    }

    /**
     * History rows from passed tasks are added before those from rejected tasks.
     */
    private static void loadApproveResultFromHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        queryPassHisTask(assignId, approveTaskResultList, key);
        queryNotPassHisTask(assignId, approveTaskResultList, key);
    }

    /**
     * Reads the rule ids from "subscorerule"; with none, nothing is sent to fircm and no
     * zero-point log is written, unlike approvalFailed.
     */
    public static void passedButFlawed(Map<String, String> afterApprovalExecuteTaskParam, long historyTaskId) {
        List<Long> subScoreRuleIdList = getFlawedSubScoreRule(afterApprovalExecuteTaskParam);
        if (CollectionUtils.isEmpty(subScoreRuleIdList)) {
            return;
        }
        String description = ResManager.loadKDString("审批通过但有违规", "TaskApprevalUtil_11", "fi-fircm-formplugin", new Object[0]);
        dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIdList);
    }

    /**
     * Returns a new mutable empty list when the key is missing or blank; otherwise it parses the
     * JSON array, e.g. "[101,102]" gives [101, 102].
     */
    private static List<Long> getFlawedSubScoreRule(Map<String, String> afterProcessParam) {
        String subScoreRuleIdsJson = afterProcessParam.get("subscorerule");
        if (StringUtils.isEmpty(subScoreRuleIdsJson)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(subScoreRuleIdsJson, Long.class);
    }

    /**
     * Rule ids come from the chosen withdrawal reasons rather than from the parameter directly.
     */
    public static void approvalFailed(Map<String, String> afterApprovalExecuteTaskParam, long historyTaskId) {
        List<Long> subScoreRuleIds = getSubScoreRuleByWithdrawal(afterApprovalExecuteTaskParam);
        if (CollectionUtils.isEmpty(subScoreRuleIds)) {
            // 没有匹配到违规规则，记录0分日志
            dispatch2FircmInsert0Log(historyTaskId);
            return;
        }

        String description = ResManager.loadKDString("审批不通过", "TaskApprevalUtil_12", "fi-fircm-formplugin", new Object[0]);
        dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIds);
    }

    /**
     * Two steps: parse "withdrawalids", then map the ids to rule ids through task_withdrawal. A
     * blank key or an empty array gives an empty list without querying.
     */
    private static List<Long> getSubScoreRuleByWithdrawal(Map<String, String> afterProcessParam) {
        String withdrawalIdsJson = afterProcessParam.get("withdrawalids");
        if (StringUtils.isEmpty(withdrawalIdsJson)) {
            return new ArrayList<>();
        }
        List<Long> withdrawalIds = SerializationUtils.fromJsonStringToList(withdrawalIdsJson, Long.class);
        if (CollectionUtils.isEmpty(withdrawalIds)) {
            return new ArrayList<>();
        }
        return getSubScoreRuleIdsByWithdrawalIds(withdrawalIds);
    }

    /**
     * 调用fircm的服务做扣分
     */
    public static void dispatch2FircmDeductPoint(String description, long historyTaskId, List<Long> subScoreRuleIds) {
        // The DTO starts with the history task's creator as its user; the fircm lookup below may
        // replace it.
        DynamicObject hisTaskDyn = getHisTaskDyn(historyTaskId);
        CreditPointDTO dto = buildCreditPointDTO(hisTaskDyn);
        try {
            // Asks fircm which user the bill's credit applies to, by bill form number and bill id;
            // a null answer keeps the creator id.
            Long userIdByAppObj = (Long) DispatchServiceHelper.invokeBizService("fi",
                    "fircm", "ICreditService", "getCreditArgAppObj",
                    new Object[]{dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userIdByAppObj).ifPresent(dto::setUserId);
            // A user id of -1 means no one to charge: the case is logged with bill type and
            // number, and no deduction is made.
            if (dto.getUserId() == -1L) {
                log.error(String.format("dispatch2FircmDeductPoint error, billType:{%s}, billNo:{%s}", dto.getBillNumber(), dto.getBillNo()));
                return;
            }

            String creditPointDTOStr = SerializationUtils.toJsonString(dto);
            log.info(String.format("dispatch2FircmDeductPoint, creditPointDTO:%s, subScoreRuleIds:%s, description:%s", dto, subScoreRuleIds, description));
            DispatchServiceHelper.invokeBizService("fi",
                    "fircm", "ICreditService", "deductCreditPoints",
                    new Object[]{subScoreRuleIds, CreditModifySourceEnum.SSCAUDIT.getValue(), creditPointDTOStr, description});
        } catch (Exception e) {
            // Failures of either remote call are logged and stored through ExceptionPlatformUtil
            // with the DTO text, then swallowed, so the caller's approval flow goes on.
            log.error(String.format("deductCreditPoints error, msg:%s", ExceptionUtil.getStackTrace(e)));
            ExceptionPlatformUtil.saveErrorInfo(TaskCreditHelper.class.getName(), "dispatch2FircmDeductPoint", dto.toString(), e);
        }
    }

    private static void dispatch2FircmInsert0Log(long historyTaskId) {
        // Same user lookup as dispatch2FircmDeductPoint, but it calls insertCreditModLogOfZero
        // with no rule ids, and the description includes the history task's subject.
        DynamicObject hisTaskDyn = getHisTaskDyn(historyTaskId);
        CreditPointDTO dto = buildCreditPointDTO(hisTaskDyn);
        try {
            Long userIdByAppObj = (Long) DispatchServiceHelper.invokeBizService("fi",
                    "fircm", "ICreditService", "getCreditArgAppObj",
                    new Object[]{dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userIdByAppObj).ifPresent(dto::setUserId);
            if (dto.getUserId() == -1L) {
                log.error(String.format("dispatch2FircmInsert0Log error, billType:{%s}, billNo:{%s}", dto.getBillNumber(), dto.getBillNo()));
                return;
            }

            String description = String.format(ResManager.loadKDString("共享审核不通过，任务主题为：%s", "TaskApprevalUtil_13", "fi-fircm-formplugin", new Object[0]), hisTaskDyn.getString("subject"));
            log.info(String.format("dispatch2FircmInsert0Log, creditPointDTO:%s, description:%s", dto, description));
            String creditPointDTOStr = SerializationUtils.toJsonString(dto);
            DispatchServiceHelper.invokeBizService("fi",
                    "fircm", "ICreditService", "insertCreditModLogOfZero",
                    new Object[]{creditPointDTOStr, CreditModifySourceEnum.SSCAUDIT.getValue(), description});
        } catch (Exception e) {
            // Errors are logged and saved, not rethrown, as in the deduction path.
            log.error("insertCreditModLogOfZero error, msg:%s", ExceptionUtil.getStackTrace(e));
            ExceptionPlatformUtil.saveErrorInfo(TaskCreditHelper.class.getName(), "insertCreditModLogOfZero", e);
        }
    }

    public static void saveBreakRuleRecord(Long historyTaskId, Map<String, String> afterApprovalExecuteTaskParam) {
        // 保存审批-规则明细数据
        List<Long> flawedSubScoreRule = getFlawedSubScoreRule(afterApprovalExecuteTaskParam);
        if (CollectionUtils.isEmpty(flawedSubScoreRule)) {
            return;
        }
        List<DynamicObject> breakRecords = new ArrayList<>(10);
        for (Long subScoreRuleId : flawedSubScoreRule) {
            DynamicObject breakRule = BusinessDataServiceHelper.newDynamicObject("task_crebreakrulerecord");
            breakRule.set("histaskid", historyTaskId);
            breakRule.set("subscorerule", subScoreRuleId);
            breakRecords.add(breakRule);
        }

        if (breakRecords.size() > 0) {
            SaveServiceHelper.save(breakRecords.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Looks up the given withdrawal reasons, keeping only enabled ones, and collects their
     * sub-score rule ids in query order; two reasons with the same rule give that id twice.
     */
    private static List<Long> getSubScoreRuleIdsByWithdrawalIds(List<Long> ids) {
        List<Long> subScoreRuleIds = new ArrayList<>();
        String algoKey = "kd.ssc.task.common.TaskApprevalUtil#getSubScoreRuleIdsByWithdrawalIds";
        //  从退回原因取出对应的违规项目
        QFilter idFil = new QFilter("id", "in", ids);
        // The enable flag is compared with the character '1'.
        QFilter enableFil = new QFilter("enable", "=", '1');
        try (DataSet resultDS = QueryServiceHelper.queryDataSet(algoKey, "task_withdrawal", "subscorerule.id",
                new QFilter[]{idFil, enableFil}, null)) {

            for (Row row : resultDS) {
                Long id = row.getLong("subscorerule.id");
                // Reasons with rule id 0 are skipped, so they never reach the deduction.
                if (id == 0) {
                    continue;
                }
                subScoreRuleIds.add(id);
            }
        }
        return subScoreRuleIds;
    }

    /**
     * Maps the history task to fircm's DTO: billNo holds the document number, while billNumber
     * holds the number of the bill type's bound form, which fircm uses as the bill identifier.
     */
    private static CreditPointDTO buildCreditPointDTO(DynamicObject historyTask) {
        CreditPointDTO dto = new CreditPointDTO();
        dto.setBillId(historyTask.getString("billid"));
        dto.setBillNo(historyTask.getString("billnumber"));
        // 按照 fircm，单据标识规则
        dto.setBillNumber(historyTask.getString("billtype.bindbill.number"));
        // The creator is only the default user; dispatch methods may replace it with fircm's
        // answer.
        dto.setUserId(historyTask.getLong("creator.id"));
        dto.setHisTaskId(historyTask.getLong("id"));
        return dto;
    }

    public static DynamicObject getHisTaskDyn(Long historyTaskId) {
        String entityName = "task_taskhistory";
        // The selected fields cover everything buildCreditPointDTO reads, plus subject for the
        // zero-point description.
        String selectFields = "id, sourcetaskid, tasktypeid.id, creator.id, billtype.id, billid, billtype.bindbill.number, " +
                "billnumber, subject,assignid";
        QFilter idFilter = new QFilter("id", "=", historyTaskId);
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
    }

    public static DynamicObject getTaskInfo(long taskId) {
        QFilter idFilter = new QFilter("id", "=", taskId);
        // Only assignid and subject are loaded; callers read assignid as a string and parse it
        // themselves.
        return QueryServiceHelper.queryOne("task_task", "assignid,subject", new QFilter[]{idFilter});
    }

    /**
     * 从历史表里面获取审批不通过的 规则id
     */
    private static void queryNotPassHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        // Every row becomes an ApproveTaskResult of type REJECT holding one rule id, so a task
        // with three reasons adds three results.
        String algoKey = TaskCreditHelper.class + ".queryNotPassHisTask()";
        String querySql = String.format(QUERY_SQL_NOT_PASS, assignId);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), querySql)) {
            if (dataSet.isEmpty()) {
                return;
            }

            for (Row row : dataSet) {
                String subject = row.getString("fsubject");
                Long subScoreRuleId = row.getLong("fsubscorerule");
                // The description wording follows the caller's key, not the query that found the
                // row.
                String description = String.format(StringUtils.equals(BAR_PASS, key)
                        ? ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "ssc-task-business", new Object[0])
                        : ResManager.loadKDString("审批不通过，任务主题为：%s", "TaskCreditHelper_1", "ssc-task-business", new Object[0]), subject);
                ApproveTaskResult approveTaskResult = new ApproveTaskResult(Collections.singletonList(subScoreRuleId),
                        WorkFlowAuditTypeEnum.REJECT.getCode(), description);
                approveTaskResultList.add(approveTaskResult);
            }
        }
    }

    /**
     * 从历史表中获取审批通过但有违规 的 违规规则id
     */
    private static void queryPassHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        // Every row becomes an APPROVE result with a single rule id; the description wording again
        // follows the key.
        String algoKey = TaskCreditHelper.class + ".queryNotPassHisTask()";
        String querySql = String.format(QUERY_SQL_PASS, assignId);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), querySql)) {
            // An empty result set returns at once and adds nothing to the list.
            if (dataSet.isEmpty()) {
                return;
            }

            for (Row row : dataSet) {
                String subject = row.getString("fsubject");
                Long subScoreRuleId = row.getLong("fsubscorerule");
                String description = String.format(StringUtils.equals(BAR_PASS, key)
                        ? ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "ssc-task-business", new Object[0])
                        : ResManager.loadKDString("审批不通过，任务主题为：%s", "TaskCreditHelper_1", "ssc-task-business", new Object[0]), subject);
                ApproveTaskResult approveTaskResult = new ApproveTaskResult(Collections.singletonList(subScoreRuleId),
                        WorkFlowAuditTypeEnum.APPROVE.getCode(), description);
                approveTaskResultList.add(approveTaskResult);
            }
        }
    }
}
