/*
 * Static helpers that call an external quality-detection HTTP service, each by appending a fixed
 * path to one base URL from getUrlSetting. predict turns per-task rows from IntelligentDataUtil
 * into feature DTOs and posts them keyed by task id. getQualityDetectInformation reads the model's
 * run statistics and writes them into a task_modelinitrecord row. initQualityDetect sends the
 * chosen feature names, correlationUrl fetches correlation data, and train pushes TrainDataUtil
 * data through its own HTTP client. The class holds no mutable state, so the calls can be made in
 * any order.
 */
package kd.ssc.task.common.smartscheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.util.TaskDataUploadHelper;
import kd.ssc.task.formplugin.util.IntelligentDataUtil;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class SmartQualityCheckPredict {

    private static final Log log = LogFactory.getLog(SmartQualityCheckPredict.class);

    /**
     * Path suffixes; each is appended directly to the base URL, so that URL must not end with a
     * slash if double slashes are to be avoided.
     */
    private static final String predictUrl = "/quality_detect/predict";

    private static final String correlationUrl = "/quality_detect/correlation";

    private static final String initUrl = "/quality_detect/init";

    private static final String infoUrl = "/quality_detect/information";

    private static final String trainUrl = "/quality_detect/pushdata";


    /**
     * The system property takes precedence and the smartqualitycheckurl SSC setting is only the
     * fallback; null when both are empty, and every caller stops on a blank result.
     */
    public static String getUrlSetting(){
        String url = System.getProperty("ai.quality_detect_service.url");
        log.info("智能质检：MC配置URL：" + url);
        if (StringUtils.isEmpty(url)) {
            Object params = SSCBosUtil.getSscSettingInfo("smartqualitycheckurl", false);
            url = params != null ? params.toString() : null;
        }
        if (StringUtils.isEmpty(url)) {
            log.error("智能质检：获取智能质检统一接口为空");
            return null;
        }
        return url;
    }

    /**
     * 智能质检任务风险预测
     */
    public static String predict(List<Long> taskIds, String[] billTypeNumbers) throws Exception {
        log.info("任务风险预测，任务【"+ SerializationUtils.toJsonString(taskIds) + "】");
        try{
            // A null dataset ends prediction with null before any request is sent.
            DataSet datas = IntelligentDataUtil.getData(taskIds, billTypeNumbers);
            if(datas==null){
                return null;
            }

            // Keyed by task id, so if the dataset holds several rows for one task, the last row
            // overwrites the earlier ones.
            Map<String, TaskAIPredictDTO> body = new HashMap<>();
            for (Row row : datas) {
                // Null columns become defaults: "" for text, 0 for counts and amounts, "false" for
                // flags. if_return is "true" only when the column is present and non-zero, whereas
                // if_exemption is "true" whenever isverifybill is non-null, whatever its value.
                // accuracy is completetotal/total rounded half-up to two places, for example 43/50
                // gives 0.86.
                TaskAIPredictDTO taskAIPredictDTO = TaskAIPredictDTO.builder()
                        .id(row.get("taskid")==null?"":row.getString("taskid"))
                        .user(row.get("usergroupname")==null?"":row.getString("usergroupname"))
                        .project(row.get("items")==null?"":row.getString("items"))
                        .task_type(row.get("tasktype")==null?"":row.getString("tasktype"))
                        .sum(row.get("totalmoney")==null? new BigDecimal("0") :row.getBigDecimal("totalmoney"))
                        .nums(row.get("detailscount")==null? 0 :row.getInteger("detailscount"))
                        .if_return(row.get("ispendingrepulserecord")==null||row.getInteger("ispendingrepulserecord")==0?"false":"true")
                        .record_num(row.get("billnumber")==null?"":row.getString("billnumber"))
                        .if_exemption(row.get("isverifybill")==null?"false":"true")
                        .create_month(row.get("createmonth")==null? 0 :row.getInteger("createmonth"))
                        .credit_score(row.get("creditvalue")==null?"":row.getString("creditvalue"))
                        .extract_num(row.get("creatortaskhiscount")==null? 0 :row.getInteger("creatortaskhiscount"))
                        .share_num(row.get("auditortaskhiscount")==null? 0 :row.getInteger("auditortaskhiscount"))
                        .accuracy(row.get("completetotal")==null || row.get("total") == null ?  new BigDecimal("0") :row.getBigDecimal("completetotal").divide(row.getBigDecimal("total"),2, RoundingMode.HALF_UP))
                        .record_type(row.get("billtypename")==null?"":row.getString("billtypename"))
                        .organization(row.get("orgpatternname")==null?"":row.getString("orgpatternname"))
                        .job(row.get("position")==null?"":row.getString("position"))
                        .department(row.get("dptname")==null?"":row.getString("dptname"))
                        .build();
                body.put(row.getString("taskid"),taskAIPredictDTO);
            }
            log.info("任务风险预测，任务【"+ SerializationUtils.toJsonString(body) + "】");
            String urlSetting = getUrlSetting();
            // The URL is only checked after the whole dataset has been read, so a missing URL
            // still costs the query.
            if (!StringUtils.isNotBlank(urlSetting)) {
                return null;
            }
            // The raw response text is returned unparsed; interpreting it is left to the caller.
            return TaskDataUploadHelper.executePostWithHeader(urlSetting + predictUrl, SerializationUtils.toJsonString(body));
        }catch (Exception e){
            // Failures are logged and rethrown, so callers see the original exception.
            log.error("任务风险预测，异常", e);
            throw e;
        }
    }

    /**
     * 获取智能质检模型迭代运行信息
     */
    public static void getQualityDetectInformation() throws Exception {
        String urlSetting = getUrlSetting();
        if (StringUtils.isBlank(urlSetting)) {
            return;
        }
        try{
            // Posts an empty body and expects JSON with a code and a result array.
            String ret = TaskDataUploadHelper.executePostWithHeader(urlSetting + infoUrl, "");
            log.info("智能质检：获取信息迭代运算信息 " + ret);
            if (!StringUtils.isNotBlank(ret)) {
                return;
            }
            JSONObject resultJson = JSONObject.parseObject(ret);
            String code = resultJson.getString("code");
            // Only the string code "0" counts as success; anything else, including a missing code,
            // leaves the database untouched.
            if(!StringUtils.isNotBlank(code) || !StringUtils.equals(code, "0")){
                return;
            }
            JSONArray result = resultJson.getJSONArray("result");
            if (CollectionUtils.isEmpty(result)) {
                return;
            }
            // Only the first element of the result array is used.
            JSONObject info = result.getJSONObject(0);
            String serviceName = info.getString("service_name");
            String modelName = info.getString("model_name");
            String usedTimes = info.getString("used_times");
            String accuracy = info.getString("accuracy");
            String recall = info.getString("recall");
            String fScore = info.getString("f1_score");
            String lastTrainTime = info.getString("last_train_time");
            String trainData = info.getString("train_data");
            Integer version = info.getInteger("version");
            // A version of 0 stops here before any database work.
            if(version == 0){
                return;
            }
            // Looks for an existing row with status 0, datatype 1 and the same version. Without
            // one, a new row is created that also stores the service and model names; otherwise
            // only the statistics are rewritten.
            QFilter statusQf = new QFilter("status", "=", "0");
            QFilter datatypeQf = new QFilter("datatype", "=", "1");
            QFilter versionQf = new QFilter("version", "=", version);

            DynamicObject[] modelInitRecords = BusinessDataServiceHelper.load("task_modelinitrecord", "id,usedTimes,accuracy,recall,fScore,lastTrainTime,trainData,version",
                    new QFilter[]{statusQf, datatypeQf, versionQf});
            if (modelInitRecords.length < 1) {
                DynamicObject saveVal = BusinessDataServiceHelper.newDynamicObject("task_modelinitrecord");
                saveVal.set("serviceName", serviceName);
                saveVal.set("modelName", modelName);
                saveVal.set("usedTimes", usedTimes);
                saveVal.set("accuracy", accuracy);
                saveVal.set("recall", recall);
                saveVal.set("fScore", fScore);
                saveVal.set("lastTrainTime", lastTrainTime);
                saveVal.set("trainData", trainData);
                saveVal.set("version", version);
                saveVal.set("status", 0);
                saveVal.set("datatype", 1);
                SaveServiceHelper.save(new DynamicObject[]{saveVal});
            } else {
                // If several rows match, only the first loaded one is updated.
                DynamicObject updateVal = modelInitRecords[0];
                updateVal.set("usedTimes", usedTimes);
                updateVal.set("accuracy", accuracy);
                updateVal.set("recall", recall);
                updateVal.set("fScore", fScore);
                updateVal.set("lastTrainTime", lastTrainTime);
                updateVal.set("trainData", trainData);
                updateVal.set("version", version);
                SaveServiceHelper.save(new DynamicObject[]{updateVal});
            }

        }catch (Exception e){
            // Logged and rethrown, unlike initQualityDetect, which reports failure as false.
            log.error("智能质检：获取信息迭代运算信息异常", e);
            throw e;
        }
    }

    /**
     * 初始化接口设置
     */
    public static boolean initQualityDetect(List<String> paramchoice) {
        String urlSetting = getUrlSetting();
        // Logged before the blank check, so a missing URL shows up here as
        // "null/quality_detect/init".
        log.info("智能质检：初始化接口启动，url:" + urlSetting + initUrl);
        if (StringUtils.isBlank(urlSetting)) {
            return false;
        }
        JSONObject data = new JSONObject();
        // Features are numbered from 1 in list order: ["a","b"] becomes
        // {"choice":{"feature_name_1":"a","feature_name_2":"b"}}, and an empty list sends an empty
        // choice object.
        String pre = "feature_name_";
        int i=1;
        for (String choiceItem: paramchoice) {
            data.put(pre + i, choiceItem);
            i++;
        }
        JSONObject body = new JSONObject();
        body.put("choice", data);
        try{
            String ret = TaskDataUploadHelper.executePostWithHeader(urlSetting + initUrl, body.toJSONString());
            // True only for a non-blank response whose code is the string "0"; every other
            // outcome, exceptions included, returns false instead of throwing.
            if (!StringUtils.isNotBlank(ret)) {
                return false;
            }
            JSONObject resultJson = JSONObject.parseObject(ret);
            String code = resultJson.getString("code");
            if(!StringUtils.isNotBlank(code) || !StringUtils.equals(code, "0")){
                log.info("智能质检：初始化接口返回报错 " + ret);
                return false;
            }
            log.info("智能质检：初始化接口返回 " + ret);
            return true;
        }catch (Exception e){
            log.error("智能质检：初始化接口异常", e);
            return false;
        }
    }

    /**
     * 相关性信息
     */
    public static String correlationUrl() {
        // Returns the raw response, or null when the URL is missing or any exception occurs;
        // exceptions are logged and swallowed here.
        try{
            String urlSetting = getUrlSetting();
            if (!StringUtils.isNotBlank(urlSetting)) {
                return null;
            }
            return TaskDataUploadHelper.executePostWithHeader(urlSetting + correlationUrl, "");
        }catch (Exception e){
            log.error("获取智能质检模型相关性，异常", e);
            return null;
        }
    }

    /**
     * 推送智能质检训练数据
     */
    public static boolean train(String tenantId) throws Exception {
        String urlSetting = getUrlSetting();
        if (StringUtils.isBlank(urlSetting)) {
            return false;
        }
        try {
            // An empty training set returns false without calling the service.
            List<TaskAITrainDTO> datas = TrainDataUtil.getData();
            if(CollectionUtils.isEmpty(datas)){
                log.info("智能质检:推送智能质检训练数据失败，推送数据数为0");
                return false;
            }
            Map<String,Object> body = new HashMap<>(2);
            body.put("datas", datas);

            log.info("智能质检:推送智能质检训练数据，【"+ SerializationUtils.toJsonString(body) + "】");

            // Uses executePostTrain rather than TaskDataUploadHelper, with its own timeouts and
            // request-context headers.
            String result = executePostTrain(urlSetting + trainUrl, SerializationUtils.toJsonString(body));
            if (result != null) {
                JSONObject resultJson = JSONObject.parseObject(result);
                // Success here needs code to be the Integer 0 that fastjson produces for a numeric
                // 0, so a string "0" would not match, unlike in the other methods.
                if (resultJson.get("code").equals(0)) {
                    log.info("智能质检:推送智能质检训练数据成功");
                    return true;
                } else {
                    log.info("推送智能质检训练数据失败,接口未返回预期结果"+resultJson.toJSONString());
                }
            } else {
                log.info("推送智能质检训练数据失败,接口未返回预期结果");
            }
        } catch (Exception e) {
            // The exception is logged with its message only and then rethrown.
            log.info("推送智能质检训练数据失败" + e.getMessage());
            throw e;
        }
        // Reached after both unexpected-result branches.
        log.info("推送智能质检训练数据失败");
        return false;
    }

    /**
     * Builds a new client per call with a 5-second connect timeout and a 60-second socket timeout.
     * The traceId, accountId and tenantId headers come from RequestContext.get(), so a request
     * context must be present on the calling thread. The response body is returned as UTF-8 text,
     * or null when there is no response or entity.
     */
    private static String executePostTrain(String url, String body) throws Exception {
        HttpPost post= new HttpPost(url);
        try {
            CloseableHttpClient  httpclient = HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setSocketTimeout(60000)
                            .setConnectTimeout(5000)
                            .build()).build();
            post.setHeader("traceId", RequestContext.get().getTraceId());
            post.setHeader("accountId", RequestContext.get().getAccountId());
            post.setHeader("tenantId", RequestContext.get().getTenantId());
            post.setHeader("Content-Type", "application/json;charset=utf8");
            StringEntity entity = new StringEntity(body,"UTF-8");
            post.setEntity(entity);

            CloseableHttpResponse response = httpclient.execute(post);
            if (response == null || response.getEntity() == null) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception e) {
            throw e;
        }finally {
            // Releasing in finally returns the connection even when execute or reading the body
            // throws.
            post.releaseConnection();
        }
    }
}
