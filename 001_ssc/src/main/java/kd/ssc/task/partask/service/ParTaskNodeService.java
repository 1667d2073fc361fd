package kd.ssc.task.partask.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.FlowInstEnum;

/**
 * Creates and completes the child nodes of a parallel task instance and finds the nodes that run
 * next.
 */
public interface ParTaskNodeService {

    /**
     * 功    能:创建并行任务的子节点
     * @param sscId 共享中心ID
     * @param billTypeId 任务类型ID
     * @param billId 工单实体ID
     * @param nodeDefId 入口定义中该子节点的ID
     * @param flowCode 定义的流程ID
     * @param instid 并行任务流程实例ID（并行任务ID）
     * @param taskId 子节点的任务ID
     * @return 子节点的节点ID
     * @throws 
     */
    long createNewNode(long sscId, long billTypeId, String billId, String nodeDefId, 
                       long flowCode, long instid, long taskId, String billNo) throws Exception;

    /**
     * 功    能:子节点任务完成 更新节点信息以及后续表格记录
     * @param taskId 子节点的任务ID
     * @return void
     * @throws 
     */
    void updateTableAfterNodeTaskComplete(long taskId);

    /**
     * 功    能:并行任务流程完成
     * @param instid 并行任务流程实例ID（并行任务ID）
     * @param flowInstEnum 结束主任务流程的原因
     * @return void
     * @throws 
     */
    void flowInstFinish(long instid, FlowInstEnum flowInstEnum);

    /**
     * 功    能:判断是否所有节点都已完成
     * @param instid 并行任务流程实例ID
     * @param taskId 子节点的任务ID
     * @return boolean
     * @throws 
     */
    boolean isAllNodeComplete(long instid, long taskId) throws Exception;

    /**
     * 功    能:判断当前节点是否为末尾节点
     * @param instid 并行任务流程实例ID
     * @param taskId 子节点的任务ID
     * @return boolean
     * @throws java.lang.Exception
     */
    boolean isLastNode(long instid, long taskId) throws Exception;

    /**
     * 功    能:判断是否存在【即将执行】的节点
     * @param instid
     * @param nodeDefId
     * @return boolean
     * @throws
     */
    boolean isNextNodeExists(long instid, String nodeDefId);

    /**
     * 功    能:创建子节点任务失败时，更新节点信息及后续表格记录
     * @param taskId 失败的任务ID
     * @param msg 失败的原因
     * @return void
     * @throws 
     */
    void updateTableAfterCreateParTaskFailed(long taskId, String msg);

    /**
     * 功    能:由子节点的任务ID获取并行任务流程实例ID
     * @param taskId
     * @return java.lang.Long
     * @throws
     */
    long getInstIdByTaskId(long taskId);

    /**
     * 功    能:获取【即将执行】的下一个节点（消息列表）
     * @param instId
     * @param defId
     * @return java.util.List<kd.ssc.task.partask.ParTaskMessage>
     * @throws 
     */
    List<ParTaskMessage> getNextNodeMsg(long instId, long defId);

    /**
     * 功    能:由自定义节点ID获取任务类型ID
     * @param nodeDefId
     * @return long
     * @throws 
     */
    long getTaskTypeIdFromNodeDefId(String nodeDefId);

    /**
     * 功    能:节点完成时，更新实体节点的信息
     * @param nodeInfo 即将更新的节点实体对象
     * @param taskInfo 本节点的任务实体对象
     * @param auditState 节点任务的审核结果
     * @throws 
     */
    DynamicObject updateNodeInfo(DynamicObject nodeInfo, DynamicObject taskInfo, AuditStateEnum auditState);

    /**
     * 功    能:后台子节点审核后，更新关联的任务Id
     * @param nodeId
     * @param taskId
     * @return void
     * @throws 
     */
    void updateNodeTaskIdAfterApproval(Long nodeId, Long taskId);
}
