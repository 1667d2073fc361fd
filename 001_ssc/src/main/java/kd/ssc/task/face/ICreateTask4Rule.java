package kd.ssc.task.face;

/**
 * 该接口提供给外部系统使用，用来在智能会计平台中生成任务
 */
public interface ICreateTask4Rule {

    /**
     * 为指定的单据生成一个任务
     * @param sscId 核算中心
     * @param billTypeId 单据类型
     * @param billId 单据ID
     * @param workFlowId 工作流ID
     * @param billNumber 单据编号
     * @param taskName 任务名称
     * @param creator 创建人
     * @return 任务ID
     */
    long createTask(long sscId, long billTypeId, String billId, long workFlowId, String billNumber, String taskName, long creator);
}
