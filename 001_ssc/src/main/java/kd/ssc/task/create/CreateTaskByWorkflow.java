/*
 * Creates a shared-service task when a workflow node calls back for a business bill, but only
 * after checking that the task type is linked to the bill type and that the link's task source is
 * workflow. The eight-argument createTask stores the assignment ID and delegates to the
 * seven-argument one. On any exception it writes a task log record and a bill compensation row,
 * and it writes a monitoring trace when a preset scenario matches; then it rethrows. The parent
 * class builds the task through the overridden hooks: getBillType and getTaskType load
 * configuration, and afterPrepareTaskData sets the source, external system, bill data and applier.
 * afterCreateTask then runs updateTaskMsgWorkflow, which reports image status and marks the
 * message flow node as task-created. The hooks read the instance fields that createTask sets, so
 * one instance holds one request's values at a time.
 */
package kd.ssc.task.create;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.RespCodeEnum;
import kd.ssc.enums.Source;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.ExceptionTypeEnum;
import kd.ssc.exception.enums.InterfaceTypeEnum;
import kd.ssc.exception.enums.NotCompensateEnum;
import kd.ssc.exception.enums.SourceSystemEnum;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.exception.util.QueryParamUtil;
import kd.ssc.monitor.pojo.MonitorRecord;
import kd.ssc.monitor.pojo.SSCTraceInfo;
import kd.ssc.monitor.pojo.SSCTraceInfos;
import kd.ssc.monitor.pojo.ScenarioLocator;
import kd.ssc.task.dto.TaskLogRecordDTO;
import kd.ssc.task.face.ICreateTask4Rule;
import kd.ssc.task.face.TaskLogFacade;
import kd.ssc.task.ierp.TaskLogFacadeImpl;
import kd.ssc.task.image.TaskUploadImage;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 *
 * @Description: 下一代工作流回调<br>
 *
 */
public class CreateTaskByWorkflow extends AbstractCreateTask implements ICreateTask4Rule {

    private static final Log log = LogFactory.getLog(CreateTaskByWorkflow.class);
    /**
     * Task type ID of the current request, set by createTask and read by getTaskType.
     */
    private long taskTypeID;

    /**
     * Bill type ID of the current request, read by getBillType, afterPrepareTaskData and the
     * validation.
     */
    private long billTypeID;

    /**
     * 实现类方法
     *
     */
    @Override
    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {

        // The arguments are copied into instance state before validation because the parent's
        // createTask takes no arguments and reads them back through the hooks; sscID and
        // taskSubjectID are not stored here.
        this.taskTypeID = taskTypeID;
        this.billTypeID = billTypeID;
        this.billID = billID;
        this.executeOprt = executeOprtNumber;
        this.reverseOprt = reverseOprtNumber;
        this.isFromExternalSystem = false;
        // Fails when no entry of the bill type names this task type, or when the linked child
        // configuration's task source is not workflow.
        boolean result = taskCreateMethodValidate(billTypeID, taskTypeID);
        if (result){
            return super.createTask();
        }else{
            // The code fi.ssc.taskCreateMethod is matched again in saveExceptionRecord, so such
            // failures are recorded with the create-method exception type and the not-compensate
            // flag.
            ErrorCode code = new ErrorCode("fi.ssc.taskCreateMethod",
                    ResManager.loadKDString("业务单据任务创建方式配置错误", "CreateTaskByWorkflow_5", "ssc-task-common", new Object[0]));
            throw new KDException(code, new Object[] { ResManager.loadKDString("下一代工作流创建任务listener报错", "CreateTaskByWorkflow_3", "ssc-task-common", new Object[0]) });
        }

    }

