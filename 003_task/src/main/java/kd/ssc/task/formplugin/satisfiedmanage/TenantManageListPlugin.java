/*
 * Backs the list of satisfaction-survey tenant records (task_satisfiedtenant). The shared-service
 * center chosen in the filter is kept under the page cache key "ssc". That value seeds the filter
 * default and is passed to the modal task_tenantcreate form, which the create, manual-entry and
 * edit toolbar operations open. When that form closes with "YES", closedCallBack shows a message
 * and refreshes the list. The sync operation fetches the tenant from the survey system over HTTPS,
 * AES-decrypts the reply with a key from the shared-service settings, and writes the fields back
 * through SaveTenantInfo.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.https.HttpsClientUtil;
import kd.ssc.task.util.SSCBosUtil;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 满意度问卷系统应用插件
 * 满意度信息维护(租户信息)
 */

public class TenantManageListPlugin extends AbstractListPlugin implements ItemClickListener, FilterContainerInitListener {
    /**
     * Log entries from this plugin appear under TenantCreatePlugin's class name, because that
     * class is what the logger is created with.
     */
    private static final Log log = LogFactory.getLog(TenantCreatePlugin.class);
    /**
     * Passed as the project argument to every ResManager.loadKDString call in this plugin.
     */
    private static final String systemType = "ssc-task-formplugin";
    /**
     * Pattern used by SaveTenantInfo to parse the survey system's slash-separated year/month/day
     * expiry string.
     */
    private static final String DAY_FORMAT = "yyyy/MM/dd";

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // 设置是否显示更多字段
        args.setNewFilter(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers toolbar item clicks. The donothing_ operations themselves are handled after
        // they run, in afterDoOperation.
        this.addItemClickListeners("toolbarap");
        // Registering this plugin as the init listener is what makes filterContainerInit run for
        // this list's filter.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addFilterContainerInitListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置界面是否可查看，集团许可是否已购买
        String version = LicenseServiceHelper.getProductVersion();
        // On product version "4.0" the group license check is skipped. Any other value, including
        // null, goes through checkGroupLicense5_0 for this entity.
        if("4.0".equals(version)){
            return;
        }
        SscLicenseUtil.checkGroupLicense5_0(e,"task_satisfiedtenant");
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> comFilters = event.getCommonFilterColumns();
        for (FilterColumn column : comFilters) {
            CommonFilterColumn comFilter = (CommonFilterColumn) column;
            // Only the common filter on the center name is adjusted; all other common filters keep
            // their defaults.
            if("sscid.name".equals(comFilter.getFieldName())) {
                List<Object> defaultValues = comFilter.getDefaultValues();
                List<ComboItem> comboItems = comFilter.getComboItems();
                if ((defaultValues == null || defaultValues.isEmpty())
                        && (comboItems != null && !comboItems.isEmpty())) {
                    comFilter.setDefaultValue(comboItems.get(0).getValue());
                }
                // The cached center, which filterContainerSearchClick stores, supplies the final
                // default. On the first init nothing is cached yet, so the cache is seeded with an
                // empty string and the default is cleared.
                String ssc = getPageCache().get("ssc");
                if (getPageCache().get("ssc") == null) {
                    getPageCache().put("ssc", "");
                    comFilter.setDefaultValue("");
                } else {
                    comFilter.setDefaultValue(ssc);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent event = args.getSearchClickEvent();
        // The values arrive grouped by filter kind; only the "customfilter" group is read here.
        Map<String, List<Map<String, List<Object>>>> map =event.getFilterValues();
        List<Map<String, List<Object>>> customfilter = map.get("customfilter");
        // Without custom filters the cached center stays as it was.
        if (customfilter == null || customfilter.size() == 0) {
            return;
        }
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> tempMap = customfilter.get(i);
            // "FieldName" and "Value" are parallel lists, so index j in one matches index j in the
            // other. If several entries name sscid.id, the last one processed is the one kept.
            List<Object> values = tempMap.get("Value");
            List<Object> fieldNames = tempMap.get("FieldName");
            for (int j = 0; j < fieldNames.size(); j++) {
                if (fieldNames.get(j).equals("sscid.id")) {
                    String ssccenter = (String) values.get(j);
                    getPageCache().put("ssc", ssccenter);//设置默认共享中心
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing or failed operation result stops here, so none of the dialogs or the sync run
        // after a failed operation.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) { return; }
        if ("donothing_new".equals(args.getOperateKey())) {
            String ssc = getPageCache().get("ssc");
            // A blank center (never searched, or seeded empty) skips the duplicate check and opens
            // the create form anyway. A non-blank value must be a numeric id for Long.valueOf.
            if(StringUtils.isNotBlank(ssc)) {
                // Each shared center may have only one tenant record. If one already exists, the
                // create dialog is not opened.
                boolean exists = QueryServiceHelper.exists("task_satisfiedtenant", new QFilter[] {new QFilter("sscid","=",Long.valueOf(ssc))});
                if (exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("该共享中心已有数据，不可重复创建。",
                            "TenantManageListPlugin_0", systemType));
                    return;
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_tenantcreate");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ssc", ssc);//共享中心
            showParameter.setCustomParam("formType", "create");
            // The action id chosen here is matched in closedCallBack to pick the success message.
            CloseCallBack btnewCall = new CloseCallBack(this, "btnewCall");
            showParameter.setCloseCallBack(btnewCall);
            getView().showForm(showParameter);
        } else if ("donothing_manual".equals(args.getOperateKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Zero or several selected rows are both rejected; manual entry, edit and sync each
            // work on exactly one record.
            if(CollectionUtils.isEmpty(selectedRows)||(selectedRows.size()!=1)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "TenantManageListPlugin_1", systemType));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject queryOne= QueryServiceHelper.queryOne("task_satisfiedtenant"
                    , "id,enable", new QFilter[] {new QFilter("id", "=", primaryKeyValue)});
            // An enable value of "0" counts as disabled. If the row can't be found, queryOne
            // returns null and the form still opens.
            if (queryOne != null
                    && StringUtils.equals(queryOne.getString("enable"), "0")) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据已被禁用。",
                        "TenantManageListPlugin_2", systemType));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_tenantcreate");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("id", selectedRows.get(0).getPrimaryKeyValue());//所选数据
            showParameter.setCustomParam("ssc", getPageCache().get("ssc"));//共享中心
            // Manual entry differs from edit only in formType "manual" and its callback id
            // "bthandCall".
            showParameter.setCustomParam("formType", "manual");
            CloseCallBack btnewCall = new CloseCallBack(this, "bthandCall");
            showParameter.setCloseCallBack(btnewCall);
            getView().showForm(showParameter);
        } else if ("donothing_edit".equals(args.getOperateKey())) {
            // Edit runs the same single-row and enabled checks as manual entry before opening the
            // form with formType "edit".
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if(CollectionUtils.isEmpty(selectedRows)||(selectedRows.size()!=1)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "TenantManageListPlugin_1", systemType));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject queryOne= QueryServiceHelper.queryOne("task_satisfiedtenant"
                    , "id,enable", new QFilter[] {new QFilter("id", "=", primaryKeyValue)});
            if (queryOne != null
                    && StringUtils.equals(queryOne.getString("enable"), "0")) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据已被禁用。",
                        "TenantManageListPlugin_2", systemType));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_tenantcreate");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ssc", getPageCache().get("ssc"));//共享中心
            showParameter.setCustomParam("formType", "edit");
            showParameter.setCustomParam("id", selectedRows.get(0).getPrimaryKeyValue());
            CloseCallBack btnewCall = new CloseCallBack(this, "bteditCall");
            showParameter.setCloseCallBack(btnewCall);
            getView().showForm(showParameter);
        } else if ("donothing_sync".equals(args.getOperateKey())) {
            // Sync checks only the selection count, not the enable flag, so disabled records can
            // still be refreshed.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if(CollectionUtils.isEmpty(selectedRows)||(selectedRows.size()!=1)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "TenantManageListPlugin_1", systemType));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject updateDyn= QueryServiceHelper.queryOne("task_satisfiedtenant"
                    , "id,instanceid", new QFilter[] {new QFilter("id", "=", primaryKeyValue)});

