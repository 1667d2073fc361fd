/*
 * Decides whether one bill record, found by its id, satisfies a filter rule given as JSON.
 * fastMatchByEngine parses the rule and splits its fields into header fields (entity key equal to
 * the bill entity) and body fields, then picks a path. Header-only rules load the header values
 * with one queryOne and evaluate the rule script in memory through FormulaEngine. Rules mixing
 * header and body fields first run a rewritten script in memory, and only on true confirm with an
 * exists query. All other rules go straight to the database.
 */
package kd.ssc.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 处理过滤规则
 */
public class TaskFormulaEngine {

    /**
     * Records the rewritten script, the select list, direct-query ids and errors.
     */
    private static final Log log = LogFactory.getLog(TaskFormulaEngine.class);

    /**
     *  按过滤规则匹配单据：能快速匹配时用公式引擎计算，否则直接查库
     */
    public static boolean fastMatchByEngine(String billId, String filterjson,String billEntity) {
        //解析过滤规则
        FilterObject filterObject = FormulaEngineServiceHelper.getBillFilterObject(billEntity, filterjson);
        Map<String, FilterField> filterFieldMap = FormulaEngineServiceHelper.getAllFilterFields(filterObject);
        //表头和表体的过滤字段
        Map<String, Set<String>> filterFieldGroupMap = groupFields(billEntity, filterFieldMap);

        // Stays false when canFastMatch holds but neither header nor body fields exist, for
        // example a rule with no fields, so such a rule matches nothing.
        boolean result = false;
        //true:包含表头值过滤
        Set<String> heads = filterFieldGroupMap.get("head");
        boolean containsHead = heads != null && !heads.isEmpty();
        //true:包含表体值过滤
        Set<String> bodys = filterFieldGroupMap.get("body");
        boolean containsBody = bodys != null && !bodys.isEmpty();

        // heads and bodys are null when groupFields found no field of that kind; canFastMach
        // treats null like empty.
        boolean canFastMatch = canFastMach(filterObject, heads, bodys);

        if (canFastMatch) {
            if (!containsBody && containsHead) {
                result = fastMatchOnlyHead(billId,billEntity, filterObject, filterFieldGroupMap);
            }
            if (containsHead && containsBody) {
                // The in-memory pass acts as a prefilter. False ends with no match, while true,
                // including true forced by an exception, falls through to the exact database check
                // below.
                result = fastMatchWithBody(billId,billEntity, filterjson);
                //只有true时才去查询库
                if (result) {
                    QFilter filter = filterObject.getQFilter();
                    result = directQuery(billEntity,filter, billId);
                }
            }
        } else {
            // Reached for body-only rules and for rules whose rows use compare types the in-memory
            // path refuses.
            QFilter filter = filterObject.getQFilter();
            result = directQuery(billEntity,filter, billId);
        }
        return result;
    }

