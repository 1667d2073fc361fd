/*
 * Forwards approval results from task_partaskinstnode to the workflow service as third-party
 * comments. execute creates one ORM and calls transferMultiTaskData, which pages through the node
 * rows 1000 at a time. For each page it builds ThirdCommentInfo objects, drops duplicates by id,
 * and fills the subactivity name from task_task, or from task_taskhistory for ids not found there.
 * It then sends each object with addTrdComment. The dealdate window comes from two
 * task_paramcontrol parameters in yyyy/MM/dd form. When these are absent, the window defaults to
 * roughly the last 60 days. Build and send failures are logged and recorded per record without
 * stopping the run.
 */
package kd.ssc.task.schedule;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * 封装第三方流程数据传送定时任务.
 */
public class TaskWfTransferSchedule extends AbstractTask {
    private static final Log log = LogFactory.getLog(TaskWfTransferSchedule.class);

    /**
     * Page size for the node query. The offset is RUNPAGESIZE * pageIndex, so the third page
     * (pageIndex 2) starts at row 2000.
     */
    private static final int RUNPAGESIZE = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ORM orm = ORM.create();

        transferMultiTaskData(orm);
    }

    /**
     * 封装并发送多级任务流程数据到工作流服务.
     *
     * @param orm 实例化ORM
     */
    private void transferMultiTaskData(ORM orm) {
        int start = 0, pageIndex = 0;
        Map<Long, ThirdCommentInfo> thirdCommentInfoMap = null;
        DataSet nodeDataSet = null;
        nodeDataSet = queryMultiTaskInfoFromNode(orm, start);
        // The loop ends at the first page with no rows. The date window is recomputed inside every
        // page query.
        while (nodeDataSet != null && nodeDataSet.hasNext()) {
            try {
                List<ThirdCommentInfo> thirdCommentInfos = buildMultiTaskThirdCommentInfo(nodeDataSet);
                //根据taskid 去掉重复的
                thirdCommentInfos = thirdCommentInfos.parallelStream().filter(distinctByKey(ThirdCommentInfo::getId)).collect(Collectors.toList());
                //把参数拿去通过id映射获取subactivityname并赋值to thirdcomment对象
                thirdCommentInfoMap = thirdCommentInfos.stream().collect(Collectors.toMap(ThirdCommentInfo::getId, ThirdCommentInfo -> ThirdCommentInfo));
                // taskIds is the map's live key view, so the removeAll below also drops those
                // entries from thirdCommentInfoMap. The history pass then walks only the ids
                // task_task did not resolve. The list sent later still holds every object.
                Set<Long> taskIds = thirdCommentInfoMap.keySet();
                // Map values are the same objects held in thirdCommentInfos, so setting a name
                // through the map also updates the list that is sent.
                Map<Long, String> taskDataCol = querySubactivityNameFromTask(taskIds);
                if (!CollectionUtils.isEmpty(taskDataCol)) {
                    buildSubactivityNameForThirdComment(thirdCommentInfoMap, taskDataCol);
                }

                //找到task表中未匹配的sourcetaskid，用来find taskhistory
                taskIds.removeAll(taskDataCol.keySet());
                // task_taskhistory is queried only when some ids had no task_task row.
                if (!CollectionUtils.isEmpty(taskIds)) {
                    //剩下的taskIds通过历史档查询
                    Map<Long, String> taskHistoryDataCol = querySubactivityNameFromTaskHistory(taskIds);
                    buildSubactivityNameForThirdComment(thirdCommentInfoMap, taskHistoryDataCol);
                }

                // The whole deduplicated page is sent, including objects that got no subactivity
                // name.
                sendToWorkFlowService(thirdCommentInfos);
            } finally {
                // Each page's data set is closed here. The final empty data set that ends the loop
                // is closed after it.
                nodeDataSet.close();
            }
            pageIndex++;
            start = RUNPAGESIZE * pageIndex;
            nodeDataSet = queryMultiTaskInfoFromNode(orm, start);
        }
        if (nodeDataSet != null) {
            nodeDataSet.close();
        }

    }

    /**
     * java 8实现对象集合的去重
     * @param keyExtractor
     * @param <T>
     * @return
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // A fresh set per call, so duplicates are removed only within one page. The set is
        // concurrent because the predicate runs in a parallel stream. add returns false for a key
        // already seen, so one element per id passes.
        Set<Object> set = ConcurrentHashMap.newKeySet();
        return t -> set.add(keyExtractor.apply(t));
    }


    /**
     * 逐条发送第三方审批信息到工作流服务.
     *
     * @param thirdCommentInfos ThirdCommentInfo对象集合
     */
    private void sendToWorkFlowService(List<ThirdCommentInfo> thirdCommentInfos) {
        // A null or empty list returns without any service call.
        if (CollectionUtils.isEmpty(thirdCommentInfos)) {
            return;
        }
        for (ThirdCommentInfo thirdCommentInfo : thirdCommentInfos) {
            try {
                // Each comment is sent separately. A failure is logged and saved through
                // RecordExceptionUtil with the object as JSON, and the loop continues.
                WorkflowServiceHelper.addTrdComment(thirdCommentInfo);
            } catch (Exception e) {
                //数据出错，不影响下次数据推送，记录错误日志，便于排查
                String errorMsg = ResManager.loadKDString("数据发送给工作流服务出现异常","TaskWfTransferSchedule_0","ssc-task-formplugin",new Object[0]);
                log.error(errorMsg, e);
                Map<String, Object> param = new HashMap<String, Object>(16);
                param.put("ThirdCommentInfo", JSONObject.toJSONString(thirdCommentInfo));
                RecordExceptionUtil.saveRecordExcept("ssc", "kd.ssc.task.schedule.TaskWfTransferSchedule.sendToWorkFlowService()", param, errorMsg, ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * A name is set only when the lookup has a non-null value for the id. Other entries keep their
     * current name, so the history pass never overwrites a name found in task_task.
     */
    private void buildSubactivityNameForThirdComment(Map<Long, ThirdCommentInfo> thirdCommentInfoMap, Map<Long, String> taskDataCol) {
        Set<Map.Entry<Long, ThirdCommentInfo>> entries = thirdCommentInfoMap.entrySet();
        for (Map.Entry<Long, ThirdCommentInfo> entry : entries) {
            if (taskDataCol.get(entry.getKey()) != null) {
                ThirdCommentInfo value = entry.getValue();
                value.setSubactivityName(taskDataCol.get(entry.getKey()));
            }
        }
    }

    /**
     * 获取多级任务信息并构造thirdCommentInfo实体.
     *
     * @param nodeDataSet 源数据
     * @return thirdCommentInfoList
     */
    private List<ThirdCommentInfo> buildMultiTaskThirdCommentInfo(DataSet nodeDataSet) {
        Iterator<Row> rows = nodeDataSet.iterator();
        List<ThirdCommentInfo> thirdCommentInfoList = new ArrayList<>(16);
        while (rows != null && rows.hasNext()) {
            ThirdCommentInfo thirdCommentInfo = null;
            try {
                Row data = rows.next();
                thirdCommentInfo = WorkflowServiceHelper.createNewTrdComment();
                // Id comes from the node's taskid and is the key used for deduplication and name
                // lookup. The workflow id goes into TaskId.
                thirdCommentInfo.setId(data.getLong("taskid"));
                Long workflowId = data.getLong("workflowid");
                // A missing or zero workflow id is only logged, and the object is still built and
                // added.
                if (workflowId == null || workflowId == 0) {
                    log.error("Error build instance for ThirdCommentInfo: workflowId = {}, taskId = {}", workflowId, data.getLong("taskid"));
                }
                thirdCommentInfo.setTaskId(workflowId);
                thirdCommentInfo.setUserId(data.getLong("personid"));
                // A null dealdate throws here. The catch below records it, and the row is left out
                // of the list.
                thirdCommentInfo.setAuditTime(data.getDate("dealdate").getTime());
                thirdCommentInfo.setSourceSystem("ssc");
                // Rows not in PROCESSING state get a result from taskstate: PASS maps to
                // Consent/approve, and any other state maps to Reject/reject. PROCESSING rows get
                // no result number or decision type here.
                if (InstNodeEnum.PROCESSING.getValue() != data.getInteger("state")) {
                    // 设置操作类型: 同意/驳回
                    String resultNumber = "Reject";
                    String decisiontype = "reject";
                    if (AuditStateEnum.PASS.getValue().equals(AuditStateEnum.getValueByState(data.getString("taskstate")))) {
                        resultNumber = "Consent";
                        decisiontype = "approve";
                    }
                    thirdCommentInfo.setResultNumber(resultNumber);
                    thirdCommentInfo.setDecisiontype(decisiontype);
                }
                // 驳回功能映射  直接驳回
                if (AuditStateEnum.RETURN.getValue().equals(AuditStateEnum.getValueByState(data.getString("taskstate")))){
                    thirdCommentInfo.setResultNumber("Reject");
                    thirdCommentInfo.setDecisiontype("reject");
                }

                //返回结果名
                thirdCommentInfo.setResultName(AuditStateEnum.getValueByState(data.getString("taskstate")));

                // 审核内容
                thirdCommentInfo.setAuditMesssage(data.getString("auditmsg"));

                // Only objects built without an exception are added.
                thirdCommentInfoList.add(thirdCommentInfo);
            } catch (Exception e) {
                //数据出错，不影响下次数据推送，记录错误日志，便于排查
                String errorMsg = ResManager.loadKDString("构造多级任务第三方审批信息对象异常","TaskWfTransferSchedule_1","ssc-task-formplugin",new Object[0]);
                log.error(errorMsg, e);
                Map<String, Object> param = new HashMap<String, Object>(16);
                param.put("ThirdCommentInfo", JSONObject.toJSONString(thirdCommentInfo));
                RecordExceptionUtil.saveRecordExcept("ssc", "kd.ssc.task.schedule.TaskWfTransferSchedule.buildMultiTaskThirdCommentInfo()", param, errorMsg, ExceptionUtil.getStackTrace(e));
                // thirdCommentInfo is still null when the failure came from rows.next or
                // createNewTrdComment, so an empty string is logged.
                log.error("thirdCommentInfo=" + (thirdCommentInfo == null ? "" : thirdCommentInfo.getId()));
            }
        }
        return thirdCommentInfoList;
    }

    /**
     * 查询多级任务的待办数据.
     * 逻辑:任务状态不为已取消，且处理日期在同步起止日期之间，分页查询
     *
     * @param orm 实体操作方法封装对象
     * @param start 分页起始位置
     * @return DataSet 数据集合
     */
    private DataSet queryMultiTaskInfoFromNode(ORM orm, int start) {
        QFilter qFilter;
        String selectField = "workflowid,taskid,personid,taskstate,dealdate,auditmsg,state";
        // Cancelled tasks are excluded.
        qFilter = new QFilter("taskstate", "!=", AuditStateEnum.CANCEL.getState());

        // With no configured end date, the current time is used.
        Date endDate = getSSCConfigParam("wfdataSyncEndDate");
        if (endDate == null){
            endDate = new Date();
        }
        Date startDate = getSSCConfigParam("wfdataSyncStartDate");
        if (startDate == null){
            // The default start is the end date truncated to midnight and then moved back 59 days,
            // because the helper adds interval + 1.
            startDate = dateBeforeOrAfter(endDate,-60);
        }
        QFilter startDateQ = new QFilter("dealdate",">=",startDate);
        QFilter endDateQ = new QFilter("dealdate","<=",endDate);

        // Rows start to start + 999 of the filtered node table are returned. No order is passed to
        // the query.
        DataSet nodeDataSet = orm.queryDataSet(
                "kd.ssc.task.schedule.TaskWfTransferSchedule.queryMultiTaskInfoFromNode()",
                "task_partaskinstnode",
                selectField,
                new QFilter[]{qFilter,startDateQ,endDateQ},
                null,
                start,
                RUNPAGESIZE);
        return nodeDataSet;
    }

    // 按天数前推或后移日期（先去掉时分秒）
    private static Date dateBeforeOrAfter(Date date,int interval){
        // Formatting and then parsing with a date-only pattern drops the time of day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String formatDate = format.format(date);
        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing fails, date keeps its original value, time included.
            date = format.parse(formatDate);
        } catch (ParseException e) {
            log.error("满意度管理-日期前推或后移：日期转换出错",e);
        }
        calendar.setTime(date);
        // The shift is interval + 1 days. An interval of -60 moves 59 days back, and an interval
        // of 0 gives the next day's midnight.
        calendar.add(Calendar.DAY_OF_MONTH,interval+1);
        return calendar.getTime();
    }

    /**
     * 根据待办表中任务id获取对应任务类型名称.
     *
     * @param idSet a set of id return task id key sub activity name val
     */
    private Map<Long, String> querySubactivityNameFromTask(Set<Long> idSet) {

        QFilter qFilter = new QFilter("id", "in", idSet);

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("task_task", "id,tasktypeid.name", new QFilter[]{qFilter});
        Map<Long, String> ret = new HashMap<Long, String>(16);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return ret;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject item = dynamicObjects[i];
            // Each entry maps a task id to the name of its task type.
            ret.put(item.getLong("id"), item.getString("tasktypeid.name"));
        }
        return ret;
    }

    /**
     * 从任务历史档中获取任务类型
     * @param idSet
     * @return
     */
    private Map<Long, String> querySubactivityNameFromTaskHistory(Set<Long> idSet) {

        // History rows are matched by sourcetaskid. When several rows share a source id, the last
        // one loaded sets the name.
        QFilter qFilter = new QFilter("sourcetaskid", "in", idSet);

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("task_taskhistory", "sourcetaskid,tasktypeid.name", new QFilter[]{qFilter});
        Map<Long, String> ret = new HashMap<Long, String>(16);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return ret;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject item = dynamicObjects[i];
            ret.put(item.getLong("sourcetaskid"), item.getString("tasktypeid.name"));
        }
        return ret;
    }

    /**
     * 取系统配置参数
     */
    public static Date getSSCConfigParam(String key){
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        // The single cached parameter record whose paramname equals key is loaded.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue", new QFilter[]{new QFilter("paramname", "=", key)});
        Date date  = null;
        if(dynamicObject != null){
            Object paramvalue = dynamicObject.get("paramvalue");
            // A missing record, null value or unparsable text all return null, so callers fall
            // back to their defaults.
            if (paramvalue != null && paramvalue != ""){
                try {
                    date = format.parse(paramvalue.toString());
                }catch (ParseException e){
                    log.error("时间转换异常");
                }
            }
        }

        return date;
    }

}
