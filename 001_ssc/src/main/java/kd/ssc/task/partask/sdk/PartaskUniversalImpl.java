/*
 * Answers the three parallel-task status queries of IPartaskUniversal by passing each task id
 * unchanged to the matching static method of PartaskUniversalUtil; only isStartInProcessing
 * declares a checked Exception, which passes straight through.
 */
package kd.ssc.task.partask.sdk;

import kd.sdk.fi.ssc.util.task.IPartaskUniversal;
import kd.ssc.task.partask.util.PartaskUniversalUtil;

public class PartaskUniversalImpl implements IPartaskUniversal {
    @Override
    public boolean isStartInProcessing(long taskid) throws Exception {

        return PartaskUniversalUtil.isStartInProcessing(taskid);
    }

    @Override
    public boolean isParTaskOnProcessing(long taskid) {
        return PartaskUniversalUtil.isParTaskOnProcessing(taskid);
    }

    @Override
    public boolean isParTaskCompleted(long taskid) {
        return PartaskUniversalUtil.isParTaskCompleted(taskid);
    }
}
