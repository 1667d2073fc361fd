/*
 * Changes the priority level of the tasks found for a batch of caller-supplied bills and returns
 * one result map for each task or unmatched bill. updateTaskPriority collects the bill ids and
 * types. getTaskPriorityInfoByBillIdList reads the tasks for those bills from t_tk_task and
 * replaces each task's bound form id with that form's number. checkBillTaskAndModifyPriority then
 * checks each task against the requested priority number, using the options that
 * getTaskSelectAblePriority reads for it. Tasks that pass are handed together to
 * modifyPriorityAndRecordStateChange, which writes the new level and adds one task_statechange row
 * per task. Every result map has billId, billType and success, and failures also carry msg.
 */
package kd.ssc.task.business.task;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;

/**
 * @description: 优先级帮助类
 */
public class TaskPriorityHelper {
    /**
     * 批量修改单据对应任务的优先级
     *
     * @return 每张单据的处理结果
     */
    public static List<Map<String, Object>> updateTaskPriority(List<Map<String, Object>> billInfoList, Integer taskPriority) {
        // Keyed by the bill id as a string, so if the same bill id appears twice, the later
        // entry's billType wins.
        Map<String, String> billIdTypeMap = new HashMap<>(10);
        for (Map<String, Object> map : billInfoList) {
            // 单据id,单据类型
            billIdTypeMap.put(String.valueOf(map.get("billId")), (String) map.get("billType"));
        }
        //查询单据对应的任务信息
        Map<Long, Map<String, Object>> taskInfoList = getTaskPriorityInfoByBillIdList(billInfoList.stream().map((m) -> String.valueOf(m.get("billId"))).collect(Collectors.toList()));
        // Starts with every requested bill id. checkBillTaskAndModifyPriority removes each id
        // whose task it meets, so whatever remains had no task.
        Set<String> billIdSet = new HashSet<>();
        //寻找传入单据中是否有与入参单据匹配的的Task，有则修改优先级，没有则返回失败
        billInfoList.forEach(map -> {
            billIdSet.add(String.valueOf(map.get("billId")));
        });
        return checkBillTaskAndModifyPriority(taskInfoList, taskPriority, billIdTypeMap, billIdSet);
    }

