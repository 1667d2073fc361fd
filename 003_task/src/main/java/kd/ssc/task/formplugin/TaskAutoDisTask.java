/*
 * Deprecated scheduled task whose execute does nothing, so running it has no effect.
 */
package kd.ssc.task.formplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

@Deprecated
public class TaskAutoDisTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
	}
}
