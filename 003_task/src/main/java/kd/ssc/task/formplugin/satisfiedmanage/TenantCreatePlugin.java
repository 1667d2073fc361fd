/*
 * Runs one dialog for a satisfaction-survey tenant in three modes, chosen by the "formType" custom
 * parameter: "create", "edit" and "manual". afterCreateNewData shows or hides fields, fills the
 * sscid combo through setShareCenter and getComboItems, and in edit and manual mode preloads the
 * task_satisfiedtenant record named by the "id" parameter. When the "donothing_create" operation
 * succeeds, afterDoOperation checks the input. It then calls createTenantRequest (remote POST,
 * then SaveTenantInfo), updateTenantRequest (remote PUT, then local update) or updateManual (local
 * password save). Each success path sets "YES" as the parent view's return data and closes the
 * view. propertyChanged stops a second record for the same sscid.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.https.HttpsClientUtil;
import kd.ssc.task.util.SSCBosUtil;

/**
 * 满意度创建租户
 */
public class TenantCreatePlugin extends AbstractFormPlugin {
    /**
     * Shared logger for encryption, request and date-parsing failures in every mode.
     */
    private static final Log log = LogFactory.getLog(TenantCreatePlugin.class);
    /**
     * Passed as the resource project to every ResManager.loadKDString call so that the localized
     * messages resolve.
     */
    private static final String systemType = "ssc-task-formplugin";
    /**
     * Pattern used by SaveTenantInfo to parse the remote expire_dt text, for example a four-digit
     * year, month and day joined by slashes.
     */
    private static final String DAY_FORMAT = "yyyy/MM/dd";

    /**
     * Only delegates to the base class; no extra setup happens here.
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Builds the sscid combo items for the current user. The permission lookup runs for every
     * user, but only non-super users use its result as an id list; super users get every bos_org
     * row whose fisscc is "1".
     */
    public List<ComboItem> setShareCenter(String entityName) {
        // 获取有权限的共享中心
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", "ssc", entityName, "47150e89000000ac");
        //判断是否管理员
        QFilter qFilter;
        // A super user bypasses the org permission list entirely.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            // 超级管理员，查询所有共享中心
            qFilter = new QFilter("fisscc", "=", "1");
        } else {
            List<Long> orgIDs = hasPermOrgs.getHasPermOrgs();
            // Restricts the loaded orgs to the ids the permission result allows.
            qFilter = new QFilter("id", "in", orgIDs);
        }

