/*
 * Loads the stored smart-approval prediction for one task from task_approval_result and turns it
 * into a SmartApprovalPredictedResult for display. When the stored prediction succeeded, it copies
 * the pass verdict and probability and builds a suggestion sentence from the strongest affect
 * factors. It then parses four JSON-array columns into string lists and narrows each list to
 * entries that are still valid for the task now. For operations, withdrawal reasons and break
 * rules, a task that no longer exists in task_task yields an empty list.
 */
package kd.ssc.task.formplugin.smartApproval;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.credit.SubScoreRuleHelper;
import kd.ssc.enums.ApprovalOperationEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.enums.IsSuccessEnum;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;
import kd.ssc.task.formplugin.pojo.FactorInfo;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.partask.util.PartaskUniversalUtil;

public class PredictedDataHelper {

    private static final Log log = LogFactory.getLog(PredictedDataHelper.class);

    /**
     * A missing row gives a result with only isSuccess set to failure; a row whose predictsuccess
     * code does not map to success gets that enum and nothing else. Each list column goes through
     * getFactorList and then its own legal* filter, which may shrink the parsed list but never add
     * to it.
     */
    public static SmartApprovalPredictedResult getPredictedDataByTask(Long taskId) {
        SmartApprovalPredictedResult predictedData = new SmartApprovalPredictedResult();
        // affect is not read directly here; the whole row is handed to AffectFactorParser in
        // getSuggestDetail.
        String selectField = "taskid,predictsuccess,predictpass,predictpassratio,affect,withdrawal,operation,breakrule,similartask";

        QFilter filter = new QFilter("taskid", QCP.equals, taskId);
        DynamicObject originalPredictedData = QueryServiceHelper.queryOne("task_approval_result", selectField, new QFilter[]{filter});

        if (null == originalPredictedData) {
            log.info("No prediction result. taskId = " + taskId);
            predictedData.setIsSuccess(IsSuccessEnum.failure);
            return predictedData;
        }

        String isSuccess = originalPredictedData.getString("predictsuccess");
        IsSuccessEnum isSuccessEnum = IsSuccessEnum.getEnumByCode(isSuccess);
        predictedData.setIsSuccess(isSuccessEnum);
        if (isSuccessEnum == IsSuccessEnum.success) {
            String isPass = originalPredictedData.getString("predictpass");
            IsPassEnum isPassEnum = IsPassEnum.getEnumByCode(isPass);
            predictedData.setIsPass(isPassEnum);
            BigDecimal passFailProbability = originalPredictedData.getBigDecimal("predictpassratio");
            predictedData.setPassFailProbability(passFailProbability);
            String suggestDetail = getSuggestDetail(originalPredictedData);
            predictedData.setSuggestDetail(suggestDetail);

            String orOperation = originalPredictedData.getString("operation");
            List<String> operations = getFactorList(orOperation);
            operations = legalOperations(operations, taskId);
            predictedData.setOperation(operations);

            String orWithdrawal = originalPredictedData.getString("withdrawal");
            List<String> withdrawals = getFactorList(orWithdrawal);
            withdrawals = legalWithdrawals(withdrawals, taskId);
            predictedData.setWithdrawal(withdrawals);

            String orBreakrule = originalPredictedData.getString("breakrule");
            List<String> breakrules = getFactorList(orBreakrule);
            breakrules = legalBreakRules(breakrules, isPassEnum, taskId);
            predictedData.setBreakrule(breakrules);

            String orSimilartask = originalPredictedData.getString("similartask");
            List<String> similartasks = getFactorList(orSimilartask);
            similartasks = legalSimilarTasks(similartasks);
            predictedData.setSimilartask(similartasks);
        }
        return predictedData;
    }

    /**
     * Returns an empty list for empty input, a missing task, or a failure while checking the
     * processing stage, so no unverified operation is ever passed on.
     */
    private static List<String> legalOperations(List<String> operations, Long taskId) {
        if (null == operations || 0 == operations.size()) {
            return Collections.emptyList();
        }

        boolean exists = QueryServiceHelper.exists("task_task", taskId);
        if (!exists) {
            return Collections.emptyList();
        }

        Set<String> retainOperations = new HashSet<>(operations);
        // Entries not among ApprovalOperationEnum.actualValues() are dropped here.
        retainOperations.retainAll(ApprovalOperationEnum.actualValues());

        boolean isStart = false;
        try {
            isStart = PartaskUniversalUtil.isStartInProcessing(taskId);
        } catch (Exception e) {
            log.error("初审任务判断异常", e);
            return Collections.emptyList();
        }
        // When PartaskUniversalUtil reports the task as started in processing, REPLUSE2SSC is
        // removed from the allowed set.
        if (isStart) {
            retainOperations.remove(ApprovalOperationEnum.REPLUSE2SSC.getValue());
        }
        // Filtering the original list against the set, rather than returning the set, keeps the
        // predicted order and any repeated entries. This relies on the list being mutable, which
        // getFactorList guarantees.
        operations.retainAll(retainOperations);

        return operations;
    }

    /**
     * Entries must be numeric ids, since each one is converted with Long.valueOf before querying.
     */
    private static List<String> legalWithdrawals(List<String> withdrawals, Long taskId) {
        if (null == withdrawals || 0 == withdrawals.size()) {
            return Collections.emptyList();
        }

        boolean exists = QueryServiceHelper.exists("task_task", taskId);
        if (!exists) {
            return Collections.emptyList();
        }

        List<Long> recommands = withdrawals.stream().map(Long::valueOf).collect(Collectors.toList());

        // The exists check above is what makes it reasonable to read fields from this row
        // directly.
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "sscid,billtype,tasktypeid", new QFilter("id", QCP.equals, taskId).toArray());
        long sscid = task.getLong("sscid");
        long billtypeId = task.getLong("billtype");
        long tasktypeId = task.getLong("tasktypeid");

