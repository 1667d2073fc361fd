/*
 * Decides whether the context's current user group, under the current rule, may take the task. It
 * writes the verdict into the group-level detail of the result and, on success, records the rule
 * and group in the result. The group's entry is found in the rule's org-set list and checked for
 * the task's organization and enable flag. Robot groups also reject quality tasks, and they reject
 * tasks whose matched return record leads isReturnByRobert to return false. The request context
 * must be set through setRequestCtx before match is called, since every step reads from it.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;

/**
 * 组别匹配规则
 *
 */
public class GroupMatchRuleServiceImpl implements MatchRuleService {
    /**
     * Request context supplying rule info, group, task, quality task ids and return records for
     * each call to match.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        // Starts as failed, so any path that does not reach a success branch leaves the result
        // failed.
        result.setSuccess(false);
        long ruleId = getRequestCtx().getCurrentRuleId();
        assert ruleId != 0;
        CusDisrulePojo ruleInfo = getRequestCtx().getRuleInfos().get(ruleId);
        List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = ruleInfo.getOrgSetUserGroupPojoList();
        long groupId = getRequestCtx().getUsergroupId();
        assert groupId != 0;
        OrgSetUserGroupPojo curPojo = null;
        // Takes the first entry whose group equals the context's group. The asserts only run with
        // assertions enabled, so without them a missing entry surfaces as a NullPointerException
        // on curPojo below.
        for(OrgSetUserGroupPojo pojo : orgSetUserGroupPojoList) {
            if(groupId == pojo.getGroup()) {
                curPojo = pojo;
                break;
            }
        }
        assert (curPojo != null);
        DynamicObject task = getRequestCtx().getDisTask();
        long taskOrg = task.getLong("orgid.id");

        // 针对详细信息
        JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), ruleId, groupId);

        // Either condition alone fails the group: the task's organization id is outside the
        // group's org set, or the group is not enabled.
        if (!curPojo.getOrgSet().contains(taskOrg) || !curPojo.isEnable()) {
            // 校验组别的组织范围及启用状态
            g_detail.put("matched", false);
            g_detail.put("message", ResManager.loadKDString("组织匹配失败", "GroupMatchRuleServiceImpl_2", "ssc-task-formplugin"));
            result.setSuccess(false);
        } else if (RobertUserGroupUtil.isRobort(getRequestCtx().getSscid(), groupId)) {
            // 机器人组需要特殊处理，只能分配打回任务
            boolean isQuailtyTask = getRequestCtx().getQualityTaskIds().contains(taskId);
            if (isQuailtyTask) {
                // 质检任务，就算是打回任务，也不能分配给机器人
                g_detail.put("matched", false);
                g_detail.put("message", ResManager.loadKDString("质检任务不能分给机器人", "GroupMatchRuleServiceImpl_0", "ssc-task-formplugin"));
                result.setSuccess(false);
            } else {
                // A false result here means the task's return record points at a robot whose
                // redistribution check failed, so the robot group is refused.
                boolean isReturnByRobert = isReturnByRobert(task);
                if (!isReturnByRobert) {
                    // 自动化任务，没有打回功能，也不能分配给机器人
                    g_detail.put("matched", false);
                    g_detail.put("message", ResManager.loadKDString("自动审批打回任务不能分配机器人组", "GroupMatchRuleServiceImpl_1", "ssc-task-formplugin"));
                    result.setSuccess(false);
                } else {
                    g_detail.put("matched", true);
                    result.setSuccess(true);
                }
            }
        } else {
            g_detail.put("matched", true);
            result.setSuccess(true);
        }

        // On success the rule and group are stored as the latest match and appended to the rule's
        // group list, which is created lazily. For example, matching group 20 and then group 30
        // under rule 10 yields {10: [20, 30]}, and repeating a pair adds a duplicate entry.
        if(result.isSuccess()) {
            result.setMatchRuleId(ruleId);
            result.setMatchGroupId(groupId);
            Map<Long, List<Long>> matchedRuleAndGroups = result.getMatchedRuleAndGroups();
            if(matchedRuleAndGroups == null) {
                matchedRuleAndGroups = new HashMap<>(1);
                result.setMatchedRuleAndGroups(matchedRuleAndGroups);
            }
            List<Long> groupIds = matchedRuleAndGroups.computeIfAbsent(ruleId, k -> new ArrayList<>());
            groupIds.add(groupId);
        }
        return result;
    }

    /**
     * 判断任务是否是机器人打回的，机器人之间不允许重新分配
     * @param task 任务单
     * @return true,不为自动化打回任务，false，为自动化打回任务
     */
    private boolean isReturnByRobert(DynamicObject task) {
        // Returns true unless the task has a return record whose group and person are a robot, in
        // which case checkRedistribution decides. Only the first record with the same bill id and
        // task type is used. Without such a record the -1 placeholders are never read.
        List<BillNumPersonPOJO> returnPersonList = getRequestCtx().getReturnMatchRulePojos();
        boolean isReturn = true;
        long groupId = -1;
        long personId = -1;
        boolean hasHistory = false;
        for(BillNumPersonPOJO pojo : returnPersonList) {
            if(pojo.getBillId().equals(task.get("billid")) && pojo.getTaskTypeId() == task.getLong("tasktypeid.id")) {
                hasHistory = true;
                groupId = pojo.getUsergroup();
                personId = pojo.getPerson();
                break;
            }
        }
        if(hasHistory) {
            if(RobertUserGroupUtil.isRobort(getRequestCtx().getSscid(), groupId, personId)) {
                // 最终判断
                isReturn = RobertUserGroupUtil.checkRedistribution(true, personId, groupId);
            }
        }
        return isReturn;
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
