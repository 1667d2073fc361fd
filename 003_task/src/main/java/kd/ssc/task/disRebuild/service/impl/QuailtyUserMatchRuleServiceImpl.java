/*
 * Picks the reviewer for a quality-inspection task within the context's group, keeping the
 * approver of the original reviewed task away from it. Manual pickup checks the requesting user's
 * recorded load and identity. Automatic distribution removes the source approver from the workload
 * pool, asks the workload service for a person by bill number, then puts the approver back.
 * Failures go into user- or group-level detail and successes into rule and group detail. The
 * manual path also raises the user's task count in the context's shared map.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 质检任务用户匹配服务
 *
 */
public class QuailtyUserMatchRuleServiceImpl implements MatchRuleService {
    /**
     * Request context supplying workload, quality job, task, distribution type and user for each
     * call.
     */
    private DisRequestCtx ctx;



    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        result.setSuccess(false);
        WorkLoadService workload = getRequestCtx().getWorkload();
        long groupId = getRequestCtx().getUsergroupId();
        // 获取原审单任务审批人
        QulityJob qulityJob = getRequestCtx().getQualityJob();
        DynamicObject task = getRequestCtx().getDisTask();
        assert (task.getLong("qualitysamplelibrary.id") > 0);
        // Only manual pickup goes through the per-user checks; every other distribution type uses
        // the workload pool.
        if (getRequestCtx().getDisType() == DisTypeEnum.MANUAL_GET) {
            return matchByManualGet(result, groupId, qulityJob.getQjobSourcePerson(task));
        } else {
            // 自动化任务分配
            // 1.匹配前先移除原审单任务审批人，匹配后再加回
            WorkerStatusPojo qTaskSourcePerson = workload.deleteQTaskSPerson(groupId, qulityJob.getQjobSourcePerson(task));

            long person = workload.getMatchPerson(groupId, task.getString("billnumber"));
            // A non-null removal records the exclusion note for that approver in the user detail.
            // The result can still become successful below, because success is set again when a
            // person was found.
            if (qTaskSourcePerson != null) {
                workload.addQTaskSPerson(groupId, qTaskSourcePerson);
                buildFailedResult(result, qTaskSourcePerson.getUserId(), ResManager.loadKDString("质检任务不分配给原审单任务审批人审核", "QuailtyUserMatchRuleServiceImpl_0", "ssc-task-formplugin"));
            }
            // A return value of -1 from getMatchPerson means nobody was returned; this case writes
            // a group-level failure.
            if (person == -1) {
                buildFailedResult(result, ResManager.loadKDString("该用户组无人在岗或者在岗人员都已满负荷，任务无法分配给该用户组", "QuailtyUserMatchRuleServiceImpl_1", "ssc-task-formplugin"));
            } else {
                result.setMatchRuleId(getRequestCtx().getCurrentRuleId());
                result.setMatchGroupId(groupId);
                result.setMatchPersonId(person);
                result.setSuccess(true);
                buildSuccessResult(result);
            }
        }
        return result;
    }

    /**
     * 人工领取的方式匹配质检人员
     *
     * @param result              匹配结果
     * @param groupId             组别id
     * @param qTaskSourcePerson   原审单任务审批人id
     * @return 匹配结果
     */
    private MatchRuleResult matchByManualGet(MatchRuleResult result, long groupId, Long qTaskSourcePerson) {
        // Checks run in this order and the first failing one decides. Only a task count strictly
        // above the upper limit fails, so a user at 10 of 10 may still pick up a task. The null
        // check must come before the equality test, because comparing the Long with a long unboxes
        // it.
        long userId = getRequestCtx().getUserId();
        WorkerStatusPojo curGroupWorkStatus = getRequestCtx().getGroup2WorkerStatusPojo().get(groupId);
        if (curGroupWorkStatus == null) {
            // 当前项目组下没有该用户的负荷统计信息
            buildFailedResult(result, userId, ResManager.loadKDString("在当前项目组下，未找到该用户的负荷统计信息", "QuailtyUserMatchRuleServiceImpl_2", "ssc-task-formplugin"));
        } else if (curGroupWorkStatus.getTaskTotal() > curGroupWorkStatus.getTaskUpper()) {
            // 或者超负荷了
            String message = String.format(ResManager.loadKDString("当前用户超负荷，处理中任务数：%1$s, 负荷上限：%2$s", "QuailtyUserMatchRuleServiceImpl_3", "ssc-task-formplugin"), curGroupWorkStatus.getTaskTotal(),curGroupWorkStatus.getTaskUpper());
            buildFailedResult(result, userId, message);
        } else if (qTaskSourcePerson == null) {
            buildFailedResult(result, ResManager.loadKDString("原审单任务审批人为空", "QuailtyUserMatchRuleServiceImpl_4", "ssc-task-formplugin"));
        } else if (qTaskSourcePerson == userId) {
            buildFailedResult(result, qTaskSourcePerson, ResManager.loadKDString("质检任务不分配给原审单任务审批人审核", "QuailtyUserMatchRuleServiceImpl_5", "ssc-task-formplugin"));
        } else {
            // Success stores the context's rule, group and user. The taskTotal increment changes
            // the status object held in the context map, so later matches in the same request see
            // the extra load.
            result.setSuccess(true);
            result.setMatchRuleId(getRequestCtx().getCurrentRuleId());
            result.setMatchGroupId(getRequestCtx().getUsergroupId());
            result.setMatchPersonId(getRequestCtx().getUserId());
            buildSuccessResult(result);
            // 获得人员后，需要将本次任务负荷+1
            curGroupWorkStatus.setTaskTotal(curGroupWorkStatus.getTaskTotal() + 1);
        }
        return result;
    }

    /**
     * 构建失败结果
     *
     * @param result matchRuleResult
     * @param userId 用户Id
     * @param message 错误信息
     */
    private void buildFailedResult(MatchRuleResult result, long userId, String message) {
        // Records the failure in the user-level detail keyed by the current rule, group and
        // context user. The userId stored inside may name another person, such as the source
        // approver.
        result.setSuccess(false);
        DisRequestCtx requestCtx = getRequestCtx();
        JSONObject uDetail = ResultBuildUtil.getOrDefault_u_detail(result.getDetail(), requestCtx.getCurrentRuleId(), requestCtx.getUsergroupId(), requestCtx.getUserId());
        uDetail.put("userId", userId);
        uDetail.put("message", message);
    }

    /**
     * 构建失败结果
     *
     * @param result matchRuleResult
     * @param message 错误信息
     */
    private void buildFailedResult(MatchRuleResult result, String message) {
        // Group-level failure for problems not tied to one user; it also marks the group detail as
        // not matched.
        result.setSuccess(false);
        DisRequestCtx requestCtx = getRequestCtx();
        JSONObject gDetail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), requestCtx.getCurrentRuleId(), requestCtx.getUsergroupId());
        gDetail.put("matched", false);
        gDetail.put("message", message);
    }

    private void buildSuccessResult(MatchRuleResult result) {
        // Marks both rule and group detail as matched. The user-level detail is left untouched, so
        // an earlier exclusion note stays visible.
        JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), getRequestCtx().getCurrentRuleId());
        r_detail.put("matched", true);
        JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), getRequestCtx().getCurrentRuleId(), getRequestCtx().getUsergroupId());
        g_detail.put("matched", true);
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
