/*
 * Builds and queries the directed graph of a parallel task flow definition. Each edge row in a
 * task_partaskflowdef record's entryentity becomes a source and a target ParTaskFlowNodeMeta in a
 * map keyed by node id, and saveEntry2DefMap keeps the child and parent lists in step. The
 * defId-based methods load that graph once into the defMap field, trying SscDistributeCache under
 * the defId string first and otherwise reading the entity and caching its JSON. The FromDefMap
 * methods answer start, end, parent, child and count questions for any map passed in. Definition
 * lookup returns published ids, newest version first, and clearRedisByuDefId drops a cached graph.
 */
package kd.ssc.task.partask.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;
import kd.ssc.task.partask.service.ParTaskFlowService;

public class ParTaskFlowServiceImpl implements ParTaskFlowService {

	// 定义图
	private Map<String, ParTaskFlowNodeMeta> defMap;

	// 业务类型
	private static final String SOURCETYPEID = "ptsourcetype.id";
	private static final String SOURCETYPENAME = "ptsourcetype.name.zh_CN";
	private static final String SOURCENODE = "ptsourcenode";
	private static final String TARGETTYPEID = "pttargettype.id";
	private static final String TARGETTYPENAME = "pttargettype.name.zh_CN";
	private static final String TARGETNODE = "pttargetnode";

	private static Log log = LogFactory.getLog(ParTaskFlowServiceImpl.class);

	@Override
	public Long findParTaskFlowDef(Long sscid, Long billTypeId) {
		// 查询并行流程
		List<Long> ids = findAllParTaskFlowDef(sscid, billTypeId);

		// -1 means no published definition exists; otherwise index 0 is the highest version,
		// because findAllParTaskFlowDef sorts by version descending.
		Long defId = -1L;
		if (!ids.isEmpty()) {
			defId = ids.get(0);
		}
		return defId;
	}

	@Override
	public List<Long> findAllParTaskFlowDef(Long sscid, Long billTypeId) {
		// Only published rows (ispublished = 1) for the given center and task type count; ids come
		// back newest version first, and a null query result yields an empty list.
		QFilter[] qFilters = new QFilter[] {new QFilter("sscid", "=", sscid),
			new QFilter("billtype", "=", billTypeId), new QFilter("ispublished", "=", 1) };
		DynamicObjectCollection qryResults = QueryServiceHelper.query("task_partaskflowdef", "id", qFilters,
			"version desc");

		List<Long> results = new ArrayList<>(8);
		if (qryResults != null) {
			for (DynamicObject dyo : qryResults) {
				results.add(dyo.getLong("id"));
			}
		}

		return results;
	}

	@Override
	public List<String> getStartNode(Long defId) throws Exception {
		// The graph is loaded only while defMap is null, so every later call on this instance
		// answers from the definition loaded first, whatever defId it passes.
		if (defMap == null) {
			loadDefMapFormDefId(defId);
		}
		return getStartNodeFromDefMap(defMap);
	}

	@Override
	public List<String> getEndNode(Long defId) throws Exception {
		if (defMap == null) {
			loadDefMapFormDefId(defId);
		}
		return getEndNodeFromDefMap(defMap);
	}

	@Override
	public List<String> getParentId(Long defId, String curNodeId) throws Exception {
		if (defMap == null) {
			loadDefMapFormDefId(defId);
		}
		return getParentFromDefMap(defMap, curNodeId);
	}

	@Override
	public List<String> getChildId(Long defId, String curNodeId) throws Exception {
		if (defMap == null) {
			loadDefMapFormDefId(defId);
		}
		return getChildFromDefMap(defMap, curNodeId);
	}

	@Override
	public Integer getParentNumber(Long defId, String curNodeId) throws Exception {
		if (defMap == null) {
			loadDefMapFormDefId(defId);
		}
		List<String> parents = getParentFromDefMap(defMap, curNodeId);
		return parents.size();
	}

	@Override
	public Integer getNodeNumber(Long defId) throws Exception {
		if (defMap == null) {
			loadDefMapFormDefId(defId);
		}
		// Counts every node that appears as a source or a target in any edge row.
		return defMap.size();
	}

	@Override
	public Boolean isEndNode(Long defId, String curNodeId) throws Exception {
		// A node with an empty child list is an end node; an id that is absent from the graph
		// makes getChildFromDefMap throw NullPointerException.
		return getChildId(defId, curNodeId).size() == 0;
	}

