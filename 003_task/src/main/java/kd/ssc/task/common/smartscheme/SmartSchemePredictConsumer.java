/*
 * Consumes smart-scheme prediction messages from the queue. Each message is turned into
 * SmartSchemePredictMessage and passed to SmartQualityCheckPredict.predict. The returned level and
 * prediction are written to predictlevel and predictvalue of the listed task_taskhistory rows;
 * SmartQualitySchemeCheck later samples in predictvalue order. A prediction failure is saved as a
 * task_mq_faile record, and the message is acknowledged either way.
 */
package kd.ssc.task.common.smartscheme;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.ExceptionUtil;

public class SmartSchemePredictConsumer implements MessageConsumer {

    private final static Log log = LogFactory.getLog(SmartSchemePredictConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker) {
        log.info("成功进入任务风险预测消费者实现类:" + this.getClass().getName() + "，mq传入参数: " + SerializationUtils.toJsonString(message) + ", " + messageId);

        // A null message, or one whose string form is blank, is acknowledged at once and skipped.
        if(message == null || StringUtils.isBlank(message + "")){
            log.error("消息队列中 message 为空（或为null）,不用消费");
            messageAcker.ack(messageId);
            return;
        }

        // Converting to JSON and back turns whatever object arrived into the typed message. This
        // step sits outside the try block, so a conversion failure is not recorded in
        // task_mq_faile and leaves the method before the ack.
        SmartSchemePredictMessage smartSchemePredictMessage = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(message), SmartSchemePredictMessage.class);

        try {
            predict(smartSchemePredictMessage);
            log.info("信息成功消费:" + this.getClass().getName() + "，mq传入参数: " + SerializationUtils.toJsonString(message) + ", " + messageId);
        } catch (Exception e) {
            log.error("消息消费失败", e);
            createMqErr(message, e, "kd.ssc.task.common.smartscheme.SmartQualityCheckPredict.predict:消息消费失败");
        }

        // Reached after both success and a recorded failure.
        messageAcker.ack(messageId);
    }

    /**
     * Saves one failure record holding the queue name, the given text, the stack trace, the
     * current time and the JSON form of the message.
     */
    private void createMqErr(Object message, Exception e, String mqexceptionmsg) {

        DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
        mqErrDyObj.set("mqregion", "ssc");
        mqErrDyObj.set("mqqueue", "kd.ssc.task.ssc_smartscheme_queue");
        mqErrDyObj.set("mqexceptionmsg", mqexceptionmsg);
        mqErrDyObj.set("mqexceptionstack_tag", ExceptionUtil.getStackTrace(e));
        mqErrDyObj.set("mqexceptionhptime", new Date());
        mqErrDyObj.set("mqparam_tag", SerializationUtils.toJsonString(message));
        SaveServiceHelper.save(new DynamicObject[]{mqErrDyObj});
    }

    /**
     * 智能方案预测
     *
     * @param smartSchemePredictMessage
     */
    private void predict(SmartSchemePredictMessage smartSchemePredictMessage) throws Exception{
        // Nothing is written unless the response is non-null, its err field equals "ok" and its
        // result is non-blank.
        try{
            String result = SmartQualityCheckPredict.predict(smartSchemePredictMessage.getTaskIds(), smartSchemePredictMessage.getBillTypeNumbers().toArray(new String[0]));
            if (result != null) {
                log.info("任务风险预测结果"+result);
                JSONObject resultJson = JSONObject.parseObject(result);
                if(resultJson.get("err").equals("ok")){
                    String predictResult = resultJson.getString("result");
                    if(StringUtils.isNotBlank(predictResult)){
                        //获取result数组的第一个元素
                        JSONObject resultObject = (JSONObject)resultJson.getJSONArray("result").get(0);
                        QFilter filter = new QFilter("id","in",smartSchemePredictMessage.getTaskIds());
                        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_taskhistory", "id,sourcetaskid,predictlevel,predictvalue", new QFilter[]{filter});
                        for(DynamicObject dyo: tasks){
                            dyo.set("predictlevel", resultObject.get("level"));
                            dyo.set("predictvalue", new BigDecimal(resultObject.get("prediction") + ""));
                        }
                        if(tasks.length>0){
                            SaveServiceHelper.save(tasks);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Logged and rethrown so that onMessage records the failure in task_mq_faile.
            log.info("任务风险预测异常" + e.getMessage());
            throw e;
        }
    }
}
