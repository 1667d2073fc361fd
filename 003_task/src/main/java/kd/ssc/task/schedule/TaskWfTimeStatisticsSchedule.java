/*
 * Scheduled job that runs the workflow duration statistics once through
 * TaskWfTimeServiceImpl.statisticsWfTime with a null argument, and logs its start and elapsed
 * wall-clock milliseconds.
 */
package kd.ssc.task.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.task.service.wf.TaskWfTimeService;
import kd.ssc.task.service.wf.impl.TaskWfTimeServiceImpl;

/**
 * 工作流耗时统计
 */
public class TaskWfTimeStatisticsSchedule extends AbstractTask {
    private static final Log log = LogFactory.getLog(TaskWfTimeStatisticsSchedule.class);

    /**
     * 耗时统计定时任务
     * @param requestContext        the request context
     * @param params                the params
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.info("统计共享时长定时任务开始执行");
        // Elapsed time covers only the statistics call. If that call throws, the completion log
        // line is never written.
        long start = System.currentTimeMillis();
        TaskWfTimeService wfTimeService = new TaskWfTimeServiceImpl();
        wfTimeService.statisticsWfTime(null);
        long end = System.currentTimeMillis();
        log.info("统计共享时长定时任务执行完成, 总耗时：{}ms", end - start);
    }
}
