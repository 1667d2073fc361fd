/*
 * Carries a context and a task id list into a separate thread, along with an ssc id that run does
 * not read. On run, the list is handed in one call to distribute on the same exception, timing and
 * lock wrapper chain that the other engines build. None of the three wrapper classes overrides
 * distribute, so the call goes to the method the outer wrapper inherits from CoreDistribution.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.List;

import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * description:需要根据ssc主键分组之后走的线程任务
 */
public class Distribution4DifferentSSC implements Runnable{

    private long sscid;

    private DisRequestCtx requestCtx;

    private List<Long> taskIdList;

    /**
     * With this constructor, requestCtx and taskIdList stay null until the setters are called, and
     * they must be set before run.
     */
    public Distribution4DifferentSSC() {}

    public Distribution4DifferentSSC(long sscid, DisRequestCtx requestCtx, List<Long> taskIdList) {
        this.sscid = sscid;
        this.requestCtx = requestCtx;
        this.taskIdList = taskIdList;
    }

    @Override
    public void run() {
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        distribution.distribute(requestCtx, taskIdList);
    }

    public long getSscid() {
        return sscid;
    }

    public void setSscid(long sscid) {
        this.sscid = sscid;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public void setTaskIdList(List<Long> taskIdList) {
        this.taskIdList = taskIdList;
    }

    public DisRequestCtx getRequestCtx() {
        return requestCtx;
    }

    public void setRequestCtx(DisRequestCtx requestCtx) {
        this.requestCtx = requestCtx;
    }
}
