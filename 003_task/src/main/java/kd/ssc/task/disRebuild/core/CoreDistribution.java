/*
 * Distributes shared-service tasks to user groups and people by matching each task against system
 * plugins and then against priority-ordered rules. distribute loops over task ids and calls
 * distribute4Single, which matches the task, rewrites the task object held in DisRequestCtx for
 * success or failure, and then runs the workflow-notify, save, state-change and after-distribution
 * extension points in that order. The context is shared state throughout: the current task id,
 * rule id and user group id are written into it before plugins run, and the plugins and the later
 * steps read them back. singleDis4Group runs the same rule and group matching, but collects every
 * matching rule and its groups instead of stopping at the first person found.
 */
package kd.ssc.task.disRebuild.core;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.disenum.MatchRulePluginTypeEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.service.impl.DefaultMatchRuleResult;
import kd.ssc.task.disRebuild.service.impl.after.IAfterDisServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.INotifyWfServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.IStateChangeServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.ITaskSaveServiceImpl;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 核心分配能力
 */
public class CoreDistribution {

    /**
     * Used by singleDis4Group to record an exception raised by a rule plugin, together with the
     * failing rule id.
     */
    private static final Log log = LogFactory.getLog(CoreDistribution.class);

    /**
     * 通用分配
     *
     * @param requestCtx
     * @param taskIdSet
     * @return
     */
    public int distribute(DisRequestCtx requestCtx, List<Long> taskIdSet) {
        // Only tasks for which distribute4Single returns true are counted. That method returns
        // true or throws, so a task that does not match ends this loop with the exception, and
        // afterDisBatch below is not reached.
        int successCount = 0;
        List<DynamicObject> disTaskList = new ArrayList<>(16);
        for (Long taskId : taskIdSet) {
            boolean result = distribute4Single(requestCtx, taskId);
            if (result) {
                // Reads the task object the context holds right after the single call, before the
                // next iteration replaces it with another task.
                disTaskList.add(requestCtx.getDisTask());
                successCount++;
            }
        }
        // Runs once per batch with the distribution type and the tasks collected above; an empty
        // list is passed when no task succeeded.
        OtherUtil.afterDisBatch(requestCtx.getDisType(), disTaskList);
        return successCount;
    }

