/*
 * Copies ISC metadata schema records from one group into another, following properties that point
 * at further schemas. buildISCObject takes a source record and an optional existing target, fills
 * the target from a clone of the source's entry rows, and recurses into each ENTRIES or ENUM
 * property whose schema exists in the source group. It returns the target records with each parent
 * placed before its descendants. For entity records, getPropColl first drops attachment rows and
 * rewrites REF properties to the primary-key type of the referenced schema, which it gets from
 * getISCObjectPkType. The five-argument buildISCObject and the two-argument getPropColl also strip
 * an ISV prefix from property names.
 */
package kd.ssc.workbill.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: isc工具类
 */
public class ISCUtil {
    //元数据表
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    //需要构建的数据模型类型 枚举、单据体（子表）
    private static final HashSet<String> needBuildProTypeSet = new HashSet<>();

    static {
        // These are property data types whose schema is built as a separate record during the
        // recursion; rows of other types stay inline.
        needBuildProTypeSet.add("ENTRIES");
        needBuildProTypeSet.add("ENUM");
    }

    //需要构建的数据模型的显示定义类型
    private static final HashMap<String, String> needBuildObjTypeConMap = new HashMap<>();

    static {

        // Maps a source record type to the type stored on a newly built record: only ENTITY is
        // renamed, to STRUCT, and any other type is kept as is.
        needBuildObjTypeConMap.put("ENTITY", "STRUCT");
    }

    private static final HashMap<String, String> iscObjectEntryKey = new HashMap<>();

    static {

        // Names the entry that holds a record's rows for each type: ENTITY and STRUCT keep their
        // properties in one entry, and ENUM keeps constants in another.
        iscObjectEntryKey.put("ENTITY", "prop_entryentity");
        iscObjectEntryKey.put("STRUCT", "prop_entryentity");
        iscObjectEntryKey.put("ENUM", "consts_entryentity");
    }

    /**
     * 获取iscobject的主键类型
     */
    public static String getISCObjectPkType(long groupId, String objectNumber) {
        // Falls back to "string" without querying when the group is unset or no number is given.
        if (groupId == 0 || objectNumber == null || objectNumber.isEmpty()) {
            return "string";
        }

        QFilter filter = new QFilter("group", "=", groupId).and(new QFilter("number", "=", objectNumber));
        // Only rows flagged as primary key match, and when several match, the first row's data
        // type wins.
        QFilter pkFilter = new QFilter("prop_entryentity.is_primary_key", "=", true);
        DynamicObjectCollection isc_metadata_schema = QueryServiceHelper.query(ISC_METADATA_SCHEMA, "prop_entryentity.prop_name prop_name,prop_entryentity.data_type data_type", new QFilter[]{filter, pkFilter});
        if (isc_metadata_schema.size() > 0) {
            return isc_metadata_schema.get(0).getString("data_type");
        } else {
            return "string";
        }
    }

    /**
     * 递归查询创建ISC解耦平台的数据模型
     */
    public static List<DynamicObject> buildISCObject(DynamicObject dependISCObject, DynamicObject resultISCObject, long resultGroupId, String fullName) {
        List<DynamicObject> results = new ArrayList<>();
        //解耦平台找不到数据模型
        if (dependISCObject == null) {
            return results;
        }
        String iscType = dependISCObject.getString("type");
        DynamicObject result;
        // With no target record, a new one is created in the target group with the source number
        // and name plus default fields. An existing target keeps its own fields except full_name
        // and the entry set below.
        if (resultISCObject == null) {
            result = BusinessDataServiceHelper.newDynamicObject(ISC_METADATA_SCHEMA);
            result.set("group", resultGroupId);
            result.set("number", dependISCObject.get("number"));
            result.set("name", dependISCObject.get("name"));
            setISCObjectBaseInfo(result, iscType);
        } else {
            result = resultISCObject;
        }

        // full_name records the dotted path from the root record; for example, "order" becomes
        // "order.items" for a child reached through a property named items.
        result.set("full_name", fullName);
        // Child schemas are looked up in the source record's group, while their matching targets
        // are looked up in resultGroupId.
        long dependGroupId = dependISCObject.getLong("group.id");
        String entryKey = iscObjectEntryKey.get(iscType);
        DynamicObjectCollection propColl;
        if ("ENTITY".equals(iscType)) {
            //如果是数据实体则需要判断是否存在引用类型
            propColl = getPropColl(dependISCObject);
        } else {
            //获取单据体
            propColl = getValueByEntryKey(dependISCObject, entryKey);
        }
        // The entry is replaced by rows taken from a clone of the source record, never by the
        // source's own collection.
        result.set(entryKey, propColl);
        results.add(result);

        // ENUM records hold constants rather than properties, so they end the recursion here and
        // return only themselves.
        if (!"prop_entryentity".equalsIgnoreCase(entryKey)) {
            return results;
        }

        //获取需要递归构建的数据模型
        List<DynamicObject> needConvertDyo = propColl.stream().filter(p -> needBuildProTypeSet.contains(p.getString("data_type"))).collect(Collectors.toList());
        if (needConvertDyo.size() > 0) {
            //遍历递归查询数据模型
            for (DynamicObject convert : needConvertDyo) {
                String iscObjectNumber = convert.getString("data_schema");
                DynamicObject iscObjectD = findISCObjectByNumber(dependGroupId, iscObjectNumber);
                // A child schema missing from the source group is skipped, and no target record is
                // built or returned for it.
                if (iscObjectD == null) {
                    continue;
                }
                String subFullName = fullName + "." + convert.getString("prop_name");
                DynamicObject iscObjectR = findISCObjectByNumber(resultGroupId, iscObjectNumber);
                // Results are collected depth first, so each record comes before its descendants.
                List<DynamicObject> dynamicObjects = buildISCObject(iscObjectD, iscObjectR, resultGroupId, subFullName);
                results.addAll(dynamicObjects);
            }
        }

        return results;
    }

