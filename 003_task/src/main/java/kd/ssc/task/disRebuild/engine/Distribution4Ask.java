/*
 * Distributes a caller-chosen list of tasks in order until taskNum of them succeed. It returns the
 * ids that succeeded and then runs the batch post-processing once over their task objects.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * description:指定用户任务分配，特殊用户规则引擎
 */
public class Distribution4Ask {

    private static final Log log = LogFactory.getLog(Distribution4Ask.class);

    public static List<Long> distribute4GivenUser(DisRequestCtx ctx, List<Long> taskIds, int taskNum) {
        List<Long> result = new ArrayList<>();
        boolean matched = false;
        List<DynamicObject> disTaskList = new ArrayList<>(16);
        // The wrappers nest exception outermost, then timing, then the lock. The sync wrapper
        // either throws or returns true and the outer wrapper turns any throw into false, so
        // matched is true exactly when no exception occurred.
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        for (long taskId : taskIds) {
            // Checked before each attempt: with taskNum 2 and ids [a, b, c] where a and b succeed,
            // c is never tried. With taskNum 0 or less, nothing is tried.
            if (result.size() >= taskNum) {
                break;
            }
            matched = distribution.distribute4Single(ctx, taskId);
            if (matched) {
                // Taken right after this task's call, before the shared ctx is reused for the next
                // id.
                disTaskList.add(ctx.getDisTask());
                result.add(taskId);
            }
        }
        // 统一进行分配后处理
        OtherUtil.afterDisBatch(ctx.getDisType(), disTaskList);
        // afterDisBatch has already run even when no task matched, in which case it got an empty
        // list.
        return result;
    }
}
