package kd.ssc.task.service.overdue;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * Contract for working out remaining time and overdue state per task; callers receive a map keyed
 * by task ID.
 */
public interface IRemainingTimeService {

    /**
     * 计算剩余时间与超期状态
     * @param taskData 任务视图。参见Alg定义
     * @param isQuality 是否质检任务
     * @param callSource 调用来源
     * @return 任务剩余时间信息：key-任务ID；value-剩余时间信息
     */
    Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData, boolean isQuality, String callSource,
        Map<String, Object> paramMap);

}