    /**
     * 递归查询创建ISC解耦平台的数据模型
     */
    public static List<DynamicObject> buildISCObject(DynamicObject dependISCObject, DynamicObject resultISCObject, long resultGroupId, String fullName, String isv_prefix) {
        // Follows the same walk as the four-argument version, except that entity properties go
        // through getPropColl with the prefix. As a result, property names, and the child full
        // names built from them, lose the ISV prefix.
        List<DynamicObject> results = new ArrayList<>();
        //解耦平台找不到数据模型
        if (dependISCObject == null) {
            return results;
        }
        String iscType = dependISCObject.getString("type");
        DynamicObject result;
        if (resultISCObject == null) {
            result = BusinessDataServiceHelper.newDynamicObject(ISC_METADATA_SCHEMA);
            result.set("group", resultGroupId);
            result.set("number", dependISCObject.get("number"));
            result.set("name", dependISCObject.get("name"));
            setISCObjectBaseInfo(result, iscType);
        } else {
            result = resultISCObject;
        }

        result.set("full_name", fullName);
        long dependGroupId = dependISCObject.getLong("group.id");
        String entryKey = iscObjectEntryKey.get(iscType);
        DynamicObjectCollection propColl;
        if ("ENTITY".equals(iscType)) {
            //如果是数据实体则需要判断是否存在引用类型
            propColl = getPropColl(dependISCObject, isv_prefix);
        } else {
            //获取单据体
            propColl = getValueByEntryKey(dependISCObject, entryKey);
        }
        result.set(entryKey, propColl);
        results.add(result);

        if (!"prop_entryentity".equalsIgnoreCase(entryKey)) {
            return results;
        }

        //获取需要递归构建的数据模型
        List<DynamicObject> needConvertDyo = propColl.stream().filter(p -> needBuildProTypeSet.contains(p.getString("data_type"))).collect(Collectors.toList());
        if (needConvertDyo.size() > 0) {
            //遍历递归查询数据模型
            for (DynamicObject convert : needConvertDyo) {
                String iscObjectNumber = convert.getString("data_schema");
                DynamicObject iscObjectD = findISCObjectByNumber(dependGroupId, iscObjectNumber);
                if (iscObjectD == null) {
                    continue;
                }
                String subFullName = fullName + "." + convert.getString("prop_name");
                DynamicObject iscObjectR = findISCObjectByNumber(resultGroupId, iscObjectNumber);
                // The prefix is passed down so every level strips it in the same way.
                List<DynamicObject> dynamicObjects = buildISCObject(iscObjectD, iscObjectR, resultGroupId, subFullName, isv_prefix);
                results.addAll(dynamicObjects);
            }
        }

        return results;
    }

    /**
     * Fills the default fields of a new record: the type goes through needBuildObjTypeConMap, the
     * status fields get fixed codes, and the current user and current time become the creator and
     * creation time.
     */
    public static void setISCObjectBaseInfo(DynamicObject iscObject, String type) {
        iscObject.set("type", needBuildObjTypeConMap.getOrDefault(type, type));
        iscObject.set("status", "A");
        iscObject.set("enable", "1");
        iscObject.set("state", "Z");
        iscObject.set("is_init", true);
        iscObject.set("creator", RequestContext.get().getCurrUserId());
        iscObject.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
    }

