/*
 * Consumes credit board queue messages that sync sub-type data into stored board entries. For one
 * page of an SSC's board rows, it reads each entry's source bill, takes the configured field's
 * base-data value, and writes its entity name, id and name onto the entry. Blank messages and
 * processing failures are both acknowledged. A failure is first logged and stored in task_mq_faile
 * with the payload and stack trace.
 */
package kd.ssc.task.business.board.credit;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.message.CreditBoardMessage;

/**
 * 共享中心看板——同步子类型实体【biztypename】和biztypeid的数据实现类
 * 即：根据billid 字段，到对应的单据里，找到消息中配置字段的基础资料值，写入到子类型实体【biztypename】和biztypeid
 */
public class CreditBoardDataConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(CreditBoardDataConsumer.class);
    @Override
    public void onMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker) {
        log.info("成功进入共享看板底表数据同步消费者实现类:" + this.getClass().getName() + "，mq传入参数: " + SerializationUtils.toJsonString(message) + ", " + messageId);
        // Also treats an object whose string form is blank as empty; it is acknowledged without
        // processing.
        if (message == null || StringUtils.isBlank(message + "")) {
            log.error("共享看板底表数据同步消息队列中 message 为空（或为null）,不用消费");
            messageAcker.ack(messageId);
            return;
        }
        try {
            consumer(message);
            log.info("共享看板底表数据同步信息成功消费:" + this.getClass().getName() + "，mq传入参数: " + SerializationUtils.toJsonString(message) + ", " + messageId);
        } catch (Exception e) {
            log.error("共享看板底表数据同步消息消费失败", e);
            // A failed message is recorded and then acknowledged below.
            createMqErr(message, e, "kd.ssc.task.formplugin.creditboard.CreditBoardConfigPlugin.updateCreditBoardBaseDataMQ:message consume failed");
        }
        messageAcker.ack(messageId);
    }

    private void consumer(Object message) {
        // A JSON round trip converts the generic payload into CreditBoardMessage.
        CreditBoardMessage messageParam = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(message), CreditBoardMessage.class);
        String billTypeNumber = messageParam.getBillTypeNumber();
        messageParam.getFieldName();
        String fieldNumber = messageParam.getFieldNumber();
        Object fieldEntityNumber = messageParam.getFieldEntityNumber();

        // 条件sscid=配置的sscid,且 字段【外部系统ERP】=固定值,且【来源单据】=别的单据,且【单据ID】>0,这个才能支持对别的单据的带出
        QFilter qFilter = new QFilter("sscid", "=", messageParam.getSscId());
        qFilter.and(new QFilter("entry.bizbill","=",billTypeNumber)); // 子类型表的来源单据
        qFilter.and(new QFilter("entry.billid",">",0));// 子分录里单据ID>0
        qFilter.and(new QFilter("entry.bizsys","=",427215148743160832L));// 子分录里字段【外部系统ERP】=固定值

        // Only one page of matching board rows is handled per message, chosen by pageIndex and
        // pageSize with entries ordered by id.
        DynamicObject[] boardDatas = BusinessDataServiceHelper.load("ssc_creditboarddata"
                ,"id,entry.id,entry.biztypeentity,entry.biztypename,entry.billid,entry.bizbill,entry.biztypeid",
                new QFilter[]{qFilter},"entry.id asc", messageParam.getPageIndex(),messageParam.getPageSize());
        if (boardDatas == null || boardDatas.length == 0) {
            return;
        }
        // Bill ids from every entry of the loaded rows are collected, with duplicates collapsed,
        // for one bill query.
        Set<Object> billIds = new HashSet<>(16);
        Arrays.stream(boardDatas).forEach(boardData -> {
            boardData.getDynamicObjectCollection("entry").forEach(
                    entryData -> {
                        billIds.add(entryData.get("billid"));
                    }
            );
        });

        // The configured bill type number is used as the entity to load, with only id and the
        // configured field.
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                billTypeNumber+"","id,"+fieldNumber,new QFilter[]{new QFilter("id","in",billIds)});

        Map<Object, Object> billIdMap = new HashMap<>(16);
        // A dotted field such as "entryentity.material" names an entry collection and a field in
        // it; only the first row of that collection is used, and bills with an empty collection
        // get no map value.
        if (fieldNumber.contains(".")) {
            String entryEntity = fieldNumber.split("\\.")[0];
            String entryEntityFiled = fieldNumber.split("\\.")[1];
            for (DynamicObject bill : Arrays.asList(bills)) {
                DynamicObjectCollection collection = bill.getDynamicObjectCollection(entryEntity);
                if (collection != null && collection.size() > 0) {
                    billIdMap.put(bill.get("id"), collection.get(0).get(entryEntityFiled));
                }
            }
        } else {
            for (DynamicObject bill : bills) {
                billIdMap.put(bill.get("id"), bill.get(fieldNumber));
            }
        }

        // With no base-data entity configured, each entry's biztypeentity is cleared and saved,
        // while biztypeid and biztypename keep their old values.
        if (fieldEntityNumber == null || StringUtils.isEmpty(fieldEntityNumber + "")) {
            // 未配置基础资料实体，子类型实体都置为空
            for (DynamicObject boardData : Arrays.asList(boardDatas)){
                DynamicObjectCollection boardEntryData = boardData.getDynamicObjectCollection("entry");
                for (DynamicObject data : boardEntryData) {
                    data.set("biztypeentity","");
                }
            }
            SaveServiceHelper.save(boardDatas);
            return;
        }

        // 把数据写入到子类型实体
        for (DynamicObject boardData : Arrays.asList(boardDatas)) {
            DynamicObjectCollection boardEntryData = boardData.getDynamicObjectCollection("entry");
            for (DynamicObject data : boardEntryData) {
                data.set("biztypeentity", fieldEntityNumber);
                Object object = billIdMap.get(data.get("billid"));
                // Entries whose bill was not loaded or whose field is empty keep their previous
                // biztypeid and biztypename; a found value is cast to DynamicObject.
                if (object != null) {
                    DynamicObject field = (DynamicObject)object;
                    data.set("biztypeid", field.get("id"));
                    // The base data may lack a name property; the id is already written and the
                    // entry is still saved.
                    try {
                        data.set("biztypename", field.get("name"));
                    } catch (Exception e) {
                        log.info(billTypeNumber + "(" + data.get("billid") + "),该单据的引用的基础资料属性" + fieldEntityNumber + "(" + field.get("id") + "),未引用name字段");
                    }
                }
            }
        }
        SaveServiceHelper.save(boardDatas);
    }

    /**
     * Builds one failure record holding the fixed region and queue name, the given message, the
     * stack text, the current time and the JSON payload.
     */
    private void createMqErr(Object message, Exception e, String mqexceptionmsg){
        DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
        mqErrDyObj.set("mqregion", "ssc");
        mqErrDyObj.set("mqqueue", "kd.ssc.task.ssc_creditboard_queue");
        mqErrDyObj.set("mqexceptionmsg", mqexceptionmsg);
        String stackTrace = getStackTrace(e);
        mqErrDyObj.set("mqexceptionstack_tag", stackTrace);
        mqErrDyObj.set("mqexceptionhptime", new Date());
        mqErrDyObj.set("mqparam_tag", SerializationUtils.toJsonString(message));
        SaveServiceHelper.save(new DynamicObject[] { mqErrDyObj });
    }

    public String getStackTrace(Throwable throwable)
    {
        // The text is "Exception:", then the message, then each stack frame on its own
        // tab-indented line; a null throwable yields just "Exception:".
        StringBuilder stringBuilder = new StringBuilder("Exception:");
        if (throwable != null){
            stringBuilder.append(throwable.getMessage()).append('\n');
            StackTraceElement[] elements = throwable.getStackTrace();
            for (StackTraceElement e : elements){
                stringBuilder.append('\t').append(e).append('\n');
            }
        }
        return stringBuilder.toString();
    }

}
