/*
 * Times each single-task distribution made by the wrapped CoreDistribution and logs the elapsed
 * milliseconds with the task id. Only distribute4Single is overridden here.
 */
package kd.ssc.task.disRebuild.core;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * description:监控信息包装器
 */
public class CoreDistributionMetricWrapper extends CoreDistribution {

    private static final Log log = LogFactory.getLog(CoreDistributionMetricWrapper.class);

    private CoreDistribution distribution;

    public CoreDistributionMetricWrapper() {
        distribution = new CoreDistribution();
    }

    public CoreDistributionMetricWrapper(CoreDistribution distribution) {
        this.distribution = distribution;
    }

    @Override
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        long begin = System.currentTimeMillis();
        boolean result = false;
        try {
            result = this.distribution.distribute4Single(requestCtx, taskId);
        } finally {
            long end = System.currentTimeMillis();
            log.info("任务：" + taskId + " 分配时间（ms）：" + (end - begin));
        }
        return result;
    }
}
