/*
 * Consumes workflow assignee-change messages and applies each one through the TaskFacade chosen by
 * the message's extendNum. Each message gets up to five attempts, 30 seconds apart. Success clears
 * any earlier failure record, while running out of attempts stores one in task_mq_faile. Failure
 * records are keyed by jobid_assignId_userID, which lets deleteErrorMQ and saveErrorMQ find the
 * same row. The message is acked on every path, so retries come only from the loop in onMessage.
 */
package kd.ssc.task.eas;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;

public class EasWorkFlowUpdateMQCustomer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(EasWorkFlowUpdateMQCustomer.class);
    /**
     * Attempt limit. With 5 attempts and a 30000 ms sleep after each of the first four failures,
     * one message can hold the consumer for 120 seconds of sleeping plus the time of the calls.
     */
    private static final int rpTimes=5;
    @Override
    public void onMessage(Object message, String messageId, boolean flag, MessageAcker messageAcker) {
        log.info("in mq arg0 : " + message);
        // A null message cannot be processed, so it is acked at once and dropped without a failure
        // record.
        if (message == null) {
        	messageAcker.ack(messageId);
            log.error("arg0 为null,不用请求");
            return;
        }
        for(int i = 0; i< rpTimes; i++) {
			try {
				updateEasWorkFlowPerson(message);
				// The ack comes only after the update succeeds. The failure row for the same key
				// is then removed, so a later success clears a record left by an earlier exhausted
				// run.
				messageAcker.ack(messageId);
				log.info("同步工作流处理人");
				deleteErrorMQ(message);
				return;
			}catch(Exception e) {
				log.error("同步工作流处理人异常",e);
				// Sleeps only between attempts; on the last failure (i == 4) the error is recorded
				// instead. An interrupted sleep is logged and the next attempt starts immediately.
				if(i<rpTimes-1) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e1) {
						log.error("线程请求异常",e1);
					}
				}else {
					saveErrorMQ(message,e);	
				}
			}
        }
       	// Reached only when all attempts failed. The message is acked anyway because the failure
       	// is now kept in task_mq_faile.
       	messageAcker.ack(messageId);
       	log.info("已请求5次，请求完毕");
       	return;
    }

    /**
     * Reads extendNum, jobid, userID and assignId from the message. A missing key throws
     * NullPointerException, and a non-numeric jobid or userID throws NumberFormatException. Either
     * one counts as a failed attempt in onMessage.
     */
    private void updateEasWorkFlowPerson(Object message) {
        ObjectMapper oMapper = new ObjectMapper();
        Map<String, Object> updateAssignParam = oMapper.convertValue(message, new TypeReference<Map<String, Object>>() {
        });

        String extendNum =updateAssignParam.get("extendNum").toString();
        String jobID = updateAssignParam.get("jobid").toString();
        String userID =  updateAssignParam.get("userID").toString();
        String assignId =  updateAssignParam.get("assignId").toString();

        // update workflow assign
        Long jobIDLong =  Long.valueOf(jobID);
        Long userIDLong =  Long.valueOf(userID);


        // 处理人变更优化,获取到承载key的实现类
        TaskFacade taskFacade = ErpFactory.getTaskFacade(extendNum);
        try{

            log.info("kd.ssc.task.eas.EasWorkFlowUpdateMQCustomer.updateEasWorkFlowPerson jobIDLong:"+jobIDLong+";assignId:"+assignId+";userIDLong:"+userIDLong);
            taskFacade.updateAssignmentPerformer(jobIDLong,assignId,userIDLong);
            log.info("kd.ssc.task.eas.EasWorkFlowUpdateMQCustomer.updateEasWorkFlowPerson end");

        }catch (Exception e){
            log.error("变更处理人报错",e);
            // Errors from the facade are logged and rethrown as a KD exception whose localized
            // text includes the original message.
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.PersonUpdateExeption", String.format(ResManager.loadKDString("变更处理人报错：%s", "EasWorkFlowUpdateMQCustomer_0", "ssc-task-ext", new Object[0]), e.getMessage()), new Object[] { new Object() });
        }


    }
    
    /**
     * Deletes every task_mq_faile row whose mqparam equals jobid_assignId_userID built from the
     * message. For jobid 101, assignId A7 and userID 5, the key is 101_A7_5. Unlike
     * updateEasWorkFlowPerson, this method casts the message directly to a Map.
     */
    public void deleteErrorMQ(Object message) {

    	Map<String, Object> param = null;
    	try {
    		param = (Map<String, Object>)(message);
    	}catch (Exception ex){
    		log.error("转换对象失败， deleteErrorMQ().", ex);
    	}

		StringBuilder mqParamSB = new StringBuilder();
		mqParamSB.append(param.get("jobid")).append('_')
				.append(param.get("assignId")).append('_')
				.append(param.get("userID"));
		
		QFilter mqParamFilter = new QFilter("mqparam", "=", mqParamSB.toString());
		DeleteServiceHelper.delete("task_mq_faile", new QFilter[] { mqParamFilter });
    }

    /**
     * Inserts a failure row only when no row with the same mqparam exists, so repeated exhausted
     * runs for one key keep the first record. The row stores the queue name, the error message
     * with extendNum appended after a colon, the stack trace, the current time, the key, and the
     * message serialized to JSON.
     */
    public void saveErrorMQ(Object message, Exception e) {
		
    	String extendNum = "";
    	Map<String, Object> param = null;
    	try{
    		param = (Map<String, Object>)(message);
    		extendNum = param.get("extendNum").toString();
    	}catch (Exception ex) {
    		log.error("转换对象失败", ex);
    	}
        StringBuilder mqParamSB = new StringBuilder();
        mqParamSB.append(param.get("jobid")).append('_')
                .append(param.get("assignId")).append('_')
                .append(param.get("userID"));
        
        QFilter mqParamFilter = new QFilter("mqparam", "=", mqParamSB.toString());
        
        if (!QueryServiceHelper.exists("task_mq_faile", new QFilter[] { mqParamFilter })) {
        	DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
        	mqErrDyObj.set("mqregion", "ssc");
            mqErrDyObj.set("mqqueue", "kd.ssc.task.eas.ssc_assignerup");
            mqErrDyObj.set("mqexceptionmsg",  ExceptionUtil.getExcetionMsg(e) + ":" + extendNum);
            mqErrDyObj.set("mqexceptionstack_tag", ExceptionUtil.getStackTrace(e));
            mqErrDyObj.set("mqexceptionhptime", new Date());
            mqErrDyObj.set("mqparam", mqParamSB.toString());
            mqErrDyObj.set("mqparam_tag", SerializationUtils.toJsonString(message));
            SaveServiceHelper.save(new DynamicObject[] { mqErrDyObj });
        }
        
    }

}
