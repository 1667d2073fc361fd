package kd.ssc.task.service.wf;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 单据执行时间统计服务
 */
public interface TaskWfTimeService {

    /**
     * 单据执行时间统计
     * 从任务处理历史和任务工作流关系两个数据表中统计单据在每个环节处理的时间
     * 
     * map里可传入参数 date 统计日期，未传入时取当前日期
     */
    void statisticsWfTime(Map<String,Date> map);

    /**
     * 按节点查询共享财务云时长统计表
     * @param begin 开始日期
     * @param end 结束日期
     * @return 按节点汇总的统计结果
     */
    List<Map<String,Object>> getStaticsByNode(Date begin, Date end);
    /**
     * 按人员查询共享财务云时长统计表
     * @param begin 开始日期
     * @param end 结束日期
     * @return 按人员汇总的统计结果
     */
    List<Map<String,Object>> getStaticsByUser(Date begin, Date end);
}