	@Override
	public Map<String, ParTaskFlowNodeMeta> getSimpleDefMap(DynamicObjectCollection entryCollection) {
		// Unlike transformDefMapFromEntrys, node ids here are only the source and target type
		// names, so two nodes of the same type merge into one node.
		Map<String, ParTaskFlowNodeMeta> defMapMeta = new HashMap<>();
		for (DynamicObject entry : entryCollection) {
			String sourceNodeId = entry.getString(SOURCETYPENAME);
			String targetNodeId = entry.getString(TARGETTYPENAME);
			saveEntry2DefMap(defMapMeta, sourceNodeId, targetNodeId);
		}
		return defMapMeta;
	}

	@Override
	public List<String> getStartNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap) {
		List<String> startNodeList = new ArrayList<>();
		for (Map.Entry<String, ParTaskFlowNodeMeta> entry : defMap.entrySet()) {
			ParTaskFlowNodeMeta value = entry.getValue();
			// Start nodes are those that never appear as a target; the list follows HashMap
			// iteration order, not row order.
			if (value.getParentNodeIdList().isEmpty()) {
				startNodeList.add(value.getNodeId());
			}
		}
		return startNodeList;
	}

	@Override
	public List<String> getEndNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap) {
		List<String> endNodeList = new ArrayList<>();
		for (Map.Entry<String, ParTaskFlowNodeMeta> entry : defMap.entrySet()) {
			ParTaskFlowNodeMeta value = entry.getValue();
			if (value.getChildNodeIdList().isEmpty()) {
				endNodeList.add(value.getNodeId());
			}
		}
		return endNodeList;
	}

	@Override
	public List<String> getParentFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId) {
		// curNodeId must be a key of defMap, or this throws NullPointerException; the returned
		// list is a copy, so changing it does not alter the graph.
		ParTaskFlowNodeMeta value = defMap.get(curNodeId);
		return value.getParentNodeIdList();
	}

	@Override
	public List<String> getChildFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId) {
		ParTaskFlowNodeMeta value = defMap.get(curNodeId);
		return value.getChildNodeIdList();
	}

	@Override
	public Integer getParentNumberFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId) {
		List<String> parents = getParentFromDefMap(defMap, curNodeId);
		return parents.size();
	}

	@Override
	public Integer getNodeNumberFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap) {
		return defMap.size();
	}

	@Override
	public Boolean isEndNodeFromDefMap(Map<String, ParTaskFlowNodeMeta> defMap, String curNodeId) {
		return getChildFromDefMap(defMap, curNodeId).size() == 0;
	}

	private void loadDefMapFormDefId(Long defId) throws Exception {
		String defIds = String.valueOf(defId);
		// The key sets are logged before and after the load so that graph replacements can be
		// traced.
		if (defMap != null && !defMap.isEmpty()) {
			log.info("defMapBeforeUpdate:" + Arrays.toString(defMap.keySet().toArray()));
		}
		// The cache key is the defId as text, so 42 becomes "42"; a hit is parsed back from JSON,
		// and a miss reads the entity and stores the JSON of the built map.
		if (SscDistributeCache.get(defIds) != null) {
			String mapJason = SscDistributeCache.get(defIds);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(mapJason, Map.class);
			defMap = pareseFromMap(map);
		} else {
			defMap = getDefMap(defId);
			if (defMap != null) {
				SscDistributeCache.put(defIds, SerializationUtils.toJsonString(defMap));
			}
		}
		if (defMap != null && !defMap.isEmpty()) {
			log.info("defMapAfterUpdate:" + Arrays.toString(defMap.keySet().toArray()));
		}

	}

	private Map<String, ParTaskFlowNodeMeta> pareseFromMap(Map<String, Object> map) {
		// An empty or missing cached map gives null, which leaves defMap null.
		if (map == null || map.isEmpty()) {
			return null;
		}
		Map<String, ParTaskFlowNodeMeta> defMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> value = (Map<String, Object>) entry.getValue();
			// Each cached node must carry all three property keys; a node lacking any of them is
			// dropped from the rebuilt map.
			if (value.containsKey("nodeId") && value.containsKey("parentNodeIdList") && value
				.containsKey("childNodeIdList")) {
				ParTaskFlowNodeMeta meta = new ParTaskFlowNodeMeta((String) value.get("nodeId"),
					(List<String>) value.get("parentNodeIdList"), (List<String>) value.get("childNodeIdList"));
				defMap.put(entry.getKey(), meta);
			}
		}
		return defMap;
	}

	private Map<String, ParTaskFlowNodeMeta> getDefMap(Long pkId) throws Exception {
		DynamicObjectCollection entrys = loadDefEntrys("task_partaskflowdef", pkId);
		return transformDefMapFromEntrys(entrys);
	}

	private DynamicObjectCollection loadDefEntrys(String entityName, Long pkId) throws Exception {

		DynamicObject dyo = null;
		try {
			// Any failure while loading the record or its entries is logged and rethrown, wrapped
			// in a checked Exception.
			dyo = BusinessDataServiceHelper.loadSingle(pkId, entityName);
			return dyo.getDynamicObjectCollection("entryentity");
		} catch (Exception e) {
			//打印异常信息
			log.error(e.getMessage());
			//抛出异常
			throw new Exception(e);
		}
	}

	private Map<String, ParTaskFlowNodeMeta> transformDefMapFromEntrys(DynamicObjectCollection entryCollection) {
		Map<String, ParTaskFlowNodeMeta> defMapMeta = new HashMap<>();
		for (DynamicObject entry : entryCollection) {
			String sourceTypeId = entry.getString(SOURCETYPEID);
			String sourceTypeName = entry.getString(SOURCETYPENAME);
			String source = entry.getString(SOURCENODE);
			// Node ids join the type name, the node and the type id, so Audit, N1 and 42 give
			// Audit_N1_42; a row with an empty target gives null_null_null, which the null check
			// then skips.
			String sourceNodeId = sourceTypeName + "_" + source + "_" + sourceTypeId;
			String targetTypeId = entry.getString(TARGETTYPEID);
			String targetTypeName = entry.getString(TARGETTYPENAME);
			String target = entry.getString(TARGETNODE);
			String targetNodeId = targetTypeName + "_" + target + "_" + targetTypeId;
			saveEntry2DefMap(defMapMeta, sourceNodeId, targetNodeId);
		}
		return defMapMeta;
	}

	@Override
	public void saveEntry2DefMap(Map<String, ParTaskFlowNodeMeta> defMapMeta, String sourceNodeId, String targetNodeId) {
		// The source goes first, so it is registered even when the target is skipped; a row
		// without a target still yields a node with no edges.
		saveSource2DefMap(defMapMeta, sourceNodeId, targetNodeId);
		saveTarget2DefMap(defMapMeta, sourceNodeId, targetNodeId);
	}

	@Override
	public void deleteAllDef(Object sscId, Object billTypeId) {
		QFilter[] qFilters = new QFilter[] {
			new QFilter("sscid", "=", sscId),
			new QFilter("billtype", "=", billTypeId)
		};
		// Removes every definition for the center and task type, published or not, whatever its
		// version.
		DeleteServiceHelper.delete("task_partaskflowdef", qFilters);
	}

	private void saveSource2DefMap(Map<String, ParTaskFlowNodeMeta> defMapMeta, String sourceNodeId,
		String targetNodeId) {
		if (defMapMeta == null) {
			return;
		}
		ParTaskFlowNodeMeta data = defMapMeta.get(sourceNodeId);
		if (data == null) {
			data = new ParTaskFlowNodeMeta(sourceNodeId);
			defMapMeta.put(sourceNodeId, data);
		}
		List<String> childNodeIdList = data.getChildNodeIdList();
		// The child list is a copy, so it is written back with the setter; a blank target or any
		// id containing the text null adds no edge, and duplicate edges are ignored.
		if (StringUtils.isNotBlank(targetNodeId) && !targetNodeId.contains("null")) {
			if (!childNodeIdList.contains(targetNodeId)) {
				childNodeIdList.add(targetNodeId);
			}
			data.setChildNodeIdList(childNodeIdList);
		}
	}

	private void saveTarget2DefMap(Map<String, ParTaskFlowNodeMeta> defMapMeta, String sourceNodeId,
		String targetNodeId) {
		// The same blank and null rules as for the source apply, so a target is never created here
		// without a matching child edge.
		if (defMapMeta == null || !StringUtils.isNotBlank(targetNodeId) || targetNodeId.contains("null")) {
			return;
		}
		ParTaskFlowNodeMeta data = defMapMeta.get(targetNodeId);
		if (data == null) {
			data = new ParTaskFlowNodeMeta(targetNodeId);
			defMapMeta.put(targetNodeId, data);
		}
		List<String> parentNodeIdList = data.getParentNodeIdList();
		if (!parentNodeIdList.contains(sourceNodeId)) {
			parentNodeIdList.add(sourceNodeId);
		}
		// Writes the copied parent list back; without this step the added parent would be lost.
		data.setParentNodeIdList(parentNodeIdList);
	}

	/**
	 * 功    能:删除Redis缓存
	 * @param defId 定义Id
	 * @return void
	 * @throws 
	 */
	@Override
	public void clearRedisByuDefId(Long defId) {
		String defIds = String.valueOf(defId);
		// Only the distributed cache entry is removed; a defMap already loaded in this instance is
		// kept.
		SscDistributeCache.remove(defIds);
	}
}
