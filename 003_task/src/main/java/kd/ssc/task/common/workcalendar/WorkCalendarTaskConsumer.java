/*
 * Consumes work-calendar sync messages: each message is logged, turned into a
 * WorkCalendarTaskMessage by a JSON round trip and passed to
 * WorkCalendarTaskUtil.saveUserDailyWorkPeriod. Every path ends by acknowledging the message, so
 * failures are not retried here. Instead they are written as task_mq_faile records through
 * createMqErr, and a failed conversion is also stored through RecordExceptionUtil.
 */
package kd.ssc.task.common.workcalendar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * desc: mq消息消费者
 * 消息消费后将数据保存至工作日历, 消费失败时记录mq异常单据
 **/
public class WorkCalendarTaskConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(WorkCalendarTaskConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker) {
        log.info("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u6210\u529f\u8fdb\u5165\u6d88\u8d39\u8005:" + this.getClass().getName() + "\uff0cmq\u4f20\u5165\u53c2\u6570: "
                + SerializationUtils.toJsonString(message)+", "+ messageId);
        // The check tests the string form of the message; a blank one is acknowledged and dropped
        // without any error record.
        if (StringUtils.isBlank(message+"")) {
            log.error("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u6d88\u606f\u961f\u5217\u4e2d message \u4e3a\u7a7a\uff08\u6216\u4e3anull\uff09,\u4e0d\u7528\u6d88\u8d39");
            messageAcker.ack(messageId);
            return;
        }
        WorkCalendarTaskMessage workCalendarTaskMessage;
        try {
            log.info("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u53c2\u6570\u7c7b\u578b\u8f6c\u6362");
            // Serialising to JSON and parsing it back turns whatever object the broker delivered
            // into the message class; a failure here means the payload does not fit that class.
            workCalendarTaskMessage = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(message),
                    WorkCalendarTaskMessage.class);
        } catch (Exception e) {
            log.error("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u6d88\u606f\u961f\u5217\u4e2d message \u7c7b\u578b\u4e0d\u5339\u914d " + WorkCalendarTaskMessage.class.getName());
            createMqErr(message, e, "\u6d88\u606f\u961f\u5217\u4e2d message \u7c7b\u578b\u4e0d\u5339\u914d" + WorkCalendarTaskMessage.class.getName()
                    + ":\u6d88\u606f\u6d88\u8d39\u5931\u8d25");
            Map<String, Object> param = new HashMap<>(1);
            param.put("param", SerializationUtils.toJsonString(message));
            RecordExceptionUtil.saveRecordExcept("ssc", "kd.ssc.task.common.workcalendar.WorkCalendarTaskConsumer.onMessage",
                    param,"\u6d88\u606f\u961f\u5217\u4e2dmessage \u7c7b\u578b\u4e0d\u5339\u914d",  ExceptionUtil.getStackTrace(e));
            // Acknowledged after recording, so a payload that cannot be converted is not delivered
            // again.
            messageAcker.ack(messageId);
            return;
        }
        // 入库工作日历
        try {
            log.info("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u6570\u636e\u540c\u6b65\u4e3b\u6d41\u7a0b");
            WorkCalendarTaskUtil.saveUserDailyWorkPeriod(workCalendarTaskMessage);
            log.info("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u6210\u529f\u6d88\u8d39:" + this.getClass().getName() + "\uff0cmq\u4f20\u5165\u53c2\u6570: "
                    + SerializationUtils.toJsonString(workCalendarTaskMessage) + ", "+ messageId);
        } catch (Exception e) {
            log.error("\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u540c\u6b65\uff1a\u6d88\u606f\u6d88\u8d39\u5931\u8d25", e);
            // A save failure is only recorded; execution falls through to the acknowledgement
            // below.
            createMqErr(message, e,
                    "kd.ssc.task.common.workcalendar.WorkCalendarTaskUtil.saveUserDailyWorkPeriod:\u6d88\u606f\u6d88\u8d39\u5931\u8d25");
        }
        // Reached after both a successful save and a failed one.
        messageAcker.ack(messageId);
    }

    /**
     * Builds and saves one task_mq_faile record with the error text, stack trace, current time and
     * the message as JSON; the queue name it stores is the same one that sendMq in
     * WorkCalendarServiceHelper publishes to.
     */
    private void createMqErr(Object message, Exception e, String mqexceptionmsg) {
        // mq异常单据
        DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
        mqErrDyObj.set("mqregion", "ssc");
        mqErrDyObj.set("mqqueue", "kd.ssc.task.ssc_workcalendar_queue");
        mqErrDyObj.set("mqexceptionmsg", mqexceptionmsg);
        mqErrDyObj.set("mqexceptionstack_tag", ExceptionUtil.getStackTrace(e));
        mqErrDyObj.set("mqexceptionhptime", new Date());
        mqErrDyObj.set("mqparam_tag", SerializationUtils.toJsonString(message));
        SaveServiceHelper.save(new DynamicObject[]{mqErrDyObj});
    }

}
