/*
 * Converts a TaskLogRecordDTO into a RecordExceptionDO and stores it through RecordExceptionUtil.
 */
package kd.ssc.task.ierp;

import kd.ssc.task.domain.RecordExceptionDO;
import kd.ssc.task.dto.TaskLogRecordDTO;
import kd.ssc.task.face.TaskLogFacade;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * Stores a task log record as a service exception record (task_recordexcept).
 */
public class TaskLogFacadeImpl implements TaskLogFacade {

    @Override
    public boolean saveTaskLogRecord(TaskLogRecordDTO dto) {
        // A null record is refused with false before anything is built or saved.
        if (dto == null) {
            return false;
        }
        // Copies all twelve fields by name, so a field added to one class must be added to the
        // other and here.
        RecordExceptionDO record = RecordExceptionDO.builder().appId(dto.getAppId()).method(dto.getMethod())
                .errorMsg(dto.getErrorMsg()).errorStack(dto.getErrorStack()).type(dto.getType())
                .voucher(dto.getVoucher()).voucherId(dto.getVoucherId()).param(dto.getParam())
                .respCode(dto.getRespCode()).duration(dto.getDuration()).ip(dto.getIp()).retry(dto.getRetry())
                .build();
        // The result is whatever saveRecordExcept reports.
        return RecordExceptionUtil.saveRecordExcept(record);
    }
}
