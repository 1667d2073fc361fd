/*
 * Business exception for rejected microservice input, carrying an ErrorCode and its message
 * arguments; BaseValidator and the Smart validators throw it.
 */
package kd.ssc.mircoservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/*******************************************************************************************
 * @apiNote : 自定义异常类，场景：微服务调用参数校验类报错
 * @classname    : FISSCBizException
 *******************************************************************************************/
public class FISSCBizException extends KDBizException {
    private static final long serialVersionUID = 4163351266206408413L;
    public FISSCBizException(ErrorCode errorCode, Object... args) {
            super(errorCode, args);
        }
    /**
     * Variant that also keeps the underlying exception as the cause, for failures raised while
     * handling input.
     */
    public FISSCBizException(final Throwable cause, final ErrorCode errorCode, final Object... args) {
            super(cause, errorCode, args);
        }
}
