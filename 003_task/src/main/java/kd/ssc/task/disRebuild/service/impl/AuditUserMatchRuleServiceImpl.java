/*
 * Chooses who should handle a distribution task within the user group held by the request context,
 * and records why candidates were rejected. match builds an exclusion set of earlier handlers and,
 * when the bill type forbids it, the task's creator. It then branches: a manual pull checks the
 * requesting user against that set and their load, while automatic distribution picks from the
 * group's members. Every outcome is written into the result's detail JSON at rule, group or user
 * level by the buildFailedResult overloads and buildSuccessResult. setRequestCtx must be called
 * before match.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * <p>Picks a handler from the current user group, excluding previous handlers and, unless allowed, the applier.
 */
public class AuditUserMatchRuleServiceImpl implements MatchRuleService {
    /**
     * Context holding the group, task, workload service, parameters and per-group statistics for
     * the current match; every method reads it.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        // Starts as a failure, so every exit leaves the result unmatched unless a branch
        // explicitly succeeds.
        result.setSuccess(false);
        long userGroupId = getRequestCtx().getUsergroupId();
        WorkLoadService workload = getRequestCtx().getWorkload();
        DynamicObject task = getRequestCtx().getDisTask();
        assert task.getLong("qualitysamplelibrary.id") == 0L;
        // Users to exclude as earlier handlers of this task. The set is mutated below: it can gain
        // the creator and, in automatic mode, is narrowed to group members.
        Set<Long> allRemovePersons = workload.deletePerson4Return(userGroupId, task);
        boolean allowAnyApplier = false;
        // Tasks listed as quality tasks skip the applier rule, so the creator is neither removed
        // from the workload nor added here, and allowAnyApplier stays false.
        if (!getRequestCtx().getQualityTaskIds().contains(taskId)) {
            allowAnyApplier = isAllowAnyApplier(task.getLong("billtype.id"));
            // When the bill type forbids the applier from handling the task, the creator is
            // dropped from the group's workload candidates. The creator is also added to the
            // exclusion set so the failure detail can name them.
            if (!allowAnyApplier) {
                workload.deleteApplier(userGroupId, task.getLong("creator.id"));
                allRemovePersons.add(task.getLong("creator.id"));
            }
        }
        // A manual pull never picks from the group; it only decides whether the requesting user
        // may take the task.
        if (getRequestCtx().getDisType() == DisTypeEnum.MANUAL_GET) {
            return matchByManualGet(result, userGroupId, task, allRemovePersons, allowAnyApplier);
        }
        boolean isRobot = RobertUserGroupUtil.isRobort(ctx.getSscid(), userGroupId);
        Set<Long> allPersons = getUsersFromGroup(userGroupId, isRobot);
        // An empty or null member set falls through to the group-level failure below.
        if (CollectionUtils.isNotEmpty(allPersons)) {
            return matchByAutoDis(result, userGroupId, workload, task, allRemovePersons, allowAnyApplier, allPersons);
        }
        // The robotsdistrionduty parameter counts as false when absent. With it on, members came
        // from the same group data as a normal group, so the not-on-duty message is used. With it
        // off, they came from the robot group's use-status rows, so a separate message is used.
        if (isRobot) {
            Map<String, Object> appParameterMap = getRequestCtx().getAppParameterMap();
            Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty", Boolean.FALSE);
            if (isRobotsDistriOnDuty) {
                buildFailedResult(result, ResManager.loadKDString("所有组员不在岗", "AuditUserMatchRuleServiceImpl_0", "ssc-task-formplugin", new Object[0]));
            } else {
                buildFailedResult(result, ResManager.loadKDString("机器组没有使用状态的用户", "AuditUserMatchRuleServiceImpl_1", "ssc-task-formplugin", new Object[0]));
            }
        } else {
            buildFailedResult(result, ResManager.loadKDString("所有组员不在岗", "AuditUserMatchRuleServiceImpl_0", "ssc-task-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * Automatic distribution: records a reason for each excluded member, then selects a person and
     * marks the result matched or failed.
     */
    private MatchRuleResult matchByAutoDis(MatchRuleResult result,
                                           long userGroupId,
                                           WorkLoadService workload,
                                           DynamicObject task,
                                           Set<Long> allRemovePersons,
                                           boolean allowAnyApplier,
                                           Set<Long> allPersons) {
        // Keeps only excluded users who belong to this group. For example, exclusions {5, 9} with
        // members {5, 7} leave {5}, so nothing is recorded for user 9.
        allRemovePersons.retainAll(allPersons);
        // Reasons are recorded even if a person is found later. An empty set with the applier rule
        // active writes nothing.
        if (!allRemovePersons.isEmpty() || !allowAnyApplier) {
            buildFailedResult(result, allRemovePersons, allowAnyApplier, task.getLong("creator.id"));
        }
        long person = 0L;
        if (RobertUserGroupUtil.isRobort(ctx.getSscid(), userGroupId)) {
            Map<String, Object> appParameterMap = getRequestCtx().getAppParameterMap();
            Boolean isRobotsDistriOnDuty = (Boolean)appParameterMap.getOrDefault("robotsdistrionduty", Boolean.FALSE);
            // Without the duty parameter, robot groups apply the exclusions here and take the
            // first remaining member in the set's iteration order. Every other case lets the
            // workload service choose by group and bill number.
            if (!isRobotsDistriOnDuty) {
                allPersons.removeAll(allRemovePersons);
                if (CollectionUtils.isNotEmpty(allPersons)) {
                    person = allPersons.iterator().next();
                }
            }else {
                person = workload.getMatchPerson(userGroupId, task.getString("billnumber"));
            }
        } else {
            person = workload.getMatchPerson(userGroupId,  task.getString("billnumber"));
        }
        // 0 stays when no robot remains; -1 from getMatchPerson is also treated as no match.
        if (person == -1L || person == 0L) {
            buildFailedResult(result,
                    ResManager.loadKDString("该用户组无人在岗或者在岗人员都已满负荷，任务无法分配给该用户组",
                            "AuditUserMatchRuleServiceImpl_2", "ssc-task-formplugin", new Object[0]));
        } else {
            result.setSuccess(true);
            result.setMatchRuleId(getRequestCtx().getCurrentRuleId());
            result.setMatchGroupId(userGroupId);
            result.setMatchPersonId(person);
            buildSuccessResult(result);
        }
        // Called on both the success and the failure path, after the result is filled in.
        workload.addPerson(userGroupId);
        return result;
    }

