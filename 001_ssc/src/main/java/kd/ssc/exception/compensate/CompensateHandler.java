/*
 * Base compensation handler holding the ExceptionDTO to retry. By default it writes an empty
 * CompensateFieldDTO through updateTableData and reports success; subclasses override
 * exceptionCompensate with real retries.
 */
package kd.ssc.exception.compensate;

import kd.ssc.exception.dto.CompensateFieldDTO;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.util.ExceptionHelperUtil;

public class CompensateHandler {

    protected ExceptionDTO dto;

    public CompensateHandler(ExceptionDTO dto) {
        this.dto = dto;
    }

    public boolean exceptionCompensate() {
        CompensateFieldDTO cDto = new CompensateFieldDTO();
        // The empty field DTO means no compensation values are set.
        ExceptionHelperUtil.updateTableData(dto, cDto);
        return true;
    }

    public ExceptionDTO getDto() {
        return dto;
    }

    public void setDto(ExceptionDTO dto) {
        this.dto = dto;
    }
}