    /**
     * 判断规则能否快速匹配
     */
    private static boolean canFastMach(FilterObject filterObject, Set<String> heads, Set<String> bodys) {
        //表头过滤字段
        boolean containsHead = heads != null && !heads.isEmpty();
        //表体过滤字段
        boolean containsBody = bodys != null && !bodys.isEmpty();
        //只包含表体字段不能快速匹配
        if (containsBody && !containsHead) {
            // The fast path needs at least one header field to load from the bill; a rule on body
            // fields alone cannot use it.
            return false;
        }
        // A null filterObject counts as having no rows, so only the field sets decide the result.
        List<FilterRow> filterRows = filterObject == null ? new ArrayList<>() : filterObject.getFilterRows();
        //比较类型分组为6或9的规则行不能快速匹配
        for (FilterRow row : filterRows) {
            int cmpGroupId = row.getCompareType().getGroupId();
            if (6 == cmpGroupId || 9 == cmpGroupId) {
                return false;
            }
            String fieldName = row.getFilterField().getFieldName();
            // The per-field compare-type check applies only to body fields and is skipped when
            // there are none.
            if (bodys != null && bodys.contains(fieldName)) {
                String cmpId = row.getCompareType().getId();
                //表体字段的比较类型为37或9时不走快速匹配
                if("37".equals(cmpId) || "9".equals(cmpId)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 使用公式引擎编译执行规则，出现异常时返回true。
     */
    private static boolean fastMatchWithBody(String billId,String billEntity, String filterjson) {
        boolean result;
        try {
            // The JSON is parsed again here; this object is only read by rebuildFilterObj to tell
            // body fields from header fields.
            FilterObject oldObj = FormulaEngineServiceHelper.getBillFilterObject(billEntity, filterjson);
            FilterObject newObj = rebuildFilterObj(billEntity, oldObj, filterjson);
            Map<String, Object> value = constructMapContainsBody(billId,billEntity, newObj);
            FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
            String[] filterScripts = scriptBuilder.buildFilterScript(newObj);
            // Only the first script of the built array is evaluated.
            String filterScript = filterScripts[0];
            log.info("单据id："+billId +" 转换后规则："+filterScript);
            // A non-Boolean result throws ClassCastException and a null result throws on unboxing;
            // both are caught below.
            result = (Boolean) FormulaEngine.execExcelFormula(filterScript, value);
        } catch (Exception e) {
            log.error("单据id："+billId +" 转换前规则："+filterjson+"异常信息："+e.getMessage(), e);
            // Returning true on any failure hands the bill to directQuery, so an error alone never
            // produces a non-match.
            result = true;
        }
        return result;
    }

    /**
     * 重新build过滤规则：
     * 表体字段的规则行改用比较类型67
     */
    private static FilterObject rebuildFilterObj(String billEntity, FilterObject oldObj,String filterJson) {
        String cp="67";
        // The rows are deserialized afresh from the JSON and changed in place, and the rule object
        // built from them replaces the original.
        FilterCondition oldFc = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        List<SimpleFilterRow> oldSimpRows = oldFc.getFilterRow();

        Map<String, List<FilterValue>> oldFieldMap = new HashMap<>();
        Set<String> bodyFields = new HashSet<>();
        List<SimpleFilterRow> newSimpRows = new ArrayList(16);
        List<FilterRow> filterRows = oldObj.getFilterRows();
        //获取所有body下的字段（可能存在相同的field）
        for (FilterRow row : filterRows) {
            // A row is a body row when its field belongs to an entity other than the bill entity.
            if (!billEntity.equals(row.getFilterField().getEntityKey())) {
                bodyFields.add(row.getFilterField().getFieldName());
            }
        }

        for (SimpleFilterRow row : oldSimpRows) {
            String fieldName = row.getFieldName();
            // Header rows are copied through unchanged.
            if (bodyFields.contains(fieldName)) {
                List<FilterValue> value = row.getValue();
                //相同的fieldName沿用首次出现的值
                if (!oldFieldMap.containsKey(fieldName)) {
                    oldFieldMap.put(fieldName, value);
                } else {
                    value = oldFieldMap.get(fieldName);
                }
                row.setCompareType(cp);
                row.setValue(value);
            }
            newSimpRows.add(row);
        }
        FilterCondition newFc = new FilterCondition();
        newFc.setFilterRow(newSimpRows);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntity);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, newFc);
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject();
    }

    /**
     * 构造包含Body的map
     */
    private static Map<String, Object> constructMapContainsBody(String billId,String billEntity, FilterObject newObj) {
        Map<String, Object> valueMap = new HashMap<>(16);
        Map<String, FilterField> fieldMap = newObj.getAllFilterFields();
        Set<String> headFiledSet = new HashSet<>();
        for(Map.Entry<String, FilterField> fieldEntry:fieldMap.entrySet()){
            FilterField field = fieldEntry.getValue();
            String fieldName = field.getFieldName();
            // Only header fields are loaded from the bill; reference fields also load their ".id"
            // column, as groupFields does.
            if(field.getEntityKey().equals(billEntity)){
                headFiledSet.add(fieldName);
                if(StringUtils.isNotEmpty(field.getRefEntityId())){
                    String fieldId = field.getSrcFieldKey()+".id";
                    headFiledSet.add(fieldId);
                }
            }
        }
        String selectField = getSelectFields(billId,headFiledSet);
        QFilter qFilter = new QFilter("id", "=",Long.valueOf(billId));
        // A missing bill gives null here and fails at the get below. The exception is caught by
        // fastMatchWithBody, which then returns true.
        DynamicObject dyo = QueryServiceHelper.queryOne(billEntity, selectField, qFilter.toArray());
        for(String field: headFiledSet){
            valueMap.put(field,dyo.get(field));
        }
        // Body fields take the first value of their own rule row, cast to String, instead of a
        // value from the bill; the true body check is the later directQuery.
        for (FilterRow row : newObj.getFilterRows()) {
            String fieldName = row.getFilterField().getFieldName();
            if (!headFiledSet.contains(fieldName)) {
                String fieldValue = (String) row.getValue().get(0);
                valueMap.put(fieldName, fieldValue);
            }
        }
        return valueMap;
    }

    /**
     * 只包含表头字段的快速匹配
     */
    private static boolean fastMatchOnlyHead(String billId,String billEntity, FilterObject filterObject, Map<String, Set<String>> filterFieldGroupMap) {
        // Unlike directQuery, a non-numeric billId throws here, and a missing bill makes
        // constructMapOnlyHead fail. Nothing in this method catches either error.
        String selectFields = getSelectFields(billId,filterFieldGroupMap.get("head"));
        QFilter qFilter = new QFilter("id", "=",Long.valueOf(billId));
        DynamicObject dyo = QueryServiceHelper.queryOne(billEntity, selectFields, qFilter.toArray());
        Map<String, Object> value = constructMapOnlyHead(dyo, filterFieldGroupMap);
        FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
        String[] filterScripts = scriptBuilder.buildFilterScript(filterObject);
        String filterScript = filterScripts[0];
        boolean result = (Boolean) FormulaEngine.execExcelFormula(filterScript, value);
        return result;
    }

    /**
     * 直接查库，返回布尔值判断是否存在
     *
     * @return boolean
     */
    private static boolean directQuery(String billEntity,QFilter filter,String billId) {
        log.info("直接查表，billid："+billId);
        // A numeric id is compared as long, any other id as the raw string.
        long billId_l=0;
        QFilter idFilters;
        try{
            billId_l = Long.parseLong(billId);
            idFilters = new QFilter("id", "=", billId_l);
        }catch (NumberFormatException e){
            idFilters = new QFilter("id", "=", billId);
        }
        //追加单据ID
        filter.and(idFilters);
        // True when at least one row of billEntity meets the rule filter together with the id
        // condition.
        return QueryServiceHelper.exists(billEntity, filter.toArray());
    }

    /**
     * 构造map
     * 将单据值存入map
     * @return  Map<String, Object>
     */
    private static Map<String, Object> constructMapOnlyHead
    (DynamicObject dyo, Map<String, Set<String>> filterFieldGroupMap) {
        //构造map放入对应的值
        Map<String, Object> valueMap =new HashMap<>(16);
        Set<String> fields = filterFieldGroupMap.get("head");
        for(String s:fields){
            // The keys are the same names that were put in the select list, so each header value
            // is read back under its query alias; id is selected but not put in the map.
            valueMap.put(s, dyo.get(s));
        }
        return valueMap;
    }

    /**
     * 获取查询表头时的字段
     */
    private static String getSelectFields(String billId,Set<String> filterHeadFieldSet) {
        StringBuilder sb = new StringBuilder();
        // id is always selected first.
        sb.append("id,");
        for(String s:filterHeadFieldSet){
            sb.append(s).append(",");
        }
        String s = sb.toString();
        // Drops the trailing comma. Example: {billno, org.id} gives "id,billno,org.id" in set
        // order, and an empty set gives "id".
        s= s.substring(0,s.length()-1);
        log.info("单据id："+billId+"查询字段："+s);
        return s;
    }

    /**
     * 返回一个map，标识规则字段所属区域
     * map:{"head":[billno,date],"body":[entryrow,entrytextfield]}
     */
    private static Map<String, Set<String>> groupFields(String bill,Map<String, FilterField> filterFieldMap) {
        Map<String, Set<String>> groupMap = new HashMap<>();
        // With no fields, neither "head" nor "body" is present, which callers treat as empty.
        if(filterFieldMap == null || filterFieldMap.isEmpty()){
            return groupMap;
        }
        for (Map.Entry<String, FilterField> field : filterFieldMap.entrySet()) {
            FilterField value = field.getValue();
            // Fields are grouped by entity key; sets collapse a field used by several rows into
            // one name.
            if (value.getEntityKey().equals(bill)) {
                Set<String> set = groupMap.computeIfAbsent("head", k -> new HashSet<String>());
                set.add(value.getFieldName());
                //表头基础资料字段需要取id
                if(value.getRefEntityId() != null){
                    // Example: a reference field with source key org also adds "org.id", so the id
                    // of the referenced record is queried alongside the field.
                    set.add(value.getSrcFieldKey()+".id");
                }
            } else {
                Set<String> set = groupMap.computeIfAbsent("body", k -> new HashSet<>());
                set.add(value.getFieldName());
            }
        }
        return groupMap;
    }
}
