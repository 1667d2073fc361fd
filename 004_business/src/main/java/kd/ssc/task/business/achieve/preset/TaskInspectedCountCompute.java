/*
 * Counts, for each assessment object in a shared service center, how many task_taskhistory rows
 * point back to that object's tasks completed in the date range. Assess type "2" matches tasks by
 * personid and "1" by usergroup; for any other type both entry points return null. Each object
 * costs two queries: one loads the ids of its completed tasks, and the other counts rows whose
 * sourcetaskid is among those ids. The batch method repeats the single-object computation for each
 * id, so its query count grows with the size of the set.
 */
package kd.ssc.task.business.achieve.preset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ssc.extpoint.achieve.ICustomAchieveFactorPlugin;

//统计时间维度当前考评对象的任务数量
public class TaskInspectedCountCompute implements ICustomAchieveFactorPlugin {

    private static final String ALGO_KEY =
            "fi.ssc.achieve.presetFactor";

    private static final String TASK_ENTITY_NAME = "task_taskhistory";

    @Override
    public Object getCustomAchieveFactor(Long mainOrgId, String assessType, Long assessObjectId, Date startDate, Date endDate) {
        String assessObjField = getAssessObjField(assessType);
        if (assessObjField == null) {
            return null;
        }
        return getSingleAssessObjValue(mainOrgId, assessObjField, assessObjectId, startDate, endDate);
    }

    @Override
    public Map<Long, Object> getCustomAchieveFactorBatch(Long mainOrgId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        // The capacity is the id count divided by HashMap's default 0.75 load factor, rounded up,
        // so adding every id causes no rehash; for example, 3 ids give ceil(4.0) = 4.
        int size = (int) Math.ceil(assessObjectIds.size() / 0.75);
        Map<Long, Object> result = new HashMap<Long, Object>(size);
        for (Long assessObj : assessObjectIds) {
            result.put(assessObj, 0);
        }
        String assessObjField = getAssessObjField(assessType);
        if (assessObjField == null) {
            return null;
        }
        for (Long assessObjectId : assessObjectIds) {
            // Every prefilled 0 is overwritten here with the computed count, which may itself be
            // 0.
            int value = getSingleAssessObjValue(mainOrgId, assessObjField, assessObjectId, startDate, endDate);
            result.put(assessObjectId, value);
        }
        return result;
    }

    /**
     * Tasks are selected by completetime within inclusive bounds, by center, and by the field
     * chosen for the assess type.
     */
    private int getSingleAssessObjValue(Long mainOrgId, String assessObjField, Long assessObjectId, Date startDate, Date endDate) {
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("completetime", ">=", startDate);
        filters[0].and(new QFilter("completetime", "<=", endDate));
        filters[1] = new QFilter("sscid", "=", mainOrgId);
        filters[2] = new QFilter(assessObjField, "=", assessObjectId);
        List<Object> idList = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY,
                TASK_ENTITY_NAME,
                "id", filters)) {
            ds.forEach(row -> {
                idList.add(row.get(0));
            });
        }
        // An object with no completed tasks returns 0 before the second query, so an "in" filter
        // is never built from an empty list.
        if (idList.size() < 1) {
            return 0;
        }
        QFilter sourceIdFilter = new QFilter("sourcetaskid", "in", idList);
        // The count runs on the same entity and matches rows whose sourcetaskid refers to one of
        // the collected task ids.
        return ORM.create().count(ALGO_KEY,
                TASK_ENTITY_NAME,
                sourceIdFilter.toArray());
    }

    /**
     * Maps the assess type code to the task field that holds the object's id; null tells both
     * callers that the type is unsupported.
     */
    private String getAssessObjField(String assessObjType) {
        String assessObjField;
        if ("2".equals(assessObjType)) {
            assessObjField = "personid";
        } else if ("1".equals(assessObjType)) {
            assessObjField = "usergroup";
        } else {
            // 不处理其他类型评价对象
            return null;
        }
        return assessObjField;
    }
}
