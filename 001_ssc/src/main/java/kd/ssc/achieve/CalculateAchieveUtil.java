/*
 * Computes the actual value of a performance target. The target's stored rule JSON is read and
 * deserialized to get a formula. Each calculation parameter whose code appears in the formula is
 * filled by querying and summing its source table for the assessed object and date range.
 * FormulaEngine then evaluates the formula over those values. Filters depend on the table name and
 * on assessType, where "1" selects group fields and "2" selects handler or user fields. Results
 * are rounded to two decimals; a missing rule, a blank formula, a formula error or a zero result
 * all return 0.0001.
 */
package kd.ssc.achieve;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.constant.achieve.AchieveConstant;
import kd.ssc.enums.achieve.TargetCalculateParEnum;
import kd.ssc.enums.achieve.TargetRule;
import kd.ssc.task.util.DateUtil;

/**
 * @Description: 指标的实际值计算的工具类
 */
public class CalculateAchieveUtil {
    private static final Log logger = LogFactory.getLog(CalculateAchieveUtil.class);



    /**
     * Reads only id and ruleexpjson_tag of the target; a null JSON or a blank expression is logged
     * and returns 0.0001 before any parameter is queried.
     */
    public static double calculateAchieveActualValue(String assessType,Long assessObjectId, Date startDate, Date endDate,Long targetId) {
        QFilter targetFilter = new QFilter("id","=",targetId);
        DynamicObject target = QueryServiceHelper.queryOne("ssc_achievetarget","id,ruleexpjson_tag",new QFilter[] {targetFilter});
        String reuleJson = target.getString("ruleexpjson_tag");
        if (reuleJson == null) {
            logger.info("传入绩效指标实际值计算方法kd.ssc.achieve.CalculateAchieveUtil.calculateAchieveActualValue的指标" + targetId + "的计算公式为null不能进行计算");
            return 0.0001d;
        }
        TargetRule rule = deserializeRule(reuleJson);
        String formula = rule.getExpression();
        if (null == formula || formula.isEmpty()) {
            logger.info(targetId + "计算指标为空");
            return 0.0001d;
        }
        // Every parameter is queried here, before the formula runs, so there is one query for each
        // parameter code found in the text.
        Map<String, String> paramKeys = getParamKeys(formula);
        Map<String, Object> ctx = getParamCtx(paramKeys,assessType, assessObjectId, startDate, endDate);
        double result = 0.0001d;
        try {
            // Only RunFormulaException is caught below; any other exception from the engine or
            // from the result conversion propagates to the caller.
            Object resultObj = FormulaEngine.runFormula(formula, ctx);
            if (null != resultObj) {
                BigDecimal resultBigDecimal = getBigDecimal(resultObj);
                if (null == resultBigDecimal) {
                    logger.info("calculateAchieveActualValue调用FormulaEngine.runFormula返回的值类型不能转化为BigDecimal");
                    return result;
                }
                // A computed zero is turned into 0.0001, so callers get the same value for a zero
                // result as for a failure.
                if (resultBigDecimal.compareTo(new BigDecimal(0)) == 0) {
                    result = 0.0001d;
                } else {
                    // Rounded HALF_UP to two places, so 12.345 becomes 12.35 and 12.344 becomes
                    // 12.34.
                    result = resultBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
            } else {
                logger.info("calculateAchieveActualValue调用FormulaEngine.runFormula返回的值为null");
            }
        } catch (RunFormulaException e) {
            result = 0.0001d;
            logger.error("script:" + formula + ",error :" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * A null or empty string yields a default TargetRule and does not call the JSON parser.
     */
    private static TargetRule deserializeRule(String json) {
        TargetRule ruleObj;
        if (StringUtils.isEmpty(json)) {
            ruleObj = new TargetRule();
        } else {
            ruleObj = (TargetRule) SerializationUtils.fromJsonString(json, TargetRule.class);
        }
        return ruleObj;
    }



    /**
     * Converts the engine's result. Other Number types go through toString, so a Double 0.1
     * becomes exactly 0.1 and not its binary expansion; an unsupported type is logged and returns
     * null.
     */
    private static BigDecimal getBigDecimal(Object value) {
        BigDecimal ret = null;
        if (value != null) {
            if (value instanceof BigDecimal) {
                ret = (BigDecimal) value;
            } else if (value instanceof String) {
                ret = new BigDecimal((String) value);
            } else if (value instanceof BigInteger) {
                ret = new BigDecimal((BigInteger) value);
            } else if (value instanceof Number) {
                ret = new BigDecimal(value.toString());
            } else {
                logger.info("Not possible to coerce [" + value + "] from class " + value.getClass() + " into a BigDecimal.");
            }
        }
        return ret;
    }

    /**
     * Builds the formula context keyed by parameter code, storing each value as a double; filters
     * are rebuilt for each parameter because they depend on that parameter's table.
     */
    private static Map<String, Object> getParamCtx(Map<String, String> paramKeys,String assessType,Long assessObjectId,Date startDate,Date endDate) {
        Map<String, Object> ctx = new HashMap<>(8);
        for (Map.Entry<String, String> entry : paramKeys.entrySet()) {
            String tableName = entry.getValue();
            String paramKey = entry.getKey();
            List<QFilter> paramQFilters = getParamQFilters(assessType,assessObjectId, startDate, endDate, tableName);
            double paramVaule = getParamValue(paramQFilters,tableName,paramKey,assessType);
            ctx.put(paramKey, paramVaule);
        }
        return ctx;
    }

    /**
     * @Description: 公式文本中的参数
     */
    private static Map<String, String> getParamKeys(String formula) {
        Map<String, String> paramKeys = new HashMap<>(8);
        for (TargetCalculateParEnum calParam : TargetCalculateParEnum.values()) {
            // Matching uses contains on the raw formula text, so a code is bound wherever it
            // appears in the formula, even inside a longer word.
            if (formula.contains(calParam.getCode())) {
                String paramCode = calParam.getCode();
                String paramTableName = calParam.getTableName();
                paramKeys.put(paramCode, paramTableName);
            }
        }
        return paramKeys;
    }

    /**
     * @Description: 查询指标的参数的值
     */
    private static double getParamValue(List<QFilter> filter, String tableName, String fieldName,String assessType) {
        QFilter[] filters = new QFilter[filter.size()];
        filter.toArray(filters);
        //如果是考核用户并且是在岗时间需要特殊处理
        boolean isDutyTimeAndAssessUser = fieldName.equals(TargetCalculateParEnum.OndutyTime.getCode()) && assessType.equals("2");
        String selectFileds;//查询字段
        // For user duty time the query reads the day and the bitset so that slots can be merged
        // per day; otherwise only the parameter's own column is read.
        if(isDutyTimeAndAssessUser){
            selectFileds = AchieveConstant.buildSelectField("daten","dutytimebitset");
        }else{
            selectFileds = fieldName;
        }
        String algoKey = CalculateAchieveUtil.class + ".getParamValue()";
        BigDecimal sumValue = BigDecimal.ZERO;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, tableName, selectFileds, filters, null);) {
            // With no rows the sum stays zero, so the parameter becomes 0.0.
            if (dataSet.hasNext()) {
                //按日期合并在岗时间位图后再累加每天的在岗时长
                if(isDutyTimeAndAssessUser){
                    // ORing the bitsets of one day means a slot recorded in several rows is
                    // counted only once in that day's hours.
                    DataSet dayOfDataSet = dataSet.groupBy(new String[]{"daten"}).agg(new TimeBitSetAggFunction(), "dutytimebitset", "dutytimeofoneday").finish();
                    for(Row day : dayOfDataSet){
                        sumValue = sumValue.add(day.getBigDecimal("dutytimeofoneday"));
                    }
                }else{

                    // executeSql sums the single column over all matched rows and returns one row.
                    DataSet sumDataSet = dataSet.executeSql("select sum("+fieldName+") sumvalue");
                    Row sumValueRow = sumDataSet.next();
                    sumValue = sumValueRow.getBigDecimal("sumvalue");
                }
            }
        }
        // Rounded HALF_UP to two places before it is put into the formula context.
        return sumValue.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
    /**
     * @Description: 查询指标的条件参数
     */
    private static List<QFilter> getParamQFilters(String assessType,Long assessObjectId, Date startDate, Date endDate, String tableName) {
        List<QFilter> paramQFilters = new ArrayList<>(2);
        String dateField = null;
        String assessObjectField = null;
        // The table decides which date column bounds the range and, through assessType, which
        // column identifies the assessed group or user; an unknown table gets empty field names.
        switch (tableName) {
            case "ssc_workloadonline":
                dateField = "completetime";
                assessObjectField = getWorkLoadField(assessType);
                break;
            case "ssc_taskeffectquality":
                dateField = "completetime";
                assessObjectField = getEffectQualityField(assessType);
                break;
            case "ssc_userondutytime":
                dateField = "daten";
                assessObjectField = getUserOnDutyTimeField(assessType);
                break;
            default:
                dateField = "";
                assessObjectField = "";
                break;
        }
        Date startDateStart = null;
        Date endDateEnd = null;
        // Both ends are normalized through DateUtil.getCurDateForm, with true for the start and
        // false for the end; on ParseException the error is only logged and the bounds stay null.
        try {
            startDateStart = DateUtil.getCurDateForm(startDate,true);
            endDateEnd = DateUtil.getCurDateForm(endDate,false);
        } catch (ParseException e) {
            logger.info("CalculateAchieveUtil.getParamQFilters error:"+e.getMessage(),e);
        }
        QFilter fieldFilter = new QFilter(assessObjectField, "=", assessObjectId);
        paramQFilters.add(fieldFilter);
        // Both bounds are inclusive and are ANDed into one filter, so the list ends with two
        // filters: one for the object and one for the dates.
        QFilter dateFilter = new QFilter(dateField, ">=", startDateStart);
        dateFilter.and(new QFilter(dateField, "<=", endDateEnd));
        paramQFilters.add(dateFilter);
        return paramQFilters;
    }

    /**
     * For workload rows, "1" filters by groupid, "2" by handlerid, and any other type gets an
     * empty field name.
     */
    private static String getWorkLoadField(String assessType) {
        String assessObjectField = null;
        switch (assessType) {
            case "1":
                assessObjectField = "groupid";
                break;
            case "2":
                assessObjectField = "handlerid";
                break;
            default:
                assessObjectField = "";
                break;
        }
        return assessObjectField;
    }

    /**
     * Same mapping as getWorkLoadField, used for the effect-quality table.
     */
    private static String getEffectQualityField(String assessType) {
        String assessObjectField = null;
        switch (assessType) {
            case "1":
                assessObjectField = "groupid";
                break;
            case "2":
                assessObjectField = "handlerid";
                break;
            default:
                assessObjectField = "";
                break;
        }
        return assessObjectField;
    }

    /**
     * Duty-time rows use userid for the user instead of handlerid, while "1" still maps to
     * groupid.
     */
    private static String getUserOnDutyTimeField(String assessType) {
        String assessObjectField = null;
        switch (assessType) {
            case "1":
                assessObjectField = "groupid";
                break;
            case "2":
                assessObjectField = "userid";
                break;
            default:
                assessObjectField = "";
                break;
        }
        return assessObjectField;
    }


}
