/*
 * Defines the error codes raised when an assessment fails, split by whether the scheme, an
 * indicator or a factor is at fault and, for indicators and factors, whether the data or the
 * computation failed; every code starts with "fi.ssc.".
 */
package kd.ssc.constant.achieve;

public class ExceptionErrorCodeConstant {

    /**
     * 方案数据异常
     */
    public static final String SCHEME_DATA_ERROR = "fi.ssc.schemeDataError";

    /**
     * 指标实际的得分计算异常
     */
    public static final String INDICATOR_ACTUAL_COMPUTE_ERROR = "fi.ssc.computeIndicatorActualError";

    /**
     * 指标的数据异常
     */
    public static final String INDICATOR_DATA_ERROR = "fi.ssc.indicatorDataError";


    /**
     * 因子数据异常
     */
    public static final String FACTOR_DATA_ERROR = "fi.ssc.factorDataError";

    /**
     * 因子计算异常
     */
    public static final String FACTOR_COMPUTE_ERROR = "fi.ssc.factorComputeError";

}
