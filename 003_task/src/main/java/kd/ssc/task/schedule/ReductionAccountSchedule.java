/*
 * Scheduled job that ignores its request context and parameters and passes each run to a handler's
 * batch save.
 */
package kd.ssc.task.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 核定金额定时任务：批量生成核定金额数据
 */
public class ReductionAccountSchedule extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // A new handler is created on every run.
        IHandleReductionAccount handler = new HandleReductionAccountImpl();
        handler.saveReductionAccountBatch();
    }
}
