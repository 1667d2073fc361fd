package kd.ssc.task.disRebuild.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * description: 重新分配和任务退回重新分配的规则匹配引擎
 */
public class Distribution4Redist {

    /**
     * Sets the rectification flag on ctx before matching. Only the exception wrapper is used here,
     * around a plain CoreDistribution, so there is no state check, lock or timing. A failure
     * returns an empty map.
     */
    public static Map<Long, Set<Long>> matchAllRule4Single(DisRequestCtx ctx, long taskId, boolean isRectification, List<Long> errRuleDyns) {
        ctx.setRectification(isRectification);
        CoreDistribution distribution = new CoreDistributionExceptionWrapper();
        return distribution.singleDis4Group(ctx, taskId, errRuleDyns);
    }

    /**
     * Uses the full wrapper chain, so the task is state-checked and locked. The call returns false
     * only when an exception was caught.
     */
    public static boolean distribute4Single(DisRequestCtx ctx, long taskId) {
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        return distribution.distribute4Single(ctx, taskId);
    }
}
