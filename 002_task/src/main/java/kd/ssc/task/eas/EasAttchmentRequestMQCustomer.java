/*
 * Consumes a queue message that describes one source attachment. It fetches the attachment's
 * content through EasTaskFacadeImpl, uploads the stream to a file server and binds the upload to a
 * bill's attachment panel. It then passes the new attachment row's key, together with the source
 * attachment id, to AttachmentHelper. Each message gets up to five attempts, with a five-second
 * pause after each failure. Success deletes any failure record for the message, and the last
 * failure saves one, keyed by the message's JSON. The message is acked on every path, including
 * null input and exhausted attempts.
 */
package kd.ssc.task.eas;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.http.FileUploadService;
import kd.ssc.task.util.AttachmentHelper;
import kd.ssc.task.util.UUIDUtil;

public class EasAttchmentRequestMQCustomer implements MessageConsumer{
	private static final Log log = LogFactory.getLog(EasAttchmentRequestMQCustomer.class);
	/**
	 * Number of attempts per message; the last failed attempt saves a failure record instead of
	 * sleeping.
	 */
	private static final int rpTimes = 5;
	@Override
	public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker messageAcker) {
		log.info("in mq arg0 : " + message);
		//得到入口类
		TaskFacade taskFacade = new EasTaskFacadeImpl();
		// A null message is acked and dropped, with no attempt and no failure record.
		if(message == null) {
			messageAcker.ack(messageId);
			log.error("arg0 为null,不用请求");
			return;
		}
		// 遍历rpTimes次，如果成功，ack，如果失败，等待5秒再接着请求
		@SuppressWarnings("serial")
		Map<String,Map<String,Object>> easNextMap = new HashMap<String,Map<String,Object>>(4);
		FileUploadService upload = new FileUploadService();
		for(int i = 0;i < rpTimes;i++) {
			try {
				@SuppressWarnings("unchecked")
				Map<String,Object> mqCusMap = (Map<String,Object>)message;
				Set<String> fileNames = new HashSet<String>();
				// fileName may arrive as an ArrayList, which is copied into a set, or as a set,
				// which is used directly. It holds the names treated as already attached.
				if (mqCusMap.get("fileName") instanceof ArrayList) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					ArrayList<String> mqFiles = (ArrayList)mqCusMap.get("fileName");
					for (String fileName : mqFiles) {
						fileNames.add(fileName);
					}
				}
				else{
					fileNames = (Set<String>)mqCusMap.get("fileName");
				}
				
				@SuppressWarnings("unchecked")
				Map<String,Object> attachIDMap = (Map)mqCusMap.get("attachIDMap");
				String bindbillNumber = mqCusMap.get("bindbillNumber").toString();
				String billID = mqCusMap.get("billID").toString();
				//调用获取附件内容的接口
				Map<String,Object> attchGetMap = new HashMap<String,Object>(2);
				attchGetMap.put("attachmentID", attachIDMap.get("id"));
				attchGetMap.put("taskID", mqCusMap.get("taskID").toString());
				log.info("kd.ssc.task.face.TaskFacade.getAttachment(Map<String, Object>) Param : " + attchGetMap);
				@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
				Map attachDataMap = taskFacade.getAttachment(attchGetMap);
				log.info("kd.ssc.task.face.TaskFacade.getAttachment(Map<String, Object>) end ");
				// A null attachment result counts as a failed attempt.
				if(attachDataMap == null) {
					throw new IllegalStateException("attachment data is null");
				}
				List<Map<String,Object>> attachments = new ArrayList<Map<String,Object>>();
				easNextMap.clear();
				//将文件上传到文件服务器
				InputStream attachmentStream = (InputStream) attachDataMap.get("data");
				String fileName = (String)attachIDMap.get("name");
				String uuid = UUIDUtil.generateShortUuid();
				// A fresh short UUID per attempt gives each upload its own folder, for example
				// /eas/attachment/<uuid>/report.pdf, so two files with the same name do not
				// collide.
				String storePath = "/eas/attachment/"+uuid+"/" + fileName;
				log.info("ssc upload attachment");
				log.info("storePath " + storePath);
				log.info("fileName " + fileName);
				String url = upload.upload(storePath,fileName, attachmentStream);
				// 组装附件
				Map<String,Object> atta = new HashMap<String,Object>();
				atta.put("uid", uuid);//第一个是上传附件的UID
				// A missing "size" gives 0, while a non-numeric size throws and counts as a failed
				// attempt.
				int size  = getAttchMentSize(attachIDMap);
				atta.put("lastModified", (Long)attachIDMap.get("createtime"));
				atta.put("name", fileName);
				atta.put("size", size);
				atta.put("url", url);
				// 如果是已经存在的附件，不保存重复的附件
				if(!fileNames.contains(fileName)) {
					attachments.add(atta);//上传附件UID，对应了附件表里面的fnumber
					easNextMap.put((String) attachIDMap.get("id"), atta);
				}
				

				// Runs only when the name was new. It binds the upload to the bill, then finds the
				// bos_attachment row by uid (fnumber) and url (ffileid).
				if(attachments.size() > 0) {
					AttachmentServiceHelper.upload(bindbillNumber, billID, "attachmentpanel", attachments);
					//获取附件表中对应的UID
					Map<String, Object> atMap = easNextMap.get(attachIDMap.get("id"));
					if(atMap != null) {
						DynamicObject atth = ORM.create().queryOne("bos_attachment",
								new QFilter[] { new QFilter("fnumber", "=", atMap.get("uid")),
										new QFilter("ffileid", "=", atMap.get("url")) });
						AttachmentHelper.saveId("bos_attachment", atth.getPkValue().toString(),
								(String) attachIDMap.get("id"));
					}
				}
				
				// 请求成功后，需要删除已经存在的错误MQ数据
				messageAcker.ack(messageId);
				log.info("附件请求完毕");
				deleteErrorMQ(message);
				return;
			}catch (Exception e) {
				log.error("请求附件异常", e);
				if(i < rpTimes-1) {// 已经是最后一次的时候不在请求，因为要到下面去记录MQ错误
					try {
						// Blocks this consumer thread for 5 seconds. An interrupt is only logged,
						// and the next attempt starts at once.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						log.error("线程请求异常", e1);
					}
				}else {// 如果已经到了可以请求的最后一次，保存错误的MQ数据
					saveErrorMQ(message,e);
				}
			}
		}
		// Reached only after every attempt failed; acking here leaves the saved failure record as
		// the only trace of the message.
		messageAcker.ack(messageId);
		log.info("已请求5次，请求完毕");
		return;
	}
	
	/**
	 * Reads "size" through its string form; a null value yields 0 and a parse error propagates to
	 * the caller.
	 */
	private int getAttchMentSize(Map<String, Object> attachIDMap) {
		int size = 0;
		Object sizeObj = attachIDMap.get("size");
		if (sizeObj!= null) {
			size = Integer.parseInt(sizeObj.toString());
		}
		return size;
	}

	/**
	 * 根据MQ参数，删除已经存在的错误记录
	 * @param msg
	 */
	public void deleteErrorMQ(Object msg) {
		// Matches failure records by the message's exact JSON, the same key saveErrorMQ writes, so
		// both must serialize the message the same way.
		QFilter mqParamFilter = new QFilter("mqparam_tag","=", SerializationUtils.toJsonString(msg));
		DeleteServiceHelper.delete("task_mq_faile", new QFilter[]{mqParamFilter});
	}
	/**
	 * 保存MQ错误记录
	 * @param msg
	 * @param e
	 */
	public void saveErrorMQ(Object msg,Exception e) {
		// Keeps at most one record per distinct message JSON; if one already exists, the new
		// exception is not recorded.
		QFilter mqParamFilter = new QFilter("mqparam_tag","=", SerializationUtils.toJsonString(msg));
		// 不存在错误MQ记录的时，进行保存
		if(!QueryServiceHelper.exists("task_mq_faile", new QFilter[]{mqParamFilter})) {
			DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
			mqErrDyObj.set("mqregion", "ssc");
			mqErrDyObj.set("mqqueue", "kd.ssc.task.eas.ssc_attachment");
			mqErrDyObj.set("mqexceptionmsg", ExceptionUtil.getExcetionMsg(e));
			mqErrDyObj.set("mqexceptionstack_tag", ExceptionUtil.getStackTrace(e));
			mqErrDyObj.set("mqexceptionhptime", new Date());
			mqErrDyObj.set("mqparam_tag", SerializationUtils.toJsonString(msg));
			SaveServiceHelper.save(new DynamicObject[]{mqErrDyObj});
		}
	}
	
	/**
	 * Unlike getAttchMentSize, a parse error here is logged and becomes 0 instead of propagating.
	 */
	private int getAttachmentSize(@SuppressWarnings("rawtypes") Map attachDataMap) {
		int size = 0;
		try {
			size = attachDataMap.get("size") == null ? 0 : Integer.parseInt(attachDataMap.get("size").toString());
		}catch(Exception e) {
			size = 0;
			log.error("转换附件大小报错");
		}
		return size;
	}
	
	

}
