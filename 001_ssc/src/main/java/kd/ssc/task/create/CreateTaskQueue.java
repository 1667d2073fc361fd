/*
 * Consumes image-sync messages, each a map of billTypeKey, operationKey and successPkIds, and asks
 * the task service to execute that operation on those bill IDs. onMessage tries up to five times
 * with a five-second pause between attempts and acknowledges the message on the first success.
 * After the last failure it stores a task_mq_faile row for each bill ID whose message text is not
 * already stored, then acknowledges the message anyway. getBillNumber and getBillNumberByDf supply
 * the bill number used in the stored message.
 */
package kd.ssc.task.create;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.exception.ExceptionUtil;

/**
 * 
 * 消费影像同步消息，调用任务服务执行操作；失败时重试，重试用尽后记录异常消息
 * 
 */
public class CreateTaskQueue implements MessageConsumer {
	
    private static final Log log = LogFactory.getLog(CreateTaskQueue.class);
    /**
     * The attempt limit for onMessage; with 5000 ms between attempts, a message that always fails
     * spends four pauses, or 20 seconds, sleeping.
     */
    private static final int rpTimes = 5;
    
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
    	log.error("影像同步eas，mq传入参数: " + message + ", " + messageId + ", " + resend);
        
        // A null or empty message is acknowledged at once without any attempt, so it is dropped.
        if (message == null || StringUtils.isEmpty(message.toString())) {
            log.error("message 为null,不用识别");
            messageAcker.ack(messageId);
        } else {
        	Map task = (Map) message;
            int i = 0;
            
            while (i < rpTimes) {
                try {
                	DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "execute", new Object[]{task.get("billTypeKey"), 
                			task.get("operationKey"), null, task.get("successPkIds")});  			
                	messageAcker.ack(messageId);
                	return;//影像扫描同步成功，即刻停止重试
                } catch (Exception e) {
                	// Attempts 0 to 3 sleep and retry; only attempt 4 records errors, once for
                	// each bill ID, using the exception from that last attempt.
                	if (i < rpTimes - 1) {
                		try {
                			Thread.sleep(5000L);
						} catch (InterruptedException e1) {
							log.error("线程sleep中断异常", e1);
						}
                	}else {
                		List list = (List) task.get("successPkIds");
                		
                		list.forEach(result -> {
                			long billId = (long)result;
                        	saveErrorMQ(message, e, getBillNumber((String) task.get("billTypeKey"), (long)result));
                		});	
                	}
                } 
                i += 1;
    		}
            // Reached only when all five attempts failed; the message is still acknowledged, and
            // the failures remain in task_mq_faile.
            messageAcker.ack(messageId);
            log.info("已请求5次，请求完毕");
        } 
    }
    
    /**
     * 保存异常信息
     */
    public void saveErrorMQ(Object message, Exception e, String billnumber) {
	    
		// Duplicates are detected by the formatted message text, so the same error for the same
		// bill number is stored only once.
		QFilter mqParamFilter = new QFilter("mqexceptionmsg", "=", getExcetionMsg(e, billnumber));
		
		if (!QueryServiceHelper.exists("task_mq_faile", new QFilter[]{mqParamFilter})) {
			DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
			
			mqErrDyObj.set("mqregion", "bos");
			mqErrDyObj.set("mqqueue", "kd.bos.imageplatform.service.image");
			mqErrDyObj.set("mqexceptionmsg", getExcetionMsg(e, billnumber));
			mqErrDyObj.set("mqexceptionstack_tag", ExceptionUtil.getStackTrace(e));
			mqErrDyObj.set("mqexceptionhptime", new Date());
			mqErrDyObj.set("mqparam_tag", SerializationUtils.toJsonString(message));
			
			SaveServiceHelper.save(new DynamicObject[] { mqErrDyObj });
		}
	}
    
    public String getExcetionMsg(Throwable throwable, String billnumber) {
    	String exceptionMsg = throwable.getMessage();
	    return String.format(ResManager.loadKDString("%1$s单据编码：%2$s", "CreateTaskQueue_0", "ssc-task-common", new Object[0]), 
	    		exceptionMsg ,billnumber);
	}

    public String getBillNumber(String billtype, long billid) {
        DynamicObject billData = BusinessDataServiceHelper.loadSingle(Long.valueOf(billid), billtype);
        if (billData == null) {
            return null;
        }
        // When the type is a bill entity and its bill-number field is non-null, that value is
        // returned; otherwise getBillNumberByDf tries number, then billno. It returns null when no
        // bill with that ID exists.
        String billNumber = "";
        DynamicObjectType type = billData.getDynamicObjectType();
        if (type instanceof BillEntityType) {
            String numberProp = ((BillEntityType) type).getBillNo();
            billNumber = billData.getString(numberProp);
            if (billNumber != null) {
                return billNumber;
            }
        }
        
        return getBillNumberByDf(billData, billNumber);
	}

	public String getBillNumberByDf(DynamicObject billData, String billNumber) {
		if (billData != null) {
			try {
				billNumber = billData.getString("number");
			}catch (Exception e) {
				throw new KDException(e, new ErrorCode("fi.ssc.createTaskQueue.getBillNumberException", e.getMessage()), new Object[0]);
			}
			
			// billno is read only when number is exactly empty; a null number is returned
			// unchanged.
			if ("".equals(billNumber)) {
				try {
					billNumber = billData.getString("billno");
				}catch (Exception e) {
					throw new KDException(e, new ErrorCode("fi.ssc.createTaskQueue.getBillNoException", e.getMessage()), new Object[0]);
				}
			}
		}
		return billNumber;
	}
    
}
