package kd.ssc.task.workcalendar;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * Contract for computing, fetching and classifying task remaining and completed work time.
 * Quality-check tasks are calculated separately from all other tasks.
 */
public interface RemainingTimeCalculate {
    /**
     * 按过滤条件计算任务剩余时间
     *
     * @param filters 任务过滤条件
     */
    void calRemainingTimeWithQFilter(List<QFilter> filters);
    
    /**
     * 计算任务已完成作业时间
     *
     * @param list 任务ID列表
     */
    void calCompletedTime(List<Long> list);
    
    /**
     * 批量获取任务剩余时间
     *
     * @param list 任务ID列表
     * @return ID:剩余时间信息
     */
    Map<Long, RemainingTimeInfo> getRemainingTime(List<Long> list);
    
    /**
     * 根据过滤条件统计各类超期任务
     *
     * @param qFilters 任务过滤条件
     * @return key：超期类型
     */
    Map<String, List<Long>> countExpiredJob(List<QFilter> qFilters);
    
    /**
     * 根据过滤条件统计超期任务
     *
     * @param filter 过滤条件
     */
    List<Long> countExpiredJob(List<QFilter> filter, String list);
    
    /**
     * 计算非质检任务的剩余时长
     *
     * @param list 任务ID
     */
    void calRemainingTime(List<Long> list);
    
    /**
     * 质检任务剩余时间计算
     *
     * @param list 任务ID
     */
    void calRemainTimeOfQuaCheckTask(List<Long> list);
}
