package kd.ssc.task.partask.service;

import kd.bos.exception.KDException;
import kd.ssc.task.partask.enums.FlowInstEnum;

/**
 * Creates and reads parallel task flow instances; an instance is stored in task_partaskinst.
 */
public interface ParTaskFlowInstService {

	/**
	 * 功    能:更新实例状态
	 * @param instId 实例ID
	 * @param flowInstEnum 实例执行结果
	 * @return void
	 * @throws
	 */
	void updateInstStatus(long instId, FlowInstEnum flowInstEnum);

	/**
	 * 功    能:开始并行任务，创建实例
	 * @param sscid 共享中心ID
	 * @param billtype 任务类型
	 * @param billId 业务单据ID
	 * @param flowCode 定义的流程ID
	 * @param workFlowId 微流程工作流ID
	 * @return java.lang.Long 实例ID
	 * @throws
	 */
	Long CreateParTaskIns(Long sscid, Long billtype, String billId, Long flowCode, Long workFlowId);

	/**
	 * 功    能:查询实例
	 * @param sscid 共享中心ID
	 * @param billtype 任务类型
	 * @param billId 业务单据ID
	 * @return java.lang.Long 实例ID
	 * @throws
	 */
	Long findParTaskIns(String sscid, Long billtype, String billId);

	/**
	 * 功    能:任务实例是否归档(实例为执行失败或者被驳回),归档返回true，否则false
	 * @param insId 实例Id
	 * @return true 实例归档、 false 实例未归档
	 * @throws
	 */
	boolean isParTaskInsFiled(Long insId);

	/**
	 * 功    能:由实例获取公用流程id
	 * @param insId 实例Id
	 * @return 公用的流程Id
	 * @throws kdexception
	 */
	Long getFlowIdWithInsId(Long insId) throws KDException;
}