    /**
     * 查询指定BillIdList中下的Task的信息
     *
     * @return Map<TaskId, 单据信息>
     */
    private static Map<Long, Map<String, Object>> getTaskPriorityInfoByBillIdList(List<String> billIdList) {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(billIdList.size());
        List<String> billTypeIds = new ArrayList<>(10);
        // Only tasks whose fqualitysamplelibraryid is 0 are read. The task level and the form
        // binding come from left joins, so a task is still returned when either one is missing.
        String sql = "select a.fid,a.fbillid,a.ftasktypeid,a.fbillnumber,a.fbilltypeid,c.fbindbill,a.fsubject,a.ftasklevelid,b.fpriority,a.fqualitysamplelibraryid,a.fstate " +
                "from t_tk_task a left join t_tk_tasklevel b on a.ftasklevelid = b.fid left join t_tk_taskmainbill c on a.fbilltypeid = c.fid " +
                "where a.fbillid in (%s) and a.fqualitysamplelibraryid = 0 ";
        // 单据id以参数绑定方式传入
        String param = billIdList.stream().map(billId -> "?").collect(Collectors.joining(","));
        // The in clause gets one ? per bill id, so the ids are bound as parameters; three ids give
        // in (?,?,?).
        try (DataSet ds = DB.queryDataSet("kd.ssc.TaskPriorityHelper.queryTask", DBRoute.of("ssc"), String.format(sql, param), billIdList.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Results are keyed by task id, so a bill with several tasks yields several
                // entries.
                Long taskId = row.getLong("fid");
                Map<String, Object> taskDetail = new HashMap<>(8);
                // For now billType holds the form id from t_tk_taskmainbill.fbindbill. The block
                // after the loop replaces it with that form's number.
                String bindBillId = row.getString("fbindbill");
                taskDetail.put("taskTypeId", row.getLong("ftasktypeid"));
                taskDetail.put("billTypeId", row.getLong("fbilltypeid"));
                //后续再设置
                taskDetail.put("billType", bindBillId);
                taskDetail.put("billId", row.getString("fbillid"));
                taskDetail.put("subject", row.getString("fsubject"));
                taskDetail.put("taskLevelId", row.getLong("ftasklevelid"));
                // level is the fpriority number of the task's current level, and it is later
                // compared with the requested number.
                taskDetail.put("level", row.getInteger("fpriority"));
                taskDetail.put("isQualityTask", row.getLong("fqualitysamplelibraryid") != 0);
                taskDetail.put("state", row.getString("fstate"));
                taskDetail.put("billNo", row.getString("fbillnumber"));
                resultMap.put(taskId, taskDetail);
                billTypeIds.add(bindBillId);
            }
        }
        if (billTypeIds.size() > 0) {
            // A single bos_formmeta query maps every collected form id to its number.
            DynamicObjectCollection collect = QueryServiceHelper.query("bos_formmeta", "id,number", new QFilter[]{new QFilter("id", "in", billTypeIds)});
            Map<String, String> billTypeInfo = new HashMap<>(collect.size());
            collect.forEach((dynamicObject) -> {
                billTypeInfo.put(dynamicObject.getString("id"), dynamicObject.getString("number"));
            });
            for (Map.Entry<Long, Map<String, Object>> entry : resultMap.entrySet()) {
                Map<String, Object> taskInfo = entry.getValue();
                String billTypeId = (String) taskInfo.get("billType");
                // If a form id is not found in bos_formmeta, billType becomes null, and the later
                // type comparison then fails with TaskPriorityHelper_6.
                taskInfo.put("billType", billTypeInfo.get(billTypeId));
            }
        }
        return resultMap;
    }

