/*
 * Lombok transfer object carrying a task log record into TaskLogFacadeImpl. It has the same twelve
 * fields as RecordExceptionDO, which saveTaskLogRecord copies across one by one.
 */
package kd.ssc.task.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task log record handed to TaskLogFacade.saveTaskLogRecord.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskLogRecordDTO {

    private String appId;
    private String method;
    private String errorMsg;
    private String errorStack;
    private String type;
    private String voucher;
    private String voucherId;
    private Map<String, Object> param;
    private Integer respCode;
    private Long duration;
    private String ip;
    private Boolean retry;
}
