package kd.ssc.smartApproval.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.smartApproval.enums.TaskDataUploadStatusEnum;
import kd.ssc.task.util.SSCBosUtil;
import kd.ssc.task.util.TaskParamControlUtil;

/**
 * Talks to the approval prediction service (record check): uploads the prepared task rows of
 * task_approval_tempdata, and clears, initialises and trains the model. The service answers JSON
 * {"code": "0" on success, "err": text on failure, "result": ...}.
 */
public class TaskDataUploadHelper {

    private static final Log log = LogFactory.getLog(TaskDataUploadHelper.class);

    private static final String ENTITY_TEMPDATA = "task_approval_tempdata";

    private static final String UPLOAD_URL = "/record_check/upload";

    private static final String TRAIN_URL = "/record_check/train";

    private static final String CLEAR_URL = "/record_check/clear";

    private static final String INIT_URL = "/record_check/init";

    private static final String INFO_URL = "/record_check/information";

    private static final String RET_OK = "0";

    /** Rows posted per request. */
    private static final int BATCH_SIZE = 500;

    /** Upload attempts of a row before it is given up. */
    private static final int MAX_RETRY = 3;

    private TaskDataUploadHelper() {
    }

    /**
     * The value of a task parameter (task_paramcontrol); null when it is not configured.
     */
    public static String getSettingInfo(String key) {
        return TaskParamHelper.getTaskParamByName(key);
    }

    /**
     * The base address of the prediction service: the system property ai.record_check_service.url,
     * else the shared-service setting smartapprovalurl; null when neither is set.
     */
    public static String getUrlSetting() {
        String url = System.getProperty("ai.record_check_service.url");
        if (url == null || url.trim().isEmpty()) {
            Object setting = SSCBosUtil.getSscSettingInfo("smartapprovalurl", false);
            url = setting == null ? null : setting.toString();
        }
        if (url == null || url.trim().isEmpty()) {
            log.error("智能审核：获取审核统一接口为空");
            return null;
        }
        return url.trim();
    }

