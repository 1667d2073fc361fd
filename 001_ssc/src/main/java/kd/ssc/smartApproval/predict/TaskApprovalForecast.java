/*
 * Sends one task's features to the smart-approval prediction service and stores the returned
 * prediction for that task. predict() does nothing unless the isEnableSmartApproval parameter is
 * "true". It refuses with a KDException when a model row marks a failed training and the service
 * reports training as running or not done. actualPredict() builds the input, serializes it with
 * transTaskDataToJsonStr, posts it to the configured base URL plus the predict path and hands the
 * reply to parseAndSaveResult. The first result entry is scored against the newest positive UNPASS
 * threshold and written in its own transaction, replacing earlier rows for the task.
 */
package kd.ssc.smartApproval.predict;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.builder.InputParameterBuilder;
import kd.ssc.smartApproval.enums.AlgriModelNameEnum;
import kd.ssc.smartApproval.enums.IsSuccessEnum;
import kd.ssc.smartApproval.pojo.InputParameter;
import kd.ssc.smartApproval.util.TaskDataUploadHelper;

/**
 * 组装任务详情数据，调用智能审核预测
 */
public class TaskApprovalForecast {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TASK_PREDICT_URL = "/record_check/predict";
    /**
     * Success value expected in the reply's "code" field.
     */
    private static final CharSequence RET_OK = "0";

    private static final Log log = LogFactory.getLog(TaskApprovalForecast.class);

    public static void predict(long taskId,String billId) throws Exception {

        // 智能审核未开启，不进行后续的处理
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol","paramvalue",new QFilter[]{new QFilter("paramname", "=", "isEnableSmartApproval")});
        // Compared case-insensitively; a missing parameter row or any other value skips prediction
        // without an error.
        if(dynamicObject != null && "true".equalsIgnoreCase(dynamicObject.getString("paramvalue"))) {

            // 检查模型是否已训练
            boolean lastTrainFailed = QueryServiceHelper.exists("task_algri_mode", new QFilter("threshold", "<", 0).toArray());
            if (lastTrainFailed) {
                // 检查模型状态，若未训练成功，返回失败；否则，执行任务预测
                int getTrainResult = TaskDataUploadHelper.getModelTrainResult();
                if (getTrainResult != 0) {
                    if (getTrainResult == 1) {
                        ErrorCode code = new ErrorCode("1", ResManager.loadKDString("模型正在训练，请稍后重试", "", "", new Object[0]));
                        throw new KDException(code);
                    }

                    // 未启动
                    ErrorCode code = new ErrorCode("-2", ResManager.loadKDString("模型尚未训练，请先训练模型", "", "", new Object[0]));
                    throw new KDException(code);
                } else {
                    actualPredict(taskId, billId);
                }
            } else {
                actualPredict(taskId, billId);
            }
        }
    }

    /**
     * Throws when no service URL is configured; when the builder returns no parameter for the
     * task, nothing is sent and the method returns quietly.
     */
    public static void actualPredict(long taskId,String billId) throws Exception {
        String url = TaskDataUploadHelper.getUrlSetting();
        if(StringUtils.isBlank(url)) {
            ErrorCode code = new ErrorCode("-3", ResManager.loadKDString("智能审核：获取审核统一接口为空", "", "", new Object[0]));
            throw new KDException(code);
        }

        InputParameter parameter = new InputParameterBuilder().buildSingleParameter(taskId);
        if (parameter != null) {
            String input = transTaskDataToJsonStr(parameter);
            log.info("调用任务预测接口，入参 " + input);
            // 执行预测
            String ret = TaskDataUploadHelper.executePostWithHeader(url + TASK_PREDICT_URL, input);
            log.info("调用任务预测接口，返回结果 " + ret);
            //调用api成功，并且保存成功
            boolean saveRet = parseAndSaveResult(ret, billId);
            if (!saveRet) {
                ErrorCode errorCode = new ErrorCode("-1", ResManager.loadKDString("智能审核任务预测返回结果为空，请重试", "TaskApprovalForecast_0", "ssc-task-common", new Object[0]));
                throw new KDException(errorCode);
            }
        }
    }



