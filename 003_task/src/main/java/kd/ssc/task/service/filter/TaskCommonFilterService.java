package kd.ssc.task.service.filter;

import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 通用筛选条件-服务类
 */
public interface TaskCommonFilterService {

    /**
     * 任务审核诊断
     */
    default void invokeAudit(CommonFilterDTO commonFilterDTO){
    }

    /**
     * 智能质检
     */
    default void invokeQuality(CommonFilterDTO commonFilterDTO){
    }

    /**
     * 任务审核管理
     */
    default void invokeAuditAdmin(CommonFilterDTO commonFilterDTO){
    }

    /**
     * 智能质检管理
     */
    default void invokeQualityAdmin(CommonFilterDTO commonFilterDTO){
    }

    /**
     * 智能质检管理(质检结果管理) -  此列表专供质检结果管理使用
     */
    default void invokeQualityList(CommonFilterDTO commonFilterDTO){
    }
}
