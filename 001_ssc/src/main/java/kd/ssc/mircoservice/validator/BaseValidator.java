/*
 * Shared checks for microservice input: a blank-string guard that throws FISSCBizException with
 * PARAMS_IS_NULL_OR_BLANK, and null-or-zero tests for Long ids.
 */
package kd.ssc.mircoservice.validator;

import kd.bos.dataentity.utils.StringUtils;
import kd.ssc.mircoservice.exception.FISSCBizException;
import kd.ssc.mircoservice.result.FISSCErrorCode;

/*******************************************************************************************
 * @apiNote : 校验类基类
 *******************************************************************************************/
public class BaseValidator {

    public static void validateNotNullOrBlank(final String params) {
        if (StringUtils.isBlank(params)) {
            throw new FISSCBizException(FISSCErrorCode.PARAMS_IS_NULL_OR_BLANK);
        }
    }

    public static boolean isNullOrZero(Long longValue){
        // equals(0L) compares the boxed value, so any Long holding 0 counts as zero whatever
        // instance it is.
        return longValue == null || longValue.equals(0L);
    }

    public static boolean isNotNullOrZero(Long longValue){
        return !isNullOrZero(longValue);
    }
}
