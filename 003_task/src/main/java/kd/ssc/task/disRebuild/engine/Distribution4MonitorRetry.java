/*
 * Retries one task through the full exception, timing and lock wrapper chain. It returns true when
 * no exception occurred, and false after any exception has been saved for monitoring.
 */
package kd.ssc.task.disRebuild.engine;

import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * description:监控重试单体分配引擎
 */
public class Distribution4MonitorRetry {

    public static boolean distribute4Single(DisRequestCtx ctx, long taskId) {
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        return distribution.distribute4Single(ctx, taskId);
    }
}
