package kd.ssc.task.face;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Workflow operations exposed to task handling.
 */
public interface TaskFacade {

    /**
     * 获取执行任务的URL
     * @param jobId 流程实例Id
     * @param handlerId 单据处理人员
     * @param all 是否为共享任务
     * @return 任务处理的URL地址
     */
    String getEmbedViewUrl(String jobId, String handlerId, boolean all);

    /**
     * 审批
     * @param assignmentId 审批节点的任务ID
     * @param userName 审批人
     * @param flag 审批结果 true-同意 false-驳回
     * @param msg 审批意见
     * @return 审批结果
     * @throws Exception
     */
    boolean approve(long assignmentId, String userName, boolean flag, String msg, DynamicObject data, int type, String tips, boolean ignoreCheck, IFormView iFormView) throws Exception;

    /**
     * This overload with paramMap defaults to false without doing anything, so implementations
     * must override it to approve.
     */
    default boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor, IFormView subView, Map<String,Object> paramMap) throws Exception{
       return false;
    }

    /**
     * 新智能组件专用接口
     * @throws RemoteException
     */
    boolean embedApprove(long assignmentId, String userName, boolean flag, String msg, DynamicObject data, int type, String tips, boolean ignoreCheck, IFormView iFormView) throws RemoteException;

    /**
     * 结束
     * @param userName 处理人
     * @param billId 单据ID
     * @param msg 完结消息
     * @return true-处理成功 false-处理失败
     */
    boolean workDone(String userName, BigInteger billId, String msg);

    /**
     * 流程回退-退回上一节点
     * @param billId 单据ID
     * @param userName 处理人
     * @param msg 回退描述
     * @return true-处理成功 false-处理失败
     */
    boolean flowBack(BigInteger billId, String userName, String msg, int billDataId, int loginUserId);

    /**
     * 流程终止
     * @param billId 单据ID
     * @param userName 处理人
     * @param msg 终止描述信息
     * @return true-处理成功 false-处理失败
     */
    boolean discard(BigInteger billId, String userName, String msg);

    /**
     * 暂停当前的流程实例
     * @param jobId 流程作业Id
     * @param assignId 任务Id
     * @param userName 处理人
     * @param customData 自定义信息
     * @return  是否成功
     */
    boolean pause(BigInteger jobId, String assignId, String userName, String customData);
    /**
     * 获取审批意见
     * @param taskId 节点任务ID
     */
    String getApprovalOpinion(String taskId, String userName, long assignId) throws Exception;

    /**
	 * @param jobMap 上下文参数
     */
    Map getAttachment(Map<String, Object> jobMap);
    
    /**
     * 同步外部系统附件信息
     */
    void synAttachmentToExternal(String billId,long imageId,String sscId,Map<String, Object> attachData);

    /**
     * 修改节点处理人
     * @throws Exception
     */
    void updateAssignmentPerformer(Long assignmentId, String userName,long orgID) throws Exception;

    /**
     * 工作流实例URL
     */
    String getEmbedWFUrl(Long jobId, boolean domain);
}
