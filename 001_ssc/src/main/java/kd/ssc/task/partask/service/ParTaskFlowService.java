package kd.ssc.task.partask.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;

/**
 * Reads a parallel flow definition as a graph keyed by node ID, and clears its cached copy.
 */
public interface ParTaskFlowService {

    // 查询指定任务类型的并行流程定义
    Long findParTaskFlowDef(Long sscid, Long billTypeId);

    // 查询指定任务类型的所有已发布并行流程定义
    List<Long> findAllParTaskFlowDef(Long sscid, Long billTypeId);

    /**
     * 功    能:获取并行任务定义的开始节点（开始节点没有前驱节点）
     * @param defId 定义ID
     * @return java.util.List<java.lang.String> 开始节点列表
     * @throws
     */
    List<String> getStartNode(Long defId) throws Exception;

    /**
     * 功    能:获取并行任务定义的结束节点（结束节点没有后继节点）
     * @param defId 定义ID
     * @return java.util.List<java.lang.String>
     * @throws
     */
    List<String> getEndNode(Long defId) throws Exception;
    /**
     * 功    能:获取并行任务定义的当前节点所有的前驱节点
     * @param defId 定义ID
     * @param curNodeId 当前节点ID
     * @return java.util.List<java.lang.String> 前驱节点列表
     * @throws
     */
    List<String> getParentId(Long defId, String curNodeId) throws Exception;

    /**
     * 功    能: 获取并行任务定义的当前节点所有的后继节点
     * @param defId 定义ID
     * @param curNodeId 当前节点ID
     * @return java.util.List<java.lang.String>
     * @throws
     */
    List<String> getChildId(Long defId, String curNodeId) throws Exception;

    /**
     * 功    能:获取并行任务定义的当前节点所有的前驱节点总数
     * @param defId
     * @param curNodeId
     * @return java.lang.Integer 前驱节点总数
     * @throws
     */
    Integer getParentNumber(Long defId, String curNodeId) throws Exception;

    /**
     * 功    能:获取并行任务定义的所有节点总数
     * @param defId
     * @return java.lang.Integer 所有节点总数
     * @throws
     */
    Integer getNodeNumber(Long defId) throws Exception;

    /**
     * 功    能:判断并行任务定义的当前节点是否为并行任务的末尾节点
     * @param defId
     * @param curNodeId
     * @return java.lang.Boolean true:是末尾节点，false：不是末尾节点
     * @throws
     */
    Boolean isEndNode(Long defId, String curNodeId) throws Exception;

    /**
     * 功    能:获取简化的的并行工作流定义图(自定义Meta)
     * @param entryCollection
     * @return java.util.Map<java.lang.String, kd.ssc.task.partask.meta.ParTaskFlowNodeMeta>
     * @throws
     */
    Map<String, ParTaskFlowNodeMeta> getSimpleDefMap(DynamicObjectCollection entryCollection);

    /**
     * 功    能:获取并行任务的开始节点列表（开始节点没有前驱节点）
     * @param defMap 并行任务的定义图
     * @return 开始节点列表
     * @throws 
     */
    List<String> getStartNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap);

    /**
     * 功    能:获取并行任务的结束节点列表（结束节点没有后继节点）
     * @param defMap 并行任务的定义图
     * @return 结束节点列表
     * @throws
     */
    List<String> getEndNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap);

    /**
     * 功    能:获取当前节点的前驱节点列表
     * @param defMap
     * @param curNodeId
     * @return java.util.List<java.lang.String>
     * @throws
     */
    List<String> getParentFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId);

    /**
     * 功    能:获取当前节点的后继节点列表
     * @param defMap
     * @param curNodeId
     * @return java.util.List<java.lang.String>
     * @throws
     */
    List<String> getChildFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId);

    /**
     * 功    能:获取当前节点的前驱节点总数
     * @param defMap
     * @param curNodeId
     * @return java.lang.Integer
     * @throws
     */
    Integer getParentNumberFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId);

    /**
     * 功    能:获取并行流程节点总数
     * @param defMap
     * @return java.lang.Integer
     * @throws
     */
    Integer getNodeNumberFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap);

    /**
     * 功    能:判断当前节点是否为流程末尾节点
     * @param defMap
     * @param curNodeId
     * @return java.lang.Boolean
     * @throws
     */
    Boolean isEndNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId);

    /**
     * 功    能:删除Redis缓存
     * @param defId 定义Id
     * @return void
     * @throws
     */
    void clearRedisByuDefId(Long defId);

    /**
     * 功    能:把并行任务定义图的数据记录保存到MetaMap中
     * @param defMapMeta
     * @param sourceNodeId
     * @param targetNodeId
     * @return void
     * @throws 
     */
    void saveEntry2DefMap(Map<String, ParTaskFlowNodeMeta> defMapMeta, String sourceNodeId, String targetNodeId);

    /**
     * 功    能:删除指定的并行任务定义
     * @param sscId
     * @param billTypeId
     * @return void
     * @throws
     */
    void deleteAllDef(Object sscId, Object billTypeId);

}