    /**
     * 测试用接口，让该类通过单元测试
     * @return 固定返回 0
     */
    public long createTaskForTest(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {

        // Runs only the parent's preparation and packing steps, without the link validation and
        // without the parent's createTask, and always returns 0 instead of a task ID.
        this.taskTypeID = taskTypeID;
        this.billTypeID = billTypeID;
        this.billID = billID;
        this.executeOprt = executeOprtNumber;
        this.reverseOprt = reverseOprtNumber;
        this.isFromExternalSystem = false;
        super.prepareTaskData();
        super.packTask();
        return 0L;
    }

    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID, String assignID) {
        // Stored before delegating so that buildRequestParam and buildMonitorRetry include it in
        // the failure records.
        this.assignID = assignID;
        try {
            long taskID = this.createTask(taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
            return taskID;
        } catch (Exception e) {
            Map<String, Object> param = buildRequestParam(taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
            // For a KDException the stored error message is its error code, for example
            // fi.ssc.taskCreateMethod for a configuration mismatch; other exceptions store their
            // message text, and the record is marked as not to be retried.
            TaskLogRecordDTO tlr = TaskLogRecordDTO.builder().appId("ssc-task").errorMsg(e instanceof KDException ? ((KDException) e).getErrorCode().getCode() : e.getMessage()).errorStack(ExceptionUtil.getStackTrace(e, 1000)).respCode(RespCodeEnum.create_task_error.getValue()).voucher(billTypeID + "").voucherId(billID)
                    .method("kd.ssc.task.create.CreateTaskByWorkflow.createTask").param(param).retry(Boolean.FALSE).type("CreateTaskByWorkflow").build();

            TaskLogFacade taskLogFacade = new TaskLogFacadeImpl();
            taskLogFacade.saveTaskLogRecord(tlr);
            log.error("kd.ssc.task.create.CreateTaskByWorkflow.createTask# Create Task By Workflow error, billID: " + billID, e);
            // 记录单据补偿表
            saveExceptionRecord(taskTypeID, billTypeID, billID, assignID, e);
            // 记录全链路
            String monitorRetry = buildMonitorRetry("kd.ssc.task.create.CreateTaskByWorkflow", "createTask", taskTypeID, billTypeID, billID, sscID, executeOprtNumber, reverseOprtNumber, taskSubjectID);
            // Runs last; it tolerates a failed bill number lookup and a null billType, and it
            // returns without saving when no enabled scenario matches.
            saveMonitorException(taskTypeID, billTypeID, billID, monitorRetry, e);
            // The original exception is rethrown after all records are written, so the workflow
            // caller still sees the failure.
            throw e;
        }
    }


    /**
     * 流节点任务创建完成后的回调处理函数
     * @param taskID 任务对象ID
     * @return 任务对象ID
     */
    public static long updateTaskMsgWorkflow(long taskID) {
        // A zero ID is returned unchanged with only a log line, skipping both the image update and
        // the message-flow update.
        if (taskID == 0L) {
            log.info("任务没有插入数据库或匹配组织没有成功");
            return taskID;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskID), "task_task");

        // Only tasks with the image flag set get the upload-success workflow comment; any failure
        // in this block, including a missing task_billimagemap row, is only logged and does not
        // stop the message-flow update below.
        if (task.getBoolean("imageok")) {
            try {
                //用单据ID取任务信息到上传图片的实体里去取影像扫描人的信息
                DynamicObject billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                        "scanuserid", new QFilter("billid", "=", task.get("billid")).toArray());
                // The scan user is resolved in three steps: the mapped ID, then, when the mapping
                // returns -1, the raw scanuserid parsed as a long, then the current user; for
                // example, an unmapped scanuserid of "12345" yields 12345, and a non-numeric value
                // falls back to the caller.
                long scanID = TaskUploadImage.getDataMapping(billImageMap.getString("scanuserid"));
                if (scanID == -1) {
                	try {
                		scanID = Long.parseLong(billImageMap.getString("scanuserid"));
                	}catch (Exception e) {
                		scanID = RequestContext.get().getCurrUserId();
					}
                }
                log.info("CreateTaskByWorkflow:task:" + task + ",scanID:" + scanID);
                // The task service's addWFCommon receives the task, an empty second argument, the
                // localized upload-success text and the resolved scan user ID.
                DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "addWFCommon", new Object[] { new DynamicObject[] { task }, "",
                        ResManager.loadKDString("上传影像成功", "CreateTaskByWorkflow_0", "ssc-task-common", new Object[0]), scanID });//上传影像成功!!
            } catch (Exception e) {
                log.error("改变工作流状态错误", e);
            }
        }

