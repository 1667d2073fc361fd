/*
 * Checks the rule header against the task: the task must belong to the context's shared-service
 * center and have the rule's task type. For quality tasks, the task type being compared may be
 * replaced first. Success is then set, and the center and type comparison is written into the
 * rule-level detail for later analysis.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;

/**
 * 规则匹配规则
 *
 */
public class HeadMatchRuleServiceImpl implements MatchRuleService {

    /**
     * Request context that must be set before match; it supplies the center, rule info, task and
     * quality job.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        result.setSuccess(false);
        long sscid = getRequestCtx().getSscid();
        assert sscid != 0;
        long ruleId = getRequestCtx().getCurrentRuleId();
        assert ruleId != 0;
        CusDisrulePojo ruleInfo = getRequestCtx().getRuleInfos().get(ruleId);
        long taskTypeId = ruleInfo.getTaskTypeId();
        assert taskTypeId != 0;
        DynamicObject task = getRequestCtx().getDisTask();
        long taskTypeId_task = task.getLong("tasktypeid.id");

        // 质检任务：整改任务按规则的任务类型处理，自动化生成的质检任务取原任务类型
        boolean isQuality = getRequestCtx().getQualityTaskIds().contains(taskId);
        // A rectification quality task takes the rule's own type, so only the center check can
        // fail. For example, rule type 5 and task type 7 compare as 5 against 5.
        if (isQuality && getRequestCtx().isRectification()) {
            taskTypeId_task = taskTypeId;
        }
        // Runs after the rectification step and overrides it when the quality job reports a source
        // type. A value of -1 or less leaves the earlier type in place.
        if (isQuality && getRequestCtx().getQualityJob().isAutoAdtQJb(task)) {
            // 判断是否为自动化任务
            long hisTaskType = getRequestCtx().getQualityJob().getQjobSourceType(task);
            if (hisTaskType > -1) {
                taskTypeId_task = hisTaskType;
            }
        }

        long sscid_task = task.getLong("sscid.id");
        // Both the center and the type must match. Each comparison is still recorded separately
        // below, so the detail shows which one failed.
        if (sscid == sscid_task && taskTypeId == taskTypeId_task) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
        }

        buildDetailResult(sscid, taskTypeId, sscid_task, taskTypeId_task, result);
        return result;
    }


    /**
     * Writes matched=false on the rule detail only on failure and leaves any earlier flag
     * otherwise. It always replaces the ssc and type entries with the task value, the rule value
     * and a per-field match flag.
     */
    private void buildDetailResult(long sscid, long taskTypeId, long sscid_task, long
            taskTypeId_task, MatchRuleResult result) {
        long ruleId = getRequestCtx().getCurrentRuleId();
        JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), ruleId);
        if (!result.isSuccess()) {
            r_detail.put("matched", false);
        }
        JSONObject sscMatch = new JSONObject();
        sscMatch.put("matched", sscid == sscid_task);
        sscMatch.put("task", sscid_task);
        sscMatch.put("rule", sscid);
        r_detail.put("ssc", sscMatch);

        JSONObject taskTypeMatch = new JSONObject();
        taskTypeMatch.put("matched", taskTypeId == taskTypeId_task);
        taskTypeMatch.put("task", taskTypeId_task);
        taskTypeMatch.put("rule", taskTypeId);
        r_detail.put("type", taskTypeMatch);
    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }
}
