/*
 * Counts, for each assessment object in a shared service center, the rows that refer back to its
 * tasks completed in the date range and carry a qualityresult of "0". Assess type "2" matches
 * tasks by personid and "1" by usergroup; for any other type both entry points return null. The
 * computation runs two queries per object on task_taskhistory: it first collects the object's
 * completed task ids, then counts the referencing rows that pass the result filter. The batch
 * method repeats this for each id.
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

//辅助因子：列号：抽检不合格次数
//统计时间维度当前考评对象的任务数量
public class TaskInspectionFailedCountCompute implements ICustomAchieveFactorPlugin {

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
        // The capacity is the id count divided by the 0.75 load factor, rounded up; for example, 3
        // ids give ceil(4.0) = 4, so filling the map never triggers a rehash.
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
            // Each prefilled 0 is replaced by the computed count.
            int value = getSingleAssessObjValue(mainOrgId, assessObjField, assessObjectId, startDate, endDate);
            result.put(assessObjectId, value);
        }
        return result;
    }

    /**
     * The first query's filters are combined: completetime within inclusive bounds, the center,
     * and the object field chosen for the type.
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
        // Returning 0 here avoids running the count with an empty "in" list.
        if (idList.size() < 1) {
            return 0;
        }
        // The two filters apply together, so a referencing row is counted only if its
        // qualityresult equals "0".
        QFilter[] filters2 = new QFilter[2];
        filters2[0] = new QFilter("sourcetaskid", "in", idList);
        filters2[1] = new QFilter("qualityresult", "=", "0");
        return ORM.create().count(ALGO_KEY,
                TASK_ENTITY_NAME,
                filters2);
    }

    /**
     * Maps the assess type code to the task field that holds the object id; null marks an
     * unsupported type, and both callers pass that null straight back.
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
