/*
 * Computes indicator values for a list of monitored objects and returns one JSON string per
 * object. calculateIndicators loads the indicator records and sends each one by type to
 * calBaseIndicatorsValue or calCompositeValue; each returns a map from object id to value, and
 * parse then turns these per-indicator maps into per-object maps. The base path queries business
 * rows within the monitor dimension and date window, and binds each formula variable to the set of
 * distinct field values. The composite path treats each formula variable as an indicator number,
 * computes that indicator recursively, then evaluates the outer formula per object. The two try*
 * methods evaluate a formula once, with no objects or date window, and let failures propagate.
 */
package kd.ssc.task.business.indicators;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.indicators.DateRangeEnum;
import kd.ssc.enums.indicators.IndicatorsTypeEnum;

/**
 * 指标计算工具类
 */
public class CalFormulaUtil {

    private static final Log logger = LogFactory.getLog(CalFormulaUtil.class);
    /**
     * Fields loaded for every indicator record, both top-level and composite sub-indicators, so
     * the base path finds its entity, mapping fields, date settings and formula JSON.
     */
    private static final String SELECT_PROPERTIES = "bizobject.number,indicatorstype.id,monitortype,datemapping,datetype," +
            "daterange,calformulajson,dimensionmapping,datebegin,dateend";

    /**
     * 计算指标值
     *
     * @param indicatorsIds    指标 Id 列表
     * @param indicatorsObjectIds 监控对象id列表
     * @return map(key:监控对象id value：指标计算结果json)
     */
    public static Map<Long, String> calculateIndicators(List<Long> indicatorsIds, List<Long> indicatorsObjectIds) {

        QFilter idFilter = new QFilter("id", "in", indicatorsIds);
        DynamicObject[] indicatorsArray = BusinessDataServiceHelper.load("som_indicators_lib", SELECT_PROPERTIES, new QFilter[]{idFilter});

        //先计算各个指标的值
        if (indicatorsArray == null || indicatorsArray.length == 0) {
            logger.error("指标不存在");
            // Returns null, not an empty map, when none of the ids match, so callers must check
            // for null.
            return null;
        }

        // Keyed by indicator id; each value maps object id to that indicator's result.
        Map<Long, Map<Long, Object>> result = new HashMap<>(indicatorsIds.size());
        for (DynamicObject dynamicObject : indicatorsArray) {
            String indicatorsType = dynamicObject.getString("indicatorstype");
            //某指标计算的结果值 <监控对象,指标值>  object格式参考 runFormula()方法
            Map<Long, Object> value = null;
            if (IndicatorsTypeEnum.BASE.getType().equals(indicatorsType)) {
                value = calBaseIndicatorsValue(dynamicObject, indicatorsObjectIds);
            } else if (IndicatorsTypeEnum.COMPOSITE.getType().equals(indicatorsType)) {
                value = calCompositeValue(dynamicObject, indicatorsObjectIds);
            } else {
                //自定义先全部返回null
                value = new HashMap<>(indicatorsObjectIds.size());
                for (Long indicatorsObjectId : indicatorsObjectIds) {
                    value.put(indicatorsObjectId, null);
                }
            }
            // The primary key is cast to Long, and parse uses it as the indicator id key in every
            // object's result.
            result.put((Long) dynamicObject.getPkValue(), value);
        }

        //再将各个指标的值整合到各个监控对象中
        return parse(result, indicatorsObjectIds);

    }

    /**
     * 将日期范围拼接成具体时间
     * @param dynamicObject 指标
     */
    private static void setDateRange(DynamicObject dynamicObject) {
        // For any non-custom date type, DateRangeUtil supplies start and end, and these overwrite
        // datebegin/dateend on the loaded record; a custom type keeps the stored dates.
        String dateRangeType = dynamicObject.getString("datetype");
        if (!dateRangeType.equals(DateRangeEnum.CUSTOM.getType())) {
            Map<String, Date> dateRange = DateRangeUtil.getDateRange(dateRangeType);
            dynamicObject.set("datebegin", dateRange.get("start"));
            dynamicObject.set("dateend", dateRange.get("end"));
        }
    }

