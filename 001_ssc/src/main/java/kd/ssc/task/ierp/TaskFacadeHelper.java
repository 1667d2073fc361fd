/*
 * Builds a bill's approval history for outside callers. getApprovalRecord finds the bill's most
 * recently completed history task and loads every history task sharing its assignment id. It
 * serializes those tasks to a JSON list of ApprovalRecordDTO and wraps the JSON in a map with the
 * bill id, bound bill type, a completion flag and the source bill fields. The completion flag
 * comes from the parallel-task flow instance when ParTaskAuditMsgUpdateUtil reports a parallel
 * task. Otherwise it depends on whether another workflow-sourced task remains on the bill. Both
 * history queries keep only rows whose qualitysamplelibrary is 0 and order them newest completion
 * first.
 */
package kd.ssc.task.ierp;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.constant.DecisionItemEnum;
import kd.ssc.enums.Source;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.dto.ApprovalRecordDTO;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

public class TaskFacadeHelper {
    private static final Log log = LogFactory.getLog(TaskFacadeHelper.class);

    /**
     * Returns an empty map when the bill has no history task or its assignment yields no records.
     * Otherwise the keys are isCompleted, billId, billType and jsonString, plus sourcebilltype and
     * sourcebillid when that bill can be loaded.
     */
    public static Map<String, Object> getApprovalRecord(String billId) {
        log.info("TaskFacadeHelper.billId=" + billId);
        // 根据单据ID查询最新的一个历史任务
        DynamicObject newestHistoryTask = getNewestHistoryTaskByBillId(billId);
        if (newestHistoryTask == null) {
            log.error("TaskFacadeHelper.newestHistoryTask is null");
            return new HashMap<>();
        }
        // 根据前面查询到的历史任务查询同一分配id的全部历史任务
        DynamicObject[] allHistoryParTask = queryAllHistoryTask(newestHistoryTask);
        //  封装成json返回
        String jsonString = buildApprovalJsonStr(allHistoryParTask);
        if (StringUtils.isEmpty(jsonString)) {
            log.error("TaskFacadeHelper.jsonString is empty");
            return new HashMap<>();
        }
        return buildApprovalMap(jsonString, newestHistoryTask, billId);
    }

    private static Map<String, Object> buildApprovalMap(String jsonString, DynamicObject newestHistoryTask, String billId) {
        Map<String, Object> approvalRecordMap = new HashMap<>();
        // The billtype reference's bindbill.number serves both as the reported billType and as the
        // entity name loaded in querySourceBillParam.
        String sourceTaskId = newestHistoryTask.getString("sourceTaskId");
        DynamicObject billTypeDyn = newestHistoryTask.getDynamicObject("billtype");
        String billType = billTypeDyn.getString("bindbill.number");
        String assignId = newestHistoryTask.getString("assignid");
        // isCompletedTask parses billId, assignId and sourceTaskId as longs, and a non-numeric
        // value throws NumberFormatException out of getApprovalRecord.
        approvalRecordMap.put("isCompleted", isCompletedTask(billId, assignId, sourceTaskId));
        approvalRecordMap.put("billId", billId);
        approvalRecordMap.put("billType", billType);
        approvalRecordMap.put("jsonString", jsonString);
        //查询目标单对应源单字段
        Map<String, Object> sourceBillParam = querySourceBillParam(billId, billType);
        approvalRecordMap.putAll(sourceBillParam);
        log.info("TaskFacadeHelper.approvalRecordMap=" + approvalRecordMap);
        return approvalRecordMap;
    }

    /**
     * Any failure, such as a billId that is not a number or an unknown entity name, is logged and
     * leaves the returned map empty.
     */
    private static Map<String, Object> querySourceBillParam(String billId, String billType) {
        Map<String, Object> paramMap = new HashMap<>(8);
        try {
            String selectProperties = "sourcebilltype,sourcebillid";
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(billType, selectProperties, new QFilter[]{
                    new QFilter("id", "=", Long.valueOf(billId))
            });
            if (dynObj == null) {
                return paramMap;
            }
            paramMap.put("sourcebilltype", dynObj.getString("sourcebilltype"));
            paramMap.put("sourcebillid", dynObj.getString("sourcebillid"));
        } catch (Exception e) {
            log.error("查询源单数据失败,billId:" + billId + ",billType:" + billType, e.getMessage(), e);
        }
        return paramMap;
    }