    /**
     * Manual pull by the context's user. It fails when the user has no load statistics for this
     * group, is over the limit, or is excluded; otherwise it assigns the task to that user.
     */
    private MatchRuleResult matchByManualGet(MatchRuleResult result,
                                             long userGroupId,
                                             DynamicObject task,
                                             Set<Long> allRemovePersons,
                                             boolean allowAnyApplier) {
        long userId = getRequestCtx().getUserId();
        WorkerStatusPojo curGroupWorkStatus = getRequestCtx().getGroup2WorkerStatusPojo().get(Long.valueOf(userGroupId));
        if (curGroupWorkStatus == null) {
            buildFailedResult(result, userId,
                    ResManager.loadKDString("在当前项目组下，未找到该用户的负荷统计信息",
                            "AuditUserMatchRuleServiceImpl_3", "ssc-task-formplugin", new Object[0]));
        } else if (curGroupWorkStatus.getTaskTotal() > curGroupWorkStatus.getTaskUpper()) {
            // Only a total strictly above the limit fails. For example, total 10 with limit 10
            // passes and becomes 11 on success.
            String message = String.format(
                    ResManager.loadKDString("当前用户超负荷，处理中任务数：%1$s, 负荷上限：%2$s", "AuditUserMatchRuleServiceImpl_4", "ssc-task-formplugin", new Object[0]),
                    Integer.valueOf(curGroupWorkStatus.getTaskTotal()), Integer.valueOf(curGroupWorkStatus.getTaskUpper()));
            buildFailedResult(result, userId, message);
        } else if (allRemovePersons.contains(Long.valueOf(userId))) {
            result.setSuccess(false);
            // Narrows the exclusion set to just this user, so the recorded reasons name only them,
            // either as creator or as an earlier handler.
            allRemovePersons.removeIf(p -> (p.longValue() != userId));
            buildFailedResult(result, allRemovePersons, allowAnyApplier, task.getLong("creator.id"));
        } else {
            result.setSuccess(true);
            result.setMatchRuleId(getRequestCtx().getCurrentRuleId());
            result.setMatchGroupId(getRequestCtx().getUsergroupId());
            result.setMatchPersonId(getRequestCtx().getUserId());
            buildSuccessResult(result);
            // Counts the task in the context's statistics, so later lookups for this group in the
            // same context see the new total.
            curGroupWorkStatus.setTaskTotal(curGroupWorkStatus.getTaskTotal() + 1);
        }
        return result;
    }