    /**
     * 计算基础类型的指标值
     *
     * @param indicators       单个指标
     * @param indicatorsObjectIds 监控对象列表
     * @return 某指标计算的结果值 <监控对象,指标值>，object格式参考 runFormula()方法
     */
    private static Map<Long, Object> calBaseIndicatorsValue(DynamicObject indicators, List<Long> indicatorsObjectIds) {
        // The bizobject reference's number names the entity whose rows feed the formula.
        String bizNumber = indicators.getDynamicObject("bizobject").getString("number");

        //将日期范围拼接成具体日期
        setDateRange(indicators);

        //监控维
        String dimensionMappingField = indicators.getString("dimensionmapping");
        //时间维
        String dateMappingField = indicators.getString("datemapping");
        //解析calformulajson json中的变量字段
        CRFormula crFormula = SerializationUtils.fromJsonString(indicators.getString("calformulajson"), CRFormula.class);
        // Formula variable names are used directly as field names on the business entity, and the
        // monitor dimension field is added so rows can be matched to objects.
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        Set<String> vars = bosExpression.getVars();

        //加载业务数据
        String selectField = String.join(",", vars) + "," + dimensionMappingField;
        // Only rows whose monitor dimension value is one of the requested object ids are loaded.
        QFilter monitorObjectFilter = new QFilter(dimensionMappingField, "in", indicatorsObjectIds);
        // Both date bounds are strict, so rows dated exactly on datebegin or dateend are left out.
        QFilter dateBeginFilter = new QFilter(dateMappingField, ">", indicators.getDate("datebegin"));
        QFilter dateEndFilter = new QFilter(dateMappingField, "<", indicators.getDate("dateend"));
        // One query covers all objects; rows are split per object in memory below.
        DynamicObject[] load = BusinessDataServiceHelper.load(bizNumber, selectField, new QFilter[]{monitorObjectFilter,
                dateBeginFilter, dateEndFilter});

        //循环各个监控对象，以监控对象作为区分
        Map<Long, Object> result = new HashMap<>(indicatorsObjectIds.size());
        for (Long indicatorsObject : indicatorsObjectIds) {
            //每个监控对象的计算参数（同一参数需合并） key：变量名，value：实际值
            Map<String, Object> calParam = new HashMap<>(16);
            //过滤出当前监控对象的业务数据
            List<DynamicObject> list = Arrays.stream(load).filter(dynamicObject -> {
                // The dimension field can hold a reference object, matched by its id, or a plain
                // value, matched with equals. For object 42, a row whose reference has id 42
                // matches, and so does a raw value of Long 42.
                Object o1 = dynamicObject.get(dimensionMappingField);
                if (o1 instanceof DynamicObject) {
                    return ((DynamicObject) o1).getLong("id") == indicatorsObject;
                }
                return o1.equals(indicatorsObject);
            }).collect(Collectors.toList());
            for (String var : vars) {
                //将变量名对应的值放入map，参数重复需合并（set）
                List<Object> collect = list.stream().map(dynamicObject -> dynamicObject.get(var)).collect(Collectors.toList());
                // A HashSet drops duplicates and order, so rows with amounts 5, 5 and 7 give {5,
                // 7}. An object with no rows gets an empty set for each variable.
                calParam.put(var, new HashSet<>(collect));
            }
            //计算公式结果
            Object calResult = null;
            try {
                // The formula engine receives each variable as a Set, not a single value.
                calResult = FormulaEngine.runFormula(crFormula.getExpression(), calParam);
            } catch (RunFormulaException e) {
                // A failed evaluation is only logged; the object's value stays null and the loop
                // goes on.
                logger.error("监控对象id：" + indicatorsObject + "指标：" + indicators.getString("number") + "计算失败");
            }
            result.put(indicatorsObject, calResult);
        }

        return result;
    }