    /**
     * 查询数据实体具体属性
     */
    public static DynamicObjectCollection getPropColl(DynamicObject iscObject) {
        // Rows are removed and rewritten on a clone made with CloneUtils, not on iscObject's own
        // entry.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject cloneTargetObject = (DynamicObject) cloneUtils.clone(iscObject);
        DynamicObjectCollection props = cloneTargetObject.getDynamicObjectCollection(iscObjectEntryKey.get("ENTITY"));
        // Properties whose schema is bos_attachment are dropped from the result.
        props.removeIf(p -> "bos_attachment".equals(p.getString("data_schema")));
        long dependGroupId = iscObject.getLong("group.id");

        // Caches the key type for each referenced schema number, so a schema referenced by several
        // properties is queried only once.
        HashMap<String, String> hasSelected = new HashMap<>();
        for (DynamicObject prop : props) {
            String data_type = prop.getString("data_type");
            if ("REF".equalsIgnoreCase(data_type)) {
                String iscObjectNumber = prop.getString("data_schema");
                if (hasSelected.containsKey(iscObjectNumber)) {
                    prop.set("data_type", hasSelected.get(iscObjectNumber));
                } else {
                    String pkType = ISCUtil.getISCObjectPkType(dependGroupId, iscObjectNumber);
                    hasSelected.put(iscObjectNumber, pkType);
                    prop.set("data_type", pkType);
                }
                // After conversion the row holds a plain key type with an empty schema, so it is
                // kept as a scalar field rather than a reference.
                prop.set("data_schema", "");
            }
        }

        return props;
    }

    /**
     * 查询数据实体具体属性
     */
    public static DynamicObjectCollection getPropColl(DynamicObject iscObject, String isvPrefix) {
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject cloneTargetObject = (DynamicObject) cloneUtils.clone(iscObject);
        DynamicObjectCollection props = cloneTargetObject.getDynamicObjectCollection(iscObjectEntryKey.get("ENTITY"));
        props.removeIf(p -> "bos_attachment".equals(p.getString("data_schema")));
        long dependGroupId = iscObject.getLong("group.id");

        HashMap<String, String> hasSelected = new HashMap<>();
        for (DynamicObject prop : props) {
            String data_type = prop.getString("data_type");
            if ("REF".equalsIgnoreCase(data_type)) {
                String iscObjectNumber = prop.getString("data_schema");
                if (hasSelected.containsKey(iscObjectNumber)) {
                    prop.set("data_type", hasSelected.get(iscObjectNumber));
                } else {
                    String pkType = ISCUtil.getISCObjectPkType(dependGroupId, iscObjectNumber);
                    hasSelected.put(iscObjectNumber, pkType);
                    prop.set("data_type", pkType);
                }
                prop.set("data_schema", "");
            }
            // When a prefix is given, renaming applies to every row, REF or not.
            if (StringUtils.isNotEmpty(isvPrefix)) {
                prop.set("prop_name", amendNumber(prop.getString("prop_name"), isvPrefix));
            }
        }

        return props;
    }

    // 把开头的isvprefix 编码去除掉
    private static String amendNumber(String original, String isvPrefix) {

        // Strips the prefix only when the name is longer than it: with prefix "ab_", "ab_code"
        // becomes "code", while "ab_" itself and "code" stay unchanged.
        if (original.startsWith(isvPrefix) && !original.equals(isvPrefix)) {
            original = original.substring(isvPrefix.length());

        }

        return original;
    }

    /**
     * 通过number查询解耦数据模型
     *
     * @param groupId
     * @param number
     * @return
     */
    public static DynamicObject findISCObjectByNumber(Long groupId, String number) {
        // Matches on group and number together, and buildISCObject treats a null result as not
        // found.
        QFilter qFilter = new QFilter("group", "=", groupId).and("number", "=", number);
        return BusinessDataServiceHelper.loadSingleFromCache(ISC_METADATA_SCHEMA, new QFilter[]{qFilter});
    }

    /**
     * 通过单据体标识拷贝获取动态对象集合
     *
     * @param iscObject
     * @param entryKey
     * @return
     */
    private static DynamicObjectCollection getValueByEntryKey(DynamicObject iscObject, String entryKey) {
        // The entry is read from a clone of iscObject, so a caller that assigns it to another
        // record works with cloned rows.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject cloneTargetObject = (DynamicObject) cloneUtils.clone(iscObject);
        return cloneTargetObject.getDynamicObjectCollection(entryKey);
    }
}
