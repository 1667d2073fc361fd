/*
 * Persists an exception DTO as a record, but only when its bill id, bill type and exception code
 * are all non-blank.
 */
package kd.ssc.exception.util;

import kd.ssc.exception.domain.ExceptionDO;
import kd.ssc.exception.dto.ExceptionDTO;

/**
 * @Description                  //异常处理工具类
 */
public class ExceptionHandlerUtil {

    public static void handleException(final ExceptionDTO dto) {
        if (ExceptionHelperUtil.isLegalDto(dto)) {
            final ExceptionDO exceptionDo = dto.transform2Do();
            exceptionDo.saveAndUpdate();
        }
    }
}
