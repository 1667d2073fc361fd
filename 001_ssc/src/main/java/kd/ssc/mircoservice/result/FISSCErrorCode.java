/*
 * Error codes for this module are built through create, which prefixes each code with fi.ssc., so
 * PARAMS_IS_NULL_OR_BLANK ends up as fi.ssc.paramsIsNullOrBlank.
 */
package kd.ssc.mircoservice.result;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.fi.bd.mircoservice.result.BaseErrorCode;

/*******************************************************************************************
 * @apiNote : FI_SSC 业务错误码
 *******************************************************************************************/
public class FISSCErrorCode extends BaseErrorCode {
    /**
     * The message text comes from resource key FISSCErrorCode_0 in ssc-task-common and is fetched
     * once, when the class initializes.
     */
    public static final ErrorCode PARAMS_IS_NULL_OR_BLANK = create( "paramsIsNullOrBlank",ResManager.loadKDString("入参为空", "FISSCErrorCode_0", "ssc-task-common"));

    /**
     * 给定code前添加 fi.ssc.
     *
     * @param code
     * @param message
     * @return
     */
    private static ErrorCode create(final String code, final String message) {
        return new ErrorCode("fi.ssc." + code, message);
    }
}
