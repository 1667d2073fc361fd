package kd.ssc.task.schedule;

/**
 * 核定金额数据接口：由定时任务调用，按上次记录的时间起批量生成已完成任务的核定金额记录。
 */
public interface IHandleReductionAccount {

    /**
     * 批量生成核定金额数据。
     */
    void saveReductionAccountBatch();
}