    /**
     * Marks the result failed and stores a user-level reason under the current rule and group.
     */
    private void buildFailedResult(MatchRuleResult result, long userId, String message) {
        result.setSuccess(false);
        DisRequestCtx requestCtx = getRequestCtx();
        JSONObject uDetail = ResultBuildUtil.getOrDefault_u_detail(result.getDetail(), requestCtx.getCurrentRuleId(), requestCtx.getUsergroupId(), userId);
        uDetail.put("userId", Long.valueOf(userId));
        uDetail.put("message", message);
    }

    /**
     * Marks the result failed and stores a group-level unmatched flag with its message.
     */
    private void buildFailedResult(MatchRuleResult result, String message) {
        result.setSuccess(false);
        DisRequestCtx requestCtx = getRequestCtx();
        JSONObject gDetail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), requestCtx.getCurrentRuleId(), requestCtx.getUsergroupId());
        gDetail.put("matched", Boolean.FALSE);
        gDetail.put("message", message);
    }

    /**
     * Writes one user-level reason per excluded user, giving the creator the applier message when
     * the applier rule applies.
     */
    private void buildFailedResult(MatchRuleResult result,
                                   Set<Long> removePersons,
                                   boolean allowAnyApplier,
                                   long creatorId) {
        boolean record = false;
        if (!allowAnyApplier && removePersons.contains(Long.valueOf(creatorId))) {
            buildFailedResult(result, creatorId,
                    ResManager.loadKDString("不允许自提自审", "AuditUserMatchRuleServiceImpl_5", "ssc-task-formplugin", new Object[0]));
            record = true;
        }
        for (long rmPersonId : removePersons) {
            // Keeps the creator from also getting the earlier-handler message. With set {3, 8},
            // creator 3 and the rule active, 3 gets the applier message and 8 the earlier-handler
            // one; with allowAnyApplier true, 3 gets the earlier-handler one.
            if (record && rmPersonId == creatorId)
                continue;
            buildFailedResult(result, rmPersonId,
                    ResManager.loadKDString("与前置处理人不同", "AuditUserMatchRuleServiceImpl_6", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * Marks the rule-level and group-level detail as matched; user-level entries written earlier
     * are left as they are.
     */
    private void buildSuccessResult(MatchRuleResult result) {
        JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), getRequestCtx().getCurrentRuleId());
        r_detail.put("matched", Boolean.TRUE);
        JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(),
                getRequestCtx().getCurrentRuleId(), getRequestCtx().getUsergroupId());
        g_detail.put("matched", Boolean.TRUE);
    }

    private boolean isAllowAnyApplier(long billTypeId) {
        return getRequestCtx().getSourceBillMatch().isAllowAnyApplier(billTypeId);
    }

    /**
     * Returns the context's member set for the group, which may be null. For robot groups with
     * robotsdistrionduty off, it instead builds a new set of the robot group's entry users whose
     * usestatus is true, falling back to the member set when no robot group is loaded.
     */
    private Set<Long> getUsersFromGroup(long userGroupId, boolean isRobot) {
        Set<Long> groupInfos = getRequestCtx().getGroupInfos().get(Long.valueOf(userGroupId));
        if (isRobot) {
            Map<String, Object> appParameterMap = getRequestCtx().getAppParameterMap();
            Boolean isRobotsDistriOnDuty = (Boolean)appParameterMap.getOrDefault("robotsdistrionduty", Boolean.FALSE);
            if (!isRobotsDistriOnDuty) {
                DynamicObject userGroupDo = getRequestCtx().getRobertGroup();
                if (userGroupDo != null) {
                    Set<Long> robotSet = new HashSet<>();
                    DynamicObjectCollection userColl = userGroupDo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject user : userColl) {
                        Long userID = user.getLong("userfield.id");
                        if (user.getBoolean("usestatus"))
                            robotSet.add(userID);
                    }
                    return robotSet;
                }
            }
        }
        return groupInfos;
    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return this.ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }
}