    /**
     * 计算复合类型的指标值
     *
     * @param indicators 数据库指标
     * @return 某指标计算的结果值 <监控对象,指标值>， object格式参考 runFormula()方法
     */
    private static Map<Long, Object> calCompositeValue(DynamicObject indicators, List<Long> indicatorsObjectIds) {
        //解析calformulajson
        CRFormula crFormula = SerializationUtils.fromJsonString(indicators.getString("calformulajson"), CRFormula.class);
        // Here each formula variable is the number of another indicator, not a field name.
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        Set<String> vars = bosExpression.getVars();

        //各个子指标的计算值key:指标编码,value <监控对象,指标值>  指标值的格式参考 runFormula()方法
        Map<String, Map<Long, Object>> indicatorsValueMap = new HashMap<>(indicatorsObjectIds.size());
        //循环各个指标
        for (String var : vars) {
            // Each sub-indicator is looked up by number with the same fields as the top-level
            // load.
            QFilter numberFilter = new QFilter("number", "=", var);
            Map<Long, Object> value = new HashMap<>(indicatorsObjectIds.size());
            //获取子元指标
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("som_indicators_lib",
                    SELECT_PROPERTIES, new QFilter[]{numberFilter});
            // A missing sub-indicator gives null for every object, so the outer formula still runs
            // with null arguments.
            if (dynamicObject == null) {
                logger.info("复合指标中的指标：" + var + "为空，不进行计算");
                //指标不存在，则给所有监控对象都赋值null
                value = new HashMap<>(indicatorsObjectIds.size());
                for (Long indicatorsObjectId : indicatorsObjectIds) {
                    value.put(indicatorsObjectId, null);
                }
            } else {
                //指标存在，对其进行计算
                String indicatorsType = dynamicObject.getString("indicatorstype");
                //计算获取该指标下各个监控对象的计算值 具体格式参考 runFormula()
                if (IndicatorsTypeEnum.BASE.getType().equals(indicatorsType)) {
                    // A base sub-indicator runs the full base path, including its own date window.
                    value = calBaseIndicatorsValue(dynamicObject, indicatorsObjectIds);
                } else if (IndicatorsTypeEnum.COMPOSITE.getType().equals(indicatorsType)) {
                    // A composite sub-indicator recurses. A type that is neither base nor
                    // composite leaves an empty map, which yields null for each object below.
                    value = calCompositeValue(dynamicObject, indicatorsObjectIds);
                }
            }

            indicatorsValueMap.put(var, value);
        }

        // The outer formula is evaluated once per object, using that object's sub-indicator
        // values.
        Map<Long, Object> result = new HashMap<>(indicatorsObjectIds.size());
        //计算各个监控对象的复合指标值
        for (Long indicatorsObjectId : indicatorsObjectIds) {
            //参数
            Map<String, Object> calParam = new HashMap<>(vars.size());
            // Each variable takes the value its sub-indicator computed for this object, which may
            // be null.
            for (String var : vars) {
                //取出该监控对象对应的子指标计算值，放入params
                calParam.put(var, indicatorsValueMap.get(var).get(indicatorsObjectId));
            }
            //调用公式计算结果
            Object value = null;
            try {
                // Any exception here is logged and stored as null, while the base path catches
                // only RunFormulaException.
                value = FormulaEngine.runFormula(crFormula.getExpression(), calParam);
            } catch (Exception e) {
                logger.error("监控对象id：" + indicatorsObjectId + "指标：" + indicators.getString("number") + "计算失败");
            }
            result.put(indicatorsObjectId, value);
        }

        return result;
    }

