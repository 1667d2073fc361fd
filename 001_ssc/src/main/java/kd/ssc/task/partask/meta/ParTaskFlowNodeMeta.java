/*
 * Holds one node of a parallel task flow graph: its id plus the ids of its predecessor and
 * successor nodes.
 */
package kd.ssc.task.partask.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * 并行任务流程节点信息自定义DO
 */
public class ParTaskFlowNodeMeta {

	//节点ID
	private String nodeId;

	//前置节点ID列表
	private List<String> parentNodeIdList;

	//后置节点ID列表
	private List<String> childNodeIdList;

	public ParTaskFlowNodeMeta(String nodeId) {
		this(nodeId, new ArrayList<>(),
			 new ArrayList<>());
	}

	public ParTaskFlowNodeMeta(String nodeId,
							   List<String> parentNodeIdList,
			 				   List<String> childNodeIdList) {
		this.nodeId = nodeId;
		// Constructors and setters copy the lists passed in, and getters return copies, so a
		// caller must change a list obtained from a getter and then pass it back through the
		// setter for the node itself to change.
		this.parentNodeIdList = new ArrayList<>(parentNodeIdList);
		this.childNodeIdList = new ArrayList<>(childNodeIdList);
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public List<String> getParentNodeIdList() {
		return new ArrayList<>(parentNodeIdList);
	}

	public void setParentNodeIdList(List<String> parentNodeIdList) {
		this.parentNodeIdList = new ArrayList<>(parentNodeIdList);
	}

	public List<String> getChildNodeIdList() {
		return new ArrayList<>(childNodeIdList);
	}

	public void setChildNodeIdList(List<String> childNodeIdList) {
		this.childNodeIdList = new ArrayList<>(childNodeIdList);
	}
}