    private static boolean isCompletedTask(String billId, String assignId, String sourceTaskId) {
        // Parallel tasks are judged by the state of their flow instance, and other tasks by the
        // bill's remaining pending tasks.
        boolean isParTask = ParTaskAuditMsgUpdateUtil.isParTask(Long.parseLong(billId), Long.parseLong(assignId));
        if (isParTask) {
            // 查询并行任务流程标识，是否最后一个节点
            return isLastTaskFromParTask(Long.parseLong(sourceTaskId));
        } else {
            // 查询多条任务来源是否审批流，是否存在来源审批流的任务待办，不存在则是最后一个
            return isLastTaskFromMultiWf(Long.parseLong(sourceTaskId), billId);
        }
    }

    private static String buildApprovalJsonStr(DynamicObject[] allHistoryTask) {
        // An empty string here makes getApprovalRecord return an empty map, which also covers the
        // null that queryAllHistoryTask returns when assignid is missing.
        if (allHistoryTask == null || allHistoryTask.length == 0) {
            return "";
        }
        List<ApprovalRecordDTO> approvalRecordDTOList = new ArrayList<>(8);
        // Rows keep the completetime desc order of the query, so the JSON lists the newest
        // approval first.
        for (DynamicObject historyTask : allHistoryTask) {
            ApprovalRecordDTO dto = new ApprovalRecordDTO();
            // 处理人ID
            String personId = historyTask.getString("personid.id");
            dto.setPersonId(personId);
            // 处理人姓名
            String personName = historyTask.getString("personid.name");
            dto.setPersonName(personName);
            // 处理人工号
            String personNumber = historyTask.getString("personid.number");
            dto.setPersonNumber(personNumber);
            //处理人用户名
            String userName = historyTask.getString("personid.username");
            dto.setUserName(userName);
            //审批结果
            String state = historyTask.getString("state");
            TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
            // An unrecognized state or decision code leaves approvalResult or operationType unset
            // instead of failing the whole record.
            Optional.ofNullable(taskState).ifPresent(taskStateEnum -> {
                dto.setApprovalResult(taskStateEnum.getName());
            });
            // 审批类型
            String taskType = historyTask.getString("tasktypeid.name");
            dto.setTaskType(taskType);
            // Completion time is rendered as yyyy-MM-dd HH:mm:ss in the JVM default time zone,
            // with a new formatter for each row.
            Date approvalDate = historyTask.getDate("completetime");
            // 完成时间
            dto.setApprovalDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(approvalDate));
            // 审批意见
            String approvalMessage = historyTask.getString("apprevalmessage");
            dto.setApprovalMessage(approvalMessage);
            // 该条审批记录的处理结果
            String decisionValue = historyTask.getString("decisionvalue");
            dto.setDecisionValue(decisionValue);
            // 失败原因
            String unpassreasondesc = historyTask.getString("unpassreasondesc");
            dto.setFailedReason(unpassreasondesc);
            // 审批任务的动作
            String decisionitem = historyTask.getString("decisionitem");
            DecisionItemEnum decisionItemEnum = DecisionItemEnum.getDecisionItem(decisionitem);
            Optional.ofNullable(decisionItemEnum).ifPresent(itemEnum -> {
                dto.setOperationType(itemEnum.getName());
            });
            // 当前历史任务的ID
            String historyTaskId = historyTask.getString("id");
            dto.setHistoryTaskId(historyTaskId);
            approvalRecordDTOList.add(dto);
        }
        return JSON.toJSONString(approvalRecordDTOList);
    }

    private static DynamicObject[] queryAllHistoryTask(DynamicObject newestHistoryTask) {
        String assignId = newestHistoryTask.getString("assignid");
        // Without an assignment id the history cannot be grouped, so null is returned and the
        // caller ends with an empty map.
        if (StringUtils.isEmpty(assignId)) {
            log.error("TaskFacadeHelper.assignId is empty");
            return null;
        }
        String billId = newestHistoryTask.getString("billid");
        return getHistoryTasks(assignId, billId);
    }

    private static DynamicObject[] getHistoryTasks(String assignId, String billId) {
        // Uses the same qualitysamplelibrary = 0 filter as getNewestHistoryTaskByBillId, so the
        // group comes from the same rows as its newest task.
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", "=", 0);
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter assignIdFilter = new QFilter("assignId", "=", assignId);
        String selectFields = "id,personid.id,personid.name,personid.number,personid.username,state,tasktypeid.name,completetime,apprevalmessage,decisionvalue,unpassreasondesc,decisionitem";
        String orderBy = "completetime desc";
        return BusinessDataServiceHelper.load("task_taskhistory", selectFields,
                new QFilter[]{billIdFilter, assignIdFilter, filterQualityCheckTask}, orderBy);
    }

    public static DynamicObject getNewestHistoryTaskByBillId(String billId) {
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", "=", 0);
        // billId is compared as a string, and the load is capped at one row ordered by
        // completetime desc, so only the latest completed task is read.
        QFilter qFilter = new QFilter("billid", "=", billId + "");
        String selectProps = "id,sourcetaskid,assignid,billtype,billid";
        String orderBy = "completetime desc";
        DynamicObject[] historyTasks = BusinessDataServiceHelper.load("task_taskhistory", selectProps,
                new QFilter[]{qFilter, filterQualityCheckTask}, orderBy, 1);
        if (historyTasks == null || historyTasks.length == 0) {
            return null;
        } else {
            return historyTasks[0];
        }
    }

    /**
     * 判断审批流待办任务是否是最后一个结点。
     *
     * @param taskId 当前任务id
     * @param billId 当前的任务关联的业务单据id
     * @return 不存在其他来源为审批流的任务时返回true
     */
    public static boolean isLastTaskFromMultiWf(long taskId, String billId) {
        String selecField = "id,source";
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "!=", taskId);
        qFilters[1] = new QFilter("billid", "=", billId);
        // Every other task on the bill is read, whatever its source. If any of them has a source
        // equal to Source.WorkFlow's value, the current task is not the last one. No other tasks,
        // or none from workflow, counts as last.
        DynamicObjectCollection qryResults = QueryServiceHelper.query("task_task", selecField, qFilters);
        if (qryResults == null || qryResults.isEmpty()) {
            return true;
        }
        for (DynamicObject dyo : qryResults) {
            String source = dyo.getString("source");
            if (String.valueOf(Source.WorkFlow.getValue()).equals(source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断并行任务的任务是否是最后一个节点
     *
     * @param taskId 当前任务id
     * @return 是否最后一个节点，出错时返回false
     */
    public static boolean isLastTaskFromParTask(long taskId) {
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        ParTaskFlowInstService parTaskFlowInstService = new ParTaskFlowInstServiceImpl();
        try {
            long instId = parTaskNodeService.getInstIdByTaskId(taskId);
            long flowDefId = parTaskFlowInstService.getFlowIdWithInsId(instId);
            // ptstatus of the task_partaskinst record drives the decision. If the instance cannot
            // be read, the resulting exception ends in the catch, which returns false.
            int status = BusinessDataServiceHelper.loadSingle(Long.valueOf(instId), "task_partaskinst").getInt("ptstatus");
            // 失败的流程视为最后一个节点，已驳回的流程视为非最后一个节点
            if (FlowInstEnum.FAILED.getValue() == status) {
                return true;
            }
            if (FlowInstEnum.REPULSE.getValue() == status) {
                return false;
            }
            // For an instance that has neither failed nor been rejected, the answer is whether all
            // of its nodes are complete, as judged for this task.
            return parTaskNodeService.isAllNodeComplete(instId, taskId);
        } catch (Exception e) {
            log.error("TaskFacadeHelper.isLastTaskFromParTask error: " + e.getMessage(), e);
            return false;
        }
    }
}
