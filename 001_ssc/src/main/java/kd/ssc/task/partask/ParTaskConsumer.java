package kd.ssc.task.partask;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.ssc.task.partask.util.CreateNewPartask;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * Consumes the multi-level task queue: each message creates the task of one flow node. A message
 * that was already handled (error code -2) is acknowledged; any other failure is recorded as a
 * service exception and the message is discarded, so it is not redelivered forever.
 */
public class ParTaskConsumer implements MessageConsumer {

    /**
     * Queue the multi-level task messages are published to (region "ssc").
     */
    public static final String QUEUE = "kd.ssc.task.ssc_partask_queue";

    private static final Log log = LogFactory.getLog(ParTaskConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        ParTaskMessage parTaskMessage = null;
        try {
            parTaskMessage = toMessage(message);
            long taskId = CreateNewPartask.createNewTask(parTaskMessage);
            log.info("ParTaskConsumer: created task " + taskId + " for " + parTaskMessage);
            acker.ack(messageId);
        } catch (KDException e) {
            if (e.getErrorCode() != null && "-2".equals(e.getErrorCode().getCode())) {
                acker.ack(messageId);
                return;
            }
            fail(parTaskMessage, message, messageId, acker, e);
        } catch (Exception e) {
            fail(parTaskMessage, message, messageId, acker, e);
        }
    }

    private static ParTaskMessage toMessage(Object message) {
        if (message instanceof ParTaskMessage) {
            return (ParTaskMessage) message;
        }
        String json = message instanceof String ? (String) message : JSON.toJSONString(message);
        return JSON.parseObject(json, ParTaskMessage.class);
    }

    private static void fail(ParTaskMessage parTaskMessage, Object message, String messageId, MessageAcker acker,
                             Exception e) {
        log.error("ParTaskConsumer: creating the multi-level task failed, message " + message, e);
        RecordExceptionUtil.saveRecordExcept("ssc-task", ParTaskConsumer.class.getName() + ".onMessage", null,
                String.valueOf(parTaskMessage == null ? message : parTaskMessage) + ": " + e.getMessage(),
                kd.ssc.exception.ExceptionUtil.getStackTrace(e));
        acker.discard(messageId);
    }
}