        QFilter existFilter = new QFilter("id", QCP.in, recommands);
        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        // Limits the candidates to withdrawal reasons visible to the task's shared service centre
        // (sscid).
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", sscid);
        // Ids are turned into strings so that they can be compared with the string entries of the
        // predicted list.
        List<String> enables = QueryServiceHelper.query("task_withdrawal", "id", new QFilter[]{
                existFilter, enableFilter, baseDataFilter
        }).stream().map(d -> d.get("id") + "").collect(Collectors.toList());

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        List<String> isAssign = withdrawalSelector
                .getWithdrawalIdBybilltypeAndTasktype(billtypeId, tasktypeId)
                .stream().map(v -> v + "").collect(Collectors.toList());

        // An id survives only if it is enabled and in scope and also assigned to the task's bill
        // type and task type. For example, predicted [10, 20, 30], enabled [10, 20] and assigned
        // [20, 30] leave [20].
        withdrawals.retainAll(enables);
        withdrawals.retainAll(isAssign);

        return withdrawals;
    }

    /**
     * Rules are filtered only when the prediction is pass; otherwise the parsed list is returned
     * unchanged once the task is known to exist.
     */
    private static List<String> legalBreakRules(List<String> breakrules, IsPassEnum isPassEnum, Long taskId) {
        if (null == breakrules || 0 == breakrules.size()) {
            return Collections.emptyList();
        }

        boolean exists = QueryServiceHelper.exists("task_task", taskId);
        if (!exists) {
            return Collections.emptyList();
        }

        if (isPassEnum == IsPassEnum.pass) {
            List<Long> recommands = breakrules.stream().map(Long::valueOf).collect(Collectors.toList());
            QFilter existFilter = new QFilter("id", QCP.in, recommands);
            QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
            // Only enabled fircm_subscorerule records of type "1" are kept. The result is then
            // intersected with the rules that SubScoreRuleHelper relates to the task in the
            // PROCESSING pool.
            QFilter typeFilter = new QFilter("type", QCP.equals, "1");
            List<String> enables = QueryServiceHelper.query("fircm_subscorerule", "id", new QFilter[]{
                    existFilter, enableFilter, typeFilter
            }).stream().map(d -> d.get("id") + "").collect(Collectors.toList());
            breakrules.retainAll(enables);

            List<String> allocates = SubScoreRuleHelper
                    .getBillRelationSubScoreRuleByTask(taskId, TaskPoolTypeEnum.PROCESSING.getValue())
                    .stream().map(l -> l + "").collect(Collectors.toList());
            breakrules.retainAll(allocates);
        }

        return breakrules;
    }

    /**
     * There is no empty or missing-task guard here. Ids not found in task_taskhistory are dropped,
     * and the result comes from the query rows, so it follows query order rather than the
     * predicted order.
     */
    private static List<String> legalSimilarTasks(List<String> similartasks) {
        List<Long> hisTaskIds = similartasks.stream().map(Long::valueOf).collect(Collectors.toList());
        DynamicObjectCollection similarHisTask = QueryServiceHelper.query("task_taskhistory", "id",
                new QFilter("id", QCP.in, hisTaskIds).toArray());
        return similarHisTask.stream().map(d -> d.get("id") + "").collect(Collectors.toList());
    }


    private static String getSuggestDetail(DynamicObject original) {
        // Factors are sorted by value, highest first, and at most five are kept. Their field texts
        // are joined with "、", for example fields A, B and C become "A、B、C".
        HashMap<String, FactorInfo> factorMap = AffectFactorParser.parseAffectFactorInfo(original);
        List<FactorInfo> factorInfoList = factorMap.values().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .limit(5)
                .collect(Collectors.toList());
        List<String> factorFields = factorInfoList.stream().map(FactorInfo::getField).collect(Collectors.toList());
        String text;
        if (!factorFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner("、");
            factorFields.forEach(joiner::add);
            text = joiner.toString();
        } else {
            // When the parser yields no factors, a fixed default list of three factor names is
            // used instead.
            text = ResManager.loadKDString("信用分数、处理人、任务状态", "PredictedDataHelper_2", "ssc-task-common");
        }
        String description = ResManager.loadKDString("由于%1$s等因素的影响%2$s", "PredictedDataHelper_0", "ssc-task-common");
        // The joined text fills %1$s, and a full-width comma fills %2$s, so the sentence ends
        // ready for further text to be appended.
        return String.format(description, text, "，");
    }

    /**
     * Always returns a fresh mutable ArrayList, even for null or empty input, because the legal*
     * filters call retainAll on it. Each array element is stored via toString, so a JSON number 10
     * becomes "10".
     */
    private static List<String> getFactorList(String jsonString) {
        List<String> result = new ArrayList<>(5);
        if (StringUtils.isEmpty(jsonString)) {
            return result;
        }
        JSONArray paramValueJson = JSONObject.parseArray(jsonString);
        Object[] paramValues = paramValueJson.toArray();
        for (Object va : paramValues) {
            result.add(va.toString());
        }
        return result;
    }
}