        // 消息流程处理，更新流节点状态为已创建任务
        TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[] { task }, ResManager.loadKDString("一级审批", "CreateTaskByWorkflow_1", "ssc-task-common", new Object[0]));

        return taskID;
    }

    /**
     * Returns the bound bill's number for the bill type, or null when no task_taskbill row has
     * that ID; the exists check avoids loading a missing row.
     */
    private String getBillTypeName(Long billTypeId) {
        String billTypeNo = null;
        if (QueryServiceHelper.exists("task_taskbill", billTypeId)) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(billTypeId, "task_taskbill");
            billTypeNo = dyo.getString("bindbill.number");

        }
        return billTypeNo;
    }

    /**
     * Writes a compensation row through ExceptionHelperUtil, which by default is compensable and
     * has the workflow-task exception type; a KDException with code fi.ssc.taskCreateMethod
     * switches it to not-compensable with the create-method type.
     */
    private void saveExceptionRecord(long taskTypeId, long billTypeId, String billId, String assignId, Throwable e) {
        log.warn("单据补偿参数[taskTypeId,billId]:[" + taskTypeId + "," + billId + "]");
        // 任务接口表插入异常数据
        String isCompensate = NotCompensateEnum.Y_COMPENSATE.getValue();
        String errorCode = ExceptionTypeEnum.EXCEPTION_TYPE_TASK_WF.getCode();
        String failureReason;
        if (e instanceof KDException) {
            String code = ((KDException) e).getErrorCode().getCode();
            if ("fi.ssc.taskCreateMethod".equals(code)){
                isCompensate = NotCompensateEnum.N_COMPENSATE.getValue();
                errorCode = ExceptionTypeEnum.EXCEPTION_TYPE_TASK_CREATEMETHOD.getCode();
            }
            // A KDException supplies its own stack trace message, while other throwables use
            // Arrays.toString of their stack frames, which gives one bracketed, comma-separated
            // line.
            failureReason = ((KDException) e).getStackTraceMessage();
        } else {
            failureReason = Arrays.toString(e.getStackTrace());
        }
        String failureMsg = e.getMessage();
        // The request parameter is built from the bill, bill type, task type and assignment IDs,
        // so the compensation row carries the inputs of the failed call.
        String queryParam = QueryParamUtil.getWfTaskQryParam(billId,String.valueOf(billTypeId),String.valueOf(taskTypeId),assignId);
        log.info("创建任务请求参数queryParam:" + queryParam);
        InterfaceTypeEnum interfaceTypeEnum = InterfaceTypeEnum.SSCTask;
        SourceSystemEnum sourceSystemEnum = SourceSystemEnum.NextGeneration;
        // May be null when the bill type row does not exist, in which case the row is saved
        // without a bill type.
        String billTypeNo = getBillTypeName(billTypeId);
        ExceptionDTO dto = ExceptionDTO.builder().billId(billId).billType(billTypeNo).exceptionCode(errorCode).requestParam(queryParam).failureMsg(failureMsg)
                .failureReason(failureReason).failureTime(new Date()).interfaceType(interfaceTypeEnum.getValue()).sourceSystem(sourceSystemEnum.getValue()).isCompensate(isCompensate).build();
        ExceptionHelperUtil.updateTableAfterException(dto);
    }

    private Map<String, Object> buildRequestParam(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {

        // The capacity of 8 fits the eight entries; assignID is read from the field, which the
        // eight-argument createTask sets before delegating.
        Map<String, Object> param = new HashMap<>(8);
        param.put("taskTypeID", taskTypeID);
        param.put("billTypeID", billTypeID);
        param.put("billID", billID);
        param.put("sscID", sscID);
        param.put("executeOprtNumber", executeOprtNumber);
        param.put("reverseOprtNumber", reverseOprtNumber);
        param.put("taskSubjectID", taskSubjectID);
        param.put("assignID", assignID);
        return param;
    }

    @Override
    protected void afterPrepareTaskData() {
        // Runs after the parent has prepared task data. The bill is loaded from the entity named
        // by this.billType's bindbill.number, so billType must already be loaded, and billID must
        // parse as a long or Long.valueOf throws.
        this.source = Source.WorkFlow.getValue();
        this.extenderp = setExtendErp(this.billTypeID);
        this.billData = BusinessDataServiceHelper.loadSingle(Long.valueOf(this.billID), this.billType.getString("bindbill.number"));
        super.doSetApplier();
    }

    /**
     * Chooses the external system for a bill type: the bill type's externalerp reference if set,
     * otherwise the bas_extenderp row numbered KDCC; it throws fi.ssc.externalErpEmpty when
     * neither exists.
     */
    public static DynamicObject setExtendErp(long billTypeId) {
        DynamicObject extenderpTemp = null;
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(billTypeId), "task_taskbill");
        // A missing bill type row is tolerated here and falls through to the KDCC default.
        if (taskBill != null) {
            extenderpTemp = taskBill.getDynamicObject("externalerp");
        }

        if (extenderpTemp == null) {
            extenderpTemp = BusinessDataServiceHelper.loadSingle("bas_extenderp", "id,number,name,producer,fversion,impleclass,fdescription,cfgfolder", new QFilter[] { new QFilter("number", "=", "KDCC") });
        }

        if (extenderpTemp == null) {
            ErrorCode errorCode = new ErrorCode("fi.ssc.externalErpEmpty",
                    ResManager.loadKDString("业务系统为空", "CreateTaskByWorkflow_2", "ssc-task-common", new Object[0]));
            throw new KDException(errorCode, new Object[] { ResManager.loadKDString("下一代工作流创建任务listener报错", "CreateTaskByWorkflow_3", "ssc-task-common", new Object[0]) });
        }

        return extenderpTemp;
    }

    @Override
    protected DynamicObject getBillType() {
        // Loads the task_taskbill row for the ID that createTask stored, for the parent's use.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(this.billTypeID), "task_taskbill");
    }

    @Override
    protected DynamicObject getTaskType() {
        // Loads the task_tasktype row for the ID that createTask stored, for the parent's use.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(this.taskTypeID), "task_tasktype");
    }

    /**
     * taskTypeId 是否与 billTypeId 有关联，否则不能创建任务
     * @param billTypeId
     * @param taskTypeId
     * @return 关联且任务来源匹配时为 true
     */
    private boolean taskCreateMethodValidate(long billTypeId, long taskTypeId){
        // The two filters together require a bill type row that has an entry for this task type;
        // childpkid is the ID of that entry's child configuration.
        QFilter idFil = new QFilter("id","=",billTypeId);
        QFilter taskTypeFil = new QFilter("entryentity.tasktype","=",taskTypeId);
        DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", // 交易单据类型表
                "entryentity.childpkid childpkid",
                new QFilter[]{idFil,taskTypeFil});
        // No matching entry means the task type is not configured for this bill type; both IDs are
        // logged before the request is rejected.
        if (taskBill == null){
            String info = String.format("taskCreateMethodValidate().taskBill == null: billTypeId = %s, taskTypeId = %s", billTypeId, taskTypeId);
            log.error(info);
            return false;
        }
        // A child row with any other task source makes validation fail even though the entry link
        // exists.
        QFilter childIdFil = new QFilter("id", "=", taskBill.getLong("childpkid"));
        QFilter originalFil = new QFilter("taskoriginal", "=", "0");// 任务来源 为 工作流
        return QueryServiceHelper.exists("task_taskbill_child", new QFilter[] { childIdFil, originalFil });
    }

    /**
     * Records a monitoring trace only when ScenarioLocator maps the exception's stack to a
     * scenario that is enabled in ssc_scenario_def; otherwise it returns without saving.
     */
    private void saveMonitorException(long taskTypeId, long billTypeId, String billId, String monitorRetry, Exception e) {
        Date monitorTime = new Date();
        String billNumber = "no-number";
        // The bill number stays "no-number" when the parent's getBillNumber throws, for example
        // when billData was never loaded before the failure.
        try {
            billNumber = getBillNumber(this.billData);
        } catch (Exception numberExc) {
            log.error("kd.ssc.task.create.AbstractCreateTask.getBillNumber 保存监控异常时获取单据编码失败。", numberExc);
        }
        Long scenarioId = ScenarioLocator.findScenario(e.getStackTrace());
        if (scenarioId == null || scenarioId.longValue() == 0L) {
            log.error("找寻预置异常场景失败,scenarioId：", scenarioId);
            return;
        }
        QFilter idFilter = new QFilter("id", "=", scenarioId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject scenarioDefDo = BusinessDataServiceHelper.loadSingle("ssc_scenario_def", new QFilter[] { idFilter, enableFilter });
        if (scenarioDefDo == null) {
            return;
        }

        // The retry value is the JSON from buildMonitorRetry, holding the class, method and all
        // call arguments.
        SSCTraceInfo.Builder sscTraceInfoBuilder = SSCTraceInfo.builder().billId(Long.parseLong(billId)).billType(billTypeId).scenario(scenarioId).taskTypeId(taskTypeId).latestTime(monitorTime)
                .billNo(billNumber).retry(monitorRetry);
        // The SSC ID comes from the loaded bill type's ssccenter, or 0 when no bill type was
        // loaded; the sscID argument of the call is not used here.
        long sscId = this.billType != null ? this.billType.getLong("ssccenter.id") : 0L;
        sscTraceInfoBuilder.ssc(sscId);
        StringWriter sw = new StringWriter();

        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        // Stack traces longer than 5000 characters are cut to their first 5000 characters before
        // they are stored in the monitor record.
        if (stackTrace.length() > 5000) {
            stackTrace = stackTrace.substring(0, 5000);
        }
        // The trace ID, login IP and executor are taken from the request context of the failing
        // call.
        MonitorRecord m = MonitorRecord.builder().monitorTime(monitorTime).executeMethod("2").traceId(RequestContext.get().getTraceId()).ip(RequestContext.get().getLoginIP()).log(stackTrace)
                .executor(RequestContext.get().getCurrUserId()).build();
        sscTraceInfoBuilder.monitorRecordList(Collections.singletonList(m));

        new SSCTraceInfos().saveTranceInfo(sscTraceInfoBuilder.build());

    }

    /**
     * Serializes the class name, method name, the seven arguments and the current assignID to
     * JSON; these ten entries fit within the initial capacity of 16.
     */
    private String buildMonitorRetry(String className, String method, long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber, String reverseOprtNumber, long taskSubjectID) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("className", className);
        param.put("method", method);
        param.put("taskTypeID", taskTypeID);
        param.put("billTypeID", billTypeID);
        param.put("billID", billID);
        param.put("sscID", sscID);
        param.put("executeOprtNumber", executeOprtNumber);
        param.put("reverseOprtNumber", reverseOprtNumber);
        param.put("taskSubjectID", taskSubjectID);
        param.put("assignID", assignID);
        return SerializationUtils.toJsonString(param);
    }

    /**
     * Updates the workflow message state for the created task before the parent's post-creation
     * steps; by this point the parent must have set this.task.
     */
    @Override
    protected void afterCreateTask() {
        // 消息流程处理
        updateTaskMsgWorkflow(this.task.getLong("id"));

        super.afterCreateTask();
    }


}
