/*
 * Runs the decision-analysis step for one task and then triggers approval prediction for its bill.
 * The work runs either inline through call() or on a shared two-thread pool through execute().
 * call() looks up the decision schemas configured for the bill type and task type. When any exist,
 * it builds the bill's data entity, runs decision analysis and saves the outcome as an
 * IDISchemaResult keyed by the task id. It then runs NsynForecast, on the same pool when
 * asyncPredict was set beforehand and otherwise on the calling thread; run() turns any exception
 * escaping call() into a saved CALL_ERROR result.
 */
package kd.ssc.smartApproval.predict;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.ssc.smartApproval.enums.IDISchemaStatusEnum;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.service.approve.impl.IntelligentDecisionServiceImpl;

/**
 * 数据洞察智能决策和智能审核任务预测单据触发
 *
 */

public class IntelligentExecutor implements Runnable,Callable<IDISchemaResult> {
    /**
     * Shared by every instance: both execute() and asynchronous forecasts queue here, so at most
     * two of these jobs run at once.
     */
    private static final ThreadPool POOL_PREDICT = ThreadPools.newFixedThreadPool("IntelligentExecutorPool", 2);
    private static final Log LOG = LogFactory.getLog("IntelligentExecutor");
    private final long taskId;
    private final long taskTypeId;
    private final long billTypeId;
    private final String billId;
    private boolean asyncPredict = false;

    /**
     * 设置是否为异步预测（默认为false）
     */
    public void setAsyncPredict(boolean asyncPredict){
        LOG.info("调整是否为异步预测："+asyncPredict);
        this.asyncPredict = asyncPredict;
    }

    public IntelligentExecutor(long taskId, long taskTypeId,long billTypeId,String billId){
        this.taskId = taskId;
        this.taskTypeId = taskTypeId;
        this.billTypeId = billTypeId;
        this.billId = billId;
    }

    /**
     * Returns at once; errors then surface only as a saved CALL_ERROR record and a log entry.
     */
    public void execute(){
        POOL_PREDICT.execute(this);
    }

    @Override
    public void run() {
        // Forecast failures are caught inside NsynForecast, so this catch sees failures from the
        // schema lookup, data loading, decision analysis or saving.
        try {
            call();
        } catch (Exception e) {
            IDISchemaResult schemaResult = new IDISchemaResult(taskId);
            schemaResult.setSchemaStatus(IDISchemaStatusEnum.CALL_ERROR);
            schemaResult.save();
            LOG.error("调用数据洞察发生异常:",e);
        }
    }

    /**
     * 调用智能决策并保存结果，随后触发任务预测
     */
    @Override
    public IDISchemaResult call() {
        List<String> idiSchemaList =  TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);
        // When no schema is configured, this object is returned unfilled and unsaved.
        IDISchemaResult schemaResult = new IDISchemaResult(taskId);


        if (idiSchemaList!=null && !idiSchemaList.isEmpty()){
            DynamicObject dataEntity = dataEntity();
            IntelligentDecisionServiceImpl decisionService = new IntelligentDecisionServiceImpl();
            DecisionResult decisionResult = decisionService.decisionAnalysis(taskId, null, dataEntity, idiSchemaList);

            //保存调用结果业务对象
            schemaResult.setBy(decisionResult);
            schemaResult.save();
        }

        //智能预测单据
        NsynForecast forecast = new NsynForecast(taskId, billId);
        if (asyncPredict){
            // Uses the same two-thread pool as the executor itself, so the forecast waits in the
            // queue while both threads are busy.
            POOL_PREDICT.execute(forecast);
        }else{
            forecast.run();
        }

        return schemaResult;
    }

    /**
     * The entity type is the bound bill number of the task bill type, and the bill id comes from
     * the task record (this local billId, not the field).
     */
    private DynamicObject dataEntity(){
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        String billId = taskObj.getString("billid");//任务详情
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(billTypeId, "task_taskbill");
        String billType = taskBill.getString("bindbill.number");//绑定基础单据标识
        Object bizDataTag = taskObj.get("bizdata_tag");
        String bizdata = null;
        // A non-empty bizdata_tag holds a serialized bill snapshot, which is deserialized with a
        // binder for that entity type instead of loading the stored bill.
        if (bizDataTag != null) {
            String tmpStr = bizDataTag.toString();
            if (!StringUtils.isEmpty(tmpStr)) {
                bizdata = tmpStr;
            }
        }
        DynamicObject dataEntity = null;
        if (bizdata == null) {
            dataEntity = BusinessDataServiceHelper.loadSingle(billId, billType);
        } else {
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType) ORM.create().getDataEntityType(billType));
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            dataEntity = (DynamicObject)jser.deserializeFromString(bizdata, null);
        }
        return dataEntity;
    }
}
