/*
 * Syncs attachment records to a remote system reached through EASConfig, and fetches attachments
 * back from it. The public sync methods load bos_attachment rows, keep only those without an
 * er_relationtotrdsystem mapping (for the list variants), and turn them into a JSON array of ADD
 * or DELETE requests in getReqs. syncAttachment logs in, calls the remote "syncAttachment"
 * web-service method, and hands the JSON reply to consoleAttachmentResp in a fresh transaction.
 * consoleAttachmentResp then stores or removes the mapping rows that link local attachment keys to
 * remote ids. A second path logs in over HTTP for a token, then downloads an attachment by id into
 * memory.
 */
package kd.ssc.task.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.api.client.ApiClient;
import kd.bos.api.client.ApiClientFactory;
import kd.bos.api.client.ApiRequest;
import kd.bos.api.client.ApiResult;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasWebServiceClient;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class AttachmentHelper {
    /**
     * Each constant's name string equals its constant name, so the "op" text written by getReqs
     * can be read back with OpEnum.valueOf in consoleAttachmentResp.
     */
    public enum OpEnum {
        ADD("ADD"),
        DELETE("DELETE");

        private String name;

        OpEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Serves both as the entity loaded by the ORM queries and as the "type" value stored in
     * mapping rows, so lookups and saves must use this same string.
     */
    public static final String BOS_ATTACHMENT_ENTITY_NAME = "bos_attachment";
    private static final Log log = LogFactory.getLog(AttachmentHelper.class);
    /**
     * Every remote URL built in this class starts with this prefix, followed by the configured IP
     * and port.
     */
    private static final String  HTTP  = "http://";

    /**
     * Selects attachments by FInterID equal to billPK and drops any that already have a mapping
     * row. When nothing remains, getReqs returns null and no login or remote call happens. A null
     * easBillId still throws, because getReqs checks it first.
     */
    public void syncAddedAttachmentByBill(Long billPK, String easBillId) {
        syncAddedAttachment(getAddedAttachmentsByBill(billPK), easBillId);
    }

    /**
     * Same flow as the bill variant, but the attachments are selected by primary key with an "in"
     * filter over pks.
     */
    public void syncAddedAttachmentByPKs(List<Long> pks, String easBillId) {
        syncAddedAttachment(getAddedAttachmentsByPKs(pks), easBillId);
    }

    /**
     * Unlike the list variants, the single loaded attachment is sent as ADD without checking
     * whether a mapping row already exists.
     */
    public void syncAddedAttachmentByPK(Long pk, String easBillId) {
        syncAddedAttachment(getAttachmentByPK(pk), easBillId);
    }
    /**
     * The DELETE request carries the remote id found by getTRDId; the local mapping row is removed
     * later, only when the response echoes the DELETE entry.
     */
    public void syncDeletedAttachmentByPK(Long pk, String easBillId) {
        syncDeletedAttachment(getAttachmentByPK(pk), easBillId);
    }
    /**
     * Wraps the single attachment in a list so getReqs can build the same array-shaped request
     * used for batches.
     */
    private void syncDeletedAttachment(DynamicObject attachment, String easBillId) {
        List<DynamicObject> attachmentList = new ArrayList<>();
        attachmentList.add(attachment);
        String reqJson = getDelReqs(attachmentList, easBillId);

        syncAttachment(reqJson);
    }

    private void syncAddedAttachment(DynamicObject attachment, String easBillId) {
        List<DynamicObject> attachmentList = new ArrayList<>();
        attachmentList.add(attachment);
        String reqJson = getAddReqs(attachmentList, easBillId);

        syncAttachment(reqJson);
    }

    /**
     * List overload used by the bill and pk-list paths; an empty list reaches getReqs and yields
     * null, making syncAttachment a no-op.
     */
    private void syncAddedAttachment(List<DynamicObject> attachmentList, String easBillId) {
        String reqJson = getAddReqs(attachmentList, easBillId);

        syncAttachment(reqJson);
    }

    /**
     * Loads the full attachment object by primary key from bos_attachment.
     */
    private DynamicObject getAttachmentByPK(Long pk) {
        return ORM.create().getById(BOS_ATTACHMENT_ENTITY_NAME, pk);
    }
    private List<DynamicObject> getAddedAttachmentsByPKs(List<Long> pks) {

        return getAddAttachments(getAttachmentsByPKs(pks));
    }

    private List<DynamicObject> getAddedAttachmentsByBill(Long billPK) {

         return getAddAttachments(getAttachmentsByBill(billPK));
    }

    /**
     * A null request means there is nothing to send, so it returns before any login. Otherwise the
     * order is fixed: login for a session, remote call, then persist the response. Mapping rows
     * are written only after the remote call has returned.
     */
    private void syncAttachment(String reqJson) {
        if (reqJson == null) {
            return;
        }
        //登录EAS
        EASConfig eas = EASConfig.getConfig();
        // A null context from loginEAS is treated as a failed login and stops the sync before any
        // request is sent.
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);

        if (svcCtx == null) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "AttachmentHelper_0", "ssc-task-ext", new Object[0]));
        }
        String sessionId = svcCtx.getSessionId();
        if (StringUtils.isEmpty(sessionId)) {
        }

        String respJson = null;
        try {
            String methodName = "syncAttachment";
            Object[] params = new Object[]{reqJson};
            EasWebServiceClient call = EasWebServiceClient.getInstance();
            String namespaceURI = new StringBuilder().append(HTTP).append(eas.getIP()).append(":").append(eas.getPort())
                    .append("/ormrpc/services/WSFetchDataFacade?wsdl").toString();
            respJson = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);

        } catch (Exception e1) {
            // Any failure of the remote call is logged and rethrown as a KDException with code
            // fi.ssc.SyncAttachmentException. In that case no mapping rows are touched.
            log.error("同步附件到EAS系统失败", e1);
            throw new KDException(e1,
                    new ErrorCode("fi.ssc.SyncAttachmentException", String.format(ResManager.loadKDString("同步附件到EAS系统失败：%s", "AttachmentHelper_1", "ssc-task-ext", new Object[0]), e1.getMessage())));
        }
        // The mapping writes run inside the transaction opened by TX.beginNew. Any exception marks
        // it for rollback before rethrowing, and TX.end in finally closes it on both paths. So one
        // bad response entry rolls back the writes made for the earlier entries too.
        try {
            TX.beginNew();
            consoleAttachmentResp(respJson);
        } catch (Exception e) {
            TX.markRollback();
            throw e;
        } finally {
            TX.end();
        }
    }

    private String getAddReqs(List<DynamicObject> attachmentList, String easBillId) {
        return getReqs(attachmentList, easBillId, OpEnum.ADD);
    }

    private String getDelReqs(List<DynamicObject> attachmentList, String easBillId) {
        return getReqs(attachmentList, easBillId, OpEnum.DELETE);
    }

    /**
     * easBillId is checked before the list, so a null bill id throws even when there is nothing to
     * send. A null or empty list returns null. Example: ADD for pk 1001 and bill "B1" gives
     * [{"downloadUrl":"…","ngAttachmentPK":1001,"easBillId":"B1","op":"ADD"}]; key order within
     * each object follows HashMap iteration.
     */
    private String getReqs(List<DynamicObject> attachmentList, String easBillId, OpEnum op) {

        if (easBillId == null) {
            throw new KDException(ResManager.loadKDString("附件同步必须指定eas单据", "AttachmentHelper_2", "ssc-task-ext", new Object[0]));
        }

        if (attachmentList == null || attachmentList.size() == 0) {

            return null;
        }
        List<Map<String, Object>> reqMapList = new ArrayList<>(attachmentList.size());
        for (DynamicObject attachment : attachmentList) {
            Map<String, Object> reqMap = new HashMap<>();
            if (OpEnum.ADD == op) {
                // The stored FFileId first goes through removeHeadFileSeparator, and the result is
                // expanded to a full download URL that the remote side can fetch.
                reqMap.put("downloadUrl", UrlService.getAttachmentFullUrl(removeHeadFileSeparator(attachment.getString("FFileId"))));
            } else if (OpEnum.DELETE == op) {
                // Looked up through the mapping table. When no mapping exists, getTRDId returns
                // null and the request is still built with a null easAttachmentId.
                reqMap.put("easAttachmentId", getTRDId(AttachmentHelper.BOS_ATTACHMENT_ENTITY_NAME, attachment.getPkValue()));
            }

            // Each entry echoes the local key and op so the response can be matched back in
            // consoleAttachmentResp.
            reqMap.put("ngAttachmentPK", attachment.getPkValue());
            reqMap.put("easBillId", easBillId);
            reqMap.put("op", op.getName());
            reqMapList.add(reqMap);
        }

        String reqJson = null;
        try {
            // Serialization failures surface as fi.ssc.SyncAttachmentSerializationException rather
            // than the raw exception.
            reqJson = SerializationUtils.toJsonString(reqMapList);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("fi.ssc.SyncAttachmentSerializationException", ResManager.loadKDString("请求参数序列化错误", "AttachmentHelper_3", "ssc-task-ext", new Object[0])));
        }

        return reqJson;
    }

    /**
     * Expects the reply to be a JSON array of objects carrying "op" and "ngAttachmentPK". ADD
     * entries also need "easAttachmentId", which becomes a new mapping row. DELETE entries remove
     * the existing mapping row found by type and local key. Every exception here is converted to a
     * KDException with code fi.ssc.SyncAttachmentException. That includes an unknown op, which
     * makes valueOf throw IllegalArgumentException, and a missing field, which yields a
     * NullPointerException. syncAttachment then rolls the transaction back.
     */
    private void consoleAttachmentResp(String respJson) {
        ObjectMapper objectMapper = new ObjectMapper();
        ORM orm = ORM.create();
        try {
            //将JSON字符串转换为JsonNode对象
            JsonNode root = objectMapper.readTree(respJson);
            // For an array, size is its element count, so idx walks every response entry in order.
            int size = root.size();
            for (int idx = 0; idx < size; idx++) {
                JsonNode node = root.get(idx);
                OpEnum op = OpEnum.valueOf(node.get("op").asText());

                if (OpEnum.ADD == op) {
                    String easAttachmentId = node.get("easAttachmentId").asText();
                    String ngAttachmentPK = node.get("ngAttachmentPK").asText();

                    // Stores the local pk as text together with the remote id under type
                    // bos_attachment; the list sync paths later use this row to skip the
                    // attachment.
                    saveId(AttachmentHelper.BOS_ATTACHMENT_ENTITY_NAME, ngAttachmentPK, easAttachmentId);
                } else if (OpEnum.DELETE == op) {
                    String ngAttachmentPK = node.get("ngAttachmentPK").asText();
                    QFilter[] filters = new QFilter[]{new QFilter("type", "=", AttachmentHelper.BOS_ATTACHMENT_ENTITY_NAME),
                            new QFilter("nextgenerationid", "=", ngAttachmentPK)};
                    // Matches on both type and local key, so mappings of other entity types with
                    // the same key are left alone.
                    DynamicObject relation = orm.queryOne("er_relationtotrdsystem", filters);
                    orm.delete("er_relationtotrdsystem", relation.getPkValue());
                }
            }
        } catch (Exception e) {
            // 响应解析失败时抛出异常
            throw new KDException(e,
                    new ErrorCode("fi.ssc.SyncAttachmentException", String.format(ResManager.loadKDString("同步附件到EAS系统失败：%s", "AttachmentHelper_1", "ssc-task-ext", new Object[0]), e.getMessage())));
        }
    }

    /**
     * Only delegates to AttachmentServiceHelper.removeUrlVersion; its result is what getReqs
     * expands into a full URL.
     */
    private String removeHeadFileSeparator(String fileId) {

        return AttachmentServiceHelper.removeUrlVersion(fileId);
    }

    /**
     * Keys are attachment primary keys as strings and are used directly as nextgenerationid in the
     * mapping check. Returned order follows HashMap iteration, not query order.
     */
    private List<DynamicObject> getAddAttachments(Map<String, DynamicObject> attachmentMap) {
        List<DynamicObject> attachmentList = new ArrayList<>();
        Set<Map.Entry<String, DynamicObject>> entrys = attachmentMap.entrySet();

        for (Map.Entry<String, DynamicObject> entry : entrys) {
            String key = entry.getKey();
            if (!isExistRelation(key, BOS_ATTACHMENT_ENTITY_NAME)) {
                attachmentList.add(entry.getValue());
            }
        }
        return attachmentList;
    }

    /**
     * FInterID holds the owning bill's key, so this selects every attachment of that bill.
     */
    private Map<String, DynamicObject> getAttachmentsByBill(Long billPK) {
        return getAttachmentMapByFilter(new QFilter("FInterID", "=", billPK));
    }

    private Map<String, DynamicObject> getAttachmentsByPKs(List<Long> pks) {
        return getAttachmentMapByFilter(new QFilter("id", "in", pks));
    }

    /**
     * Runs an exists check before querying. It returns null when nothing matches, and
     * getAttachmentMapByFilter turns that into an empty map.
     */
    private DynamicObjectCollection getAttachmentsByFilter(QFilter filter) {
        ORM orm = ORM.create();
        if (orm.exists(BOS_ATTACHMENT_ENTITY_NAME, new QFilter[]{filter})) {
            return orm.query(BOS_ATTACHMENT_ENTITY_NAME, new QFilter[]{filter});
        }

        return null;
    }

    /**
     * Keyed by pk text, so any repeated pk collapses to one entry; never returns null.
     */
    private Map<String, DynamicObject> getAttachmentMapByFilter(QFilter filter) {
        Map<String, DynamicObject> attachmentMap = new HashMap<>();
        DynamicObjectCollection  attachments = getAttachmentsByFilter(filter);
        if (attachments != null) {
            for (DynamicObject attachment: attachments) {
                attachmentMap.put(attachment.getPkValue().toString(), attachment);
            }
        }

        return attachmentMap;
    }

    /**
     * Argument order is local key first, then type, the reverse of saveId's parameters; callers
     * pass the pk string and BOS_ATTACHMENT_ENTITY_NAME.
     */
    private boolean isExistRelation(String nextgenerationid, String type) {
        QFilter[] filters = new QFilter[]{new QFilter("type", "=", type),
                new QFilter("nextgenerationid", "=", nextgenerationid)};

        return ORM.create().exists("er_relationtotrdsystem", filters);
    }

    // ---------------------对应存储-------------------//

    /**
     * save当前对象的id和EAS对应的id
     *
     * @param type 要存的实体的标示
     * @param ngObj ng对象
     * @param easId eas对象id
     */
    public static void saveId(String type, DynamicObject ngObj, String easId) {
        // Uses the object's primary key as text, so it matches rows written by the String overload
        // for the same pk.
        saveId(type, ngObj.getPkValue().toString(), easId);
    }

    /**
     * Each call builds and saves a new mapping row linking ngId to easId under type.
     */
    public static void saveId(String type, String ngId, String easId) {
        DynamicObject relation = getRelationToTrdSystemDynamicObject(type, ngId, easId);
        ORM.create().save(relation);
    }

    /**
     * Saves a batch of rows in one ORM call, typically built with
     * getRelationToTrdSystemDynamicObject.
     */
    public static void saveIds(DynamicObject[] relations) {
        ORM.create().save(relations);
    }

    /**
     * Only builds the row and does not save it, so callers can collect several and pass them to
     * saveIds.
     */
    public static DynamicObject getRelationToTrdSystemDynamicObject(final String type, final String ngId, final String easId) {
        final ORM orm = ORM.create();
        final DynamicObject trdObj = orm.newDynamicObject("er_relationtotrdsystem");
        trdObj.set("nextgenerationid", ngId);
        trdObj.set("type", type);
        trdObj.set("trdsystemid", easId);
        return trdObj;
    }

    /**
     * 获取当前对象对应EAS对象的id
     *
     * @param type 要取的实体的标示
     * @param ngId 这种实体的主键
     */
    public static String getTRDId(final String type, final Object ngId) {
        // ngId is compared as given, so the key's type must fit what is stored in
        // nextgenerationid; ADD paths store it as text.
        final QFilter[] filters = {new QFilter("nextgenerationid", "=", ngId),
                new QFilter("type", "=", type)};

        log.info(AttachmentHelper.class.getName() + ".getTRDId(String, Object) : type - " + type);
        log.info(AttachmentHelper.class.getName() + ".getTRDId(String, Object) : ngId - " + ngId);

        // Loads only the id and trdsystemid fields of the single matching row.
        final DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("er_relationtotrdsystem", "id,trdsystemid", filters);
        // No mapping yields null after an error log; for DELETE requests that null is sent as
        // easAttachmentId.
        if (queryOne == null) {
            log.error(AttachmentHelper.class.getName() + ".getTRDId(String, Object) : queryOne is null");

            return null;
        }
        log.info(AttachmentHelper.class.getName() + ".getTRDId(String, Object) : trdsystemid - " + queryOne.getString("trdsystemid"));

        return queryOne.getString("trdsystemid");
    }


    /**
     * Reads the global "attachment.fileserver" property and throws when it is absent, so callers
     * never receive null.
     */
    private String getBaseUrl() {
        String fileServerUrl = ConfigurationFactory.getGlobalConfiguration().getProperty("attachment.fileserver");

        if (fileServerUrl == null) {
            throw new KDException(ResManager.loadKDString("fileserver 未设置", "AttachmentHelper_4", "ssc-task-ext", new Object[0]));
        }
        return fileServerUrl;
    }

    /**
     * Builds the GET login URL with user, password, dcName and language as raw query text, with no
     * URL encoding. A value containing "&" or "=" would therefore change the query.
     */
    private String getEasLoginHttpUrl() {
        EASConfig eas = EASConfig.getConfig();
        StringBuilder urlBuf = new StringBuilder();
        urlBuf.append(HTTP);
        urlBuf.append(eas.getIP());
        urlBuf.append(':');
        urlBuf.append(eas.getPort());
        urlBuf.append("/easportal/eip/webAPI/login?user=");
        urlBuf.append(eas.getUserName());
        urlBuf.append("&password=");
        urlBuf.append(eas.getPassword());
        urlBuf.append("&dcName=");
        urlBuf.append(eas.getDataCenter());
        urlBuf.append("&language=");
        urlBuf.append(eas.getLanguage());
        // The log copy stops after the user name, so password, data center and language never
        // appear in the log.
        StringBuilder logError = new StringBuilder();
        // 日志中不输出密码
        logError.append("loginHttpUrl : ").append(HTTP).append(eas.getIP()).append(':').append(eas.getPort())
                .append("/easportal/eip/webAPI/login?user=").append(eas.getUserName());
        log.error(logError.toString());
        return urlBuf.toString();
    }

    /**
     * Protected so the login request can be varied; the request is a GET on the URL from
     * getEasLoginHttpUrl.
     */
    protected ApiRequest getLoginRequestContext() {
        String method = "get";
        String url = getEasLoginHttpUrl();

        ApiRequest request = new ApiRequest(method, url);
        return request;
    }


    /**
     * Sets a 5000 ms read timeout. Any failure while getting the client or executing the request
     * becomes fi.ssc.LoginEasHttpNextEception. The client is closed in finally, whether the call
     * succeeded or not.
     */
    private ApiResult invokeApi(ApiRequest request) {
        ApiClient.Option option = new ApiClient.Option();           //可以设置请求超时时间
        option.readTimeout = 5000;

        ApiResult apiResult = null;
        ApiClient client = null;
        try {
            client = ApiClientFactory.getExternal(option);   //获取ApiClient
            apiResult = client.execute(request);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.LoginEasHttpNextEception",
                    ResManager.loadKDString("登录eas失败", "AttachmentHelper_5", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return apiResult;
    }

    /**
     * Each call performs a full login, so every attachment download triggers its own token
     * request.
     */
    private String loginEasHttpApi() {
        ApiRequest loginApiRequest = getLoginRequestContext();
        ApiResult apiResult = invokeApi(loginApiRequest);
        return handleResult(apiResult);
    }

    /**
     * A non-ok result throws fi.ssc.RequestEasTokenEception. For an ok result, the data must parse
     * to a Map whose "code" equals Integer 0. Example: {"code":0,"token":"abc"} returns "abc",
     * while any other code throws fi.ssc.NotTokenRequestResultError. Only IOException from parsing
     * is mapped to fi.ssc.JsonParseError.
     */
    protected String handleResult(ApiResult result) {
        String msg = null;

        if (result.isOk()) {
            result.getData();
            try {
                Map map = (Map) JSONUtils.cast(result.getData(), Map.class);
                if (!map.get("code").equals(0)) {
                    log.error("请求结果没有code");
                    throw TaskKDExcetptionUtil.createKDException("fi.ssc.NotTokenRequestResultError", ResManager.loadKDString("请求结果没有Token", "AttachmentHelper_6", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
                }
                msg = String.valueOf(map.get("token"));
            } catch (IOException e) {
                log.error("结果转化为json错误", e);
                throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.JsonParseError",
                        ResManager.loadKDString("JSON转换错误", "AttachmentHelper_7", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
            }
        } else {
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.RequestEasTokenEception",
                    ResManager.loadKDString("请求eas Token失败", "AttachmentHelper_8", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }
        return msg;
    }

    /**
     * Logs in first, URL-encodes the token as UTF-8, and appends the id unencoded. Example: id
     * "A1" and token "x/y" give ".../easportal/eip/getAttachment?id=A1&token=x%2Fy". Only the id
     * is logged.
     */
    private String getEasAttachMentUrl(String attachId) {
        StringBuilder urlSb = new StringBuilder();
        StringBuilder urlSufix = new StringBuilder();
        String token = loginEasHttpApi();
        EASConfig eas = EASConfig.getConfig();
        try {
            token = URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EncodeError",
                    ResManager.loadKDString("token 编码错误", "AttachmentHelper_9", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }
        urlSb.append(HTTP)
                .append(eas.getIP())
                .append(':')
                .append(eas.getPort())
                .append("/easportal/eip/")
                .append("getAttachment");
        urlSufix.append("?id=").append(attachId).append("&token=").append(token);
        StringBuilder logInfo = new StringBuilder();
        // 日志中不输出token
        logInfo.append("getAttachMentUrl : ?id=").append(attachId);
        log.info(logInfo.toString());
        return urlSb.append(urlSufix).toString();
    }


    /**
     * Downloads the attachment through the URI from getEasAttachmentURI. The whole body is copied
     * into memory, and the returned ByteArrayInputStream stays readable after the HTTP stream and
     * client are closed in finally. Any failure becomes fi.ssc.GetAttachmentError, unless closing
     * the stream inside the catch fails, which raises fi.ssc.IOClosedError instead.
     */
    public InputStream getEasAttachMent(String attachmentID) {
        // 创建httpClient
        CloseableHttpClient client = HttpClients.createDefault();
        // 创建请求实例
        HttpGet get = new HttpGet(getEasAttachmentURI(attachmentID));
        InputStream inputStream = null;
        try {
            // 通过请求对象获取响应对象
            HttpResponse response = client.execute(get);
            // 获取结果实体
            inputStream = response.getEntity().getContent();
            // 将inputStream 转换为byteArrayInputStream
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 only at end of stream, so the loop copies every chunk of up to 1024
            // bytes; a zero-length read just repeats.
            while ((len = inputStream.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(out.toByteArray());
            return byteStream;
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    throw TaskKDExcetptionUtil.createKDException(e1, "fi.ssc.IOClosedError",
                            ResManager.loadKDString("IO关闭异常", "AttachmentHelper_10", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
                }
            }
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.GetAttachmentError",
                    ResManager.loadKDString("获取附件错误", "AttachmentHelper_11", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    log.error("IO关闭异常", e2);
                }
            }
            try {
                client.close();
            } catch (IOException e3) {
                log.error("IO关闭异常", e3);
            }
        }
    }

    /**
     * 获取请求附件的URI
     *
     * @param attachmentID
     * @return
     */
    private URI getEasAttachmentURI(String attachmentID) {
        // Fetches a fresh token for each URI, so callers should build the URI right before the
        // request that uses it.
        URI uri;
        StringBuilder urlSb = new StringBuilder();
        EASConfig eas = EASConfig.getConfig();
        String url = urlSb.append(HTTP)
                .append(eas.getIP())
                .append(':')
                .append(eas.getPort())
                .append("/easportal/eip/getAttachment")
                .toString();
        String token = loginEasHttpApi();
        try {
            // The token is encoded here before URIBuilder adds it as a parameter; the id is passed
            // to URIBuilder as given.
            token = URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EncodeError",
                    ResManager.loadKDString("token 编码错误", "AttachmentHelper_9", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }

        try {
            // Unlike getEasAttachMentUrl, the query string is assembled by URIBuilder rather than
            // by appending text, and a malformed base URL raises fi.ssc.GetAttachmentError.
            uri = new URIBuilder(url)
                    .setParameter("id", attachmentID)
                    .setParameter("token", token)
                    .build();
        } catch (URISyntaxException e) {
            log.error("获取请求附件的URI异常", e);
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.GetAttachmentError",
                    ResManager.loadKDString("获取请求附件的URI异常", "AttachmentHelper_12", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }
        return uri;
    }
}
