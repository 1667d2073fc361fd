/*
 * Saves a TaskLogRecordDTO and reports success as a boolean.
 */
package kd.ssc.task.face;

import kd.ssc.task.dto.TaskLogRecordDTO;

public interface TaskLogFacade {

    /**
     * 记录最终提交结果
     */
    public boolean saveTaskLogRecord(TaskLogRecordDTO dto);

}