    /**
     * Posts the JSON body with the trace, account and tenant of the current request as headers;
     * returns the answer text (null when there is none).
     */
    public static String executePostWithHeader(String url, String body) throws IOException {
        HttpPost post = new HttpPost(url);
        RequestConfig config = RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(5000).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            RequestContext context = RequestContext.get();
            post.setHeader("traceId", context.getTraceId());
            post.setHeader("accountId", context.getAccountId());
            post.setHeader("tenantId", context.getTenantId());
            post.setHeader("Content-Type", "application/json;charset=utf8");
            post.setEntity(new StringEntity(body == null ? "" : body, "UTF-8"));
            try (CloseableHttpResponse response = client.execute(post)) {
                if (response == null || response.getEntity() == null) {
                    return null;
                }
                return EntityUtils.toString(response.getEntity(), "utf-8");
            }
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * Uploads the rows waiting for it (retry: the rows whose upload failed fewer than 3 times) in
     * batches. A batch the service accepts is marked uploaded, one it refuses as a data error, and
     * one that could not be sent waits for a retry. The parameter isSmartApprovalDataTransferRetry
     * tells the next run whether rows wait for a retry.
     */
    public static void uploadTaskData(boolean retry) {
        String url = requireUrl();
        QFilter filter = retry
                ? new QFilter("status", "=", TaskDataUploadStatusEnum.ErrorRetry.getValue()).and(new QFilter("count", "<", MAX_RETRY))
                : new QFilter("status", "=", TaskDataUploadStatusEnum.NotUpload.getValue());
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY_TEMPDATA, selectFields(),
                new QFilter[]{filter, new QFilter("taskid", "!=", "0")});
        boolean retryLeft = false;
        for (int start = 0; start < rows.length; start += BATCH_SIZE) {
            List<DynamicObject> batch = new ArrayList<>();
            for (int i = start; i < Math.min(rows.length, start + BATCH_SIZE); i++) {
                batch.add(rows[i]);
            }
            TaskDataUploadStatusEnum status;
            try {
                String answer = executePostWithHeader(url + UPLOAD_URL, toBody(batch));
                status = isOk(answer) ? TaskDataUploadStatusEnum.Uploaded : TaskDataUploadStatusEnum.DataError;
                if (status == TaskDataUploadStatusEnum.DataError) {
                    log.error("智能审核：上传数据被拒绝 " + answer);
                }
            } catch (IOException e) {
                log.error("智能审核：上传数据失败", e);
                status = TaskDataUploadStatusEnum.ErrorRetry;
            }
            for (DynamicObject row : batch) {
                row.set("status", status.getValue());
                if (status == TaskDataUploadStatusEnum.ErrorRetry) {
                    int count = row.getInt("count") + 1;
                    row.set("count", count);
                    retryLeft = retryLeft || count < MAX_RETRY;
                }
            }
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
        TaskParamControlUtil.writeBackParam("isSmartApprovalDataTransferRetry", String.valueOf(retryLeft));
    }

    /**
     * Asks the service to train the model on the uploaded rows.
     */
    public static void trainTaskData() {
        call(TRAIN_URL);
    }

    /**
     * Asks the service to drop the uploaded rows and the model.
     */
    public static void clearData() {
        call(CLEAR_URL);
    }

    /**
     * Asks the service to set up a new model.
     */
    public static void initModel() {
        call(INIT_URL);
    }

    /**
     * The training state the service reports: 0 trained, 1 training; -1 when it reports none or
     * cannot be reached.
     */
    public static int getModelTrainResult() {
        String url = getUrlSetting();
        if (url == null) {
            return -1;
        }
        try {
            String answer = executePostWithHeader(url + INFO_URL, "");
            if (!isOk(answer)) {
                return -1;
            }
            JSONObject result = JSONObject.parseObject(answer).getJSONObject("result");
            Integer status = result == null ? null : result.getInteger("status");
            return status == null ? -1 : status;
        } catch (IOException | RuntimeException e) {
            log.error("智能审核：获取模型训练状态失败", e);
            return -1;
        }
    }

    private static void call(String path) {
        String url = requireUrl();
        String answer;
        try {
            answer = executePostWithHeader(url + path, "");
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("-1", e.getMessage()), new Object[0]);
        }
        if (!isOk(answer)) {
            String err = answer == null ? "no answer" : JSONObject.parseObject(answer).getString("err");
            throw new KDException(new ErrorCode("-1", path + ": " + err), new Object[0]);
        }
    }

    private static String requireUrl() {
        String url = getUrlSetting();
        if (url == null) {
            throw new KDException(new ErrorCode("-3", ResManager.loadKDString("智能审核服务地址未设置", "TaskDataUploadHelper_0", "ssc-task-common", new Object[0])), new Object[0]);
        }
        return url;
    }

    private static boolean isOk(String answer) {
        if (answer == null || answer.trim().isEmpty()) {
            return false;
        }
        try {
            return RET_OK.equals(JSONObject.parseObject(answer).getString("code"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Every field of the temporary rows except the upload bookkeeping, the task id sent as fid.
     */
    private static String toBody(List<DynamicObject> rows) {
        List<Map<String, Object>> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> item = new HashMap<>(32);
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                String name = prop.getName();
                if ("id".equals(name) || "status".equals(name) || "count".equals(name)) {
                    continue;
                }
                Object value = row.get(name);
                item.put("taskid".equals(name) ? "fid" : name,
                        value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            data.add(item);
        }
        Map<String, Object> body = new HashMap<>(2);
        body.put("data", data);
        return SerializationUtils.toJsonString(body);
    }

    private static String selectFields() {
        return "id,taskid,status,count,fbilltypeid,forgid,fsscid,fimageok,fcreatorid,fcreatetime,frecordtype,ffeetype,"
                + "fmoney,fisneedimage,fcreditlevel,fcreditvalue,fuser,funqualifiedtotalnum,fyzjimported,forgpatternid,"
                + "fispurchase,fissale,fisinventory,fisaccounting,fcreatetime_org,fisbizorg,fgender,fusertype,fstate,"
                + "fcreatetime_user,fruleresult,withdrawal";
    }
}
