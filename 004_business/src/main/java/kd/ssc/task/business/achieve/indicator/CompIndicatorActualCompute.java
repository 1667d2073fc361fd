/*
 * Computes the actual value of a calculated performance indicator for assessment objects by
 * evaluating the indicator's formula with factor values as its variables. Both constructors turn
 * the rule JSON into an expression and its set of variable names. They then load the calculation
 * factor whose number matches each variable and which the main org may use, and they fail if any
 * variable has no factor. The compute methods get each variable's value from an engine chosen by
 * the factor's datasource and cache it per assessment object in compedFactors. They then run the
 * formula engine and convert its result to BigDecimal. The cache is exposed through a getter and
 * setter, and any non-null value already in it is used instead of being computed.
 */
package kd.ssc.task.business.achieve.indicator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.achieve.FactorTypeEnum;
import kd.ssc.task.business.achieve.factor.IFactorComputeEngine;
import kd.ssc.task.business.achieve.factory.FactorComputeFactory;

public class CompIndicatorActualCompute {

    private static final Log LOGGER = LogFactory.getLog(CompIndicatorActualCompute.class);
    private static final String LOG_PREFIX = "-- ssc achieve CompIndicatorActualCompute --";
    /**
     * Error code shared by every KDException thrown in this class; only the localized message
     * differs.
     */
    private static final String ERROR_CODE = "fi.ssc.computeIndicatorActualError";

    private final Long mainOrgId;
    private final Long indicatorId;
    private final Date startDate;
    private final Date endDate;
    /**
     * formulaExpression and vars are filled by prepareFormulaData, which must run before
     * prepareFactorData because the factor query filters on vars.
     */
    private String formulaExpression;
    private Set<String> vars;
    /**
     * Maps factor number to its queried row, which holds only id, number and datasource.
     */
    private Map<String, DynamicObject> factorsData;

    /**
     * 这里是Map<考核对象id, Map<因子编码, 因子值>>
     */
    private Map<Long, Map<String, Object>> compedFactors;

    /**
     * Reads the rule JSON from ssc_achievetarget by id. An unknown id yields null JSON, so
     * prepareFormulaData then throws the "no formula" error.
     */
    public CompIndicatorActualCompute(Long mainOrgId, Long indicatorId, Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mainOrgId = mainOrgId;
        // Null and 0 are both rejected before any query runs.
        if (indicatorId == null || indicatorId.equals(0L)) {
            ErrorCode code = new ErrorCode(ERROR_CODE, ResManager.loadKDString("构造计算指标实际值计算对象失败，传入空指标。", "CompIndicatorActualCompute_0", "ssc-task-business", new Object[0]));
            throw new KDException(code);
        }
        this.indicatorId = indicatorId;
        String ruleJson = queryIndicatorRuleJson(indicatorId);
        prepareFormulaData(ruleJson);
        prepareFactorData();
    }

