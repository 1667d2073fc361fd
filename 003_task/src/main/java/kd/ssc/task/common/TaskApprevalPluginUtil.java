/*
 * Helpers for approval plugins that read the billtype, tasktypeid and sscid of tasks from
 * task_task. getTaskBillInfo gathers the distinct values of each field into a map under those
 * three keys. The two validators use its lists to check that several tasks share one bill type or
 * one task type. getDecisionItemId uses all three lists to find enabled decision items in
 * task_decisionitem_re. processDefaultOpinion takes the sscid of a single task and looks up a
 * displayed default opinion in task_appropinions.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskApprevalPluginUtil {
    private static final String ENTITY_TASK = "task_task";
    private static final String ENTITY_DECISIONITEMRELATIONREALATION = "task_decisionitem_re";
    private static final String FIELD_TASK = "id, billtype, tasktypeid,sscid";
    /**
     * getTaskBillInfo uses this key for every query, whichever public method calls it.
     */
    private static final String ALGOKEY_BEFOREAPPROVALVALIDATE = "kd.ssc.task.common.TaskApprevalPluginUtil.beforeApprovalValidate";
    private static final String ALGOKEY_GETDECISIONITEMID = "kd.ssc.task.common.TaskApprevalPluginUtil.getDecisionItemId";

    /**
     * 根据任务ID集合查询任务表
     *
     * @param taskIds 任务ID集合
     * @return 任务表中相关字段集合
     */
    public static Map<String, List<Long>> getTaskBillInfo(List<Long> taskIds) {
        Map<String, List<Long>> retMap = new HashMap<>();
        // An empty list gives a map with none of the three keys. taskIds must not be null, and
        // every caller in this class passes a non-empty list.
        if (taskIds.size() == 0) {
            return retMap;
        }

        ORM orm = ORM.create();
        QFilter idFilter = new QFilter("id", "in", taskIds);
        List<Long> billTypeList = new ArrayList<>();
        List<Long> taskTypeList = new ArrayList<>();
        List<Long> sscList = new ArrayList<>();
        try (DataSet dsTask = orm.queryDataSet(ALGOKEY_BEFOREAPPROVALVALIDATE, ENTITY_TASK, FIELD_TASK, new QFilter[]{idFilter})) {
            Long billType = 0L;
            Long taskType = 0L;
            for (Row item : dsTask) {
                billType = item.getLong("billtype");
                taskType = item.getLong("tasktypeid");
                Long sscid = item.getLong("sscid");
                // Linear contains checks remove repeats and keep first-seen order; for example,
                // rows with bill types 5, 5 and 8 give [5, 8].
                if (!billTypeList.contains(billType)) {
                    billTypeList.add(billType);
                }

                if (!taskTypeList.contains(taskType)) {
                    taskTypeList.add(taskType);
                }

                if (!sscList.contains(sscid)) {
                    sscList.add(sscid);
                }
            }
        }

        retMap.put("billtype", billTypeList);
        retMap.put("tasktypeid", taskTypeList);
        retMap.put("sscid", sscList);
        return retMap;
    }

    /**
     * 判断所选任务的单据类型是否一致
     *
     * @param taskIds 任务ID集合
     * @return 返回boolean值，一致为true，不一致为false
     */
    public static boolean beforeApprovalValidateBillType(List<Long> taskIds) {
        if (taskIds != null && taskIds.size() != 0) {
            // A single task always agrees with itself, so no query runs.
            if (taskIds.size() == 1) {
                return true;
            } else {
                Map<String, List<Long>> taskInfoMap = getTaskBillInfo(taskIds);
                List<Long> billTypeList = taskInfoMap.get("billtype");
                // More than one distinct bill type means a mismatch; tasks with bill types 5 and 8
                // give [5, 8] and false. If no task row is found, the list is empty and the result
                // is true.
                return billTypeList.size() > 1 ? false : true;
            }
        } else {
            // Null or empty input counts as not consistent.
            return false;
        }
    }

    /**
     * 判断所选任务的任务类型是否一致
     *
     * @param taskIds 任务ID集合
     * @return 返回boolean值，一致为true，不一致为false
     */
    public static boolean beforeApprovalValidateTaskType(List<Long> taskIds) {
        if (taskIds != null && taskIds.size() != 0) {
            if (taskIds.size() == 1) {
                return true;
            } else {
                Map<String, List<Long>> taskInfoMap = getTaskBillInfo(taskIds);
                List<Long> takTypeList = taskInfoMap.get("tasktypeid");
                // Same rule as for bill types: a single distinct task type, or no rows at all,
                // returns true.
                return takTypeList.size() > 1 ? false : true;
            }
        } else {
            return false;
        }
    }

    /**
     * 获取处理决策分录中与所选任务匹配的决策事项分录内码集合
     *
     * @param operationKey 操作标识
     * @param taskIds      任务ID集合
     * @return 返回处理决策分录中与所选任务匹配的决策事项分录内码集合
     */
    public static List<Long> getDecisionItemId(String operationKey, List<Long> taskIds) {
        List<Long> ret = new ArrayList<>();
        if (taskIds != null && taskIds.size() != 0) {

            // 从任务表中获取相关字段信息集合
            Map<String, List<Long>> taskInfoMap = getTaskBillInfo(taskIds);
            List<Long> billTypeList = taskInfoMap.get("billtype");
            List<Long> takTypeList = taskInfoMap.get("tasktypeid");
            List<Long> sscidList = taskInfoMap.get("sscid");
            // The four conditions are joined with AND, and each IN condition accepts any value
            // collected from the selected tasks.
            QFilter billTypeFilter = new QFilter("billtypeid", "in", billTypeList);
            QFilter taskTypeFilter = new QFilter("tasktypeid", "in", takTypeList);
            QFilter sscidFilter = new QFilter("ssccenter", "in", sscidList);
            QFilter enableFilter=new QFilter("enable", "=", "1");// 加上启用状态，过滤决策关联关系表

            // 根据单据类型与任务类型获取处理决策关联关系表
            QFilter filter = billTypeFilter.and(taskTypeFilter).and(sscidFilter).and(enableFilter);
            ORM orm = ORM.create();
            try (DataSet dsDecision = orm.queryDataSet(ALGOKEY_GETDECISIONITEMID, ENTITY_DECISIONITEMRELATIONREALATION, "decisionitem", filter.toArray())) {
                for (Row item : dsDecision) {
                    Long decisionitem = item.getLong("decisionitem");
                    // Decision items are returned without repeats, in first-seen order.
                    if (!ret.contains(decisionitem)) {
                        ret.add(decisionitem);
                    }
                }
            }
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * 回退默认意见
     *
     * @param taskId 任务ID
     * @return String
     */
    public static String processDefaultOpinion(final long taskId) {
        return processDefaultOpinion(taskId, true);
    }

    /**
     * 获取回退或通过的默认意见
     *
     * @param taskId 任务ID
     * @param flag   true取回退默认意见，false取通过默认意见
     * @return 默认意见，无配置时为空串
     */
    public static String processDefaultOpinion(long taskId, boolean flag) {
        // 先获取业务单元id，再查找默认意见配置
        Map<String, List<Long>> billInfo = getTaskBillInfo(Collections.singletonList(taskId));
        List<Long> sscIds = billInfo.get("sscid");
        // The list is empty when the task id has no task_task row; in that case there is no
        // default opinion.
        if (CollectionUtils.isEmpty(sscIds)) {
            return "";
        }
        // A single task id yields at most one sscid, so the first element is the task's own sscid.
        long sscId = billInfo.get("sscid").get(0);
        // 1默认意见配置-通过 0默认意见配置-回退
        String val = flag ? "0" : "1";
        // flag true selects approvaloperation "0" and flag false selects "1"; for example, flag
        // true with sscid 100 looks for displayed rows with approvaloperation 0 and sscid 100.
        QFilter commonFilter = new QFilter("isdisplay", "=", true)
                .and("approvaloperation", "=", val);
        // 业务单元
        QFilter businessFilter = new QFilter("sscid", "=", sscId);
        // queryOne reads a single row, so only one opinion is used even if several configurations
        // match.
        DynamicObject dy = QueryServiceHelper.queryOne("task_appropinions"
                , "opinions", new QFilter[]{commonFilter, businessFilter});
        // When no configuration matches, an empty string is returned instead of null.
        if (dy == null) {
            return "";
        }
        return dy.getString("opinions");
    }
}