    /**
     * 单个任务分配
     *
     * @param requestCtx
     * @param taskId
     * @return
     */
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        // 存储当前分配的任务id
        requestCtx.setDisTaskId(taskId);
        // 规则匹配
        MatchRuleResult result = matchRule(requestCtx.getSscid(), requestCtx, taskId);
        // The match result is saved before the task fields change, so it is also saved for a
        // MANUAL_GET mismatch that throws just below.
        result.save();
        // 转换dynamicObject 业务对象
        if (result.isSuccess()) {
            // Sets the new group, person and state on the task and records the previous values in
            // the context for stateChange to use later.
            transDynBySuccess(requestCtx, result);
        } else {
            // 手动领取未匹配时直接抛出异常
            if (requestCtx.getDisType() == DisTypeEnum.MANUAL_GET) {
                // For a manual pick-up with no match, this throws before the task is changed,
                // saved or reported to the workflow.
                throw new KDException(new ErrorCode(
                        // 抛出异常,通知前台
                        DisExceptionEnum.NOTMATCHED.getCode(),
                        getMatchField(taskId)));
            }
            // 转换dynamicObject 业务对象
            transDynByFailure(requestCtx, result);
        }
        // 通知工作流
        notifyWf(requestCtx, result);
        // 持久化
        saveTask(requestCtx, result);
        // 状态变更
        stateChange(requestCtx, result);
        // 分配后置事件
        afterDisSingle(requestCtx, result);
        // Other distribution types reach this point only after a failed task has been saved with
        // its failure state, so the caller gets the exception after persistence.
        if (!result.isSuccess()) {
            // 抛出异常,通知前台
            throw new KDException(new ErrorCode(
                    DisExceptionEnum.NOTMATCHED.getCode(),
                    getMatchField(taskId)));
        }
        // Always true here, because every failure path above throws.
        return true;
    }

    /**
     * 分配成功更新任务
     *
     * @param requestCtx
     * @param result
     */
    private void transDynBySuccess(DisRequestCtx requestCtx, MatchRuleResult result) {
        // Both branches store the pre-change values in an old-value map in the context before
        // changing any field, so the map holds the state the task had before distribution.
        DynamicObject disTask = requestCtx.getDisTask();
        //oldValue
        Map<String, Object> disTaskOldValueMap = new HashMap<>(8);
        //是否处理上图任务
        if (OtherUtil.isUpImageTask(disTask)) {
            // When OtherUtil.isUpImageTask is true, only the user group and state change. The task
            // moves to TO_UPLOAD_IMAGE, and its person, pool type and timestamps are left as they
            // were.
            disTaskOldValueMap.put("usergroup", disTask.getLong("usergroup.id"));
            disTaskOldValueMap.put("state", disTask.getString("state"));
            requestCtx.setDisTaskOldValueMap(disTaskOldValueMap);
            disTask.set("usergroup", result.getMatchGroupId());
            disTask.set("state", TaskStateEnum.TO_UPLOAD_IMAGE.getValue());
            return;
        }
        disTaskOldValueMap.put("usergroup", disTask.getLong("usergroup.id"));
        disTaskOldValueMap.put("personid", disTask.getLong("personid.id"));
        disTaskOldValueMap.put("pooltype", disTask.getString("pooltype"));
        disTaskOldValueMap.put("state", disTask.getString("state"));
        long allocatedPersonId = result.getMatchPersonId();
        // Under this key the map holds the newly matched person id, not a previous value, unlike
        // the other entries.
        disTaskOldValueMap.put("allocatedpersonid", allocatedPersonId);
        requestCtx.setDisTaskOldValueMap(disTaskOldValueMap);
        // A task linked to a quality sample library (id above 0) is treated as a quality check and
        // moves to CHECKING instead of TO_BE_AUDIT.
        boolean isQuality = disTask.getLong("qualitysamplelibrary.id") > 0;
        long matchGroupId = result.getMatchGroupId(), matchPersonId = result.getMatchPersonId();
        String state;

        Date date = new Date();
        disTask.set("receivetime", date);
        if (isQuality) {
            state = TaskStateEnum.CHECKING.getValue();
            // 当前使用情况下以最新的为准
            disTask.set("orignalperson", matchPersonId);
        } else {
            state = TaskStateEnum.TO_BE_AUDIT.getValue();
            // 标记自动处理标记
            if (RobertUserGroupUtil.isRobort(requestCtx.getSscid(), matchGroupId)) {
                // The flag is '1' when RobertUserGroupUtil.isRobort is true for the matched group
                // in this shared-service centre, and '0' otherwise.
                disTask.set("autoprocess", Character.valueOf('1'));
            } else {
                disTask.set("autoprocess", Character.valueOf('0'));
            }
            // firstreceivetime is written only on the first successful distribution, while
            // receivetime above is overwritten on every success.
            Object firstreceivetime = disTask.get("firstreceivetime");
            if (firstreceivetime == null) {
                disTask.set("firstreceivetime", date);
            }
        }
        // 添加标记了 有效任务
        disTask.set("expirestate", Character.valueOf('1'));
        disTask.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
        disTask.set("matchrule", result.getMatchRuleId());
        disTask.set("usergroup", matchGroupId);
        disTask.set("personid", matchPersonId);
        // This must run before the state is overwritten on the next line, so that oldtaskstate
        // keeps the state the task had before this distribution.
        disTask.set("oldtaskstate", disTask.getString("state"));
        disTask.set("state", state);
    }

    /**
     * 分配失败转换字段更新
     *
     * @param requestCtx
     * @param result
     */
    private void transDynByFailure(DisRequestCtx requestCtx, MatchRuleResult result) {
        // On failure the task loses its person. It keeps at most a fallback rule and group, so it
        // can be distributed again later.
        DisTypeEnum disType = requestCtx.getDisType();
        DynamicObject disTask = requestCtx.getDisTask();
        long matchedRule = 0, matchedGroup = 0;
        // For NOPASS_DIS or an image-upload task, the fields stay as they are and only an empty
        // old-value map is recorded.
        if (disType == DisTypeEnum.NOPASS_DIS || OtherUtil.isUpImageTask(disTask)) {
            requestCtx.setDisTaskOldValueMap(new HashMap<>(8));
            return;
        }
        //老值变更记录日志
        Map<String, Object> disTaskOldValueMap = new HashMap<>(8);
        String pooltype = disTask.getString("pooltype");
        long matchGroupId = result.getMatchGroupId();
        String newState, curState = disTask.getString("state");
        //任务原来的状态
        String oldState = disTask.getString("oldtaskstate");
        disTaskOldValueMap.put("usergroup", disTask.getLong("usergroup.id"));
        disTaskOldValueMap.put("personid", disTask.getLong("personid.id"));
        disTaskOldValueMap.put("pooltype", pooltype);
        disTaskOldValueMap.put("state", curState);
        requestCtx.setDisTaskOldValueMap(disTaskOldValueMap);
        // A result with no rule id or no group id counts as a distribution exception. Both
        // matchedRule and matchedGroup then stay 0, so the rule and group are cleared on the task.
        if (result.getMatchRuleId() == 0 || matchGroupId == 0) {
            newState = TaskStateEnum.DIS_EXCEPTION.getValue();
        } else {
            String manualDis = TaskStateEnum.TO_BE_MANUAL_DIS.getValue();
            // The state is kept at TO_BE_MANUAL_DIS if either the current state or the saved
            // oldtaskstate is that value, so a task waiting for manual distribution does not fall
            // back into automatic distribution.
            if (manualDis.equals(curState) || manualDis.equals(oldState)) {
                // 当前或原状态为待手动分配时，保持待手动分配
                newState = manualDis;
            } else {
                // 否则转为待分配
                newState = TaskStateEnum.TO_BE_DIS.getValue();
            }
            // 获取所有匹配规则/方案,取优先级最高的,获取优先级返回用户组
            Map<Long, List<Long>> matchedRuleAndGroups = result.getMatchedRuleAndGroups();
            // Among the rules the result reports as matched, the one with the lowest priority
            // value is chosen, and the first group in its list is kept on the task.
            if (matchedRuleAndGroups != null && !matchedRuleAndGroups.isEmpty()) {
                matchedRule = getHigherPriorityRule(requestCtx, matchedRuleAndGroups.keySet());
                if (matchedRule != 0) {
                    matchedGroup = matchedRuleAndGroups.get(matchedRule).get(0);
                }
            }
        }
        // Storing TO_BE_MANUAL_DIS in oldtaskstate lets the check above keep the manual state on a
        // later failure, even after the state has been overwritten.
        if (TaskStateEnum.TO_BE_MANUAL_DIS.getValue().equals(curState)) {
            disTask.set("oldtaskstate", curState);
        }
        //标记已进入过分配
        disTask.set("hasallocated", "1");
        disTask.set("state", newState);
        disTask.set("matchrule", matchedRule);
        disTask.set("usergroup", matchedGroup);
        // The person is always cleared on failure, so the task is no longer assigned to anyone.
        disTask.set("personid", 0L);
    }

    /**
     * Picks, from the given rule ids, the one whose configured priority value is smallest. For
     * example, rules A (priority 5) and B (priority 2) give B. The result is 0 when there are no
     * rule infos or when no id in the set is configured.
     */
    private long getHigherPriorityRule(DisRequestCtx requestCtx, Set<Long> keySet) {
        Map<Long, CusDisrulePojo> rules = requestCtx.getRuleInfos();
        if (rules == null) {
            return 0;
        }
        long higherPriorityRule = 0;
        // Starting from Integer.MAX_VALUE, the strict less-than below keeps the first rule met, in
        // map iteration order, when two rules share the same priority.
        int maxPriority = Integer.MAX_VALUE;
        for (Map.Entry<Long, CusDisrulePojo> rule : rules.entrySet()) {
            Long ruleId = rule.getKey();
            if (keySet.contains(ruleId)) {
                CusDisrulePojo pojo = rule.getValue();
                if (pojo.getPriority() < maxPriority) {
                    higherPriorityRule = ruleId;
                    maxPriority = pojo.getPriority();
                }
            }
        }
        return higherPriorityRule;
    }

    /**
     * 构造分配失败的提示信息
     *
     * @param taskId
     * @return
     */
    private String getMatchField(long taskId) {

        // Builds a localized message from the given key and resource name, with the task id placed
        // into the %s placeholder.
        return String.format(ResManager.loadKDString("任务分配失败，请查看分配详情并检查分配规则配置，任务id：%s", "CoreDistribution_1", "ssc-task-formplugin"), taskId);
    }

    /**
     * 单个任务分配所有规则组结果集
     *
     * @param requestCtx
     * @param taskId
     * @return <ruleId, groupList>
     */
    public Map<Long, Set<Long>> singleDis4Group(DisRequestCtx requestCtx, long taskId, List<Long> errRuleDyns) {
        // The rule and group plugins read the task id from the context, so it must be set before
        // any of them run.
        requestCtx.setDisTaskId(taskId);
        // 所有分配成功返回的规则组信息
        Map<Long, Set<Long>> matchedResult = new HashMap<>();
        // 规则匹配
        MatchRuleResult result = new DefaultMatchRuleResult(taskId, DisTypeEnum.MANUAL_DIS);
        Map<String, List<MatchRuleService>> allPlugins;
        boolean isQuality;
        // Tasks listed in the context's quality task ids use the quality plugin sets; all other
        // tasks use the audit sets.
        if (requestCtx.getQualityTaskIds().contains(taskId)) {
            allPlugins = requestCtx.getAllQualityPlugins();
            isQuality = true;
        } else {
            allPlugins = requestCtx.getAllAuditPlugins();
            isQuality = false;
        }
        List<MatchRuleService> rulePlugins = allPlugins.get(MatchRulePluginTypeEnum.RULE.getValue());
        Map<Long, CusDisrulePojo> rules = requestCtx.getRuleInfos();
        // Without rule infos, the method returns an empty map, which the caller cannot tell apart
        // from "no rule matched".
        if (rules == null || rules.isEmpty()) {
            JSONObject detail = ResultBuildUtil.getOrDefault_Detail(result.getDetail());
            detail.put("message", ResManager.loadKDString("未设置匹配规则", "CoreDistribution_0", "ssc-task-formplugin"));
            result.setSuccess(false);
            return new HashMap<>();
        }
        boolean exception;
        // Rules are tried in ascending order of priority value. Unlike getMatchRuleResult, this
        // loop does not stop at the first match, so every rule with at least one passing group
        // ends up in the returned map.
        List<Long> ruleIdSet = getRuleIdsOrderByPriority(rules);
        for (Long ruleIdValue : ruleIdSet) {
            long ruleId = ruleIdValue;
            exception = false;
            for (MatchRuleService plugin : rulePlugins) {
                // The current rule id is set before each plugin call, because the plugins and
                // getAllGroups4Rule read it from the context.
                requestCtx.setCurrentRuleId(ruleId);
                // 对规则判断是否匹配
                try {
                    result = plugin.match(taskId, result);
                } catch (Exception e) {
                    exception = true;
                    log.error("任务分配条件匹配异常，异常分配规则id：" + ruleId, e);
                    // The first exception from a rule plugin abandons that rule. Its id is
                    // appended to errRuleDyns, and the loop moves on to the next rule.
                    break;
                }
                // A rule matches only if every rule plugin succeeds; the first failing plugin
                // stops the check for that rule.
                if (!result.isSuccess()) {
                    break;
                }
            }
            if (exception) {
                exception = false;
                errRuleDyns.add(ruleId);
                continue;
            }
            // 根据规则, 返回用户组集合
            if (result.isSuccess()) {
                List<Long> matchGroups = matchGroup(requestCtx, result, isQuality);
                if (!matchGroups.isEmpty()) {
                    // Rules whose groups all fail the group plugins are left out. Duplicate group
                    // ids collapse into the set.
                    matchedResult.put(ruleId, new HashSet<>(matchGroups));
                }
            }
        }
        result.save();
        return matchedResult;
    }

    /**
     * 规则匹配
     *
     * @param requestCtx
     * @param taskId
     * @return
     */
    private MatchRuleResult matchRule(long sscid, DisRequestCtx requestCtx, long taskId) {
        MatchRuleResult result;
        // 判断当前任务归属质检还是校审
        // 质检任务
        if (requestCtx.getQualityTaskIds().contains(taskId)) {
            result = getQulityMatchRuleResult(sscid, requestCtx, taskId);
        } else {
            result = getAuditMatchRuleResult(sscid, requestCtx, taskId);
        }
        return result;
    }

    private MatchRuleResult getQulityMatchRuleResult(long sscid, DisRequestCtx requestCtx, long taskId) {
        return getMatchRuleResult(sscid, requestCtx, taskId, true);
    }

    private MatchRuleResult getAuditMatchRuleResult(long sscid, DisRequestCtx requestCtx, long taskId) {
        return getMatchRuleResult(sscid, requestCtx, taskId, false);
    }

    /**
     * Matching has two stages. System plugins run first, and the first success is returned at
     * once. After that, rules are tried in priority order: each rule must pass all rule plugins
     * and then have at least one passing group, and the groups are tried until a person plugin
     * succeeds. When nothing matches, the method returns a failed result.
     */
    private MatchRuleResult getMatchRuleResult(long sscid, DisRequestCtx requestCtx, long taskId, boolean isQuality) {
        Map<String, List<MatchRuleService>> allPlugins;
        if (isQuality) {
            allPlugins = requestCtx.getAllQualityPlugins();
        } else {
            allPlugins = requestCtx.getAllAuditPlugins();
        }
        MatchRuleResult result = new DefaultMatchRuleResult(taskId, requestCtx.getDisType());

        // 从系统人员逻辑匹配
        // 用户手动领取任务不走系统人员逻辑
        if (requestCtx.getDisType() != DisTypeEnum.MANUAL_GET) {
            // 依次执行系统插件，首个成功即返回
            List<MatchRuleService> sysPlugins = allPlugins.get(MatchRulePluginTypeEnum.SYSTEM.getValue());
            for (MatchRuleService plugin : sysPlugins) {
                result = plugin.match(taskId, result);
                if (result.isSuccess()) {
                    // 分配上图任务时不指定处理人
                    if (OtherUtil.isUpImageTask(requestCtx.getDisTask())) {
                        // Image-upload tasks keep the matched group but get no person.
                        result.setMatchPersonId(0);
                    } else {
                        // 非分配上图任务时，判断该用户组是否是机器人，是机器人不修改饱和度，非机器人则修改饱和度
                        boolean isRobot = RobertUserGroupUtil.isRobort(sscid, result.getMatchGroupId(),
                                result.getMatchPersonId());
                        if (!isRobot) {
                            // Updates the workload for the matched person and group unless
                            // isRobort is true for that pair.
                            modifyWorkStatus(sscid, requestCtx, result);
                        }
                    }
                    return result;
                }
            }
        }
        // 规则匹配 规则：有优先级的概念，按优先级遍历规则，匹配成功就直接return了
        if (!result.isSuccess()) {
            List<MatchRuleService> rulePlugins = allPlugins.get(MatchRulePluginTypeEnum.RULE.getValue());
            Map<Long, CusDisrulePojo> rules = requestCtx.getRuleInfos();
            // With no rule infos, the method returns a failure that carries a "no match rule set"
            // message in the result detail.
            if (rules == null || rules.isEmpty()) {
                JSONObject detail = ResultBuildUtil.getOrDefault_Detail(result.getDetail());
                detail.put("message", ResManager.loadKDString("未设置匹配规则", "CoreDistribution_0", "ssc-task-formplugin"));
                result.setSuccess(false);
                return result;
            }
            List<Long> ruleIdSet = getRuleIdsOrderByPriority(rules);
            for (Long ruleIdValue : ruleIdSet) {
                long ruleId = ruleIdValue;
                // The rule id is set once per rule, before its plugins and before matchGroup,
                // which reads it through getAllGroups4Rule.
                requestCtx.setCurrentRuleId(ruleId);
                for (MatchRuleService plugin : rulePlugins) {
                    result = plugin.match(taskId, result);
                    if (!result.isSuccess()) {
                        break;
                    }
                }
                if (result.isSuccess()) {
                    // 当前规则组，返回用户组 - 多个组打乱顺序
                    List<Long> matchGroups = matchGroup(requestCtx, result, isQuality);
                    // A rule whose groups all fail the group plugins is skipped, and matching
                    // continues with the next rule by priority.
                    if (matchGroups.isEmpty()) {
                        continue;
                    }
                    // The passing groups are shuffled, so the order in which they are tried varies
                    // between calls instead of following the configured order.
                    resortUserGroups(matchGroups);
                    // 匹配上图用户组时直接返回
                    if (OtherUtil.isUpImageTask(requestCtx.getDisTask())) {
                        // An image-upload task takes the first group after the shuffle, with no
                        // person, and the rule id is written into the result here.
                        result.setMatchRuleId(ruleId);
                        result.setMatchGroupId(matchGroups.get(0));
                        result.setMatchPersonId(0);
                        result.setSuccess(true);
                        return result;
                    }
                    // 遍历用户组,进行人员匹配，只使用第一个人员插件
                    List<MatchRuleService> userMatchPlugins = allPlugins.get(MatchRulePluginTypeEnum.USER.getValue());
                    for (Long groupIdValue : matchGroups) {
                        long groupId = groupIdValue;
                        // The group id is written to the context so the person plugin can see
                        // which group it is choosing from.
                        requestCtx.setUsergroupId(groupId);
                        Iterator<MatchRuleService> iterator = userMatchPlugins.iterator();
                        // Only the first USER plugin runs for each group. If no USER plugin is
                        // configured, no group yields a person and the rule falls through.
                        if (iterator.hasNext()) {
                            MatchRuleService plugin = iterator.next();
                            result = plugin.match(taskId, result);
                            if (result.isSuccess()) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        // Reached when neither stage produced a person; the result is marked as failed whatever
        // its last state was.
        result.setSuccess(false);
        return result;
    }

    /**
     * Returns rule ids sorted by ascending priority value, so the smallest value comes first. For
     * example, priorities 3, 1 and 2 give the ids in the order of the rules with priority 1, 2, 3.
     */
    private List<Long> getRuleIdsOrderByPriority(Map<Long, CusDisrulePojo> rules) {
        // 规则按优先级排序 优先级值越小，表示优先级越高
        return rules.values().stream().sorted(new Comparator<CusDisrulePojo>() {
            @Override
            public int compare(CusDisrulePojo o1, CusDisrulePojo o2) {
                return o1.getPriority() - o2.getPriority();
            }
        }).map(CusDisrulePojo::getId).collect(Collectors.toList());
    }

    private void modifyWorkStatus(long sscid, DisRequestCtx requestCtx, MatchRuleResult result) {
        WorkLoadService workload = requestCtx.getWorkload();
        long groupId = result.getMatchGroupId(), personId = result.getMatchPersonId();
        //修改用户饱和度，机器人不修改
        if (!RobertUserGroupUtil.isRobort(sscid, groupId, personId)) {
            // The workload key is the person id and group id joined by an underscore; for example,
            // person 1001 in group 20 gives "1001_20".
            workload.modifyWorkStatus(personId + "_" + groupId);
        }
    }

    /**
     * Returns the enabled groups of the current rule that pass every group plugin, in the order
     * the rule configures them.
     */
    private List<Long> matchGroup(DisRequestCtx requestCtx, MatchRuleResult result, boolean isQuality) {
        // 获取当前规则下所有用户组
        List<Long> matchGroups = new ArrayList<>();
        List<Long> allGroups = getAllGroups4Rule(requestCtx);
        Map<String, List<MatchRuleService>> allPlugins;
        if (isQuality) {
            allPlugins = requestCtx.getAllQualityPlugins();
        } else {
            allPlugins = requestCtx.getAllAuditPlugins();
        }
        List<MatchRuleService> groupPlugins = allPlugins.get(MatchRulePluginTypeEnum.GROUP.getValue());
        for (Long groupIdValue : allGroups) {
            long groupId = groupIdValue;
            // For NOPASS_DIS, any group for which isRobort is true is left out before its plugins
            // run.
            if (requestCtx.getDisType() == DisTypeEnum.NOPASS_DIS) {
                // 不通过重新分配，不考虑机器人
                if (RobertUserGroupUtil.isRobort(requestCtx.getSscid(), groupId)) {
                    continue;
                }
            }
            // The group plugins read the task and group ids from the context, so the group id must
            // be set here before they are called.
            requestCtx.setUsergroupId(groupId);
            for (MatchRuleService plugin : groupPlugins) {
                result = plugin.match(requestCtx.getDisTaskId(), result);
                if (!result.isSuccess()) {
                    break;
                }
            }
            // A group is kept only if the last plugin call left the result successful; the first
            // failing plugin stops the checks for that group.
            if (result.isSuccess()) {
                matchGroups.add(groupId);
            }
        }
        return matchGroups;
    }

    /**
     * 获取当前规则下所有启用的用户组
     *
     * @param requestCtx
     * @return
     */
    private List<Long> getAllGroups4Rule(DisRequestCtx requestCtx) {
        // Reads the rule id that the caller stored in the context, so setCurrentRuleId must run
        // before this method is called.
        long ruleId = requestCtx.getCurrentRuleId();
        List<OrgSetUserGroupPojo> pojos = requestCtx.getRuleInfos().get(ruleId).getOrgSetUserGroupPojoList();
        // Disabled groups are dropped, and the configured order of the rest is kept.
        return pojos.stream().filter(OrgSetUserGroupPojo::isEnable)
                .map(OrgSetUserGroupPojo::getGroup).collect(Collectors.toList());
    }

    private void notifyWf(DisRequestCtx requestCtx, MatchRuleResult result) {
        // An image-upload task is reported as unsuccessful to the workflow service even when it
        // matched a group.
        boolean success = result.isSuccess() && !OtherUtil.isUpImageTask(requestCtx.getDisTask());
        DisTypeEnum disType = requestCtx.getDisType();
        PluginProxy<INotifyWfService> pluginProxy = requestCtx.getProxy().getNfPluginProxy();
        // When the context has no proxy, a proxy is built around the default implementation with
        // this extension-point name.
        if (pluginProxy == null) {
            INotifyWfService iNotifyWfService = new INotifyWfServiceImpl();
            pluginProxy = PluginProxy.create(iNotifyWfService, INotifyWfService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.notifyWfExt");
        }
        // The lambda returns null because its result is not used here.
        pluginProxy.callReplaceIfPresent(service -> {
            service.notifyWf(disType, requestCtx.getDisTask(), success);
            return null;
        });
    }

    /**
     * Unlike the other three steps, saving receives the raw match outcome, so a matched
     * image-upload task is saved as a success.
     */
    private void saveTask(DisRequestCtx requestCtx, MatchRuleResult result) {
        DisTypeEnum disType = requestCtx.getDisType();
        PluginProxy<ITaskSaveService> pluginProxy = requestCtx.getProxy().getSvPluginProxy();
        if (pluginProxy == null) {
            ITaskSaveService iTaskSaveService = new ITaskSaveServiceImpl();
            pluginProxy = PluginProxy.create(iTaskSaveService, ITaskSaveService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.saveTaskExt");
        }
        pluginProxy.callReplaceIfPresent(service -> {
            service.saveTask(disType, requestCtx.getDisTask(), result.isSuccess());
            return null;
        });
    }

    /**
     * The old-value map passed here is the one the transDyn methods stored earlier; the step also
     * gets the same success flag as notifyWf.
     */
    private void stateChange(DisRequestCtx requestCtx, MatchRuleResult result) {
        boolean success = result.isSuccess() && !OtherUtil.isUpImageTask(requestCtx.getDisTask());
        DisTypeEnum disType = requestCtx.getDisType();
        PluginProxy<IStateChangeService> pluginProxy = requestCtx.getProxy().getStPluginProxy();
        if (pluginProxy == null) {
            IStateChangeService iStateChangeService = new IStateChangeServiceImpl();
            pluginProxy = PluginProxy.create(iStateChangeService, IStateChangeService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.stateChangeExt");
        }
        pluginProxy.callReplaceIfPresent(service -> {
            service.stateChange(disType, requestCtx.getDisTask(),
                    success, requestCtx.getDisTaskOldValueMap());
            return null;
        });
    }

    /**
     * This is the last per-task step. It runs before distribute4Single throws on a mismatch, so it
     * also runs for failed tasks.
     */
    private void afterDisSingle(DisRequestCtx requestCtx, MatchRuleResult result) {
        boolean success = result.isSuccess() && !OtherUtil.isUpImageTask(requestCtx.getDisTask());
        DisTypeEnum disType = requestCtx.getDisType();
        PluginProxy<IAfterDisService> pluginProxy = requestCtx.getProxy().getAdPluginProxy();
        if (pluginProxy == null) {
            IAfterDisService iAfterDisService = new IAfterDisServiceImpl();
            pluginProxy = PluginProxy.create(iAfterDisService, IAfterDisService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.afterDisExt");
        }
        pluginProxy.callReplaceIfPresent(service -> {
            service.afterDisSingle(disType, requestCtx.getDisTask(), success);
            return null;
        });
    }

    /**
     * 随机打乱一个任务匹配到的多个用户组的顺序
     *
     * @param matchGroups
     */
    private void resortUserGroups(List<Long> matchGroups) {
        // Collections.shuffle reorders the caller's list in place.
        Collections.shuffle(matchGroups);
    }
}
