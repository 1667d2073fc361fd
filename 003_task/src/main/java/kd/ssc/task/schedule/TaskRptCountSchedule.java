/*
 * Scheduled job that runs four report count services one after another on each trigger, ignoring
 * the request context and parameters.
 */
package kd.ssc.task.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.task.service.rpt.TaskCountService;
import kd.ssc.task.service.rpt.impl.TaskChartCountServiceImpl;
import kd.ssc.task.service.rpt.impl.TaskCountServiceImpl;
import kd.ssc.task.service.rpt.impl.TaskQualityStatisticsServiceImpl;
import kd.ssc.task.service.rpt.impl.TaskTableCountServiceImpl;

/**
 * 报表预计算定时任务：依次执行各报表统计服务
 */
public class TaskRptCountSchedule extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The array order sets the run order, and a new instance of each service is made per run.
        TaskCountService[] services = {new TaskCountServiceImpl(), new TaskTableCountServiceImpl(),
            new TaskChartCountServiceImpl(), new TaskQualityStatisticsServiceImpl()};
        // The calls run in sequence on one thread, so an exception from one service ends the loop
        // and the services after it in the array are skipped for that run.
        for (TaskCountService service : services) {
            service.countTask();
        }
    }
}