    //将任务转化为json字符串
    public static String transTaskDataToJsonStr(InputParameter parameter) {
        JSONObject dataJson = new JSONObject();
        JSONArray bodyArray = new JSONArray();

        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
        // state.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        // 构建json字符串
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("fid", parameter.getFid());
        jsonObject.put("fbilltypeid", parameter.getFbilltypeid());
        jsonObject.put("forgid", parameter.getForgid());
        jsonObject.put("fsscid", parameter.getFsscid());
        jsonObject.put("fimageok", parameter.getFimageok());
        jsonObject.put("fcreatorid", parameter.getFcreatorid());
        jsonObject.put("frecordtype", parameter.getFrecordtype());

        jsonObject.put("ffeetype", parameter.getFfeetype());
        jsonObject.put("fisneedimage", parameter.getFisneedimage());
        jsonObject.put("fcreditlevel", parameter.getFcreditlevel());
        jsonObject.put("funqualifiedtotalnum", parameter.getFunqualifiedtotalnum());
        jsonObject.put("fuser", parameter.getFuser());
        jsonObject.put("fyzjimported", parameter.getFyzjimported());
        jsonObject.put("forgpatternid", parameter.getForgpatternid());
        jsonObject.put("fispurchase", parameter.getFispurchase());
        jsonObject.put("fissale", parameter.getFissale());
        jsonObject.put("fisinventory", parameter.getFisinventory());
        jsonObject.put("fisaccounting", parameter.getFisaccounting());
        jsonObject.put("fisbizorg", parameter.getFisbizorg());
        jsonObject.put("fgender", parameter.getFgender());
        jsonObject.put("fusertype", parameter.getFusertype());
        jsonObject.put("fmoney", parameter.getFmoney());
        jsonObject.put("fcreditvalue", parameter.getFcreditvalue());
        jsonObject.put("fcreatetime", dateFormat.format(parameter.getFcreatetime()));
        jsonObject.put("fcreatetime_org", dateFormat.format(parameter.getFcreatetime_org()));
        jsonObject.put("fcreatetime_user", dateFormat.format(parameter.getFcreatetime_user()));
        jsonObject.put("fruleresult", parameter.getFruleresult());
        jsonObject.put("fstate", parameter.getFstate());

        jsonObject.put("fwithdrawal", parameter.getWithdrawal());
        jsonObject.put("fbreakrule", parameter.getBreakrule());
        jsonObject.put("foperation", parameter.getOperation());

        bodyArray.add(jsonObject);
        dataJson.put("data", bodyArray);

        return dataJson.toJSONString();
    }

    // 成功，保存并返回true; 失败，不保存,返回false
    public static boolean parseAndSaveResult(String ret,String billId) {
        if(StringUtils.isBlank(ret)) {
            return false;
        }
        boolean retIsNotEmpty=false;
        JSONObject resultObj = JSONObject.parseObject(ret);
        String code = resultObj.getString("code");
        //  调用成功
        if (StringUtils.equals(code, RET_OK)) {
            JSONArray resultJsonArr = resultObj.getJSONArray("result");
            if (resultJsonArr == null || resultJsonArr.isEmpty()) {
                return retIsNotEmpty;
            }
            JSONObject actualRet = resultJsonArr.getJSONObject(0);
            if(actualRet != null) {
                try {
                    savePredictResult(ret, actualRet,billId);
                }catch(Exception e) {
                    ErrorCode errorCode = new ErrorCode("-1", ResManager.loadKDString("智能审核任务预测，返回结果不符合约定，无法正常解析", "", "", new Object[0]));
                    throw new KDException(e,errorCode);
                }
                retIsNotEmpty=true;
            }
        } else {
            String errMsg = resultObj.getString("err");
            ErrorCode errCode = new ErrorCode("-1", errMsg);
            throw new KDException(errCode);
        }
        return retIsNotEmpty;
    }

