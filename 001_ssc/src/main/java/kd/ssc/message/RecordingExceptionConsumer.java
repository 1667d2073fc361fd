/*
 * Consumes queued error reports. Each message is logged, parsed as a JSON object, and its
 * errorMsg, errorStack, type and method fields are copied into a TaskLogRecordDTO that
 * TaskLogFacadeImpl saves. A null or empty message is acknowledged without saving anything.
 */
package kd.ssc.message;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.StringUtils;
import kd.ssc.task.dto.TaskLogRecordDTO;
import kd.ssc.task.face.TaskLogFacade;
import kd.ssc.task.ierp.TaskLogFacadeImpl;

public class RecordingExceptionConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(RecordingExceptionConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        log.error("异常信息记录 " + message + ", " + messageId + ", " + resend);
        if (null != message && !StringUtils.isEmpty(message.toString())) {
            JSONObject jsonObject = JSONObject.parseObject(message.toString());
            TaskLogRecordDTO taskLogRecordDTO = new TaskLogRecordDTO();
            TaskLogFacade taskLogFacade = new TaskLogFacadeImpl();
            taskLogRecordDTO.setErrorMsg(jsonObject.getString("errorMsg"));
            taskLogRecordDTO.setErrorStack(jsonObject.getString("errorStack"));
            taskLogRecordDTO.setType(jsonObject.getString("type"));
            taskLogRecordDTO.setMethod(jsonObject.getString("method"));
            // The ack comes only after the save returns, so a parse or save exception leaves the
            // message unacknowledged.
            taskLogFacade.saveTaskLogRecord(taskLogRecordDTO);
            acker.ack(messageId);
        } else {
            log.error("message 为null,不用记录");
            acker.ack(messageId);
        }
    }
}
