/*
 * Wraps a CoreDistribution so that one task is distributed by at most one call at a time, using a
 * mutex cache keyed by task id. distribute4Single stores the task id on the context and rejects
 * tasks whose state shows they are already being handled. It then takes the mutex, delegates to
 * the inner distribution and releases the mutex in a finally block. A rejection at either check
 * throws a KDException with the SYNCHRONIZEDERROR code.
 */
package kd.ssc.task.disRebuild.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.helper.MutexCacheHelper;

/**
 * description:分配包装器
 */
public class CoreDistributionSyncWrapper extends CoreDistribution {

    /**
     * Inner distribution that does the real work; the no-argument constructor creates a plain one,
     * and the setter can replace it.
     */
    private CoreDistribution distribution;

    public CoreDistributionSyncWrapper() {
        distribution = new CoreDistribution();
    }

    public CoreDistributionSyncWrapper(CoreDistribution distribution) {
        this.distribution = distribution;
    }

    @Override
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        // The id is stored on the context before the task is read from it, and the same context is
        // passed to the inner distribution.
        requestCtx.setDisTaskId(taskId);
        DynamicObject task = requestCtx.getDisTask();
        if (taskInDeal(task, requestCtx.getDisType())) {
            throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(), getStateError(taskId)));
        }
        boolean locked = getLock(taskId);
        if (!locked) {
            throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(), getSyncError(taskId)));
        }
        boolean result;
        try {
            // 核心代码
            result = this.distribution.distribute4Single(requestCtx, taskId);
        } finally {
            // Releasing in finally means an exception from the inner distribution cannot leave the
            // task id in the cache, which would make every later call fail with the sync error.
            releaseLock(taskId);
        }
        // Returns the result of the inner distribution.
        return result;
    }

    private boolean taskInDeal(DynamicObject task, DisTypeEnum disType) {
        // NOPASS_DIS skips the state check, so a task in TO_BE_AUDIT is still accepted for that
        // type.
        if (disType == DisTypeEnum.NOPASS_DIS) {
            return false;
        }
        String taskState = task.getString("state");
        return TaskStateEnum.TO_BE_AUDIT.getValue().equals(taskState) ||
                TaskStateEnum.CHECKING.getValue().equals(taskState);
    }

    private String getStateError(long taskId) {
        return String.format(ResManager.loadKDString("任务已经被分配，任务id：%s",
                "CoreDistributionSyncWrapper_0", "ssc-task-formplugin"), taskId);
    }

    private String getSyncError(long taskId) {
        return String.format(ResManager.loadKDString("任务正在被分配，任务id：%s",
                "CoreDistributionSyncWrapper_1", "ssc-task-formplugin"), taskId);
    }

    private String getBizError(long taskId) {
        return String.format(ResManager.loadKDString("任务分配异常，任务id：%s",
                "CoreDistributionSyncWrapper_2", "ssc-task-formplugin"), taskId);
    }

    /**
     * The check and the put happen together under a monitor shared by all wrapper instances,
     * since every engine builds a new wrapper per call.
     */
    private synchronized boolean getLock(long taskId) {
        synchronized (CoreDistributionSyncWrapper.class) {
            // A present entry means another call holds the task, so false is returned and the
            // caller throws.
            if (MutexCacheHelper.containsMutexCache4Dist(taskId)) {
                return false;
            }
            MutexCacheHelper.putMutexCache4Dist(taskId);
            return true;
        }
    }

    private void releaseLock(long taskId) {
        MutexCacheHelper.removeMutexCache4Dist(taskId);
    }

    public CoreDistribution getDistribution() {
        return distribution;
    }

    public void setDistribution(CoreDistribution distribution) {
        this.distribution = distribution;
    }
}
