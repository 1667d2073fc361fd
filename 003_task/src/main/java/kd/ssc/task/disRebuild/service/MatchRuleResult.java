package kd.ssc.task.disRebuild.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * 分配插件执行状态和结果明细
 *
 */
public interface MatchRuleResult {
    /**
     * 获取是否执行成功
     *
     * @return
     */
    boolean isSuccess();

    /**
     * 获取任务id
     *
     * @return
     */
    long getTaskId();

    /**
     * 匹配到的分配规则id
     *
     * @return
     */
    long getMatchRuleId();

    /**
     * 派单组id
     *
     * @return
     */
    long getMatchGroupId();

    /**
     * 匹配人id
     *
     * @return
     */
    long getMatchPersonId();

    /**
     * 分配类型
     *
     * @return
     */
    DisTypeEnum getDisType();

    /**
     * 操作结果和报错消息
     *
     * @return
     */
    String getMessage();

    /**
     * 插件执行详情
     *
     * @return
     */
    JSONObject getDetail();

    /**
     * 将对象转化为JSON字符串
     *
     * @return
     */
    String jsonFormat();


    /**
     * Every rule id that matched, mapped to the group ids matched under that rule. A single match
     * is reported through getMatchRuleId and getMatchGroupId.
     */
    Map<Long, List<Long>> getMatchedRuleAndGroups();

    /**
     * 设置成功或失败
     *
     * @param success
     */
    void setSuccess(boolean success);

    /**
     * 设置任务id
     *
     * @param taskId
     */
    void setTaskId(long taskId);

    /**
     * 设置匹配规则id
     *
     * @param matchRuleId
     */
    void setMatchRuleId(long matchRuleId);

    /**
     * 设置匹配规则组id
     *
     * @param matchGroupId 匹配到的组id
     */
    void setMatchGroupId(long matchGroupId);

    /**
     * 设置匹配的人员id
     *
     * @param matchPersonId
     */
    void setMatchPersonId(long matchPersonId);

    /**
     * 设置匹配类型
     *
     * @param disType
     */
    void setDisType(DisTypeEnum disType);

    /**
     * 设置消息
     *
     * @param message
     */
    void setMessage(String message);

    /**
     * 设置数据详情
     *
     * @param detail
     */
    void setDetail(JSONObject detail);

    /**
     * Sets the rule-to-groups map returned by getMatchedRuleAndGroups.
     */
    void setMatchedRuleAndGroups(Map<Long, List<Long>> matchedRuleAndGroups);

    /**
     * 保存结果
     *
     * @return
     */
    long save();
}
