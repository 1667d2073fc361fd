/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled job: the host calls execute with the request context and the job's parameters. */
public abstract class AbstractTask {
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void stop() throws KDException {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        stubhost.Effects.record("progress", "task", getClass().getName(), "percent", percent, "desc", desc);
    }
}
