/*
 * Turns the task-configuration rows of one bill into a new published flow-definition record. It
 * loads the given child rows, keeps those that pass the taskoriginal filter, orders them by the
 * caller's id list and numbers each distinct task type in order of first appearance. It then
 * writes one entry for each predecessor link, or one source-only entry for a row with none, and
 * saves the definition with a version one above the highest stored for the same center and bill. A
 * returned 0 tells the caller that nothing was saved.
 */
package kd.ssc.task.partask.analyzation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 由业务单据的任务配置生成多级任务流程定义（task_partaskflowdef）。
 * <p>单据的每个任务配置子档（task_taskbill_child，任务来源 taskoriginal 不大于 "2"）是流程中的一个节点，
 * 节点标识为该任务类型在单据分录中的序号（从 1 起）。子档的前置任务（pretasks）给出指向它的连线：
 * 每个前置任务一条“前置任务 → 本任务”的分录；没有前置任务的子档记一条只有来源的分录，作为开始节点。</p>
 * <p>每次保存生成一个新版本（版本号为该共享中心、该单据已有最大版本加 1），直接发布；旧版本保留，
 * 正在运行的多级任务继续使用其原定义，新任务取最新版本。</p>
 */
public class ParTaskFlowAnaFromBill {

    private static final Log log = LogFactory.getLog(ParTaskFlowAnaFromBill.class);

    private static final String ENTITY_FLOWDEF = "task_partaskflowdef";
    private static final String ENTITY_TASKBILL_CHILD = "task_taskbill_child";

    private ParTaskFlowAnaFromBill() {
    }

    /**
     * @param sscId      共享中心 id
     * @param billTypeId 业务单据（task_taskbill）id
     * @param childPkIds 单据分录上的任务配置子档 id，按分录顺序
     * @return 新流程定义的 id；没有可入流程的子档时为 0，不生成定义
     */
    public static long saveParTaskFlowDef(Object sscId, Object billTypeId, List<Long> childPkIds) {
        if (childPkIds == null || childPkIds.isEmpty()) {
            return 0L;
        }
        // The order of the loaded rows is not used; the loop below puts them back in childPkIds
        // order.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ENTITY_TASKBILL_CHILD, "tasktype,pretasks,taskoriginal",
                new QFilter[]{new QFilter("id", "in", childPkIds), new QFilter("taskoriginal", "<=", "2")});
        // 按分录顺序排列子档，并给每个任务类型编号
        Map<Long, DynamicObject> childById = new LinkedHashMap<>(loaded.length);
        for (DynamicObject child : loaded) {
            // Keyed by primary key, so the loop below can fetch each row in the caller's order.
            childById.put((Long) child.getPkValue(), child);
        }
        List<DynamicObject> children = new ArrayList<>(childById.size());
        Map<Long, String> nodeOfType = new LinkedHashMap<>(childById.size());
        for (Long childId : childPkIds) {
            DynamicObject child = childById.get(childId);
            // Ids that were not loaded and rows without a task type are skipped and get no node
            // number.
            if (child == null || child.getDynamicObject("tasktype") == null) {
                continue;
            }
            children.add(child);
            long taskTypeId = child.getDynamicObject("tasktype").getLong("id");
            // putIfAbsent numbers each task type once: rows of types A, B, A give A "1" and B "2",
            // and the second A row reuses "1".
            nodeOfType.putIfAbsent(taskTypeId, String.valueOf(nodeOfType.size() + 1));
        }
        // With nothing eligible, return 0 before a version is read or a record is created.
        if (children.isEmpty()) {
            return 0L;
        }

        DynamicObject def = BusinessDataServiceHelper.newDynamicObject(ENTITY_FLOWDEF);
        def.set("sscid", sscId);
        def.set("billtype", billTypeId);
        // Computed from the stored definitions for this center and bill, e.g. stored versions 1 to
        // 3 give 4.
        def.set("version", nextVersion(sscId, billTypeId));
        // Saved as published straight away; older definitions are not changed here.
        def.set("ispublished", Boolean.TRUE);
        DynamicObjectCollection entries = def.getDynamicObjectCollection("entryentity");
        for (DynamicObject child : children) {
            long taskTypeId = child.getDynamicObject("tasktype").getLong("id");
            DynamicObjectCollection preTasks = child.getDynamicObjectCollection("pretasks");
            // A row without predecessors yields a single entry with only a source type and node,
            // and its target columns stay unset.
            if (preTasks == null || preTasks.isEmpty()) {
                DynamicObject entry = entries.addNew();
                entry.set("ptsourcetype", taskTypeId);
                entry.set("ptsourcenode", nodeOfType.get(taskTypeId));
                continue;
            }
            for (DynamicObject preTaskRow : preTasks) {
                // Each pretasks row holds the referenced task type in fbasedataid; rows without
                // one are skipped.
                DynamicObject preTask = (DynamicObject) preTaskRow.get("fbasedataid");
                if (preTask == null) {
                    continue;
                }
                long preTypeId = preTask.getLong("id");
                // Example: with A numbered "1" and B numbered "2", a B row whose predecessor is A
                // gives source (A, "1") and target (B, "2"); a predecessor type C outside this
                // bill gives source node "0".
                DynamicObject entry = entries.addNew();
                entry.set("ptsourcetype", preTypeId);
                // 前置任务不在本单据的流程中时，记为节点 "0"
                entry.set("ptsourcenode", nodeOfType.containsKey(preTypeId) ? nodeOfType.get(preTypeId) : "0");
                entry.set("pttargettype", taskTypeId);
                entry.set("pttargetnode", nodeOfType.get(taskTypeId));
            }
        }
        // Saving sets the primary key on def, which is read back next; a null key gives 0.
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{def});
        long defId = def.getPkValue() == null ? 0L : Long.parseLong(def.getPkValue().toString());
        log.info("ParTaskFlowAnaFromBill: saved flow definition " + defId + " (" + entries.size() + " entries, "
                + (saved == null ? 0 : saved.length) + " saved) for ssc " + sscId + ", bill type " + billTypeId);
        return defId;
    }

    private static int nextVersion(Object sscId, Object billTypeId) {
        // Only the highest version is fetched: sorted in descending order and limited to one row.
        DynamicObjectCollection defs = QueryServiceHelper.query(ENTITY_FLOWDEF, "version",
                new QFilter[]{new QFilter("sscid", "=", sscId), new QFilter("billtype", "=", billTypeId)},
                "version desc", 1);
        if (defs == null || defs.isEmpty()) {
            // The first definition for this center and bill starts at version 1.
            return 1;
        }
        return defs.get(0).getInt("version") + 1;
    }
}