    /**
     * Uses an indicator object the caller has already loaded, which must carry the id and
     * ruleexpjson_tag fields.
     */
    public CompIndicatorActualCompute(Long mainOrgId, DynamicObject indicator, Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mainOrgId = mainOrgId;
        if (indicator == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE, ResManager.loadKDString("构造计算指标实际值计算对象失败，传入空指标。", "CompIndicatorActualCompute_0", "ssc-task-business", new Object[0]));
            throw new KDException(code);
        }
        this.indicatorId = indicator.getLong("id");
        String ruleJson = indicator.getString("ruleexpjson_tag");
        prepareFormulaData(ruleJson);
        prepareFactorData();
    }

    /**
     * 计算指标的实际值，该方法也是对外的方法，可以重写
     * 考核的类型&考核对象的id
     *
     * @param assessObjId 考核对象id
     * @return 实际值
     */
    public BigDecimal computeIndicatorActualValue(String assessType, Long assessObjId) {
        // Created lazily because setCompedFactors may have replaced the cache, including with
        // null.
        if (compedFactors == null) {
            compedFactors = new HashMap<>();
        }
        Map<String, Object> thisCompedFactors = compedFactors.computeIfAbsent(assessObjId, key -> new HashMap<>());
        //存储因子值
        Map<String, Object> paramCtx = new HashMap<>(16);
        for (String var : vars) {
            // 如果替换过，则取出来做替换
            Object compedFactorValue = thisCompedFactors.get(var);
            // Only a missing or null entry counts as not cached, so a cached null is recomputed.
            if (compedFactorValue == null) {
                // Any failure here, including a bad factor type from getFactorComputeEngine or a
                // null value, is rethrown as one KDException that carries the factor number and
                // the original message.
                try {
                    IFactorComputeEngine factorCompute = getFactorComputeEngine(var);
                    long factorId = factorsData.get(var).getLong("id");
                    Object factorValue = factorCompute.computeFactorValue(mainOrgId, factorId,
                            assessType, assessObjId, startDate, endDate);
                    checkParamIsNull(var, factorValue);
                    // 同时只计算一个的存储
                    thisCompedFactors.put(var, factorValue);
                    paramCtx.put(var, factorValue);
                } catch (Exception e) {
                    ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算因子%1s计算错误：%2s", "CompIndicatorActualCompute_6", "ssc-task-business", new Object[0]),
                            factorsData.get(var).getString("number"), e.getMessage()));
                    throw new KDException(code);
                }
            } else {
                paramCtx.put(var, compedFactorValue);
            }
        }
        // 执行表达式计算
        return runFormula(paramCtx, assessType, assessObjId);

    }

    /**
     * 批量计算指标的实际值，该方法也是对外的方法，可以重写
     * 考核的类型&考核对象的id
     *
     * @param assessObjIds 一组考核对象id
     * @return key value(考核对象id，实际值)
     */
    public Map<Long, BigDecimal> batchComputeIndicatorActualValue(String assessType, Set<Long> assessObjIds) {
        if (compedFactors == null) {
            compedFactors = new HashMap<>();
        }
        Map<Long, BigDecimal> result = new HashMap<>(16);
        for (Long assessObj : assessObjIds) {
            Map<String, Object> thisCompedFactors = compedFactors.computeIfAbsent(assessObj, key -> new HashMap<>());
            //存储因子值
            Map<String, Object> paramCtx = new HashMap<>(16);
            for (String var : vars) {
                // 如果替换过，则取出来做替换
                Object compedFactorValue = thisCompedFactors.get(var);
                if (compedFactorValue == null) {
                    // Unlike the single-object path, a bad factor type thrown here is outside the
                    // try, so it escapes without the factor-error wrapping or logging.
                    IFactorComputeEngine factorCompute = getFactorComputeEngine(var);
                    long factorId = factorsData.get(var).getLong("id");
                    try {
                        // Computes this factor for the whole id set at once and spreads every
                        // returned value into the cache. With ids {1,2,3} and vars {a,b}, object 1
                        // triggers two batch calls, and objects 2 and 3 then read a and b from the
                        // cache: two engine calls instead of six, provided the engine returned
                        // non-null values for those ids.
                        Map<Long, Object> batchFactorValue = factorCompute.batchComputeFactor(mainOrgId, factorId,
                                assessType, assessObjIds, startDate, endDate);
                        Object factorValue = batchFactorValue.get(assessObj);
                        // Only the current object's value is null-checked. Values for other
                        // objects are cached as returned, and a null among them is simply computed
                        // again on that object's turn.
                        checkParamIsNull(var, factorValue);
                        paramCtx.put(var, factorValue);
                        for (Map.Entry<Long, Object> ele : batchFactorValue.entrySet()) {
                            compedFactors.computeIfAbsent(ele.getKey(), key -> new HashMap<>()).put(var, ele.getValue());
                        }
                    } catch (Exception e) {
                        LOGGER.error(LOG_PREFIX + String.format("compute the actual value of %s factor occur error:", factorsData.get(var).getString("number")), e);
                        // Reports the variable name, which equals the factor number because
                        // factorsData is keyed by number.
                        ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算因子%1s计算错误：%2s", "CompIndicatorActualCompute_6", "ssc-task-business", new Object[0]), var, e.getMessage()));
                        throw new KDException(code);
                    }
                } else {
                    paramCtx.put(var, compedFactorValue);
                }
            }
            // Objects are evaluated in the iteration order of the given set. An exception for one
            // object aborts the batch, and nothing is returned for objects already done.
            BigDecimal value = runFormula(paramCtx, assessType, assessObj);
            result.put(assessObj, value);
        }
        return result;
    }

    /**
     * 待解析的表达式，将其解析得到变量即因子编码
     *
     * @param ruleExpJson 解析表达式json
     */
    private void prepareFormulaData(String ruleExpJson) {
        if (ruleExpJson == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE, ResManager.loadKDString("该计算类型绩效指标不存在计算公式。", "CompIndicatorActualCompute_1", "ssc-task-business", new Object[0]));
            throw new KDException(code);
        }
        // The expression text and its variable set both come from the deserialized CRFormula.
        // Variables are taken to be factor numbers.
        CRFormula crFormula = SerializationUtils.fromJsonString(ruleExpJson, CRFormula.class);
        this.formulaExpression = crFormula.getExpression();
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        this.vars = bosExpression.getVars();
    }

    /**
     * 准备因子数据，数据库中查询计算因子
     */
    private void prepareFactorData() {
        QFilter numberFilter = new QFilter("number", "in", this.vars);
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        // The platform base-data filter limits results to factors that mainOrgId is allowed to
        // use.
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_calculationfactor", this.mainOrgId);
        String selectFields = "id,number,datasource";
        DynamicObjectCollection factors = QueryServiceHelper.query("ssc_calculationfactor", selectFields, new QFilter[]{numberFilter, useOrgFilter});
        if (factors == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算指标公式中的计算因子%s不存在或当前组织没有使用权。", "CompIndicatorActualCompute_2", "ssc-task-business", new Object[0]), this.vars));
            throw new KDException(code);
        }
        // If several rows share a number, the merge function keeps the first one met.
        Map<String, DynamicObject> factorsMap = factors.stream().collect(Collectors.toMap(f -> f.getString("number"), f -> f, (f1, f2) -> f1));
        // Names every variable without a usable factor, so a typo in the formula and a missing org
        // permission give the same message.
        if (!factorsMap.keySet().containsAll(vars)) {
            Set<String> missingVars = vars.stream().filter(v -> !factorsMap.containsKey(v)).collect(Collectors.toSet());
            ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算指标公式中的计算因子%s不存在或当前组织没有使用权。", "CompIndicatorActualCompute_2", "ssc-task-business", new Object[0]), missingVars));
            throw new KDException(code);
        }
        this.factorsData = factorsMap;
    }

    /**
     * Returns null when no indicator row matches the id.
     */
    private String queryIndicatorRuleJson(Long indicatorId) {
        QFilter idFilter = new QFilter("id", "=", indicatorId);
        DynamicObject dyn = QueryServiceHelper.queryOne("ssc_achievetarget", "ruleexpjson_tag", idFilter.toArray());
        return dyn == null ? null : dyn.getString("ruleexpjson_tag");
    }

    private IFactorComputeEngine getFactorComputeEngine(String factorNumber) {
        DynamicObject factor = factorsData.get(factorNumber);
        // Maps the datasource value to a factor type. An unrecognised value gives null and is
        // reported as a type error for that factor.
        FactorTypeEnum type = FactorTypeEnum.getFactorTypeByValue(factor.getString("datasource"));
        if (type == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算指标公式中的计算因子%s类型错误。", "CompIndicatorActualCompute_3", "ssc-task-business", new Object[0]), factor.getString("number")));
            throw new KDException(code);
        }
        return FactorComputeFactory.getFactorComputeInstance(type);
    }

    private BigDecimal runFormula(Map<String, Object> paramCtx, String assessType, Long assessObj) {
        // The full variable map is logged at info level on every evaluation.
        LOGGER.info(LOG_PREFIX + "paramCtx is :" + paramCtx);
        try {
            // 执行表达式计算
            Object actualValue = FormulaEngine.runFormula(formulaExpression, paramCtx);
            // A null formula result gives a null actual value rather than an error.
            return getBigDecimal(actualValue);
        } catch (RunFormulaException e) {
            LOGGER.error(LOG_PREFIX + String.format("compute the actual value of %s indicator occur error." +
                    "assObjId:%s,errorInfo:", indicatorId, assessObj), e);
            ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算指标实际值失败：%s", "CompIndicatorActualCompute_4", "ssc-task-business", new Object[0]), e.getMessage()));
            throw new KDException(code);
        }
    }

    /**
     * Builds a label of the localized type word plus the object's name. Type "2" looks up bos_user
     * and "1" looks up task_usergroup, and any other type gives an empty string.
     */
    private String buildAssessObjInfo(String assessType, Long AssessObj) {
        String info = "";
        // If the lookup finds no row, only the type word is returned.
        if ("2".equals(assessType)) {
            info = ResManager.loadKDString("人员", "CompIndicatorActualCompute_7", "ssc-task-business", new Object[0]);
            QFilter idFilter = new QFilter("id", "=", AssessObj);
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", idFilter.toArray());
            if (user != null) {
                info += user.getString("name");
            }
        } else if ("1".equals(assessType)) {
            info = ResManager.loadKDString("用户组", "CompIndicatorActualCompute_8", "ssc-task-business", new Object[0]);
            QFilter idFilter = new QFilter("id", "=", AssessObj);
            DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "name", idFilter.toArray());
            if (group != null) {
                info += group.getString("name");
            }
        }
        return info;
    }

    /**
     * Called right after a factor is computed, so no null factor value reaches the formula or the
     * cache.
     */
    private void checkParamIsNull(String factorNumber, Object factorValue) {
        if (factorValue == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算因子%s的值返回为空，请检查计算因子的配置或实现逻辑。", "CompIndicatorActualCompute_9", "ssc-task-business", new Object[0]), factorNumber));
            throw new KDException(code);
        }
    }

    /**
     * Converts plain Number values through toString, so a Double 0.1 becomes BigDecimal 0.1
     * instead of its exact binary expansion. BigInteger gets its own constructor so no digits are
     * lost, and a non-numeric String throws NumberFormatException.
     */
    private BigDecimal getBigDecimal(Object value) {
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
                LOGGER.info(LOG_PREFIX + "Not possible to coerce [" + value + "] from class " + value.getClass() + " into a BigDecimal.");
                ErrorCode code = new ErrorCode(ERROR_CODE, String.format(ResManager.loadKDString("计算指标的实际值计算结果%s转化为数字形式失败。", "CompIndicatorActualCompute_5", "ssc-task-business", new Object[0]), value));
                throw new KDException(code);
            }
        }
        return ret;
    }

    /**
     * Returns the live per-object cache, keyed by assessment object id and then by factor number,
     * or null if nothing has been computed or set yet.
     */
    public Map<Long, Map<String, Object>> getCompedFactors() {
        return compedFactors;
    }

    /**
     * Replaces the cache wholesale. Values already in it are used as factor values without being
     * checked for null, and a null argument makes the next compute call start a fresh cache.
     */
    public void setCompedFactors(Map<Long, Map<String, Object>> compedFactor) {
        this.compedFactors = compedFactor;
    }
}