    /**
     * 修改优先级及计算时效
     */
    private static List<Map<String, Object>> checkBillTaskAndModifyPriority(Map<Long, Map<String, Object>> taskInfoMap, Integer targetLevel, Map<String, String> billIdTypeMap, Set<String> billIdSet) {
        //检验是否为有效单据类型
        Set<String> trueBillTypeSet = checkbillType(new HashSet<>(billIdTypeMap.values()));
        // trueBillTypeSet holds only the caller-supplied types that exist as form numbers. Results
        // collect here in task order, followed by the bills that had no task.
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        //未查询到任何任务
        if (taskInfoMap.size() == 0) {
            // When no task was found at all, each distinct bill id fails: with
            // TaskPriorityHelper_4 if its type exists as a form number, otherwise with
            // TaskPriorityHelper_5.
            for (Map.Entry<String, String> entry : billIdTypeMap.entrySet()) {
                Map<String, Object> taskDetail = new HashMap<>(8);
                taskDetail.put("billNo", "");
                taskDetail.put("taskId", 0);
                taskDetail.put("billType", entry.getValue());
                taskDetail.put("billId", entry.getKey());
                taskDetail.put("success", Boolean.FALSE);
                if (trueBillTypeSet.contains(entry.getValue())) {
                    //单据类型存在则说明未匹配到共享任务
                    taskDetail.put("msg", ResManager.loadKDString("\u5f53\u524d\u5355\u636e\u672a\u627e\u5230\u5171\u4eab\u4efb\u52a1", "TaskPriorityHelper_4",
                            "ssc-task-business", new Object[0]));
                } else {
                    //单据类型不存在
                    taskDetail.put("msg", ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e0d\u5b58\u5728", "TaskPriorityHelper_5",
                            "ssc-task-business", new Object[0]));
                }
                resultList.add(taskDetail);
            }
            return resultList;
        }
        //符合修改优先级要求的任务(后续修改)
        Map<Long, Map<String, Object>> taskTargetLevelMap = new HashMap<>(taskInfoMap.size());
        //所选单据任务可选优先级
        Map<Long, Map<Integer, Map<String, Object>>> taskSelectAblePriority = getTaskSelectAblePriority(taskInfoMap.keySet());
        //遍历传入(有taskId)单据
        for (Map.Entry<Long, Map<String, Object>> entry : taskInfoMap.entrySet()) {
            // Checks run in this order and the first failure sets the message: the type must
            // exist, it must equal the task's form number, the state must be one of four, the
            // target number must be configured with a timeliness, and the current number must be
            // greater than the target.
            Long taskId = entry.getKey();
            Map<String, Object> taskInfo = entry.getValue();
            String billId = (String) taskInfo.get("billId");
            Map<String, Object> taskDetail = new HashMap<>(8);
            taskDetail.put("billId", billId);
            // This is the caller's type for the bill, which is compared below with the form number
            // bound to the task.
            String billType = billIdTypeMap.get(billId);
            taskDetail.put("billType", billType);
            //billIdSet中剩余的为未找到任务的单据
            billIdSet.remove(billId);
            // The map is added before it is filled, so each branch below only puts its own fields.
            resultList.add(taskDetail);
            //传入的单据类型不存在
            if (!trueBillTypeSet.contains(billType)) {
                taskDetail.put("billNo", "");
                taskDetail.put("taskId", 0);
                taskDetail.put("success", Boolean.FALSE);
                taskDetail.put("msg", ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e0d\u5b58\u5728", "TaskPriorityHelper_5",
                        "ssc-task-business", new Object[0]));
            } else if (!billType.equals(taskInfo.get("billType"))) {
                //传入的单据类型不正确(存在，但是跟任务的符合的单据类型不同)
                taskDetail.put("billNo", "");
                taskDetail.put("taskId", 0);
                taskDetail.put("success", Boolean.FALSE);
                taskDetail.put("msg", ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u9519\u8bef", "TaskPriorityHelper_6",
                        "ssc-task-business", new Object[0]));
            } else {
                taskDetail.put("billNo", taskInfo.get("billNo"));
                taskDetail.put("taskId", taskId);
                //CASE1:状态不为待分配、分配异常、待审核或者影像重传
                String state = (String) taskInfo.get("state");
                // Only the TO_BE_DIS, DIS_EXCEPTION, TO_BE_AUDIT and REUPLOAD_IMAGE states allow
                // the change. Any other state fails with TaskPriorityHelper_0.
                if (!state.equals(TaskStateEnum.TO_BE_DIS.getValue()) && !state.equals(TaskStateEnum.DIS_EXCEPTION.getValue())
                        && !state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                    taskDetail.put("success", Boolean.FALSE);
                    taskDetail.put("msg", ResManager.loadKDString("\u53ea\u6709\u5f85\u5206\u914d\u3001\u5206\u914d\u5f02\u5e38\u3001\u5f85\u5ba1\u6838\u6216\u8005\u5f71\u50cf\u91cd\u4f20\u72b6\u6001\u7684\u4efb\u52a1\u624d\u53ef\u4ee5\u4fee\u6539\u4f18\u5148\u7ea7", "TaskPriorityHelper_0",
                            "ssc-task-business", new Object[0]));
                    continue;
                }
                //CASE 2:未配置目标优先级或目标优先级的时效为null
                Map<Integer, Map<String, Object>> targetPriority = taskSelectAblePriority.get(taskId);
                // targetLevel is looked up by fpriority number among the options configured for
                // the task's bill type and task type pair.
                if (targetPriority == null || targetPriority.get(targetLevel) == null) {
                    taskDetail.put("success", Boolean.FALSE);
                    taskDetail.put("msg", ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u672a\u914d\u7f6e\u8be5\u4f18\u5148\u7ea7", "TaskPriorityHelper_1",
                            "ssc-task-business", new Object[0]));
                    continue;
                }
                // A configured level whose timeliness is null fails on its own, with
                // TaskPriorityHelper_3.
                BigDecimal taskDuration = (BigDecimal) (targetPriority.get(targetLevel).get("timeliness"));
                if (taskDuration == null) {
                    taskDetail.put("success", Boolean.FALSE);
                    taskDetail.put("msg", ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u7684\u76ee\u6807\u4f18\u5148\u7ea7\u672a\u914d\u7f6e\u65f6\u6548", "TaskPriorityHelper_3",
                            "ssc-task-business", new Object[0]));
                    continue;
                }
                //CASE 3:任务的优先级高于指定优先级
                Integer level = (Integer) taskInfo.get("level");
                // For example, current number 1 with target 3 fails here, while current 3 with
                // target 1 passes both this check and the equality check and succeeds.
                if (level < targetLevel) {
                    taskDetail.put("success", Boolean.FALSE);
                    taskDetail.put("msg", ResManager.loadKDString("\u4efb\u52a1\u4f18\u5148\u7ea7\u9ad8\u4e8e\u76ee\u6807\u4f18\u5148\u7ea7\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u4e3a\u4f4e\u4f18\u5148\u7ea7", "TaskPriorityHelper_2",
                            "ssc-task-business", new Object[0]));
                    continue;
                }
                //CASE 4:任务优先级等于指定优先级
                if (level.equals(targetLevel)) {
                    taskDetail.put("success", Boolean.FALSE);
                    taskDetail.put("msg", ResManager.loadKDString("\u4efb\u52a1\u5df2\u662f\u76ee\u6807\u4f18\u5148\u7ea7", "TaskPriorityHelper_7",
                            "ssc-task-business", new Object[0]));
                    continue;
                } else {
                    //CASE 5: 任务可修改为目标优先级
                    taskDetail.put("success", Boolean.TRUE);
                    Map<String, Object> data = new HashMap<>();
                    // targetLevel in this map is the t_tk_tasklevel id (fpriorityid), not the
                    // fpriority number, because that id is what gets written to the task.
                    data.put("targetLevel", targetPriority.get(targetLevel).get("level"));
                    data.put("timeLiness", targetPriority.get(targetLevel).get("timeliness"));
                    // The task's bill type, read back as "billTypeId" for the state-change row.
                    data.put("billTypeId", taskInfo.get("billTypeId"));
                    data.put("taskTypeId", taskInfo.get("taskTypeId"));
                    // Passing tasks are only collected here; all of them are written in one call
                    // after the loop.
                    taskTargetLevelMap.put(taskId, data);
                }
            }
        }
        // Bills that never matched a task fail with TaskPriorityHelper_4 and an empty billType,
        // placed after all task results.
        if (billIdSet.size() > 0) {
            for (String billId : billIdSet) {
                Map<String, Object> map = new HashMap<>();
                map.put("billId", String.valueOf(billId));
                map.put("billType", "");
                map.put("taskId", 0);
                map.put("billNo", "");
                map.put("success", Boolean.FALSE);
                map.put("msg", ResManager.loadKDString("\u5f53\u524d\u5355\u636e\u672a\u627e\u5230\u5171\u4eab\u4efb\u52a1", "TaskPriorityHelper_4",
                        "ssc-task-business", new Object[0]));
                resultList.add(map);
            }
        }
        // The write runs only after every result is built, and only for the tasks marked
        // successful.
        modifyPriorityAndRecordStateChange(taskTargetLevelMap);
        return resultList;
    }

    /**
     * 修改优先级且将修改优先级的任务状态流转信息入库
     * Map<任务Id,Map<参数键值对>>
     *
     */
    private static void modifyPriorityAndRecordStateChange(Map<Long, Map<String, Object>> taskInfo) {
        // Nothing is written when no task passed the checks.
        if (taskInfo.size() == 0) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", taskInfo.keySet());
        // Only the tasks that passed are loaded; each gets its new level id and all are saved
        // together.
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task", "id,tasktypeid.id,tasklevelid", idFilter.toArray());
        List<DynamicObject> stateChangeInfoList = new ArrayList<>(10);
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                Long taskId = task.getLong("id");
                //目标优先级
                task.set("tasklevelid", (Long) taskInfo.get(taskId).get("targetLevel"));
                //任务状态流转表新增一条数据
                DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
                // The operator is the current request user, and each row gets its own timestamp.
                Long operatorid = Long.valueOf(RequestContext.get().getUserId());
                Timestamp changetime = new Timestamp(System.currentTimeMillis());
                stateChangeInfo.set("operatorid", operatorid);
                stateChangeInfo.set("operation", "22");
                stateChangeInfo.set("changetime", changetime);
                // jobid links the state-change row to the task id, and tasktype and billtype come
                // from the values carried over from the checks.
                stateChangeInfo.set("jobid", taskId);
                stateChangeInfo.set("innermsg", ResManager.loadKDString("API\u8c03\u7528\u4fee\u6539", "TaskPriorityHelper_8",
                        "ssc-task-business", new Object[0]));
                stateChangeInfo.set("tasktype", (Long) taskInfo.get(taskId).get("taskTypeId"));
                stateChangeInfo.set("billtype", (Long) taskInfo.get(taskId).get("billTypeId"));
                stateChangeInfoList.add(stateChangeInfo);
            }
            // Tasks are saved before their state-change rows.
            SaveServiceHelper.save(taskDos);
            SaveServiceHelper.save(stateChangeInfoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检验是否全部是有效单据类型，不是的排除在外
     */
    private static Set<String> checkbillType(Set<String> billTypeSet) {
        // Returns the subset of the given numbers that exist in bos_formmeta; given {A, B} where
        // only A exists, it returns {A}.
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_formmeta", "number", new QFilter[]{new QFilter("number", "in", billTypeSet)});
        return collection.stream().map((dynamicObject) -> dynamicObject.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 获取该任务指定可选优先级
     *
     * @return {taskId:{fpriority:{level:优先级对应id,timeliness:时效}}}
     */
    private static Map<Long, Map<Integer, Map<String, Object>>> getTaskSelectAblePriority(Set<Long> taskIdList) {
        Map<Long, Map<Integer, Map<String, Object>>> result = new HashMap<>(taskIdList.size());
        String sql = "select a.fid,c.fpriorityid,c.ftimeliness,d.fpriority from (select fid,fbilltypeid,ftasktypeid from t_tk_task where fid in (%s)) a " +
                "left join t_tk_taskrulebill b on a.fbilltypeid = b.fid and a.ftasktypeid = b.ftasktype " +
                "left join t_tk_levelentry c on b.fchildpkid = c.fid left join t_tk_tasklevel d on c.fpriorityid = d.fid";
        // The task ids are joined as text into the in clause, for example 101,102. The only caller
        // passes a non-empty key set.
        String param = StringUtils.join(taskIdList.toArray(), ",");
        try (DataSet ds = DB.queryDataSet("kd.ssc.TaskPriorityHelper.queryLevelPriority", DBRoute.of("ssc"), String.format(sql, param))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each row is one level configured for the task's bill type and task type pair,
                // reached through t_tk_taskrulebill and t_tk_levelentry.
                Long taskId = row.getLong("fid");
                Map<Integer, Map<String, Object>> priorityDetail = result.get(taskId);
                if (priorityDetail == null) {
                    priorityDetail = new HashMap<>();
                }
                Map<String, Object> levelInfo = new HashMap<>();
                levelInfo.put("level", row.getLong("fpriorityid"));
                levelInfo.put("timeliness", row.getBigDecimal("ftimeliness"));
                // Options are keyed by fpriority number, and if two levels share a number the
                // later row wins. Because of the left joins, a task without a rule still gets an
                // entry with a null key and null values, so the caller reports it as not
                // configured.
                priorityDetail.put(row.getInteger("fpriority"), levelInfo);
                result.put(taskId, priorityDetail);
            }
        }
        return result;
    }
}
