/*
 * Computes factor values per assessment object. It loads the factor's configuration, turns it into
 * query filters, queries the configured entity and aggregates the chosen field, grouped by the
 * assessment object field. The single-object method wraps the batch path with a one-element set
 * and takes its entry from the returned map. Configuration is validated before any field is read.
 * Sums and counts are pre-filled with zero so that objects with no matching rows still get a
 * value. Configuration problems raise DATA_ERROR; query or aggregation failures and an invalid
 * same-field setup raise COMPUTE_ERROR.
 */
package kd.ssc.task.business.achieve.factor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.CalFactorFieldConfigEnum;
import kd.ssc.enums.achieve.FactorAggTypeEnum;

/**
 * 按实体对象、过滤条件和聚合方式计算因子值。
 */
public class EntityFactorCompute implements IFactorComputeEngine {

    private static final Log LOGGER = LogFactory.getLog(EntityFactorCompute.class);
    private static final String LOG_PREFIX = "-- ssc achieve EntityFactorCompute --";
    /**
     * Algorithm key handed to queryDataSet for the entity query.
     */
    private static final String ALGO_KEY = "fi.ssc.achieve.computeFactorValue";
    /**
     * Error code for a missing factor or incomplete or invalid factor configuration.
     */
    private static final String DATA_ERROR = "fi.ssc.factorDataError";
    /**
     * Error code for failures while querying or aggregating, and for a same-field configuration
     * whose mode is not COUNT.
     */
    private static final String COMPUTE_ERROR = "fi.ssc.factorComputeError";
    private static final String SSC_TASK_BUSINESS = "ssc-task-business";

    private EntityFactorCompute() {

    }

    public static IFactorComputeEngine getInstance() {
        return EntityFactorComputeInstance.INSTANCE;
    }

