/*
 * Pulls survey projects and their delivery links from an external satisfaction-survey service and
 * mirrors them into `task_satisfiedquestion` records. `getProjectInfo` is the entry point. It
 * resolves parameters, then loops over enabled `task_satisfiedtenant` rows, getting a bearer token
 * per tenant through `getAccessToken`. It lists that tenant's projects for a day range through
 * `projectInfoRequest`, which pages through `projectInfoEveryRequest`, and `createProject` maps
 * each row onto a record. Once every tenant succeeds, `getDeliverInfo` fills in missing delivery
 * links. Every successful response carries its payload in an `encrypt` field, which is decrypted
 * with the tenant's AES key. `prinfLog` gates most logging on a `task_paramcontrol` switch.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.SatisfiedDeliveryTypeEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.domain.RecordExceptionDO;
import kd.ssc.task.https.HttpsClientUtil;
import kd.ssc.task.util.RecordExceptionUtil;
import kd.ssc.task.util.SSCBosUtil;

/**
 * 向满意度管理系统发起请求
 */
public class SatisfiedRequestUtil {


    /**
     * Shared logger; `prinfLog` writes to it at info level, and exceptions go to it at error level
     * directly.
     */
    private static final Log log = LogFactory.getLog(SatisfiedRequestUtil.class);

    /**
     * Date-only pattern: used both to truncate a time to midnight and to format the
     * start_udt/end_udt query values.
     */
    private static final String DAY_FORMAT = "yyyy/MM/dd";
    /**
     * Pattern that `dateParse` expects for the remote createDT and updateDT strings.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 获取问卷列表
     *
     * @param satisfiedSscId sscId
     * @param satisfiedInteval 取问卷列表的指定天数
     * @return token获取失败或问卷清单请求失败时返回 false，否则返回 true
     */

    public static boolean getProjectInfo(String satisfiedSscId, String satisfiedInteval) {
        // 满意度管理相关配置
        Set<String> paramSet = new HashSet<>(2);
        // These two `paramname` rows in `task_paramcontrol` can override the caller's arguments.
        paramSet.add("satisfiedSscId");
        paramSet.add("satisfiedInteval");
        // A row replaces the matching argument only when its `paramvalue` is non-blank, so a blank
        // stored value leaves the passed-in value in effect.
        DynamicObject[] objects = BusinessDataServiceHelper.load("task_paramcontrol", "paramname,paramvalue", new QFilter[]{new QFilter("paramname", "in", paramSet)});
        for (DynamicObject dyn : objects) {
            if ("satisfiedSscId".equals(dyn.getString("paramname")) && StringUtils.isNotBlank(dyn.getString("paramvalue"))) {
                satisfiedSscId = dyn.getString("paramvalue");
            }
            if ("satisfiedInteval".equals(dyn.getString("paramname")) && StringUtils.isNotBlank(dyn.getString("paramvalue"))) {
                satisfiedInteval = dyn.getString("paramvalue");
            }
        }
        // Only enabled tenants are synchronised. Without an SSC id every enabled tenant is
        // processed.
        QFilter enableQFilter = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        if (StringUtils.isNotBlank(satisfiedSscId)) {
            // Long.valueOf throws NumberFormatException for a non-numeric id, and this call is not
            // caught here.
            enableQFilter.and(new QFilter("sscid", "=",  Long.valueOf(satisfiedSscId)));
        }
        DynamicObjectCollection tenants = QueryServiceHelper.query("task_satisfiedtenant", "id,sscid,secretkey,thirdorgid,aeskey", new QFilter[]{enableQFilter});
        // 地址
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
        for (DynamicObject tenant : tenants) {
            Long sscId = tenant.getLong("sscid");
            String secretkey = tenant.getString("secretkey");
            String thirdOrgId = tenant.getString("thirdorgid");
            String aeskey = tenant.getString("aeskey");
            // All four credentials are needed for token and decryption, so an incomplete tenant is
            // logged and skipped rather than failing the run.
            if (sscId == null || StringUtils.isBlank(secretkey) || StringUtils.isBlank(thirdOrgId)
                    || StringUtils.isBlank(aeskey)) {
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u95ee\u5377\u6e05\u5355\uff1a\u79df\u6237\u4fe1\u606f\u914d\u7f6e\u4e0d\u5b8c\u5168 " + SerializationUtils.toJsonString(tenant));
                continue;
            }
            // 获取access token
            String accessToken = getAccessToken(thirdOrgId, secretkey, manageUrl);
            // A missing token stops the whole run with false after recording an exception, so
            // later tenants and the delivery-link step are not reached.
            if (StringUtils.isBlank(accessToken)){
                RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
                recordExceptionDO.setAppId("ssc");
                recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.getProjectinfo");
                recordExceptionDO.setErrorMsg("\u6ee1\u610f\u5ea6\u7ba1\u7406\u83b7\u53d6token\u5931\u8d25");
                RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
                return false;
            }
            // The window defaults to 2 days. The configured value is negated because
            // `dateBeforeOrAfter` expects a negative offset to move backwards; for example "5"
            // becomes -5.
            int dayInteval = -2;
            if (StringUtils.isNotBlank(satisfiedInteval)) {
                dayInteval = -Integer.parseInt(satisfiedInteval);
            }
            // The first tenant whose project listing fails ends the loop with false, again
            // skipping `getDeliverInfo`.
            if (!projectInfoRequest(thirdOrgId, sscId, accessToken, aeskey, dayInteval, manageUrl)) {
                return false;
            }
        }
        // Runs once after all tenants, so links are fetched for the projects that were just saved
        // as well.
        getDeliverInfo(manageUrl);
        return true;
    }

