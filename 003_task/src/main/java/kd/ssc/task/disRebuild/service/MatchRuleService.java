/*
 * Contract for distribution match plugins; its default methods report failure and keep no request
 * context.
 */
package kd.ssc.task.disRebuild.service;

import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * 匹配规则属性接口,分配插件都得有这2个属性
 *
 */
public interface MatchRuleService {
    /**
     * By default this marks the given result unsuccessful and returns that same object, ignoring
     * taskId.
     */
    default MatchRuleResult match(long taskId, MatchRuleResult matchRuleResult){
        matchRuleResult.setSuccess(false);
        return matchRuleResult;
    }

    /**
     * 获取请求容器
     * @return
     */
    default DisRequestCtx getRequestCtx(){
        return null;
    }

    /**
     * 设置请求容器
     * @param ctx
     */
    default void setRequestCtx(DisRequestCtx ctx) {
    }

}