    private static void savePredictResult(String ret, JSONObject actualRet,String billId) {
        // The task id comes from the reply's fid rather than from the caller, so the saved row
        // belongs to whichever task the service echoed back.
        long taskId = Long.parseLong(actualRet.getString("fid"));

        double unpassRate = actualRet.getDoubleValue("unpass");    // 使用较为准确的预测值
        // Null means no UNPASS model row with a positive threshold exists, so nothing is saved.
        Map.Entry<Boolean, Double> analysisRate = analysisRate(unpassRate);
        if(analysisRate == null) {
            ErrorCode errorCode = new ErrorCode("-1", ResManager.loadKDString("模型尚未训练，请先执行定时任务", "", "", new Object[0]));
            throw new KDException(errorCode);
        }

        String unpass = actualRet.getString("lime_unpass");
        // Free-text fields are cut to fit storage: 600 characters for the explanation, 100 for
        // each recommendation and 150 for similar tasks.
        unpass = formatValue(unpass,600);

        String recommendWithdrawal = actualRet.getString("fwithdrawal");
        recommendWithdrawal = formatValue(recommendWithdrawal,100);

        String recommendBreakrule = actualRet.getString("fbreakrule");
        recommendBreakrule = formatValue(recommendBreakrule,100);

        String recommendOperation = actualRet.getString("foperation");
        recommendOperation = formatValue(recommendOperation,100);

        String similarTasks = actualRet.getString("similar_task");
        similarTasks = formatValue(similarTasks,150);

        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("task_approval_result");
        saveDyo.set("taskid", taskId);
        saveDyo.set("predictsuccess", IsSuccessEnum.success.getCode());
        saveDyo.set("predictresult_tag", ret);
        // Stored as 0 when the rate reached the threshold (predicted not to pass) and 1 otherwise.
        saveDyo.set("predictpass", analysisRate.getKey() ? 0 : 1);
        saveDyo.set("predictpassratio", analysisRate.getValue());
        saveDyo.set("affect", unpass);
        saveDyo.set("withdrawal", recommendWithdrawal);
        saveDyo.set("operation", recommendOperation);
        saveDyo.set("breakrule", recommendBreakrule);
        saveDyo.set("similartask", similarTasks);
        saveDyo.set("predicttime", new Date());
        // An empty billId leaves the field at its default instead of writing an empty string.
        if(StringUtils.isNotEmpty(billId)){
            saveDyo.set("billid", billId);
        }

        // A separate new transaction makes the delete and the save commit or roll back together,
        // independent of any caller transaction, so the new row replaces the task's earlier rows.
        try (TXHandle h = TX.requiresNew("ssc_task_TaskApprovalForecast")) {
            try {
                // 删除已有记录
                DeleteServiceHelper.delete("task_approval_result", new QFilter("taskid", "=", taskId).toArray());

                // 保存
                SaveServiceHelper.save(new DynamicObject[]{saveDyo});
            } catch (Exception e) {
                // Rolls back the delete as well, so the old row survives a failed save, then
                // rethrows to the caller.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 截断超过限制长度的数据，保留到最后一个逗号并补上"]"
     * @param value 值
     * @param length 限制长度
     */
    private static String formatValue(String value,int length){
        // Values within the limit come back unchanged. Example with limit 5: "[a,b,c]" is cut to
        // "[a,b,", trimmed back to the last comma as "[a,b" and closed as "[a,b]", so the result
        // never exceeds the limit.
        if(value.length() > length){
            value =  value.substring(0,length);
            int lastIndex = value.lastIndexOf(',');
            value =  value.substring(0,lastIndex);
            value = value +"]";
        }
        return value;
    }

    //分析风险率，计算 rate 大于阈值为1 否则为0， 计算风险概率
    private static Map.Entry<Boolean, Double> analysisRate(double unpassRate) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("threshold", ">", 0));
        filters.add(new QFilter("number","=", AlgriModelNameEnum.UNPASS.getNumber()));
        // Takes only the newest UNPASS model row with a positive threshold, ordered by last
        // training time and then creation time.
        DynamicObjectCollection records = QueryServiceHelper.query("TaskApprovalForecast.analysisRate","task_algri_mode","threshold", filters.toArray(new QFilter[0]),"lasttraintime desc,createtime desc",1);
        if(records == null || records.isEmpty()) {
            return null;
        }
        double threshold = records.get(0).getBigDecimal("threshold").doubleValue();
        boolean unpass = true;
        // At or above the threshold, the raw rate is returned with true. Below it, the rate is
        // remapped into (0.5, 1]: with threshold 0.4 and rate 0.1, (0.4 - 0.1) / 0.8 + 0.5 =
        // 0.875, and a rate of 0 gives 1.0.
        if(unpassRate < threshold) {
            // 小于阈值
            unpass = false;
            unpassRate = (threshold - unpassRate) / (2 * threshold) + 0.5;
        }
        return new AbstractMap.SimpleEntry<>(unpass, unpassRate);
    }
}
