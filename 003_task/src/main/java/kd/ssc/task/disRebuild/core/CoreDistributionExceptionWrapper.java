/*
 * Wraps another CoreDistribution and hands each single-task call to it, so that no exception
 * escapes to the caller. When the inner call throws, the failure is saved through DisExceptionUtil
 * under the distribution task id and type held by the request context. The caller then gets a
 * neutral result: false from distribute4Single, or an empty map from singleDis4Group.
 */
package kd.ssc.task.disRebuild.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.DisExceptionUtil;

/**
 * description:异常包装器
 */
public class CoreDistributionExceptionWrapper extends CoreDistribution {

    private static final Log log = LogFactory.getLog(CoreDistributionExceptionWrapper.class);

    /**
     * The distribution that does the real work; the no-arg constructor fills it with a plain
     * CoreDistribution.
     */
    private CoreDistribution distribution;

    public CoreDistributionExceptionWrapper() {
        distribution = new CoreDistribution();
    }

    public CoreDistributionExceptionWrapper(CoreDistribution distribution) {
        this.distribution = distribution;
    }

    @Override
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        boolean result = false;
        try {
            result = this.distribution.distribute4Single(requestCtx, taskId);
        } catch (Exception e) {
            // The exception is recorded and not rethrown, so result keeps its initial false and
            // callers read the failure as a non-match.
            DisExceptionUtil.saveMonitorException(requestCtx.getDisTaskId(), requestCtx.getDisType(), e);
        }
        return result;
    }

    @Override
    public Map<Long, Set<Long>> singleDis4Group(DisRequestCtx requestCtx, long taskId, List<Long> errRuleDyns) {
        // Starts as an empty map, so a failed call returns an empty map rather than null.
        Map<Long, Set<Long>> result = new HashMap<>();
        try {
            result = this.distribution.singleDis4Group(requestCtx, taskId, errRuleDyns);
        } catch (Exception e) {
            DisExceptionUtil.saveMonitorException(requestCtx.getDisTaskId(), requestCtx.getDisType(), e);
        }
        return result;
    }

    public CoreDistribution getDistribution() {
        return distribution;
    }

    public void setDistribution(CoreDistribution distribution) {
        this.distribution = distribution;
    }
}