    /**
     * 获取access token
     *
     * @param thirdOrgId  thirdorgid
     * @param secretKey   secretkey
     * @param manageUrl   满意度请求地址
     * @return access token
     */
    public static String getAccessToken(String thirdOrgId, String secretKey, String manageUrl) {
        // The token endpoint takes the org id and secret key as a JSON body with no extra headers.
        JSONObject dataObject = new JSONObject();
        dataObject.put("org_id", thirdOrgId);
        dataObject.put("secret_key", secretKey);
        Map<String, String> headerMap = new HashMap<>();
        try {
            // 获取token
            String ret = HttpsClientUtil.executePost(manageUrl + "/api/open/v1/auth/platform/", dataObject.toJSONString(), headerMap);
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6token\uff1a\u8bf7\u6c42token\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c  ");
            // A blank response yields null; callers treat a blank token as failure.
            if (StringUtils.isBlank(ret)) {
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6token\uff1a\u8bf7\u6c42token\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                return null;
            }
            JSONObject resultJson = JSONObject.parseObject(ret);
            // 获取 token
            String accessToken = resultJson.getJSONObject("data").getString("access_token");
            return accessToken;
        } catch (Exception e) {
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6token\uff1a\u8bf7\u6c42token\u63a5\u53e3\u5f02\u5e38", e);
            return null;
        }
    }