    /**
     * 将各个指标的值整合为各个监控对象的json值
     *
     * @param indicatorsObjectValueMap map(key:指标id, value: map(监控对象id，指标值))
     * @param indicatorsObjectIds         所有监控对象id列表
     * @return map(监控对象id，指标计算值Json)
     */
    private static Map<Long, String> parse(Map<Long, Map<Long, Object>> indicatorsObjectValueMap, List<Long> indicatorsObjectIds) {
        // Pivots indicator→object→value into object→indicator→value.
        Map<Long, String> result = new HashMap<>(indicatorsObjectIds.size());
        //遍历各监控对象
        for (Long indicatorsObjectId : indicatorsObjectIds) {
            //取出各个指标id对应的结果值
            Map<Long, Object> indicatorsObjectValue = new HashMap<>(indicatorsObjectValueMap.size());
            //循环各指标，提取各个指标对应的结果值
            for (Map.Entry<Long, Map<Long, Object>> entry : indicatorsObjectValueMap.entrySet()) {
                Long indicatorsId = entry.getKey();
                // An indicator without an entry for this object gives null, so every indicator id
                // appears in every object's JSON. For example, {1: {10: 5}} with objects [10, 20]
                // gives object 10 {1=5} and object 20 {1=null}, each serialized.
                Object value = entry.getValue().get(indicatorsObjectId);
                indicatorsObjectValue.put(indicatorsId, value);
            }
            //转为json并放入结果集
            result.put(indicatorsObjectId, SerializationUtils.toJsonString(indicatorsObjectValue));
        }

        return result;
    }

    /**
     * 计算基础指标值
     *
     * @param bizNumber 业务对象编码
     * @param crFormula 计算公式
     * @return 计算结果，无业务数据时为null
     * @throws Exception 公式计算失败
     */
    public static Object tryCalBaseIndicators(String bizNumber, CRFormula crFormula) throws Exception {
        //跟calBaseIndicatorsValue()
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        // Variables are used as field names, as in the batch base path.
        Set<String> vars = bosExpression.getVars();
        String selectField = String.join(",", vars);
        // No filter: no monitor dimension or date window applies, and only the single record
        // loadSingle returns is used.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizNumber, selectField, new QFilter[0]);
        if (dynamicObject != null) {
            Map<String, Object> calParam = new HashMap<>(vars.size());
            for (String var : vars) {
                // Values are bound as strings from one record, unlike the distinct-value Set in
                // the batch path.
                calParam.put(var, dynamicObject.getString(var));
            }
            return FormulaEngine.runFormula(crFormula.getExpression(), calParam);
        } else {
            // Null means there was no business data, not a failed formula; formula errors are
            // thrown.
            return null;
        }
    }

    /**
     * 计算复合指标值
     *
     * @param crFormula 计算公式
     * @return 计算结果
     * @throws Exception 公式计算失败
     */
    public static Object tryCompositeIndicators(CRFormula crFormula) throws Exception {
        //跟calCompositeValue()
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        // Variables are sub-indicator numbers; each resolves to one scalar result.
        Set<String> vars = bosExpression.getVars();
        Map<String, Object> calParams = new HashMap<>(vars.size());
        //循环各个指标
        for (String var : vars) {
            QFilter numberFilter = new QFilter("number", "=", var);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("som_indicators_lib",
                    "number,bizobject.number,calformulajson,indicatorstype.id", new QFilter[]{numberFilter});
            if (dynamicObject == null) {
                // Unlike calCompositeValue, a missing sub-indicator stops the whole evaluation
                // with a localized business exception.
                throw new KDBizException(String.format(ResManager.loadKDString("指标%s不存在", "CalFormulaUtil_0", "ssc-task-business", new Object[0]), var));
            }
            String indicatorsType = dynamicObject.getString("indicatorstype");
            CRFormula formula = SerializationUtils.fromJsonString(dynamicObject.getString("calformulajson"), CRFormula.class);
            Object result = null;
            //计算获取该指标下各个监控对象的计算值 具体格式参考 runFormula()
            if (indicatorsType.equals(IndicatorsTypeEnum.BASE.getType())) {
                String bizNumber = dynamicObject.getDynamicObject("bizobject").getString("number");
                // The base sub-indicator is evaluated against its own business entity with its own
                // formula, with no date window.
                result = tryCalBaseIndicators(bizNumber, formula);
            } else {
                result = tryCompositeIndicators(formula);
            }
            calParams.put(var, result);
        }
        // The composite formula runs on the collected sub-results, and any failure propagates to
        // the caller.
        return FormulaEngine.runFormula(crFormula.getExpression(), calParams);
    }
}