    @Override
    public Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId, Date startDate, Date endDate) {
        // Reuses the batch computation. A null map comes back only when the aggregation mode has
        // no case in the switch.
        Map<Long, Object> values = computeFactorValues(mainOrgId, factorId, assessType, Collections.singleton(assessObjectId), startDate, endDate);
        if (values == null) {
            return null;
        }
        // For AVG, MAX or MIN the entry is absent when no rows matched, so the value is null; SUM
        // and COUNT give 0 instead.
        return values.get(assessObjectId);
    }

    @Override
    public Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        return computeFactorValues(mainOrgId, factorId, assessType, assessObjectIds, startDate, endDate);
    }

    @SuppressWarnings("unchecked")
    private Map<Long, Object> computeFactorValues(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        //查询因子的配置信息
        String factorSelect = "id,number,entityobject,conditionjson,aggmode,aggfieldnumber,fieldmapping";
        // Loads only the fields read below; a null result is rejected by checkData.
        DynamicObject factorDetailInfo = BusinessDataServiceHelper.loadSingle(factorId, "ssc_calculationfactor", factorSelect);
        //因子数据的合法性校验
        checkData(factorDetailInfo);
        //获取实体对象
        String entityNumber = factorDetailInfo.getString("entityobject.number");
        //构建因子基础查询的条件
        QFilter[] dataFiler = buildQFilter(mainOrgId, factorDetailInfo, assessType, assessObjectIds, startDate, endDate);
        //取因子配置的「聚合对象」字段
        String aggField = factorDetailInfo.getString("aggfieldnumber");
        //取因子配置的「聚合方式」，并转换为枚举
        FactorAggTypeEnum aggModel = getAggType(factorDetailInfo.getString("aggmode"));
        //取【计算因子】字段映射中【评价对象】的字段编码，如果没有配置将抛出异常
        String assessObjField = getAssessObjMappingField(assessType, factorDetailInfo.getString("fieldmapping"));
        /*
            根据字段编码是否相同，拼装查询的语句
         */
        boolean aggSameAssess = aggField.equals(assessObjField);
        // selectFields and the counting flag both depend on whether the aggregated field is itself
        // the assessment object field.
        String selectFields;
        boolean aggSameAssessAndCount = false;
        // When both fields match, the only accepted mode is counting rows per object. Any other
        // mode is a configuration error, and the field is selected once.
        if (aggSameAssess) {
            if (FactorAggTypeEnum.COUNT != aggModel) {
                ErrorCode code = new ErrorCode(COMPUTE_ERROR, ResManager.loadKDString("计算因子配置错误：聚合字段和评价对象字段相同但聚合方式不为计数。", "EntityFactorCompute_8", SSC_TASK_BUSINESS, new Object[0]));
                throw new KDException(code);
            }
            selectFields = aggField;
            aggSameAssessAndCount = true;
        } else {
            selectFields = aggField + "," + assessObjField;
        }
        // Grouping is always by the object field, so each grouped row maps to one assessment
        // object id.
        String[] groupField = new String[]{assessObjField};
        //初始化返回值处理
        Map<Long, Object> result = new HashMap<>();
        //如果是求和/计数，没有数据的评价对象默认值为0
        handleNoDataCase(aggModel, assessObjectIds, result);
        // Any exception inside the block, including one from grouping, is logged and rethrown as a
        // COMPUTE_ERROR carrying the original message.
        try (
                //QueryServiceHelper.queryDataSet获取DataSet是Closable的，需要保证调用close方法释放
                DataSet dSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entityNumber, selectFields, dataFiler, null);
        ) {
            //没有符合条件的记录，返回处理好的结果集
            if (!dSet.hasNext()) {
                // Returning early keeps the pre-filled zeros for SUM and COUNT, and an empty map
                // for the other modes.
                return result;
            }
            // Counts rows per object by hand, starting from the zeros pre-filled by
            // handleNoDataCase. For example, ids {7, 8} with two rows for 7 yield {7=2, 8=0}.
            if (aggSameAssessAndCount) {
                for (Row row : dSet) {
                    Long assessObjId = row.getLong(assessObjField);
                    // The cast relies on the counts being Integer, which holds for both the
                    // pre-filled zero and the incremented values.
                    Integer count = (Integer) result.get(assessObjId);
                    // The null branch covers an object id that was not pre-filled from the
                    // requested set.
                    if (count == null) {
                        result.put(assessObjId, 1);
                    } else {
                        result.put(assessObjId, ++count);
                    }
                }
                return result;
            }
            DataSet groupDataSet;
            // Each branch aggregates aggField per object; the aggregated column keeps the aggField
            // name, which the loop below reads.
            switch (aggModel) {
                case SUM:
                    groupDataSet = dSet.groupBy(groupField).sum(aggField).finish();
                    break;
                case COUNT:
                    groupDataSet = dSet.groupBy(groupField).count(aggField).finish();
                    break;
                case AVG:
                    groupDataSet = dSet.groupBy(groupField).avg(aggField).finish();
                    break;
                case MAX:
                    groupDataSet = dSet.groupBy(groupField).max(aggField).finish();
                    break;
                case MIN:
                    groupDataSet = dSet.groupBy(groupField).min(aggField).finish();
                    break;
                default:
                    // A mode with no case here makes the whole result null, and computeFactorValue
                    // passes that on as null.
                    return null;
            }
            while (groupDataSet.hasNext()) {
                Row row = groupDataSet.next();
                // Grouped values overwrite the pre-filled zeros, so objects with rows get their
                // aggregate while the others keep 0.
                result.put(row.getLong(assessObjField), row.get(aggField));
            }
            return result;

        } catch (Exception e) {
            LOGGER.error(LOG_PREFIX + "compute achieve factor value error.", e);
            ErrorCode code = new ErrorCode(COMPUTE_ERROR, String.format(ResManager.loadKDString("计算因子计算出错：%s", "EntityFactorCompute_7", SSC_TASK_BUSINESS, new Object[0]), e.getMessage()));
            throw new KDException(code);
        }
    }


    /**
     * Rejects a missing factor, or one that lacks an entity object, field mapping, aggregation
     * field or aggregation mode. It must run before computeFactorValues reads these fields,
     * because the later steps call methods on them without null checks.
     */
    private void checkData(DynamicObject factorData) {
        if (factorData == null) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("不存在该计算因子。", "EntityFactorCompute_0", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
        String entityNumber = factorData.getString("entityobject.number");
        if (entityNumber == null) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("计算因子没有配置实体对象。", "EntityFactorCompute_1", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
        String fieldMapping = factorData.getString("fieldmapping");
        if (StringUtils.isEmpty(fieldMapping)) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("计算因子不存在字段映射。", "EntityFactorCompute_2", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
        String aggFieldNumber = factorData.getString("aggfieldnumber");
        if (StringUtils.isEmpty(aggFieldNumber)) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("未配置“聚合对象”。", "EntityFactorCompute_4", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
        String aggModel = factorData.getString("aggmode");
        if (StringUtils.isEmpty(aggModel)) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("未配置“聚合方式”。", "EntityFactorCompute_5", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
    }

    /**
     * Builds the query filters in order: the factor's own saved condition if present, an inclusive
     * date range on the mapped time field, the object id list for assessment type "2", and the SSC
     * organization when that field is mapped.
     */
    private QFilter[] buildQFilter(Long mainOrgId, DynamicObject factorData, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        //取【计算因子】查询条件的过滤条件
        List<QFilter> filter = new ArrayList<>();
        String conditionJson = factorData.getString("conditionjson");
        if (StringUtils.isNotEmpty(conditionJson)) {
            String entityNumber = factorData.getString("entityobject.number");
            // The saved condition is JSON for a FilterCondition; FilterBuilder resolves it against
            // the entity's metadata into QFilters.
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            filterBuilder.buildFilter(false);
            filter.addAll(filterBuilder.getQFilters());
        }
        //取【计算因子】字段映射的查询条件
        String fieldMapping = factorData.getString("fieldmapping");
        JSONObject jsonObject = JSONObject.parseObject(fieldMapping);
        String dateField = getMappingField(jsonObject, CalFactorFieldConfigEnum.ACHIEVE_ACCESS_TIME, true);
        // Both bounds are inclusive, matching the interface's contract for startDate and endDate.
        QFilter dateFilter = new QFilter(dateField, ">=", startDate);
        dateFilter.and(new QFilter(dateField, "<=", endDate));
        filter.add(dateFilter);
        // Only type "2" restricts the query by object ids; any other type is rejected afterwards
        // by getAssessObjMappingField, before the query runs.
        if ("2".equals(assessType)) {
            String userField = getMappingField(jsonObject, CalFactorFieldConfigEnum.ACHIEVE_USER, true);
            QFilter userFilter = new QFilter(userField, "in", assessObjectIds);
            filter.add(userFilter);
        }
        // The SSC organization mapping is optional: without it the query is not limited to
        // mainOrgId.
        String sscOrgField = getMappingField(jsonObject, CalFactorFieldConfigEnum.ACHIEVE_SSC, false);
        if (StringUtils.isNotEmpty(sscOrgField)) {
            QFilter sscFilter = new QFilter(sscOrgField, "=", mainOrgId);
            filter.add(sscFilter);
        }
        return filter.toArray(new QFilter[0]);
    }


    /**
     * The mapping JSON holds one object per field type under fieldType.getFieldKey(), and that
     * object's "fieldNumber" names the entity field. A missing or empty number throws when
     * mustNeed is true; otherwise it is returned as null or empty.
     */
    private String getMappingField(JSONObject mappingJson, CalFactorFieldConfigEnum fieldType, boolean mustNeed) {
        JSONObject fieldMap = mappingJson.getJSONObject(fieldType.getFieldKey());
        String fieldNumber = fieldMap == null ? null : fieldMap.getString("fieldNumber");
        if (mustNeed && (fieldNumber == null || StringUtils.isEmpty(fieldNumber))) {
            ErrorCode code = new ErrorCode(DATA_ERROR, String.format(ResManager.loadKDString("没有配置%s字段的映射。", "EntityFactorCompute_3", SSC_TASK_BUSINESS, new Object[0]), fieldType.getFieldName()));
            throw new KDException(code);
        }
        return fieldNumber;
    }

    /**
     * Only assessment type "2" is supported, and its object field is the mapped user field; any
     * other type throws a DATA_ERROR.
     */
    private String getAssessObjMappingField(String assessType, String allFieldMapping) {
        JSONObject jsonObject = JSONObject.parseObject(allFieldMapping);
        if ("2".equals(assessType)) {
            return getMappingField(jsonObject, CalFactorFieldConfigEnum.ACHIEVE_USER, true);
        } else {
            ErrorCode code = new ErrorCode(DATA_ERROR, "The product of ssc achieve current only release UserAchieveReport.");
            throw new KDException(code);
        }
    }

    /**
     * Converts the stored mode value to the enum, and throws when the value matches no known mode.
     */
    private FactorAggTypeEnum getAggType(String aggTypeValue) {
        FactorAggTypeEnum aggType = FactorAggTypeEnum.getFactorAggTypeByValue(aggTypeValue);
        if (aggType == null) {
            ErrorCode code = new ErrorCode(DATA_ERROR, String.format(ResManager.loadKDString("不存在为%s的聚合方式。", "EntityFactorCompute_6", SSC_TASK_BUSINESS, new Object[0]), aggTypeValue));
            throw new KDException(code);
        }
        return aggType;
    }


    /**
     * Only COUNT and SUM get a default of 0 for each requested object; computeIfAbsent keeps any
     * value already present.
     */
    private void handleNoDataCase(FactorAggTypeEnum aggModel, Set<Long> assessObjectIds, Map<Long, Object> returnValues) {
        if (FactorAggTypeEnum.COUNT == aggModel || FactorAggTypeEnum.SUM == aggModel) {
            for (Long assessObj : assessObjectIds) {
                returnValues.computeIfAbsent(assessObj, key -> 0);
            }
        }
    }


    /**
     * 单例的持有者类，保证单例的延迟加载
     */
    private static class EntityFactorComputeInstance {
        /**
         * Created once, when getInstance first initializes the holder class.
         */
        private static final IFactorComputeEngine INSTANCE = new EntityFactorCompute();
    }

}
