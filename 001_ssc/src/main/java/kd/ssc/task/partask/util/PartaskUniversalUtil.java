/*
 * Answers questions about a task's place in a multi-level task flow by reading the task_task,
 * task_taskhistory, task_partaskinstnode and task_partaskinst entities through QueryServiceHelper.
 * isStartInProcessing first calls isParTaskOnProcessing and only then resolves the flow's start
 * task types through getStartTaskTypesInProcessing. That method walks from instance node to
 * instance to flow definition, and then maps each start node to a task type id. Each lookup that
 * finds no record throws a KDException with code "-1" and the task id in its message.
 */
package kd.ssc.task.partask.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

public class PartaskUniversalUtil {

	/**
	 * 任务id，判断该任务的任务类型是否为运行中多级任务起始节点的任务类型之一 true 为是
	 *
	 * @param taskId
	 * @return
	 * @throws Exception
	 */
	public static boolean isStartInProcessing(long taskId) throws Exception {
		//先判断是否是多级任务，再判断是否是起始节点
		if (!isParTaskOnProcessing(taskId)) {
			// Stops before any instance lookup, because getStartTaskTypesInProcessing throws for a
			// task that has no instance node.
			return false;
		}
		DynamicObject taskType = QueryServiceHelper.queryOne("task_task",
				"id,tasktypeid",
				new QFilter("id","=",taskId).toArray());
		// isParTaskOnProcessing has already thrown for a missing task, so this mainly catches a
		// task without a task type.
		if (taskType == null || taskType.get("tasktypeid")==null){
			ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("任务不存在，任务id：","","")+" "+taskId);
			throw new KDException(code);
		}
		long taskTypeId = taskType.getLong("tasktypeid");
		List<Long> startTaskType = getStartTaskTypesInProcessing(taskId);
		// The long is boxed for the comparison, so with start types [101, 205] and a task type of
		// 205 the result is true.
		return startTaskType.contains(taskTypeId);
	}

	/**
	 * 多级任务是否在处理中,true 为是
	 * @param taskId
	 * @return
	 */
	public static boolean isParTaskOnProcessing(long taskId) {
		//该任务来源为多级任务
		DynamicObject task = QueryServiceHelper.queryOne("task_task",
				"id,source",
				new QFilter("id","=",taskId).toArray());
		if (task==null){
			ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("任务不存在，任务id：","","")+" "+taskId);
			throw new KDException(code);
		}
		Object taskSource =task.get("source");
		return "5".equals(taskSource);
	}

	/**
	 * Reads the history record's sourcetaskid and returns true when any task_partaskinstnode row
	 * has that taskid.
	 */
	public static boolean isParTaskCompleted(long taskId) {
		DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory",
				"id,sourcetaskid",
				new QFilter("id","=",taskId).toArray());
		if (hisTask==null){
			ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("任务不存在，任务id：","","")+" "+taskId);
			throw new KDException(code);
		}
		Object sourceTaskId =hisTask.get("sourcetaskid");
		return QueryServiceHelper.exists("task_partaskinstnode", new QFilter("taskid", "=", sourceTaskId).toArray());
	}

	/**
	 * 通过任务id，查询所在多级任务流程定义起始节点的任务类型id
	 *
	 * @param taskId
	 * @return
	 * @throws Exception
	 */
	public static List<Long> getStartTaskTypesInProcessing(long taskId) throws Exception {
		//获取任务的多级任务实例
		DynamicObject instNode = QueryServiceHelper.queryOne("task_partaskinstnode",
				"id,instantid",
				new QFilter("taskid", "=", taskId).toArray());
		// A missing node and a node without instantid both end here, so the instance query below
		// never runs with a null id.
		if (instNode == null || instNode.get("instantid")==null) {
			ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("无法通过任务，找到多级任务实例节点，任务id：","","")+" "+taskId);
			throw new KDException(code);
		}
		Object insId = instNode.get("instantid");
		DynamicObject instance = QueryServiceHelper.queryOne("task_partaskinst",
				"id,flowcode",
				new QFilter("id", "=", insId).toArray());
		if (instance == null){
			ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("多级任务实例不存在，任务id：","","")+" "+taskId);
			throw new KDException(code);
		}
		long defId = instance.getLong("flowcode");
		// A flowcode of 0 is treated as meaning there is no flow definition.
		if (defId==0){
			ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("多级任务流程定义不存在，任务id：","","")+" "+taskId);
			throw new KDException(code);
		}
		List<String> startNodeList = new ParTaskFlowServiceImpl().getStartNode(defId);
		// Keeps the order of the start node list and one entry per start node, duplicates
		// included, and creates a new ParTaskNodeServiceImpl for each element.
		return startNodeList.stream().map(s -> new ParTaskNodeServiceImpl().getTaskTypeIdFromNodeDefId(s)).collect(Collectors.toList());
	}
}
