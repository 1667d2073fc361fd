/*
 * Picks the compensation handler for an exception by resolving its exception code to an
 * ExceptionTypeEnum. Workflow task and task creation method errors share the workflow task
 * handler, rule task errors get the rule handler, and workflow status sync errors get the sync
 * handler. The handler receives the same DTO, so callers run compensation through the returned
 * object.
 */
package kd.ssc.exception.factory;

import kd.ssc.exception.compensate.CompensateHandler;
import kd.ssc.exception.compensate.RuleTaskCompensateHandler;
import kd.ssc.exception.compensate.WfSynCompensateHandler;
import kd.ssc.exception.compensate.WfTaskCompensateHandler;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.ExceptionTypeEnum;

public class CompensateCreateFactory {

    public static CompensateHandler getCompensateInstance(ExceptionDTO dto) {
        CompensateHandler compensateHandler = null;
        // Guards both the DTO and its code, so the lookup below never sees null.
        if (dto == null || dto.getExceptionCode() == null) {
            return null;
        }
        if (ExceptionTypeEnum.getExceptionTypeByCode(dto.getExceptionCode()) == ExceptionTypeEnum.EXCEPTION_TYPE_TASK_WF) {
            compensateHandler = new WfTaskCompensateHandler(dto);
        } else if (ExceptionTypeEnum.getExceptionTypeByCode(dto.getExceptionCode()) == ExceptionTypeEnum.EXCEPTION_TYPE_TASK_RULE) {
            compensateHandler = new RuleTaskCompensateHandler(dto);
        } else if (ExceptionTypeEnum.getExceptionTypeByCode(dto.getExceptionCode()) == ExceptionTypeEnum.EXCEPTION_TYPE_WF_SYN_STAS) {
            compensateHandler = new WfSynCompensateHandler(dto);
        } else if (ExceptionTypeEnum.getExceptionTypeByCode(dto.getExceptionCode()) == ExceptionTypeEnum.EXCEPTION_TYPE_TASK_CREATEMETHOD) {

            compensateHandler = new WfTaskCompensateHandler(dto);

        }
        // Null when the code maps to none of the four types, which callers must check before use.
        return compensateHandler;
    }

}
