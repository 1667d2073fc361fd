/*
 * Lombok value object for one task_recordexcept row. It is built field by field from a
 * TaskLogRecordDTO by TaskLogFacadeImpl and has the same twelve fields, all boxed so each may be
 * null.
 */
package kd.ssc.task.domain;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One service exception record (task_recordexcept), saved by RecordExceptionUtil.saveRecordExcept.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecordExceptionDO {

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