    /**
     * 请求问卷项目清单
     *
     * @param thirdOrgId  thirdorgid
     * @param accessToken accessToken
     * @param aesKey      aeskey
     * @param dayInteval  获取多少天间隔的数据
     * @param manageUrl   请求地址
     * @return 请求结果, false 表示请求出现异常, true表示请求正常
     */
    public static boolean projectInfoRequest(String thirdOrgId, Long sscid, String accessToken, String aesKey, int dayInteval, String manageUrl) {

        // Both bounds are derived from today. `endUdt` uses offset 0, which `dateBeforeOrAfter`
        // turns into tomorrow. With the default -2 on day D, `startUdt` is D-1 and `endUdt` is
        // D+1.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DAY_FORMAT);
        Date date = new Date();
        String endUdt = dateFormat.format(dateBeforeOrAfter(date, 0));
        String startUdt = dateFormat.format(dateBeforeOrAfter(date, dayInteval));

        Map<String, String> headerMap = new HashMap<>();
        // The same header map carrying the bearer token is reused for every page request.
        headerMap.put("authorization", "Bearer " + accessToken);
        // 第一次请求问卷清单，获取清单的总数
        String url = manageUrl + "/api/open/v1/project/" + "?org_id=" + thirdOrgId + "&start_udt=" + startUdt + "&end_udt=" + endUdt;
        try {
            String ret = HttpsClientUtil.executeGet(url, headerMap);
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u8bf7\u6c42\u6e05\u5355\u603b\u6570\uff1a\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c " + ret);
            if (StringUtils.isBlank(ret)) {
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u8bf7\u6c42\u6e05\u5355\u603b\u6570\uff1a\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                return false;
            }
            JSONObject retObject = JSONObject.parseObject(ret);
            // Code "0" signals success. The payload is not plain JSON but an AES-encrypted string
            // in `encrypt`.
            if ("0".equals(retObject.getString("code"))) {
                String data = SatisfiedAesUtil.decryptByAes(retObject.getString("encrypt"), aesKey);
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u8bf7\u6c42\u6e05\u5355\u603b\u6570\uff0c\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u8fd4\u56de\u89e3\u5bc6\u7ed3\u679c "  + data);
                JSONObject resultJson = JSONObject.parseObject(data);
                int total = resultJson.getJSONObject("data").getInteger("total");
                // Any exception thrown while paging propagates to the catch below. Because saving
                // happens only after the last page, nothing from that tenant is persisted in that
                // case.
                projectInfoEveryRequest(sscid, thirdOrgId, aesKey, headerMap, url, total);
            } else {
                // A non-zero code is logged and stored as an exception record, and false stops the
                // caller's tenant loop.
                String errorInfo = "\u6ee1\u610f\u5ea6\u7ba1\u7406-\u8bf7\u6c42\u6e05\u5355\u603b\u6570\uff0c\u518d\u5206\u9875\u8bf7\u6c42\uff1a\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c\u51fa\u9519" + retObject.getString("msg") + " sscid=" + sscid;
                prinfLog(errorInfo);
                RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
                recordExceptionDO.setAppId("ssc");
                recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.getProjectinfo");
                recordExceptionDO.setErrorMsg(errorInfo);
                RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
                return false;
            }
        } catch (Exception e) {
            // Network, decryption, parsing and persistence errors all end up here. They are
            // recorded with the stack trace and reported as false.
            StringBuilder errorInfo = new StringBuilder().append("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u8bf7\u6c42\u6e05\u5355\u603b\u6570\uff0c\u518d\u5206\u9875\u8bf7\u6c42\uff1a\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u5f02\u5e38 ").append("sscid=").append(sscid);
            RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
            recordExceptionDO.setAppId("ssc");
            recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.getProjectinfo");
            recordExceptionDO.setErrorMsg(errorInfo.toString());
            recordExceptionDO.setErrorStack(ExceptionUtil.getStackTrace(e));
            RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u8bf7\u6c42\u6e05\u5355\u603b\u6570\uff0c\u518d\u5206\u9875\u8bf7\u6c42\uff1a" + errorInfo, e);
            return false;
        }
        return true;
    }

