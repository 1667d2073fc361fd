/*
 * Scheduled task that runs a full data compensation pass through DataCompensateServiceImpl each
 * time it fires.
 */
package kd.ssc.exception.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.exception.service.CompensateService;
import kd.ssc.exception.service.impl.DataCompensateServiceImpl;

public class DataCompensateSchedule extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A new service instance per run, so nothing is kept between runs.
        CompensateService compensateService = new DataCompensateServiceImpl();
        compensateService.compensate();
    }
}
