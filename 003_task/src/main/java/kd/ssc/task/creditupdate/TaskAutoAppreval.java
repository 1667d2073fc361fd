/*
 * Runs as a scheduled job that tries to auto-approve pending tasks and hands the failing ones back
 * for redistribution. execute reads up to 1000 tasks flagged for auto-processing and passes each
 * one to taskAutoProcess. That method loads the bill data, runs decision analysis when the bill
 * and task type have schemas, and either fires the approve operation or records the failure in two
 * maps keyed by task id. Once the whole batch is handled, afterAutoDoApprove redistributes the
 * failed tasks. It uses either the distribution engine or the older path, which picks a new
 * handler per task, saves the tasks and writes a state-change record for each.
 */
package kd.ssc.task.creditupdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.task.common.AutoProcessResultEnum;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.formplugin.UserWorkLoadFormPlugin;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.service.approve.IntelligentDecisionService;
import kd.ssc.task.service.approve.impl.IntelligentDecisionServiceImpl;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * Description:调度进行自动审核
 */
public class TaskAutoAppreval extends AbstractTask {

    private static final Log log = LogFactory.getLog(TaskAutoAppreval.class);
    /**
     * Operation key handed to the approve operation for every auto-approved task.
     */
    private static final String KEY = "bar_pass";

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        DynamicObjectCollection taskColl = this.getDataTasks();
        // Filled by taskAutoProcess only for tasks whose decision analysis failed; both maps are
        // keyed by the same task ids.
        Map<Long, DecisionResult> taskDecisionResult = new HashMap<>(8);
        Map<Long, DynamicObject> taskMap = new HashMap<>(8);
        IntelligentDecisionServiceImpl impl = new IntelligentDecisionServiceImpl();
        for (DynamicObject taskObj : taskColl) {
            // A task that throws is logged to the error platform with its id, and the loop moves
            // on to the next task.
            try {
                taskAutoProcess(taskDecisionResult, taskMap, impl, taskObj);
            } catch (Exception e) {
                ExceptionPlatformUtil.saveErrorInfo(this.getClass().getName(), "execute", "taskId= " + taskObj.get("id"), e);
            }
        }
        // Redistribution runs once, after the whole batch, on the failed tasks gathered above.
        afterAutoDoApprove(taskDecisionResult, taskMap);//自动审核状态处理
    }

    /**
     * Auto-processes one task. Without a task_taskbill row for its bill type, nothing happens.
     * Otherwise the bill is built from the task's stored JSON snapshot when one is present, or
     * loaded from the database, then checked against the decision schemas. On a pass, it is
     * submitted to the approve operation with a parameter map.
     */
    public void taskAutoProcess(Map<Long, DecisionResult> taskDecisionResult, Map<Long, DynamicObject> taskMap, IntelligentDecisionService intelligentService, DynamicObject taskObj) {
        Long taskId = taskObj.getLong("id");
        String billid = taskObj.getString("billid");
        Long billTypeid = taskObj.getLong("billtype");
        Long tasktypeid = taskObj.getLong("tasktypeid");
        Object bizdata_tag = taskObj.get("bizdata_tag");
        String opinion = taskObj.getString("apprevalmessage");
        String innermsg = taskObj.getString("innermsg");
        String personid = taskObj.getString("personid");
        String state = taskObj.getString("state");

        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeid, tasktypeid);
        String bizdata = null;
        // bizdata stays null for a missing or empty snapshot, and that null selects the database
        // load below.
        if (bizdata_tag != null) {
            String tmpStr = bizdata_tag.toString();
            if (!StringUtils.isEmpty(tmpStr)) {
                bizdata = tmpStr;
            }
        }
        Map<String, String> map = new HashMap<>(16);

        DynamicObject taskBill = getOperNumberAndtype(billTypeid);
        if (taskBill != null) {
            String billType = taskBill.getString("bindbill.number");
            String erpNumber = taskBill.getString("externalerp.number");
            DynamicObject dataEntity = null;
            if (bizdata == null) {
                dataEntity = BusinessDataServiceHelper.loadSingle(billid, billType);
            } else {
                // The snapshot is deserialized against the entity type named by the bound bill
                // number, so the JSON must match that bill type.
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType) ORM.create().getDataEntityType(billType));
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
            }

            // With no schemas configured for this bill and task type, the check is skipped and
            // logged, and the task goes straight to approval.
            if (idiSchemaList != null && !idiSchemaList.isEmpty()) {
                DecisionResult result = intelligentService.decisionAnalysis(taskId, null, dataEntity, idiSchemaList);

                // The analysis result is saved for the task whether it passed or not.
                IDISchemaResult schemaResult = new IDISchemaResult(taskId);
                schemaResult.setBy(result);
                schemaResult.save();

                // A failed check records the task and its result for redistribution, marks the
                // auto-approve result as not passed, and stops before approval.
                if (!result.isSucess()) {
                    taskDecisionResult.put(taskId, result);
                    taskMap.put(taskId, taskObj);

                    TaskAutoApproveResultHelper approveResultHelper = new TaskAutoApproveResultHelper();
                    approveResultHelper.saveAutoApproveResult(taskId, AutoProcessResultEnum.NO_PASS.getValue());//记录任务失败原因
                    return;//校验不通过则不继续执行
                }
            } else {
                String infoStr = String.format("taskId = %s, billTypeid = %s, tasktypeid = %s, dataInsightSchemaList = %s", taskId, billTypeid, tasktypeid, idiSchemaList);
                log.info(infoStr);
            }


            // The opinion read from the task is replaced by the default opinion for an
            // auto-approval.
            opinion = TaskApprevalPluginUtil.processDefaultOpinion(taskId, true);
            // Parameters for the approve operation: the person id is sent under both the personID
            // and personid keys, and autoappreval is "true".
            map.put("billtypeid", billTypeid + "");
            map.put("billTypeKey", billType);
            map.put("billid", billid + "");
            map.put("taskID", taskId + "");
            map.put("personID", personid);
            map.put("innermsg", innermsg);
            map.put("opinion", opinion);
            map.put("autoappreval", "true");
            map.put("erpNumber", erpNumber);
            map.put("tasktypeid", tasktypeid + "");
            map.put("personid", personid);
            map.put("state", state);

            TaskApprevalUtil.autoDoApproveOperation(KEY, dataEntity, map);//执行自动审核
        }
    }

    /**
     * 获取数据处理的任务
     */
    private DynamicObjectCollection getDataTasks() {
        // Reads the batch of candidate tasks with every field that taskAutoProcess and the
        // redistribution path read.
        String entityName = "task_task";
        String selectFields = "id,sscid,orgid,personid,billtype,oprt,billid,pooltype,"
                + "state,subject,tasktypeid,bizdata_tag,qualitystate,apprevalmessage,imagenumber,billnumber,innermsg,receivetime,"
                + "creator,qualitysamplelibrary";

        // Selects tasks flagged for auto-processing that sit in the processing pool, are in the
        // to-be-audited or re-upload-image state, and were not drawn for quality sampling.
        QFilter autoprocessFilter = new QFilter("autoprocess", QCP.equals, "1");
        QFilter pooltypeFil = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateFil = new QFilter("state", QCP.in, Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", QCP.equals, TaskFilterEnum.NOTQUACHECKTASK);

        QFilter[] fitlerArr = new QFilter[]{autoprocessFilter, pooltypeFil, stateFil, notQuaCheckTask};
        // No ordering is given and at most 1000 rows are returned, so matches beyond 1000 are not
        // handled in this run.
        return QueryServiceHelper.query(entityName, selectFields, fitlerArr, null, 1000);//1000条
    }

    /**
     * Reads the task bill configuration by its id, which callers take from the task's billtype
     * field. It gives the bound bill number, used as the entity name, and the external ERP number;
     * taskAutoProcess skips the task when nothing comes back.
     */
    private DynamicObject getOperNumberAndtype(Long billid) {
        String entityName = "task_taskbill";
        String selectFields = "id,bindbill.number,bindform.number,externalerp.number";
        QFilter filter = new QFilter("id", QCP.equals, billid);
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{filter});
    }


    /**
     * 对每一个任务重新分单
     */
    private WorkerStatusPojo reDistribute(DynamicObject taskObj) {
        // Asks the workload plugin for the best matching, least loaded person for one task, giving
        // it one-element lists of the task's center, org, task-and-bill-type key and id; a null
        // task gives null.
        if (taskObj == null) {
            return null;
        }
        List<String> tTypeBTypeList = new ArrayList<>();
        List<String> orgIDList = new ArrayList<>();
        List<String> sscList = new ArrayList<>();
        List<Long> taskIds = new ArrayList<>();
        // Combined key of task type and bill type: task type 5 with bill type 9 gives "5,9".
        String tTypeBType = taskObj.getString("tasktypeid") + "," + taskObj.getString("billtype");
        tTypeBTypeList.add(tTypeBType);
        orgIDList.add(taskObj.getString("orgid"));
        sscList.add(taskObj.getString("sscid"));
        taskIds.add(taskObj.getLong("id"));
        UserWorkLoadFormPlugin oUserWorkLoadFormPlugin = new UserWorkLoadFormPlugin();
        oUserWorkLoadFormPlugin.setTaskSscGlList(sscList);
        oUserWorkLoadFormPlugin.setTaskOrgList(orgIDList);
        oUserWorkLoadFormPlugin.settIDTTypeBTypeGlList(tTypeBTypeList);
        oUserWorkLoadFormPlugin.setTaskIds(taskIds);
        oUserWorkLoadFormPlugin.setExceptRebots(true);
        // Only for tasks not drawn for quality sampling (library id 0): when the bill type does
        // not allow any applier, the task's creator is given to the plugin as the applier of this
        // task.
        if (taskObj.getLong("qualitysamplelibrary") == 0) {// 非抽检任务
            DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "allowanyapplier",
                    new QFilter("id", QCP.equals, taskObj.getLong("billtype")).toArray());
            if (!billType.getBoolean("allowanyapplier")) {
                oUserWorkLoadFormPlugin.setApplierOfCurTask(taskObj.getLong("creator"));// 从任务对象中获取任务申请人
            }
        }
        return oUserWorkLoadFormPlugin.getMatchAndLeastPerson();
    }

    public void afterAutoDoApprove(Map<Long, DecisionResult> taskDecisionResult, Map<Long, DynamicObject> taskMap) {
        // Only the exact parameter value "true" picks the new engine; any other value, including
        // none, uses the old path.
        if ("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
            taskRedistNew(taskDecisionResult);//重分单
        } else {
            taskRedistOld(taskDecisionResult, taskMap);//重分单
        }
    }

    /**
     * 新分单算法重分单逻辑
     */
    private void taskRedistNew(Map<Long, DecisionResult> taskDecisionResult) {
        int reDisCount = taskDecisionResult.size();
        // An empty map means no task failed, so the engine is not called.
        if (reDisCount == 0) {//无需重分单
            return;
        }
        // The whole failed-task map, with each task's decision result, is handed to the
        // distribution engine.
        Distribution.trans2Redist(taskDecisionResult);
    }

    /**
     * 原分单逻辑
     */
    private void taskRedistOld(Map<Long, DecisionResult> taskDecisionResult, Map<Long, DynamicObject> taskMap) {
        int reDisCount = taskDecisionResult.size();
        if (reDisCount == 0) {//无需重分单
            return;
        }
        Map<Long, WorkerStatusPojo> taskNewHandler = new HashMap<>(reDisCount);
        // 查询出分完单的结果
        for (long taskId : taskDecisionResult.keySet()) {
            // Tasks for which reDistribute returns null are left out of taskNewHandler, so they
            // are not loaded, changed or saved below.
            WorkerStatusPojo workerStatusPojo = reDistribute(taskMap.get(taskId));
            if (workerStatusPojo != null) {
                taskNewHandler.put(taskId, workerStatusPojo);
            }
        }
        // Only ids from taskNewHandler are loaded, so every lookup into it in the loop below finds
        // an entry.
        QFilter idFil = new QFilter("id", QCP.in, taskNewHandler.keySet());
        String selectProps = "id,sscid,billid,billtype,tasktypeid,pooltype,state,personid,usergroup,source,orgid,assignid,"
                + "innermsg,autoprocess,receivetime,firstreceivetime,qualitysamplelibrary.id";
        // 加载所有要分单的任务
        DynamicObject[] taskDynObjs = BusinessDataServiceHelper
                .load("task_task",
                        selectProps, new QFilter[]{idFil});

        List<DynamicObject> stateChangeDyObjlist = new ArrayList<>();

        for (DynamicObject taskDynObj : taskDynObjs) {
            Long taskId = taskDynObj.getLong("id");
            // The previous handler is kept for the state-change record before personid is
            // overwritten.
            Long prePersonId = taskDynObj.getLong("personid.id");
            taskDynObj.set("personid_id", taskNewHandler.get(taskId).getUserId());
            taskDynObj.set("usergroup_id", taskNewHandler.get(taskId).getUserGroupId());
            // One timestamp per task serves as the new receive time, as the first receive time
            // when that was empty on a non-sampled task, and as the state-change time.
            Date date = new Date();
            taskDynObj.set("receivetime", date);
            if (taskDynObj.getLong("qualitysamplelibrary.id") == 0
                    && taskDynObj.getDate("firstreceivetime") == null) {// 不是抽检，且首次领取为空
                taskDynObj.set("firstreceivetime", date);
            }

            // Clearing the auto-process flag keeps the task out of getDataTasks on later runs.
            taskDynObj.set("autoprocess", '0'); // 自动审核重分单，应设为否
            // The decision's error text becomes the inner message, cut to its first 2000
            // characters, so a 2500-character message keeps characters 0 to 1999.
            String innerMsg = taskDecisionResult.get(taskId).getErrorInfo();
            // 超过2000字符则截取
            if (!kd.bos.orm.util.StringUtils.isEmpty(innerMsg) && innerMsg.length() > 2000) {
                innerMsg = innerMsg.substring(0, 2000);
            }
            taskDynObj.set("innermsg", innerMsg);

            // Must run after receivetime and personid_id are set, because the record copies both.
            addSateChange(stateChangeDyObjlist, taskDynObj, prePersonId);
        }

        // With no tasks loaded, the saves and follow-up updates are skipped.
        if (taskDynObjs.length > 0) {
            //加载引用属性
            BusinessDataServiceHelper.loadRefence(taskDynObjs, taskDynObjs[0].getDataEntityType());
            // Tasks are saved first, then their state-change records, and then the workload
            // distribution and the workflow handlers are updated under the first-level approval
            // label.
            SaveServiceHelper.save(taskDynObjs);
            // 保存状态变更单
            SaveServiceHelper.save(stateChangeDyObjlist.toArray(new DynamicObject[0]));
            OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(taskDynObjs, null);//更新工作量分布
            TaskWorkFlowUtil.updatePersonAndMsgDisTask(taskDynObjs, ResManager.loadKDString("一级审批", "TaskAutoDisTask_3", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 添加状态变更单
     */
    public void addSateChange(List<DynamicObject> stateChangeDyObjlist, DynamicObject disTask, Long prePersonId) {

        // Builds one task_statechange record for a redistributed task and appends it to the list,
        // without saving it. Old and new state are both the task's current state, because
        // redistribution leaves the state unchanged. The operator is the previous handler, and the
        // allocated person is the new one.
        DynamicObject stateChangeDyObj = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChangeDyObj.set("jobid", disTask.get("id"));
        stateChangeDyObj.set("newjobstate", disTask.get("state"));
        stateChangeDyObj.set("oldjobstate", disTask.get("state"));
        stateChangeDyObj.set("changetime", disTask.get("receivetime"));
        stateChangeDyObj.set("operatorid", prePersonId);
        stateChangeDyObj.set("allocatedpersonid", disTask.get("personid_id"));
        stateChangeDyObj.set("operation", 7);
        stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
        stateChangeDyObj.set("billtype", disTask.get("billtype"));
        stateChangeDyObj.set("innermsg", disTask.get("innermsg"));
        stateChangeDyObjlist.add(stateChangeDyObj);
    }


}