            // All three survey-system settings must be non-blank. The platform code goes into the
            // path and a header, the manage URL is the base, and the AES key decrypts the reply.
            String platformCode = SSCBosUtil.getSscSettingInfo("satisfiedplatformcode");
            String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
            String aseKey = SSCBosUtil.getSscSettingInfo("satisfiedasekey");
            if (StringUtils.isBlank(platformCode) || StringUtils.isBlank(manageUrl)
                    || StringUtils.isBlank(aseKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("未配置问卷系统参数，请先配置后重试。",
                        "TenantManageListPlugin_8", systemType));
                return;
            }
            // With base M, platform code P and stored instance id I, the request goes to
            // M/api/open/v1/organization/P?instance_id=I.
            String url = manageUrl + "/api/open/v1/organization/" + platformCode + "?instance_id=" + updateDyn.getString("instanceid");

            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("platformcode", platformCode);
            try {
                String ret = HttpsClientUtil.executeGet(url, headerMap);
                //返回结果转换成json，再解密encrypt
                JSONObject resultJson = JSONObject.parseObject(ret);
                // Reply code "0" means success. The "encrypt" member is decrypted into another
                // JSON object, and SaveTenantInfo reads that object's "data" member. For any other
                // code the reply's msg is only logged, and the user sees a generic failure tip.
                if ("0".equals(resultJson.getString("code"))) {
                    String encrypt = resultJson.getString("encrypt");
                    String data = SatisfiedAesUtil.decryptByAes(encrypt, aseKey);
                    //解密后的data
                    resultJson = JSONObject.parseObject(data);
                    SaveTenantInfo(resultJson, primaryKeyValue);
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
                            "TenantManageListPlugin_6", systemType));
                    // The refresh after a successful save shows the updated fields in the list.
                    this.getView().invokeOperation("refresh");
                } else {
                    String msg = resultJson.getString("msg");
                    log.info("满意度管理-租户查询接口：请求查询租户接口失败,返回错误："+ msg);
                    this.getView().showTipNotification(ResManager.loadKDString("同步失败，请联系管理员。",
                            "TenantManageListPlugin_7", systemType));
                }
            } catch (Exception e) {
                // Any exception lands here and gets the same generic tip as a non-zero code. This
                // covers the HTTP call, JSON parsing, decryption and the save inside
                // SaveTenantInfo, so a failed save is never reported as a success.
                log.error("满意度管理-租户查询接口：请求查询租户接口异常" + e);
                this.getView().showTipNotification(ResManager.loadKDString("同步失败，请联系管理员。",
                        "TenantManageListPlugin_7", systemType));
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The three action ids are checked one after another. Only the return data "YES" from
        // task_tenantcreate triggers a message and a refresh. Closing the dialog any other way
        // does nothing.
        if ("btnewCall".equals(event.getActionId())) {
            Object returnData = this.getView().getReturnData();
            if ("YES".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("创建租户成功。",
                        "TenantManageListPlugin_3", systemType));
                this.getView().invokeOperation("refresh");
                // 判断是否已存在编码规则，不存在则弹窗提醒
                if (!SatisfiedRequestUtil.codeRule()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未配置或已禁用问卷编码规则，请启用编码规则后重试。",
                            "SatisfiedQuestionListPlugin_35", systemType));
                }
            }
        }
        if ("bteditCall".equals(event.getActionId())) {
            Object returnData = this.getView().getReturnData();
            if ("YES".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("更新租户成功。",
                        "TenantManageListPlugin_4", systemType));
                this.getView().invokeOperation("refresh");
            }
        }
        if ("bthandCall".equals(event.getActionId())) {
            Object returnData = this.getView().getReturnData();
            if ("YES".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("录入成功。",
                        "TenantManageListPlugin_5", systemType));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Loads the tenant row with the given id and updates it from the decrypted reply. Only the
     * listed fields are changed, and the write goes through update, so the row must
     * already exist. The "data" member of the reply is read as a JSON string and mapped onto
     * TenantInfoDTO.
     */
    private void SaveTenantInfo(JSONObject resultJson, Object id) {
        // A fresh formatter is made on each call, because SimpleDateFormat holds mutable parse
        // state and is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_FORMAT);
        TenantInfoDTO info = SerializationUtils.fromJsonString(resultJson.getString("data"), TenantInfoDTO.class);
        StringBuilder infoStr = new StringBuilder(info.toString());
        log.info("满意度管理-租户查询接口：类型转换结果 " + infoStr);
        // Loading the existing row first keeps the fields this method doesn't set, which update
        // then writes back unchanged.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "task_satisfiedtenant");
        dynamicObject.set("id", id);
        dynamicObject.set("mobile", info.getMobile());
        dynamicObject.set("email", info.getEmail());
        dynamicObject.set("thirdorgid", info.getOrg_id());
        dynamicObject.set("superadmin", info.getUsername());
        // The raw expiry string is stored as is, while expiredate receives the parsed Date in the
        // block below.
        dynamicObject.set("expiredatatime", info.getExpire_dt());
        try {
            String expiredate = info.getExpire_dt();
            // A blank expiry makes expiredate one year from now. Otherwise the string is parsed
            // with DAY_FORMAT, and parse(String) ignores extra trailing text such as a time part.
            if(StringUtils.isBlank(expiredate)){
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 1);

                dynamicObject.set("expiredate", calendar.getTime());
            } else{
                dynamicObject.set("expiredate", sdf.parse(expiredate));
            }
        } catch (ParseException e) {
            log.error("满意度管理：日期转换出错",e);
        }
        dynamicObject.set("instanceid", info.getInstance_id());
        // A null or non-numeric status throws NumberFormatException before update runs, so nothing
        // is saved, and the sync handler shows its failure tip.
        dynamicObject.set("userstatus", Integer.valueOf(info.getStatus()));
        dynamicObject.set("secretkey", info.getSecret_key());
        dynamicObject.set("aeskey", info.getAes_key());
        dynamicObject.set("url", info.getUrl());
        SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
    }

}
