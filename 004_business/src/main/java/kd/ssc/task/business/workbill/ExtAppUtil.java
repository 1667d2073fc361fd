/*
 * Finds or creates a dev portal extension app for a given business app; both are stored as
 * bos_devportal_bizapp records. getExtApp first queries for an existing extension (type "2",
 * parentid equal to the base app, isv matching the current ISV) and returns its id. Otherwise it
 * loads the base app record, rewrites it in place into an extension record, validates it, saves it
 * through AppMetaServiceHelper and queries again for the new id. It returns null when the base app
 * cannot be loaded or the save does not report success.
 */
package kd.ssc.task.business.workbill;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 创建扩展应用
 */
public class ExtAppUtil {

    /**
     * 获取扩展应用ID
     *
     * @param bizCloudId 云ID
     * @param bizAppId   应用ID
     * @return 扩展应用ID
     */
    public static String getExtApp(String bizCloudId, String bizAppId) {

        String extAppId = getAppExtAppId(bizAppId);
        if(StringUtils.isNotBlank(extAppId))
            return extAppId;

        DynamicObject dynamicObject = generateExtBaseInfo(bizCloudId, bizAppId);
        if(dynamicObject != null){
            Map<String,Object> createResult = createAndGetExtAppMetaData(dynamicObject);
            // The success value is compared through its string form, so Boolean.TRUE and "true"
            // both count. On failure the check or save message is dropped and null is returned.
            if("true".equalsIgnoreCase(createResult.get("success").toString())){
                // The new id is read back with the same lookup used above, not taken from the save
                // result.
                return getAppExtAppId(bizAppId);
            }
        }

        return null;
    }

