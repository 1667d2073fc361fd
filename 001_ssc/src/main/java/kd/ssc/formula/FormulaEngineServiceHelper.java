/*
 * Turns a filter rule stored as JSON into platform filter objects for one bill entity.
 * getBillFilterObject deserializes the JSON into a FilterCondition, builds it against the entity's
 * cached metadata and returns the FilterObject. getBillFilter and getAllFilterFields then read the
 * QFilter or the field map from that object. Null passes straight through: empty JSON gives a null
 * FilterObject, and a null FilterObject gives a null QFilter or a null field map, so callers must
 * check.
 */
package kd.ssc.formula;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 此类用于处理单据过滤规则
 */
public class FormulaEngineServiceHelper {

    /**
     * 构造单据过滤条件FILTER
     * 过滤规则为空时返回NULL
     * @param metaNum
     * @param filterrulejson
     * @return QFilter
     */
    public static QFilter getBillFilter(String metaNum, String filterrulejson){
        FilterObject filterObject = getBillFilterObject(metaNum, filterrulejson);
        return getBillFilter(filterObject);
    }

    /**
     * 构造单据过滤条件FILTER
     * 过滤规则为空时返回NULL
     * @param filterObject
     * @return QFilter
     */
    public static QFilter getBillFilter(FilterObject filterObject){
        QFilter ruleFilter = null;
        if(filterObject != null){
            ruleFilter = filterObject.getQFilter();
        }
        return ruleFilter;
    }

    /**
     * 构造单据过滤条件FILTEROBJECT
     * @param metaNum
     * @param filterrulejson
     * @return FilterObject
     */
    public static FilterObject getBillFilterObject(String metaNum, String filterrulejson){
        FilterObject obj = null;
        // Null or empty JSON skips both parsing and the metadata lookup, so obj stays null.
        if (StringUtils.isNotEmpty(filterrulejson)) {
            FilterCondition fc = SerializationUtils.fromJsonString(filterrulejson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(metaNum);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
            // The builder is run with its flag set to false before the FilterObject is read from
            // it.
            filterBuilder.buildFilter(false);
            obj = filterBuilder.getFilterObject();
        }
        return obj;
    }

    /**
     * 获取过滤条件字段列表
     * @param filterObject
     * @return map 其中key为fieldname
     */
    public static Map<String, FilterField> getAllFilterFields(FilterObject filterObject){
        Map<String, FilterField> fieldMap = null;
        if(filterObject != null){
            // A null filter object yields null, not an empty map; groupFields in TaskFormulaEngine
            // treats both the same.
            fieldMap = filterObject.getAllFilterFields();
        }
        return fieldMap;
    }

}