        //查询共享中心
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{qFilter});
        // Combo order follows the order of the load result.
        return getComboItems(orgs);
    }

    /**
     * Turns each org into a combo item: caption from name, value from id as text. The values are
     * strings, so setValue("sscid", ...) elsewhere passes the id as text to match them.
     */
    private List<ComboItem> getComboItems(DynamicObject[] items) {
        // The capacity of 10 is only a sizing hint; the list grows as needed.
        List<ComboItem> list = new ArrayList<>(10);
        for (DynamicObject item : items) {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item.get("name") + ""));
            citem.setValue(item.get("id") + "");
            list.add(citem);
        }
        return list;
    }

    /**
     * Only the first entry of the change set is checked. A null new value, as after the field is
     * cleared, skips the duplicate lookup.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        ChangeData[] data = e.getChangeSet();
        //查询是否存在同样共享中心
        Object newValue = data[0].getNewValue();
        if (newValue != null) {
            String name = e.getProperty().getName();
            // Only a change to sscid triggers the existence check against task_satisfiedtenant.
            if (StringUtils.equals(name, "sscid")) {
                boolean exists = QueryServiceHelper.exists("task_satisfiedtenant",
                        new QFilter[]{new QFilter("sscid", "=", Long.valueOf(newValue.toString()))});
                if (exists) {
                    //当前共享中心已经创建了客户，清空已经选择的数据并且给出提示
                    getView().showTipNotification(ResManager.loadKDString("该共享中心已有数据，不可重复创建。", "TenantCreatePlugin_4",systemType , new Object[0]));
                    // Clearing the field keeps a shared center that already has a record from
                    // being submitted.
                    getModel().setValue("sscid", null);
                    return;
                }
            }
        }
    }

    /**
     * Prepares the dialog according to formType. Any other value leaves the form untouched.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object formType = getView().getFormShowParameter().getCustomParam("formType");
        if ("create".equals(formType)) {
            //新建
            //收起管理地址、账号和密码控件
            getView().setVisible(false, new String[]{"manageurl", "useraccount", "passwd"});
            // 设置共享中心下拉框
            List<ComboItem> comboItems = this.setShareCenter("task_satisfiedtenant");
            ComboEdit combo = getControl("sscid");
            combo.setComboItems(comboItems);
            // An optional "ssc" parameter preselects the shared center. When it is non-blank the
            // combo is locked; when it is blank the user picks, and propertyChanged checks for
            // duplicates.
            String ssc = (String) getView().getFormShowParameter().getCustomParam("ssc");
            this.getModel().setValue("sscid", ssc);
            if (StringUtils.isNotBlank(ssc)) {
                this.getView().setEnable(false, new String[]{"sscid"});
            }
        } else if ("edit".equals(formType)) {
            //修改手机号、邮箱
            //收起管理地址、账号和密码控件
            getView().setVisible(false, new String[]{"manageurl", "useraccount", "passwd"});
            // 设置共享中心下拉框
            List<ComboItem> comboItems = this.setShareCenter("task_satisfiedtenant");
            // Edit mode fills the same combo so that the loaded sscid value has a matching item to
            // display.
            ComboEdit combo = getControl("sscid");
            combo.setComboItems(comboItems);
            //查询获取需要填充的数据
            Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_satisfiedtenant",
                    "mobile,email,sscid", new QFilter[]{new QFilter("id", "=", id)});
            this.getModel().setValue("mobile", dynamicObject.getString("mobile"));
            this.getModel().setValue("email", dynamicObject.getString("email"));
            // sscid is a reference, so its id is read through "sscid.id" and set as text to match
            // the combo values.
            this.getModel().setValue("sscid", dynamicObject.getString("sscid.id"));
            //只读
            this.getView().setEnable(false,new String[]{"sscid"});
        } else if ("manual".equals(formType)) {
            //录入密码
            //收起手机号、邮箱
            getView().setVisible(false, new String[]{"mobile", "email"});
            // 设置共享中心下拉框
            List<ComboItem> comboItems = this.setShareCenter("task_satisfiedtenant");
            // Manual mode also fills the combo before it sets the loaded sscid value.
            ComboEdit combo = getControl("sscid");
            combo.setComboItems(comboItems);
            //查询获取需要填充的数据
            Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
            // Manual mode also loads superadmin and passwd, so that the account is shown and the
            // password can be entered.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_satisfiedtenant",
                    "mobile,email,sscid,superadmin,passwd", new QFilter[]{new QFilter("id", "=", id)});
            this.getModel().setValue("sscid", dynamicObject.getString("sscid.id"));
            this.getModel().setValue("mobile", dynamicObject.getString("mobile"));
            this.getModel().setValue("email", dynamicObject.getString("email"));
            this.getModel().setValue("useraccount", dynamicObject.getString("superadmin"));
            // The stored password is shown in the field for editing; the account stays read-only.
            this.getModel().setValue("passwd", dynamicObject.getString("passwd"));
            //只读
            this.getView().setEnable(false,new String[]{"sscid","useraccount"});
        }
    }

    /**
     * Acts only when the operation result exists and reports success, and only for the
     * "donothing_create" key. The branch then follows formType.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取界面类型
        Object formType = getView().getFormShowParameter().getCustomParam("formType");
       // A missing or failed operation result skips every mode, so no request or save happens.
       if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
           if ("donothing_create".equals(args.getOperateKey()) && "create".equals(formType)) {
                //获取手机号、邮箱、共享中心
                String mobile = getModel().getValue("mobile").toString();
                String email = getModel().getValue("email").toString();
                String sscid = getModel().getValue("sscid").toString();
               // Validation runs after the operation; a failure shows a tip and returns before any
               // remote request.
               if (!mobileVerify(mobile)) {
                   this.getView().showTipNotification(ResManager.loadKDString("“手机号”请输入11位数字。", "TenantCreatePlugin_2",systemType, new Object[0]));
                   return;
               }
               // An email longer than 50 characters is rejected, for example a 51-character
               // address.
               if (email.length() > 50) {
                   this.getView().showTipNotification(ResManager.loadKDString("“邮箱”长度超过50位。", "TenantCreatePlugin_3",systemType, new Object[0]));
                   return;
               }
               // Only input that passes validation reaches the remote create call.
               createTenantRequest(sscid, mobile, email);

            } else if ("donothing_create".equals(args.getOperateKey()) && "edit".equals(formType)) {
                //获取手机号、邮箱
                String mobile = getModel().getValue("mobile").toString();
                String email = getModel().getValue("email").toString();
               if (!mobileVerify(mobile)) {
                   this.getView().showTipNotification(ResManager.loadKDString("“手机号”请输入11位数字。", "TenantCreatePlugin_2",systemType, new Object[0]));
                   return;
               }
               if (email.length() > 50) {
                   this.getView().showTipNotification(ResManager.loadKDString("“邮箱”长度超过50位。", "TenantCreatePlugin_3",systemType, new Object[0]));
                   return;
               }
                //直接调用修改接口
                updateTenantRequest(mobile, email);
            } else if ("donothing_create".equals(args.getOperateKey()) && "manual".equals(formType)) {
                // Manual mode does no validation and passes the password straight to the local
                // save.
                String passwd = getModel().getValue("passwd").toString();
                updateManual(passwd);
            }
        }
    }

    /**
     * Accepts exactly 11 characters, each an ASCII digit. "13800138000" passes; "1380013800a"
     * fails at its last character; "+8613800138" has 11 characters but fails at '+'.
     */
    private boolean mobileVerify(String mobile) {
        if (mobile.length() != 11) {
            return false;
        } else {
            for (int i = 0; i < mobile.length(); i++) {
                // 遍历字符串，如果从左到右检测到任意一个字符不是数字，返回false
                char c = mobile.charAt(i);
                // A negative c - '0' means the character is below '0', and a positive c - '9'
                // means it is above '9'; either one rejects the whole string.
                if (c - '0' < 0 || c - '9' > 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Saves the entered password into the existing record, with no remote call, then hands "YES"
     * back to the parent and closes.
     */
    private void updateManual(String passwd) {
        Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_satisfiedtenant", "id,passwd", new QFilter[]{new QFilter("id", "=", id)});
        dynamicObject.set("passwd", passwd);
        // Only id and passwd were loaded, and only passwd was changed before the save.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // 设置返回值
        getView().getParentView().setReturnData("YES");
        // 关闭页面
        getView().close();
    }

    /**
     * Updates the remote tenant, then the local record. It reads thirdorgid and instanceid from
     * the record, encrypts org_id, email, mobile and instance_id with the configured key, and
     * sends a PUT. On code "0" it decrypts the reply and keeps data.url.
     */
    private void updateTenantRequest(String mobile, String email) {
        //获取需要修改的信息
        Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
        //获取thirdOrgId
        DynamicObject updateDyn = QueryServiceHelper.queryOne("task_satisfiedtenant", "id,thirdorgid,instanceid,aeskey",
                new QFilter[]{new QFilter("id", "=", id)});
        // thirdorgid and instanceid identify the tenant to the remote service; they were stored by
        // SaveTenantInfo.
        String thirdOrgId = updateDyn.getString("thirdorgid");
        String tenantId = updateDyn.getString("instanceid");
        //查询ascekey
        String aesKey = SSCBosUtil.getSscSettingInfo("satisfiedasekey");
        //查询平台编码
        String platformCode = SSCBosUtil.getSscSettingInfo("satisfiedplatformcode");
        // 获取满意度管理系统的地址信息
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
        // All three settings are required; a blank one stops the update before any encryption or
        // request.
        if (StringUtils.isBlank(platformCode) || StringUtils.isBlank(manageUrl) || StringUtils.isBlank(aesKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("未配置问卷系统参数，请先配置后重试。", "TenantManageListPlugin_8",systemType, new Object[0]));
            return;
        }

        //构造AES加密的数据结构体
        JSONObject dataObject = new JSONObject();
        // The JSON keys use the remote service's snake_case names.
        dataObject.put("org_id", thirdOrgId);
        dataObject.put("email", email);
        dataObject.put("mobile", mobile);
        dataObject.put("instance_id", tenantId);

        //加密操作
        String encryptByAes = null;
        try {
            // The JSON text is encrypted with the key from the system setting. A failure shows the
            // exception in a confirm box and stops.
            encryptByAes = SatisfiedAesUtil.encryptByAes(dataObject.toJSONString(), aesKey);
        } catch (Exception e) {
            log.error("满意度管理：请求数据加密异常" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("修改失败，请联系管理员：%s", "TenantCreatePlugin_0",systemType, new Object[0]), e), MessageBoxOptions.OK);
            return;
        }
        //数据结构体
        JSONObject paramObject = new JSONObject();
        // The request body carries only the encrypted text under "encrypt".
        paramObject.put("encrypt", encryptByAes);
        //发起请求
        String url = manageUrl + "/api/open/v1/organization/" + platformCode;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("platformcode", platformCode);
        try {
            // Only the encrypted body is logged, not the plain mobile or email.
            SatisfiedRequestUtil.prinfLog("满意度管理：请求更新租户接口request【 " + paramObject.toJSONString());
            String ret = HttpsClientUtil.executePut(url, paramObject.toJSONString(), headerMap);
            SatisfiedRequestUtil.prinfLog("满意度管理：请求更新租户接口返回结果 " + ret);
            // A blank response is reported as "no result" and nothing is saved.
            if (StringUtils.isBlank(ret)) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("修改失败，请联系管理员：%s", "TenantCreatePlugin_0",systemType, new Object[0]), "no result"), MessageBoxOptions.OK);
                log.info("满意度管理：请求更新租户接口返回为空");
                return;
            }

            // 结果json
            JSONObject resultJson = JSONObject.parseObject(ret);
            //返回参数统一结构体
            JSONObject msgJ = new JSONObject();
            // Only code and msg are copied, so failure messages show just these two fields.
            msgJ.put("code", resultJson.get("code"));
            msgJ.put("msg", resultJson.get("msg"));
            String msg = msgJ.toJSONString();
            // 返回码
            if ("0".equals(resultJson.getString("code"))) {
                String encrypt = resultJson.getString("encrypt");
                //解密
                String data = SatisfiedAesUtil.decryptByAes(encrypt, aesKey);
                //执行修改操作
                resultJson = JSONObject.parseObject(data);
                //此处获取管理url地址
                String managentUrl = resultJson.getJSONObject("data").getString("url");
                // A fresh object carries the existing id and the changed fields, and
                // SaveServiceHelper.update writes them to that record.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedtenant");
                dynamicObject.set("id", id);
                dynamicObject.set("mobile", mobile);
                dynamicObject.set("email", email);
                dynamicObject.set("url", managentUrl);
                // The returned url is stored with the new mobile and email.
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                // 设置返回值
                getView().getParentView().setReturnData("YES");
                // 关闭页面
                getView().close();
            } else {
                // A non-zero code is logged and shown, and the local record stays unchanged.
                log.info("满意度管理：请求租户更新失败,返回错误：" + msg);
                this.getView().showConfirm(String.format(ResManager.loadKDString("修改失败，请联系管理员：%s", "TenantCreatePlugin_0",systemType, new Object[0]), msg), MessageBoxOptions.OK);
            }

        } catch (Exception e) {
            // Catches network, parse and decrypt errors, and the null-pointer error that a reply
            // without "data" would raise.
            log.error("满意度管理：请求创建租户接口异常" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("修改失败，请联系管理员：%s", "TenantCreatePlugin_0",systemType, new Object[0]), e), MessageBoxOptions.OK);
        }


    }

    /**
     * 创建租户
     *
     * @param sscid  共享中心
     * @param mobile 手机号
     * @param email  邮箱
     */
    private void createTenantRequest(String sscid, String mobile, String email) {
        //获取aseKey和平台编码
        String aseKey = SSCBosUtil.getSscSettingInfo("satisfiedasekey");
        // The same three settings as in the update path: key, platform code and base address.
        String platformCode = SSCBosUtil.getSscSettingInfo("satisfiedplatformcode");
        // 获取满意度管理系统的地址信息
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
        // A blank setting stops creation before any remote call.
        if (StringUtils.isBlank(platformCode) || StringUtils.isBlank(manageUrl) || StringUtils.isBlank(aseKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("未配置问卷系统参数，请先配置后重试。", "TenantManageListPlugin_8",systemType, new Object[0]));
            return;
        }
        //获取租户instanceID
        String tenantId = RequestContext.get().getTenantId();
        // The instance id joins tenant, account and sscid with no separator, for example "t1" +
        // "a2" + "3" gives "t1a23".
        String accountId = RequestContext.get().getAccountId();
        //租户+账号+共享中心id
        tenantId = tenantId + accountId + sscid;
        // 构造数据包
        JSONObject dataObject = new JSONObject();
        //数据脱敏，使用真实邮箱和手机号加密传输至满意度接口

        String emailDesensitization = email.replaceAll("(^\\w)[^@]*(@.*$)", "$1****$2");
        String mobileDesensitization = mobile.replaceAll("(\\d{3})\\d*(\\d{2})", "$1****$2");

        dataObject.put("email", emailDesensitization);
        dataObject.put("mobile", mobileDesensitization);

        // The same instance id is reused as the query key if the service answers 204.
        dataObject.put("instance_id", tenantId);
        // The log shows the masked values; the next lines overwrite them with the real ones before
        // encryption.
        SatisfiedRequestUtil.prinfLog("满意度管理：请求创建租户接口request【 " + dataObject.toJSONString());
        //加密操作
        String encryptByAes = null;
        try {
            //使用真实邮箱和手机号
            dataObject.put("email", email);
            dataObject.put("mobile", mobile);
            // An encryption failure shows the exception in a confirm box and returns before any
            // request.
            encryptByAes = SatisfiedAesUtil.encryptByAes(dataObject.toJSONString(), aseKey);
        } catch (Exception e) {
            log.error("满意度管理：请求数据加密异常" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("租户创建失败，请联系管理员：%s", "TenantCreatePlugin_1",systemType, new Object[0]), e), MessageBoxOptions.OK);
            return;
        }
        //数据结构体
        JSONObject paramObject = new JSONObject();
        // As in the update path, the body holds only the encrypted text.
        paramObject.put("encrypt", encryptByAes);
        //发起请求
        String url = manageUrl + "/api/open/v1/organization/" + platformCode;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("platformcode", platformCode);
        try {
            SatisfiedRequestUtil.prinfLog("满意度管理：请求创建租户接口request【 " + paramObject.toJSONString());
            // Creation uses POST on the URL shared with the update path.
            String ret = HttpsClientUtil.executePost(url, paramObject.toJSONString(), headerMap);
            SatisfiedRequestUtil.prinfLog("满意度管理：请求创建租户接口返回结果 " + ret);
            // A blank reply is reported as "no result" and no record is created.
            if (StringUtils.isBlank(ret)) {
                log.info("满意度管理：请求创建租户接口返回为空");
                this.getView().showConfirm(String.format(ResManager.loadKDString("租户创建失败，请联系管理员：%s", "TenantCreatePlugin_1",systemType, new Object[0]), "no result"), MessageBoxOptions.OK);
                return;
            }

            // 结果json
            JSONObject resultJson = JSONObject.parseObject(ret);
            //返回参数统一结构体
            JSONObject msgJ = new JSONObject();
            msgJ.put("code", resultJson.get("code"));
            msgJ.put("msg", resultJson.get("msg"));
            String msg = msgJ.toJSONString();
            // 返回码
            if ("0".equals(resultJson.getString("code"))) {
                String encrypt = resultJson.getString("encrypt");
                //解密
                String data = SatisfiedAesUtil.decryptByAes(encrypt, aseKey);
                //执行保存操作
                resultJson = JSONObject.parseObject(data);
                // SaveTenantInfo also sets the return data and closes the view.
                this.SaveTenantInfo(sscid, resultJson);
            } else if ("204".equals(resultJson.getString("code"))) {
                //返回204时按instance_id查询已有租户
                url = url + "?instance_id=" + tenantId;
                // For code 204, the same URL with an instance_id query and the same header fetches
                // the tenant that already exists, so a local record can still be made.
                ret = HttpsClientUtil.executeGet(url, headerMap);
                resultJson = JSONObject.parseObject(ret);
                // The lookup reply must also have code "0" before its decrypted data is saved.
                if ("0".equals(resultJson.getString("code"))) {
                    String encrypt = resultJson.getString("encrypt");
                    //解密
                    String data = SatisfiedAesUtil.decryptByAes(encrypt, aseKey);
                    //执行保存操作
                    resultJson = JSONObject.parseObject(data);
                    this.SaveTenantInfo(sscid, resultJson);
                } else {
                    // msg here still holds the code and msg of the first POST reply.
                    log.info("满意度管理：请求查询租户接口失败,返回错误：" + msg);
                    this.getView().showConfirm(String.format(ResManager.loadKDString("租户创建失败，请联系管理员：%s", "TenantCreatePlugin_1",systemType, new Object[0]), msg), MessageBoxOptions.OK);
                }

            } else {
                // Any code other than 0 or 204 is logged and shown; nothing is saved.
                log.info("满意度管理：请求创建租户接口失败,返回错误：" + msg);
                this.getView().showConfirm(String.format(ResManager.loadKDString("租户创建失败，请联系管理员：%s", "TenantCreatePlugin_1",systemType, new Object[0]), msg), MessageBoxOptions.OK);
            }

        } catch (Exception e) {
            // Also catches errors thrown inside SaveTenantInfo, such as a non-numeric status, so
            // the failure box appears and no record is kept.
            log.error("满意度管理：请求创建租户接口异常" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("租户创建失败，请联系管理员：%s", "TenantCreatePlugin_1",systemType, new Object[0]), e), MessageBoxOptions.OK);
        }

    }

    /**
     * 保存租户信息
     *
     * @param sscid      共享中心
     * @param resultJson 解密后的返回结果
     */
    private void SaveTenantInfo(String sscid, JSONObject resultJson) {
        // Maps the decrypted "data" text onto TenantInfoDTO and writes its fields into a new
        // task_satisfiedtenant record.
        TenantInfoDTO info = SerializationUtils.fromJsonString(resultJson.getString("data"), TenantInfoDTO.class);
        StringBuilder infoStr = new StringBuilder(info.toString());
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_FORMAT);
        // The DTO's text form is logged so the mapped fields can be checked.
        SatisfiedRequestUtil.prinfLog("满意度管理：类型转换结果 " + infoStr);
        //创建对象并保存
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedtenant");
        dynamicObject.set("mobile", info.getMobile());
        dynamicObject.set("email", info.getEmail());
        dynamicObject.set("thirdorgid", info.getOrg_id());
        dynamicObject.set("superadmin", info.getUsername());
        //保存时间
        dynamicObject.set("expiredatatime", info.getExpire_dt());
        try {
            String expiredate = info.getExpire_dt();
            // A blank expiry defaults to one year from now. Otherwise the text is parsed with
            // DAY_FORMAT; a parse failure is logged, expiredate stays unset, and the save still
            // goes ahead.
            if (StringUtils.isBlank(expiredate)) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 1);
                dynamicObject.set("expiredate", calendar.getTime());
            }else {
                dynamicObject.set("expiredate", sdf.parse(expiredate));
            }
        } catch (ParseException e) {
            log.error("满意度管理：日期转换出错", e);
        }

        dynamicObject.set("instanceid", info.getInstance_id());
        // Integer.valueOf throws on a null or non-numeric status, which aborts the save through
        // the caller's catch block.
        dynamicObject.set("userstatus", Integer.valueOf(info.getStatus()));
        //保存密钥
        dynamicObject.set("secretkey", info.getSecret_key());
        //保存aseKey
        dynamicObject.set("aeskey", info.getAes_key());
        //保存url地址
        dynamicObject.set("url", info.getUrl());
        //共享中心
        dynamicObject.set("sscid", sscid);
        //设置是否启用
        dynamicObject.set("enable", 1);

        // The save comes before the return data is set and the view is closed.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // 设置返回值
        getView().getParentView().setReturnData("YES");
        // 关闭页面
        getView().close();
    }
}