    private static String getAppExtAppId(String bizAppId){
        QFilter q = new QFilter("parentid","=",bizAppId);
        q.and(new QFilter("type","=","2"));

        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv","=",currentIsv);
        // For the kingdee ISV, records whose isv is null or a single space also match, besides an
        // exact isv match.
        if("kingdee".equalsIgnoreCase(currentIsv)){
            QFilter qIsvNull = new QFilter("isv","is null",Boolean.TRUE);
            qIsvNull = qIsvNull.or(new QFilter("isv","="," "));
            qIsv = qIsv.or(qIsvNull);
        }
        // Both filters must hold: the record is an extension of this app and belongs to a matching
        // ISV.
        QFilter[] filters = {q, qIsv};

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "*", filters);
        if(dynamicObject != null)
            return dynamicObject.getString("id");
        return null;
    }

    private static DynamicObject generateExtBaseInfo(String bizCloudId,String bizAppId){
        // The cached copy is tried first and the database only on a miss; a missing record ends
        // creation with null.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
        if(obj == null){
            obj = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp");
            if(obj == null){
                return null;
            }
        }

        //移除不需要的属性
        removeNotNeedProps(obj);

        //设置继承关系
        setInheritPath(obj,bizAppId);

        //生成标准扩展编码
        generateExtAppNumber(obj,bizAppId,bizCloudId);

        // Marks the copy with the type that getAppExtAppId filters on.
        obj.set("type","2");//标识为扩展应用
        obj.set("parentid",bizAppId);
        // If the base app already has a masterid, it is passed on; otherwise the base app itself
        // becomes the master.
        if(StringUtils.isBlank(obj.getString("masterid"))){
            obj.set("masterid",bizAppId);
        }
        dealDbAndDbRoute(obj);

        setImage(obj);

        // 描述字段
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        obj.set("description",appMeta.getAppElement().getDescription());

        // 版本号
        String version = DevportalUtil.getAppVerion(obj.getString("number"));
        // The version is derived from the extension number set by generateExtAppNumber, so this
        // step must come after it.
        if(StringUtils.isNotBlank(version))
            obj.set("version",version);

        return obj;
    }

    /**
     * 校验并保存扩展应用元数据，返回保存结果
     */
    public static Map<String, Object> createAndGetExtAppMetaData(DynamicObject obj) {
        // The check also changes obj: blank main form and dependency fields become a single space,
        // and the number gets the ISV prefix before saving.
        String checkResult = checkAppBeforeCreate(obj);
        Map<String, Object> map = new HashMap();
        // A non-empty check result holds the validation errors, so the save is skipped and success
        // is reported as false.
        if(checkResult.length() > 0) {
            map.put("success", Boolean.FALSE);
            map.put("message", checkResult);
            return map;
        } else {
            Map<String, Object> result = AppMetaServiceHelper.save(obj);
            return result;
        }
    }

    /**
     * 移除不需要的属性
     */
    private static void removeNotNeedProps(DynamicObject obj){
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        List<String> needRemoveProps = properties.stream().filter(property -> property instanceof DynamicLocaleProperty).map(IDataEntityProperty::getName).collect(Collectors.toList());
        if(needRemoveProps != null && needRemoveProps.size() > 0){
            for (String prop : needRemoveProps) {
                obj.set(prop,null);
            }
        }
        String appIsv = AppUtils.getDeveloperInfo();
        obj.set("isv",appIsv);
        // The id copied from the base app is emptied, so the extension record does not carry the
        // base app's id.
        obj.set("id", "");//清空id
    }

    /**
     * 设置继承路径
     */
    private static void setInheritPath(DynamicObject obj,String bizAppId){
        String parentInheritPath = obj.getString("inheritpath");
        String inheritPath = "";
        // Example: inheritpath ",a,b" on base app "c" becomes "a,b,c" once the leading comma is
        // stripped, and a blank path becomes just "c".
        if(StringUtils.isNotBlank(parentInheritPath)){
            if(parentInheritPath.startsWith(",")){
                parentInheritPath = parentInheritPath.substring(1);
            }
            // 如果之前有继承关系，需要重新生成继承关系，继承关系叠加
            inheritPath = parentInheritPath + "," + bizAppId;
        }else{
            // 如果之前没有继承关系，直接生成继承关系：父节点
            inheritPath = bizAppId;
        }
        obj.set("inheritpath", inheritPath);
    }

    /**
     * 生成标准扩展编码
     */
    private static void generateExtAppNumber(DynamicObject obj,String bizAppId,String bizCloudId){
        // The base app's number passes through two AppUtils helpers, the second given the cloud id
        // and the "_ext" argument, and is stored in lower case.
        String number = AppReader.getAppNumberById(bizAppId);
        number = AppUtils.autoExtendedNumber(number);
        number = AppUtils.autoAppNumber(bizCloudId, number, "_ext");
        obj.set("number", number.toLowerCase());
    }

    private static void dealDbAndDbRoute(DynamicObject obj) {
        String dbRoute = obj.getString("dbroute");
        // Without a dbroute the copied db is left as is, and even a blank db does not get the
        // "sys" default.
        if(dbRoute == null)
            return;

        dbRoute = dbRoute.toLowerCase();
        JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRoute);
        // db takes the number of the database instance that the lower-cased route resolves to; if
        // that yields nothing and db is empty, it falls back to "sys".
        if(instance != null && StringUtils.isNotBlank(instance.get("number")))
            obj.set("db",instance.get("number").toString());

        String db = obj.getString("db");
        if(StringUtils.isEmpty(db))
            obj.set("db", "sys");
    }

    private static void setImage(DynamicObject obj) {

        String image = obj.getString("image");
        String backImage = obj.getString("backimage");

        if (StringUtils.isNotBlank(image)) {

        }

        if (StringUtils.isNotBlank(backImage)) {

        }
    }

    /**
     * 创建应用前检查应用元数据信息是否完整
     */
    private static String checkAppBeforeCreate(DynamicObject obj) {
        String mainForm = obj.getString("mainformname");
        String dependency = obj.getString("dependency");
        if(StringUtils.isBlank(mainForm)) {
            obj.set("mainformid"," ");
            obj.set("mainformname"," ");
        }

        if(StringUtils.isBlank(dependency)) {
            obj.set("dependencyid"," ");
            obj.set("dependency"," ");
        }

        String number = obj.getString("number");
        String appIsv = AppUtils.getDeveloperInfo();
        number = DevportalUtil.autoIsvNumber(number,appIsv);
        obj.set("number",number);
        // The properties check runs against a new show parameter with an empty form id in ADDNEW
        // status, and its result is returned as a string.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        return DevportalUtil.checkAppProperties(obj,formShowParameter).toString();
    }
}
