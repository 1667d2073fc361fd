package kd.ssc.task.service.distask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dis.RobortRepulseRule;
import kd.ssc.task.dis.WorkerStatusPojo;

/**
 *  工作量预计算 service.  基于region
 */
@SuppressWarnings("unused")
public interface WorkLoadService {

    /**
     * 预加载，工作量，job中使用
     */
    void prepareData();

    /**
     * 加载当前设置的异常规则，job中使用，
     * 每次对群组任务分配之前，进行设置
     * @param robortRepulseRule 异常规则引擎
     */
    void setRobortRepulseRule(RobortRepulseRule robortRepulseRule);

    /**
     * 删除人员
     *
     * @param groupId 群组id
     * @param task    当前削减的任务
     */
    default void deletePerson(Long groupId, DynamicObject task){

    };

    /**
     * 删除人员，返回打回重审
     * @param groupId groupId
     * @param task     相关任务
     */
    default Set<Long> deletePerson4Return(Long groupId, DynamicObject task){
        // By default no one is sent back for re-review.
        return Collections.emptySet();
    }

    /**
     * 删除申请人
     *
     * @param groupId 群组id
     * @param applier 申请人id
     */
    default void deleteApplier(Long groupId, Long applier){

    }

	/**
	 * 删除qtask的源人员
	 *
	 * @param groupId 群组id
	 * @param qTaskSourcePerson 源人员id
	 */
	default WorkerStatusPojo deleteQTaskSPerson(Long groupId, Long qTaskSourcePerson){
	    // The default keeps no source person, so callers must handle null.
	    return null;
	}

    /**
     * 是否包括该人员
     *
     * @param personKey 申请人
     * @param groupId   群组id
     * @return 结果
     */
    boolean isPresent(String personKey, String groupId);

	/**
	 *  预加载流程节点-处理人信息等，基于region版本
	 * @param tasks 流程任务
	 */
	default void prepareWorkflowPersons(DynamicObject[] tasks){
	}

    /**
     * 获取符合条件的人员
     *
     * @param personKey 申请人或者qtask的源人员
     * @param groupId   群组id
     * @return 人员
     */
    long getMatchPerson(Long groupId, String personKey);

    /**
     * 添加人员
     * @param groupId 群组id
     */
    default void addPerson(Long groupId){

    }

	/**
	 * 添加qtask的源人员
	 * @param groupId 群组id
	 * @param qTaskSourcePerson 源人员
	 */
	default void addQTaskSPerson(Long groupId, WorkerStatusPojo qTaskSourcePerson){

	}

    /**
     * 修改人员的繁忙状态
     *
     * @param adminId 人员id
     */
    void modifyWorkStatus(String adminId);

	/**
	 * 预加载群组类别，如果有，基于region版本
	 * @param tasks 需要加载的任务
	 */
	default void prepareGroupData(DynamicObject[] tasks){
    }

    /**
     * 是否打印return的节点log(分组里属性人员信息)
     * @param isWork 是否打印
     */
    void setPrintLog(boolean isWork);


    /**
     * 预加载参数外部设置，需要实现初始化
     * @return 预加载参数
     */
    default Map<Long, List<WorkerStatusPojo>> getGroupPersonMap(){
        // The default returns a new empty map on each call, so writes to it are not kept.
        return new HashMap<>(8);
    }

}
