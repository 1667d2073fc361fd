/*
 * Resolves the task configuration child record for a business bill and a task type in two queries.
 * First, the bill's entries that match the task type give the child ids; then the child entity is
 * queried by those ids. Both public methods share getChildIds, and when no child is configured
 * they return an empty result without running the second query. Instances hold no state.
 */
package kd.ssc.task.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据的任务配置子档（task_taskbill_child）：业务单据（task_taskbill）的分录按任务类型
 * （entryentity.tasktype）指向一条子档（entryentity.childpkid），子档上配置绑定表单、操作对照等。
 */
public class TaskBillChildUtil {

    private static final String ENTITY_TASKBILL = "task_taskbill";
    private static final String ENTITY_TASKBILL_CHILD = "task_taskbill_child";

    /**
     * 查询某业务单据、某任务类型对应子档的字段（可含分录字段，如 "entryentitybillop.ssc_auditop"）。
     * 没有配置时为空集合。
     */
    public DynamicObjectCollection query(Long taskBillId, Long taskTypeId, String selectFields) {
        List<Long> childIds = getChildIds(taskBillId, taskTypeId);
        if (childIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(ENTITY_TASKBILL_CHILD, selectFields,
                new QFilter[]{new QFilter("id", "in", childIds)});
    }

    /**
     * 按任务（需含 billtype.id、tasktypeid.id）查询其子档的一行；没有配置时为 null。
     */
    public DynamicObject queryOne(DynamicObject task, String selectFields) {
        long billTypeId = task.getLong("billtype.id");
        long taskTypeId = task.getLong("tasktypeid.id");
        List<Long> childIds = getChildIds(billTypeId, taskTypeId);
        if (childIds.isEmpty()) {
            return null;
        }
        // If several entries point to children, only one row comes back.
        return QueryServiceHelper.queryOne(ENTITY_TASKBILL_CHILD, selectFields,
                new QFilter[]{new QFilter("id", "in", childIds)});
    }

    private List<Long> getChildIds(Long taskBillId, Long taskTypeId) {
        List<Long> ids = new ArrayList<>(2);
        // Null ids return an empty list without any query.
        if (taskBillId == null || taskTypeId == null) {
            return ids;
        }
        // Both filters apply to the same query, so only entries whose task type matches contribute
        // their childpkid.
        DynamicObjectCollection entries = QueryServiceHelper.query(ENTITY_TASKBILL, "entryentity.childpkid as childpkid",
                new QFilter[]{new QFilter("id", "=", taskBillId), new QFilter("entryentity.tasktype", "=", taskTypeId)});
        for (DynamicObject entry : entries) {
            long childId = entry.getLong("childpkid");
            // Entries whose child id is 0 are dropped, so an entry with no linked child counts as
            // not configured.
            if (childId != 0L) {
                ids.add(childId);
            }
        }
        return ids;
    }
}
