/*
 * Builds ExceptionDTO objects from raw bill fields or from a stored ExceptionDO. A DTO is created
 * only when bill id, bill type and exception code are all non-blank and the code resolves to a
 * known exception type. Otherwise null is returned.
 */
package kd.ssc.exception.factory;

import kd.bos.dataentity.utils.StringUtils;
import kd.ssc.exception.domain.ExceptionDO;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.ExceptionTypeEnum;

public class DtoCreateFactory {

    public static ExceptionDTO getDtoInstance(String billId, String billType, String exceptionCode) {
        ExceptionDTO dto = null;
        if (isLegal(billId, billType, exceptionCode)) {
            ExceptionTypeEnum exceptionTypeEnum = ExceptionTypeEnum.getExceptionTypeByCode(exceptionCode);
            if (exceptionTypeEnum != null) {
                // The switch has only a default branch, so every recognised type currently yields
                // a plain ExceptionDTO, while an unrecognised code leaves dto null.
                switch (exceptionTypeEnum) {
                    default:
                        dto = new ExceptionDTO(billId, billType, exceptionCode);
                        break;
                }
            }

        }
        return dto;
    }

    public static ExceptionDTO transFromDo2Dto(ExceptionDO exceptionDo) {
        ExceptionDTO dto = null;
        if (exceptionDo != null) {
            String billId = exceptionDo.getBillId();
            String billType = exceptionDo.getBillType();
            // The record's exception type field is what serves as the exception code here.
            String exceptionCode = exceptionDo.getExceptionType();
            dto = getDtoInstance(billId, billType, exceptionCode);
            if (dto != null) {

                // Copies the remaining persisted fields only after the key fields have passed
                // validation.
                dto.transformFromDo(exceptionDo);
            }
        }
        return dto;
    }

    /**
     * All three values must be non-blank; an empty or whitespace-only value fails.
     */
    private static boolean isLegal(String billId, String billType, String exceptionCode) {
        if (StringUtils.isNotBlank(billId) && StringUtils.isNotBlank(billType) && StringUtils.isNotBlank(exceptionCode)) {
            return true;
        }
        return false;
    }

}