    /**
     * 分页请求问卷项目清单，并新增或更新到问卷项目资料中
     *
     * @param sscid      sscid
     * @param thirdOrgId thirdorgid
     * @param aesKey     aeskey
     * @param headerMap  headerMap
     * @param commonUrl  请求地址
     * @param total      请求结果总数
     */
    private static void projectInfoEveryRequest(Long sscid, String thirdOrgId, String aesKey, Map<String, String> headerMap, String commonUrl,
                                                int total) throws Exception {
        // Capacity is sized to the total count, since every row lands in exactly one of the two
        // lists.
        List<DynamicObject> newDynamicObjectList = new ArrayList<>(total);
        List<DynamicObject> updateDynamicObjectList = new ArrayList<>(total);
        // Page count is the ceiling of total/10 to match rowsPerPage=10; total 23 gives 2 + 1 = 3
        // pages, total 20 gives 2.
        int count = total / 10 + (total % 10 == 0 ? 0 : 1);
        prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\uff1a\u8bf7\u6c42\u603b\u9875\u6570" + count);
        // 分页循环请求
        for (int i = count; i > 0; i--) {
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\uff1a\u5f53\u524d\u8bf7\u6c42\u9875\u6570" + i);
            String url = commonUrl + "&page=" + i + "&rowsPerPage=10";
            String ret = HttpsClientUtil.executeGet(url, headerMap);
            if (StringUtils.isBlank(ret)) {
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\uff1a\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                // An empty page is skipped and the remaining pages are still requested.
                continue;
            }
            JSONObject retObject = JSONObject.parseObject(ret);
            if ("0".equals(retObject.getString("code"))) {
                String data = SatisfiedAesUtil.decryptByAes(retObject.getString("encrypt"), aesKey);
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\u5206\u9875\u8bf7\u6c42\uff1a\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u7b2c" + i + "\u9875\uff0c\u89e3\u5bc6\u7ed3\u679c" + data);
                JSONObject resultJson = JSONObject.parseObject(data);
                // 获取 list数据
                JSONArray jsonArray = resultJson.getJSONObject("data").getJSONArray("rows");
                // Only the survey ids on this page are looked up, so each page costs one load of
                // existing records.
                List<ProjectInfoDTO> list = jsonArray.toJavaList(ProjectInfoDTO.class);
                Set<String> qidset = new HashSet<>(20);
                list.stream().forEach(s -> qidset.add(s.getSurvey_id()));
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("task_satisfiedquestion", "id,bestcemqid,questionstatus,name" +
                                ",deadline,bestcemcustomattr,bestcemdelivertype,createorg,bestcemqstatus,sheetnum,thirdorgid,questionstatus," +
                                "delivertype,createtime,modifytime,bestcemuid,bestcemqid,bestcempreviewlink,bestcemeditlink,bestcemresponselink",
                        new QFilter[]{new QFilter("bestcemqid", "in", qidset)});
                // Maps each existing `bestcemqid` to its record, so a row can choose between
                // update and insert.
                Map<String, DynamicObject> existIdMap = new HashMap<>(16);
                for (DynamicObject dyo : dynamicObjects) {
                    existIdMap.put(dyo.getString("bestcemqid"), dyo);
                }
                for (ProjectInfoDTO dto : list) {
                    DynamicObject existDy = existIdMap.get(dto.getSurvey_id());
                    // Existing records are overwritten in place and go to the update list; unknown
                    // survey ids get a new record that goes to the save list.
                    if (existDy != null) {
                        // bestcemqid已经存在, 更新
                        createProject(existDy, dto, sscid, thirdOrgId);
                        updateDynamicObjectList.add(existDy);
                    } else {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedquestion");
                        prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\u5206\u9875\u8bf7\u6c42:" + sscid);
                        // The number comes from the coding rule for `task_satisfiedquestion`, with
                        // the tenant's sscid passed as a string (see `codeRule`).
                        dynamicObject.set("number", CodeRuleServiceHelper.getNumber("task_satisfiedquestion", dynamicObject, sscid + ""));
                        // Set before `createProject` because its publish branch reads the current
                        // `questionstatus`.
                        dynamicObject.set("questionstatus", SatisfiedQStatusEnum.prelaunch.getValue());
                        dynamicObject.set("enable", EnableStatusEnum.Enable.getValue());
                        dynamicObject.set("status", "C");
                        createProject(dynamicObject, dto, sscid, thirdOrgId);
                        newDynamicObjectList.add(dynamicObject);
                    }
                }

            } else {
                // A failed page is recorded but does not stop the loop, so the other pages are
                // still imported.
                StringBuilder errorInfo = new StringBuilder().append("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\u5206\u9875\u8bf7\u6c42\uff1a\u8bf7\u6c42\u95ee\u5377\u9879\u76ee\u6e05\u5355\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c\u51fa\u9519")
                        .append(retObject.getString("msg")).append("\uff0csscid =").append(sscid);
                RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
                recordExceptionDO.setAppId("ssc");
                recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.projectInfoRequest");
                recordExceptionDO.setErrorMsg(errorInfo.toString());
                RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u6e05\u5355\u5206\u9875\u8bf7\u6c42\uff1a" + errorInfo);
            }
        }
        // Saving waits until every page is processed: new records are inserted with save, matched
        // ones with update.
        if (!CollectionUtils.isEmpty(newDynamicObjectList)) {
            SaveServiceHelper.save(newDynamicObjectList.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(updateDynamicObjectList)) {
            SaveServiceHelper.update(updateDynamicObjectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取问卷投放链接
     *
     * @param manageUrl 满意度地址
     */

    public static void getDeliverInfo(String manageUrl) {
        // Only questions without a delivery link are selected, either null or a single space.
        DynamicObject[] questionQuery = BusinessDataServiceHelper.load("task_satisfiedquestion", "id,thirdorgid,bestcemqid,deliverurl", new QFilter[]{
                QFilter.isNull("deliverurl").or("deliverurl", "=", " ")
        });
        if (questionQuery.length == 0) {
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u6ca1\u6709\u9700\u8981\u83b7\u53d6\u94fe\u63a5\u7684\u95ee\u5377");
            return;
        }

        // Questions are grouped by `thirdorgid` because each org needs its own token and AES key.
        // `surveyMap` lets response rows be matched back by survey id.
        Map<String, List<DynamicObject>> orgIdQuestionMap = new HashMap<>(16);
        Map<String, DynamicObject> surveyMap = new HashMap<>(16);
        for (DynamicObject question : questionQuery) {
            surveyMap.put(question.getString("bestcemqid"), question);
            if (orgIdQuestionMap.get(question.getString("thirdorgid")) == null) {
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                dynamicObjects.add(question);
                orgIdQuestionMap.put(question.getString("thirdorgid"), dynamicObjects);
            } else {
                List<DynamicObject> dynamicObjects = orgIdQuestionMap.get(question.getString("thirdorgid"));
                dynamicObjects.add(question);
            }
        }
        String commonUrl = manageUrl + "/api/open/v1/deliver/third/";
        // The tenant lookup is filtered only by org id, not by the enable flag.
        DynamicObjectCollection tenantList = QueryServiceHelper.query("task_satisfiedtenant", "id,thirdorgid,aeskey,secretkey",
                new QFilter[]{new QFilter("thirdorgid", "in", orgIdQuestionMap.keySet())});
        if (CollectionUtils.isEmpty(tenantList)) {
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u6ca1\u6709\u9700\u8981\u83b7\u53d6\u94fe\u63a5\u7684\u79df\u6237");
            return;
        }
        Map<String, DynamicObject> tenantMap = new HashMap<>(16);
        // If two tenants share a `thirdorgid`, the later one in the result wins.
        tenantList.stream().forEach(s -> {DynamicObject object = tenantMap.put(s.getString("thirdorgid"), s);});
        JSONObject param = new JSONObject();
        for (Map.Entry<String, List<DynamicObject>> entry : orgIdQuestionMap.entrySet()) {
            String orgId = entry.getKey();
            DynamicObject tenant = tenantMap.get(orgId);
            // Questions whose org has no tenant row are left without a link.
            if (tenant == null) {
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u79df\u6237\u4e0d\u5b58\u5728 thirdorgid = " + orgId);
                continue;
            }
            List<DynamicObject> entryList = entry.getValue();
            // Survey ids are sent in batches of at most 20 per request.
            List<List<DynamicObject>> lists = splitList(entryList, 20);
            // One token per org serves all of its batches. Its result is not checked here.
            String accessToken = getAccessToken(orgId, tenant.getString("secretkey"), manageUrl);

            for (List<DynamicObject> list : lists) {
                List<DynamicObject> updateList = new ArrayList<>(20);
                List<String> surveyList = new ArrayList<>();
                list.stream().forEach(it -> surveyList.add(it.getString("bestcemqid")));
                // `param` is shared across batches, but all three keys are rewritten each time, so
                // no previous batch's ids leak through.
                param.put("org_id", orgId);
                param.put("survey_id", surveyList);
                param.put("ttype", 0);
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("authorization", "Bearer " + accessToken);
                String url = commonUrl;
                try {
                    String ret = HttpsClientUtil.executePost(url, param.toJSONString(), headerMap);
                    prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u6295\u653e\u63a5\u53e3\u53c2\u6570 " + param.toJSONString());
                    prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u6295\u653e\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c " + ret);

                    // A blank response skips to the next batch without the update call below.
                    if (StringUtils.isBlank(ret)) {
                        prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u6295\u653e\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c\u4e3a\u7a7a");
                        continue;
                    }
                    JSONObject retObject = JSONObject.parseObject(ret);
                    // Only a "0" code is decrypted; other codes are logged and the batch ends with
                    // an empty update.
                    if ("0".equals(retObject.getString("code"))) {
                        String data = SatisfiedAesUtil.decryptByAes(retObject.getString("encrypt"), tenant.getString("aeskey"));
                        JSONObject resultJson = JSONObject.parseObject(data);
                        // 获取 list数据
                        JSONArray surveyArray = resultJson.getJSONObject("data").getJSONArray("rows");
                        for (int i = 0; i < surveyArray.size(); i++) {
                            JSONObject surveyObject = surveyArray.getJSONObject(i);
                            JSONArray rows = surveyObject.getJSONArray("link_rows");
                            if (!CollectionUtils.isEmpty(rows)) {
                                // Only the first entry in `link_rows` is used as the delivery link
                                // for that survey.
                                String surveyId = rows.getJSONObject(0).getString("survey_id");
                                String link = rows.getJSONObject(0).getString("link");
                                DynamicObject updateObject = surveyMap.get(surveyId);
                                updateObject.set("deliverurl", link);
                                updateList.add(updateObject);
                                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u66f4\u65b0\u6570\u636e " + surveyId + " " + link);
                            }
                        }
                    } else {
                        prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u6295\u653e\u8fd4\u56de\u7ed3\u679c\u5f02\u5e38 " + retObject.getString("msg"));
                    }
                } catch (Exception e) {
                    log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u6295\u653e\u63a5\u53e3\u5f02\u5e38 ", e);
                }
                prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u83b7\u53d6\u6295\u653e\u94fe\u63a5\uff1a\u8bf7\u6c42\u66f4\u65b0\u7684\u94fe\u63a5\u6570 " + updateList.size());
                // Updates only the records that received a link in this batch; runs even when that
                // list is empty.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 把请求的list，按指定大小均分为新的list
     *
     * @param list list
     * @param num  分割成list列表中每个list的容量
     * @return 分割后的list列表
     */
    public static List<List<DynamicObject>> splitList(List<DynamicObject> list, int num) {

        // `num` must be positive, since it is used as a divisor.
        int size = list.size();
        // Chunk count is the ceiling of size/num; size 45, num 20 gives 3 chunks, [0,20), [20,40)
        // and [40,45).
        int count = (size / num) + (size % num > 0 ? 1 : 0);
        List<List<DynamicObject>> resList = new ArrayList<>(count);
        int i;
        // All chunks but the last are full. For size 40 the loop runs once, leaving i = 1 for the
        // last chunk [20,40).
        for (i = 0; i < count - 1; i++) {
            List<DynamicObject> dynamicObjectList = list.subList(i * num, (i + 1) * num);
            resList.add(dynamicObjectList);
        }
        // The tail chunk is always added, so an empty list yields one empty chunk. The chunks are
        // subList views over the input list.
        resList.add(list.subList(i * num, size));
        return resList;
    }


    /**
     * 刷新时间，按天刷新
     *
     * @param date     date时间
     * @param interval 刷新间隔的天数
     * @return 指定日期当天零点向后偏移 interval + 1 天的时间
     */
    private static Date dateBeforeOrAfter(Date date, int interval) {
        // Formatting and re-parsing with the date-only pattern drops the time of day, leaving
        // midnight of the same day.
        SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT);
        String formatDate = format.format(date);
        Calendar calendar = Calendar.getInstance();
        try {
            date = format.parse(formatDate);
        } catch (ParseException e) {
            // On a parse failure the original date keeps its time of day.
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u65e5\u671f\u524d\u63a8\u6216\u540e\u79fb\uff1a\u65e5\u671f\u8f6c\u6362\u51fa\u9519", e);
        }
        calendar.setTime(date);
        // 以当天00:00为基准偏移
        calendar.add(Calendar.DATE, interval + 1);
        return calendar.getTime();
    }

    /**
     * 问卷复制
     * @param sscId 租户sscid
     * @param surveyId 问卷id
     * @param newTitle 副本新名称
     * @return 复制接口返回的解密结果
     */
    public static String copySatisfiedQ(Object sscId, String surveyId, String newTitle) throws Exception{
        // 地址
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
        // Each failure below returns null instead of throwing: missing address, missing tenant
        // credentials or missing token.
        if (StringUtils.isBlank(manageUrl)){
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u95ee\u5377\u590d\u5236\uff1a\u5730\u5740\u672a\u914d\u7f6e");
            return null;
        }
        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        filter.and(new QFilter("sscid", "=", sscId));
        // Credentials come from the enabled tenant for the given sscid; `queryOne` gives a single
        // row.
        DynamicObject satisfiedTenant = QueryServiceHelper.queryOne("task_satisfiedtenant",
                "id,sscid,secretkey,thirdorgid,aeskey", new QFilter[]{filter});
        if (satisfiedTenant == null || StringUtils.isBlank(satisfiedTenant.getString("thirdorgid"))||
                StringUtils.isBlank(satisfiedTenant.getString("aeskey"))||
                StringUtils.isBlank(satisfiedTenant.getString("secretkey"))){
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u95ee\u5377\u590d\u5236\uff1a\u79df\u6237\u672a\u914d\u7f6e");
            return null;
        }
        String thirdOrgId = satisfiedTenant.getString("thirdorgid");
        String aesKey = satisfiedTenant.getString("aeskey");
        String secretKey = satisfiedTenant.getString("secretkey");
        String accessToken = getAccessToken(thirdOrgId, secretKey, manageUrl);
        if (StringUtils.isBlank(accessToken)){
            prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u95ee\u5377\u590d\u5236\uff1aaccess token\u83b7\u53d6\u5931\u8d25");
            return null;
        }
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("authorization", "Bearer " + accessToken);
        Map<String, Object> orParam2 = new HashMap<>();
        orParam2.put("title", newTitle);
        orParam2.put("survey_id", surveyId);

        // The copy endpoint takes the source survey id and the new title. Network errors from this
        // call propagate to the caller.
        String result = HttpsClientUtil.executePost(manageUrl + "/api/open/v1/project/copy/", JSONObject.toJSONString(orParam2), headerMap);
        prinfLog("\u6ee1\u610f\u5ea6\u7ba1\u7406-\u95ee\u5377\u590d\u5236\uff1a\u7ed3\u679c" + result);
        JSONObject parse = JSONObject.parseObject(result);
        // The `encrypt` field is decrypted with the tenant's AES key and returned as-is.
        return SatisfiedAesUtil.decryptByAes(parse.getString("encrypt"), aesKey);
    }


    /**
     * 创建或更新问卷清单
     *
     * @param dynamicObject 问卷清单
     * @param dto           请求返回内容dto
     * @param sscId         租户id
     * @return 返回问卷清单
     */
    protected static DynamicObject createProject(DynamicObject dynamicObject, ProjectInfoDTO dto, Long sscId, String thirdOrgId) {
        // Fields shared by insert and update are copied from the DTO, so an existing record is
        // fully overwritten with the remote values.
        dynamicObject.set("createorg", sscId);
        dynamicObject.set("name", dto.getSurvey_name());
        dynamicObject.set("bestcemqstatus", Integer.valueOf(dto.getStatus()));
        dynamicObject.set("sheetnum", Integer.valueOf(dto.getFcount()));
        // A timestamp that does not match TIME_FORMAT falls back to the current time (see
        // `dateParse`).
        dynamicObject.set("createtime", dateParse(dto.getCreateDT()));
        dynamicObject.set("modifytime", dateParse(dto.getUpdateDT()));
        dynamicObject.set("bestcemuid", dto.getUid());
        dynamicObject.set("bestcemqid", dto.getSurvey_id());
        dynamicObject.set("bestcemqstatus", Integer.valueOf(dto.getStatus()));
        dynamicObject.set("bestcempreviewlink", dto.getPreview_link());
        dynamicObject.set("bestcemeditlink", dto.getEdit_link());
        dynamicObject.set("bestcemresponselink", dto.getResponse_link());

        // Stored so that `getDeliverInfo` can later group questions by org and find the tenant.
        dynamicObject.set("thirdorgid", thirdOrgId);


        // The remote status string chooses the local `questionstatus`. Finish, delete and start
        // map to their local counterparts.
        if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.finish.getValue())) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.recycled.getValue());
        } else if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.delete.getValue())) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.delete_kd.getValue());
        } else if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.start.getValue())) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.start_kd.getValue());
        } else if (((dto.getStatus() + "").equals(SatisfiedQStatusEnum.publish.getValue())
                && (!dynamicObject.getString("questionstatus").equals(SatisfiedQStatusEnum.launched.getValue())))) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.prelaunch.getValue());
        }
        String customAttr = dto.getCustomAttr();
        // The full custom-attribute JSON is parsed for `end_time`, which becomes the deadline.
        // This happens before the stored copy is cut to 1000 characters, so truncation cannot
        // break the parse.
        JSONObject customAttrObject = JSONObject.parseObject(customAttr);
        Date endTime = customAttrObject.getDate("end_time");
        dynamicObject.set("deadline", endTime);
        if (customAttr.length() > 1000) {
            customAttr = customAttr.substring(0, 1000);
        }
        dynamicObject.set("bestcemcustomattr", customAttr);
        List<String> deliverTypes = dto.getDeliver_types();
        // Without deliver types both delivery fields keep their previous values.
        if (!CollectionUtils.isEmpty(deliverTypes)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String it : deliverTypes) {
                // Codes unknown to `SatisfiedDeliveryTypeEnum` are left out of the display names
                // but still kept in `bestcemdelivertype`.
                if (SatisfiedDeliveryTypeEnum.getDeliveryType(it) == null) {
                    continue;
                }
                stringBuilder.append(SatisfiedDeliveryTypeEnum.getDeliveryType(it).getName()).append(',');
            }
            // Strips the trailing comma. `Math.max` keeps an all-unknown list at an empty string
            // instead of a negative index.
            dynamicObject.set("delivertype", stringBuilder.substring(0, Math.max(0, stringBuilder.length() - 1)));
            // Raw codes are kept semicolon-joined, for example ["a","b"] becomes "a;b".
            dynamicObject.set("bestcemdelivertype", String.join(";", deliverTypes));
        }
        return dynamicObject;
    }

    /**
     * 日志打印
     */
    public static void prinfLog(String msg) {
        // 根据配置控制是否打印日志
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue", new QFilter[]{new QFilter("paramname", "=", "satisfiedprintlog")});
        // Only an exact "false" silences logging; a missing row or any other value keeps info logs
        // on. The setting is read from cache on every call.
        if (dynamicObject != null && "false".equals(dynamicObject.getString("paramvalue"))){
            return;
        }
        log.info(msg);
    }
    /**
     * 将字符串转化为日期
     */
    private static Date dateParse(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        // Starts from the current time so that a parse failure returns "now" rather than null.
        Date date = new Date();
        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u65e5\u671f\u8f6c\u6362\u51fa\u9519", e);
        }
        return date;
    }

    /**
     * Returns true when an enabled coding rule exists for `task_satisfiedquestion`, the rule that
     * `projectInfoEveryRequest` uses to number new questions.
     */
    public static boolean codeRule(){
        QFilter filter = new QFilter("bizobjectid", "=", "task_satisfiedquestion");
        filter.and("enable", "=", EnableStatusEnum.Enable.getValue());
        DynamicObject codeRule = QueryServiceHelper.queryOne("bos_coderule", "id,enable", new QFilter[]{filter});
        if (codeRule == null){
            return false;
        }
        return true;
    }
}
