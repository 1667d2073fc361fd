/*
 * Connects shared-service tasks to an external system reached over web services. Approval results,
 * approval history, attachment size and assignee changes all follow the same steps: log in with
 * EASConfig.loginEAS, check the session id, then call a named method through EasWebServiceClient
 * on an endpoint built from the configured IP and port. Approval calls first build a job JSON from
 * the task_task record with getJobParamJson. Embedded bill and workflow URLs are built locally,
 * from the stored ext-param JSON and from the task's bill id. workDone, flowBack, discard and
 * pause do nothing and return false.
 */
package kd.ssc.task.eas;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.ierp.TaskFacadeImpl;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.util.AttachmentUtils;

public class EasTaskFacadeImpl extends TaskFacadeImpl implements TaskFacade {

	private static final Log log = LogFactory.getLog(EasTaskFacadeImpl.class);
	/**
	 * Every endpoint here is a plain-http URL assembled from this prefix plus the configured IP,
	 * port and a service path.
	 */
	private static final String HTTP = "http://";

	/**
	 * 内嵌单据页面接口
	 */
	public String getEmbedViewUrl(String billID, String taskID, boolean isHis) {
		// A null or empty task id returns "" at once, which also keeps Long.valueOf in
		// getExtParamByTKID from ever seeing it.
		if (StringUtils.isEmpty(taskID)) {
			return "";
		}
		String auditTaskId = taskID;
		// For a live task created from a quality sample library, the ext params are read from its
		// source task in the history entity. Example: qualitysamplelibrary.id 7 with sourcetaskid
		// "100" reads taskhis_ext_param for task 100. If the task is not in task_task, the given
		// id and isHis are used unchanged.
		if (QueryServiceHelper.exists("task_task", taskID)) {
			DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskID, "task_task");
			boolean isQuality = disTask.getLong("qualitysamplelibrary.id") > 0;
			if (isQuality) {
				auditTaskId = disTask.getString("sourcetaskid");
				isHis = true;
			}
		}
		// When no ext-param row exists for the chosen task and entity, the caller gets "" rather
		// than an exception.
		DynamicObject extParam = getExtParamByTKID(auditTaskId, isHis);
		if (extParam == null) {
			return "";
		}

		String extUrl = this.buildEmbedUrl(billID, extParam);
		return extUrl;
	}

	/**
	 * The bill id is appended directly after the stored url, so that url must already end where
	 * the id belongs. Example: url "/view?id=" and billid "42" give "/view?id=42&debug=true".
	 */
	private String buildEmbedUrl(String billid, DynamicObject extParam) {
		// extparam_tag 为 JSON，其中 url 拼接单据ID作为跳转地址
		String extParamStr = extParam.getString("extparam_tag");
		Map<String, Object> extParamMap = SerializationUtils.fromJsonString(extParamStr, LinkedHashMap.class);
		Object url = extParamMap.get("url");
		String redirectUrl = url + billid + "&debug=true";
		// The whole redirect is encoded so that its own "?" and "&" survive as a single value
		// inside the outer URL built by casEasUrl.
		redirectUrl = URLEncoder.encode(redirectUrl);
		String extUrl = ViewFlowchartUtil.casEasUrl(null, redirectUrl);

		return extUrl;
	}

	/**
	 * 获取extParam数据
	 */
	private DynamicObject getExtParamByTKID(String taskId, boolean isHis) {
		// The entity is chosen by isHis. taskId must be a numeric string, or Long.valueOf throws
		// NumberFormatException. Only extparam_tag and isstoredindb are loaded, and if several
		// rows match, the first one is used.
		String extParamEntityName = "task_ext_param";
		if (isHis) {
			extParamEntityName = "taskhis_ext_param";
		}
		QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskId));
		DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName,
				"extparam_tag,isstoredindb",
				new QFilter[] { extParamFilter });

		if (extParamArrays.length < 1) {

			return null;
		}

		DynamicObject extParam = extParamArrays[0];
		return extParam;
	}

	/**
	 * 获取erpNumber
	 */
	protected String getErpNumber() {
		return "eas";
	}

	/**
	 * 处理任务
	 *
	 * @param jobID ：任务ID
	 * @param handlerID ：经办人ID
	 * @param isPass ：是否通过
	 * @param messages ：消息
	 * @param bizData ：业务数据
	 * @param decision: 决策
	 * @param decisionValue:  决策值
	 * @param isTaskAdministor: 是否任务管理员
	 * @throws Exception 
	 */
	public boolean approve(long jobID, String handlerID, boolean isPass, String messages,
			DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor,
			IFormView subView) throws Exception {
		// For a task administrator the handler id is replaced by a fixed id. That id then goes
		// into both the job JSON and the handler argument sent to the remote service.
		if (isTaskAdministor) {
			handlerID = "3qCfndVyQ7ylvLQ3zTWgmxO33n8=";
		}
		DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(jobID), "task_task");

		// The job JSON is built before login and reads assignid and multistate from the loaded
		// task.
		String jobJson = getJobParamJson(task, handlerID, messages, isPass, decision);
		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx;
		// A null context and an empty session id are both reported with the same error code and
		// message key _0.
		if ((svcCtx = EASConfig.loginEAS(eas)) == null) {
			log.error("登录 eas失败");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_0", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}

		String sessionId;
		if ((sessionId = svcCtx.getSessionId()) == null || !StringUtils.isNotEmpty(sessionId)) {
			log.error("登录 eas失败");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_0", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}
		// The bill data is serialized using the task's billid and the pass flag before any remote
		// call is made.
		String bizDataJson = getBillReturnJson(bizData, task.getString("billid"), isPass);

		String methodName = "dealTaskResult";
		// Arguments to dealTaskResult, in order: job JSON, handler as an {"id":...} JSON string,
		// pass flag, opinion text, bill data JSON. handlerID is concatenated unescaped, so it must
		// contain no double quote or backslash.
		Object[] params = { jobJson, "{\"id\":\"" + handlerID + "\"}", isPass, messages,
				bizDataJson };
		log.info("EASTaskApproveParam-jobJson:" + jobJson);
		log.info("EASTaskApproveParam-handlerID:" + handlerID);
		log.info("EASTaskApproveParam-isPass:" + isPass);
		log.info("EASTaskApproveParam-messages:" + messages);
		log.info("EASTaskApproveParam-bizDataJson:" + bizDataJson);

		// This runs before the remote call, so its effect happens even if the call then fails.
		SscImageServiceUtil.NextToEAS();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
				+ "/ormrpc/services/WSIntegrateBillFacade?wsdl";
		// The returned string is not inspected. Any exception from the call propagates to the
		// caller; otherwise true is returned.
		String s = (String) call.callMethodForEasService(params, namespaceURI, methodName,
				sessionId);
		return true;
	}

	/**
	 * 完工
	 */
	public boolean workDone(String action, BigInteger jobID, String handlerID) {
		// Like flowBack, discard and pause below, this reports false and contacts nothing.
		return false;
	}

	/**
	 * 回退
	 */
	public boolean flowBack(BigInteger jobID, String handlerID, String messages, int jobPriorityID,
			int flowBackStgID) {
		return false;
	}

	/**
	 * 废弃
	 */
	public boolean discard(BigInteger jobID, String handlerID, String messages) {
		return false;
	}

	/**
	 * 暂停
	 */
	public boolean pause(BigInteger jobID, String handlerID, String msgTitle, String messages) {
		return false;
	}

	/**
	 * handlerOpinion defaults to 0, and ISCALLBACK is added only when decision is nonzero.
	 * Example: decision 3 gives handlerOpinion 3 with ISCALLBACK true; decision 2 gives 2 with
	 * false; decision 0 gives 0 and no ISCALLBACK key.
	 */
	private String getJobParamJson(DynamicObject task, String handlerID, String messages,
			boolean isPass, int decision) {
		EASConfig eas = EASConfig.getConfig();
		Map<String, Object> inputMap = new HashMap<>(20);
		inputMap.put("handlerOpinion", 0);
		if (decision != 0) {
			// 决策为3时回调
			if (decision == 3) {
				inputMap.put("ISCALLBACK", true);

			} else {
				inputMap.put("ISCALLBACK", false);
			}
			inputMap.put("handlerOpinion", decision);
		}
		// A null assignid is written as "" so the key is always present in the JSON.
		inputMap.put("assignId", task.get("assignid") == null ? "" : task.get("assignid"));
		inputMap.put("solution", eas.getSolution());
		inputMap.put("dataCenter", eas.getDataCenter());
		inputMap.put("isPhotoCopy", true);
		inputMap.put("isNode", false);
		inputMap.put("isPass", isPass);
		inputMap.put("handlerID", handlerID);
		inputMap.put("opinion", messages);
		inputMap.put("jobPriority", 1);
		// level is sent as the string "2" for a pass and "1" for a rejection, not as a number.
		if (isPass) {
			inputMap.put("level", Integer.toString(2));
		} else {
			inputMap.put("level", Integer.toString(1));
		}
		inputMap.put("barCodeID", "");
		// multiStatus is "2" only when passing and multistate equals the String "1". A non-String
		// value such as a numeric 1 fails equals and yields "0".
		if (isPass && "1".equals(task.get("multistate"))) {
			inputMap.put("multiStatus", "2");
		} else {
			inputMap.put("multiStatus", "0");
		}
		inputMap.put("photoCopyerID", "");

		// HashMap fixes no key order, so the order of fields in the JSON can vary.
		return SerializationUtils.toJsonString(inputMap);
	}

	/**
	 * Only constructs an instance, without calling any method on it.
	 */
	public static void main(String[] args) throws RemoteException {
		new EasTaskFacadeImpl();

	}

	// EAS获取审批记录接口
	public String getApprovalOpinion(String billid, String procinstId, long taskid)
			throws Exception {
		// Unlike approve, login failures here throw a plain KDException with message key _1 and
		// are not logged.
		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx;
		if ((svcCtx = EASConfig.loginEAS(eas)) == null) {
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！",
					"EasTaskFacadeImpl_1", "ssc-task-ext", new Object[0]));
		}

		String sessionId;
		String result = "";
		if ((sessionId = svcCtx.getSessionId()) == null || !StringUtils.isNotEmpty(sessionId)) {
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！",
					"EasTaskFacadeImpl_1", "ssc-task-ext", new Object[0]));
		}
		String methodName = "getApprove";
		// The bill id and the process instance id are the only arguments sent. The remote result
		// is cast to String and returned unchanged.
		Object[] params = { billid, procinstId };
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
				+ "/ormrpc/services/WSIntegrateBillFacade?wsdl";
		result = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
		return result;
	}

	@Override
	public Map getAttachment(Map<String, Object> paramMap) {
		// paramMap must hold attachmentID. A missing key throws NullPointerException before any
		// login is tried.
		String attachmentID = paramMap.get("attachmentID").toString();
		log.info("getAttachment 开始获取附件 attachmentID : " + attachmentID);
		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx;
		if ((svcCtx = EASConfig.loginEAS(eas)) == null) {
			log.error("登录 eas失败");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_0", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}

		String sessionId;
		if ((sessionId = svcCtx.getSessionId()) == null || !StringUtils.isNotEmpty(sessionId)) {
			log.error("登录 eas失败");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_0", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}

		// On success the map always holds "data", and holds "size" only when the remote size is
		// non-null. Any failure in the block, remote or while fetching the stream, is wrapped as
		// GetAttachmentWfError.
		Map<String, Object> relt = new HashMap<>(2);
		try {
			String methodName = "getAttachmentSize";
			Object[] params = { attachmentID };
			log.info("开始获取附件信息");
			String attachMentSize;
			EasWebServiceClient call = EasWebServiceClient.getInstance();
			String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
					+ "/ormrpc/services/WSIntegrateBillFacade?wsdl";
			attachMentSize = (String) call.callMethodForEasService(params, namespaceURI, methodName,
					sessionId);
			if (attachMentSize != null) {
				log.info("附件大小 size: " + attachMentSize);
				relt.put("size", attachMentSize);
			}

			log.info("开始获取附件流");
			// The stream comes from AttachmentUtils, not from the remote service that supplied the
			// size. It is not closed here, so the caller owns it and must close it.
			InputStream data = AttachmentUtils.getAttachment(attachmentID);
			relt.put("data", data);
			log.info("开始获取附件流结束");
		} catch (Exception e) {
			log.error("获取附件流程报错", e);
			throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.GetAttachmentWfError",
					ResManager.loadKDString("获取附件流程报错", "EasTaskFacadeImpl_2", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}

		return relt;
	}

	/**
	 * 同步附件的新增或删除到外部系统
	 */
	@Override
	public void synAttachmentToExternal(String action, long attachmentID, String externalBillID,
			Map<String, Object> syscParam) {
		// Any action other than "add" or "delete", including null, is ignored without error.
		if ("add".equals(action)) {
			AttachmentUtils.syncAddedAttachment(attachmentID, externalBillID);
		} else if ("delete".equals(action)) {
			AttachmentUtils.syncDeletedAttachment(attachmentID, externalBillID);
		}
	}

	@Override
	public void updateAssignmentPerformer(Long jobid, String assignId, long userID)
			throws Exception {
		// 通过用户获取EAS职员映射
		String targetUserId = Long.toString(userID);
		// The user's mapped external person is looked up first. A missing mapping aborts with
		// NoEasPersonMapping before any login is tried.
		Map<String, String> easUser = SysIntegrationServiceHelper
				.getExternalData(1L, "bos_person", targetUserId, null, null);
		if (easUser == null) {
			log.error("当前用户没有维护与EAS系统职员映射关系，请联系系统管理员处理 userID : " + targetUserId);
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.NoEasPersonMapping",
					ResManager.loadKDString("当前用户没有维护与EAS系统职员映射关系，请联系系统管理员处理",
							"EasTaskFacadeImpl_3", "ssc-task-ext", new Object[0]),
					new Object[] { new Object() });
		}

		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
		// A null context and an empty session id both end in LoginEasError with message key _1, in
		// the two else branches below.
		if (svcCtx != null) {
			String sessionId = svcCtx.getSessionId();
			if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
				try {
					String methodName = "updateAssignmentPerformer";
					// Sends solution, data center, assignment id and the mapped person's "id" to a
					// different service path than the approval calls use.
					Object[] params = { eas.getSolution(), eas.getDataCenter(), assignId,
							easUser.get("id") };
					EasWebServiceClient call = EasWebServiceClient.getInstance();
					String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
							+ "/ormrpc/services/MultiapproveOpertationWebService?wsdl";
					call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
				} catch (RemoteException e) {
					log.error("更新EAS工作流任务处理人出错", e);
					throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EasPersonUpdateExeption",
							String.format(ResManager.loadKDString("更新EAS工作流任务处理人出错：%s",
									"EasTaskFacadeImpl_4", "ssc-task-ext", new Object[0]),
									e.getMessage()),
							new Object[] { new Object() });
				}
			} else {
				log.error("登录EAS系统失败！");
				throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasError",
						ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_1", "ssc-task-ext",
								new Object[0]),
						new Object[] { new Object() });
			}
		} else {
			log.error("登录EAS系统失败！");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasError",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_1", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}
	}

	/**
	 * 处理任务 内嵌 调用eas接口（只传给EAS一个参数 embedBill）
	 * 
	 * @param jobID     任务ID
	 * @param handlerID 处理人ID
	 * @param isPass    是否通过
	 * @param messages  处理消息
	 */
	public boolean embedApprove(long jobID, String handlerID, boolean isPass, String messages,
			DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor,
			IFormView subView) throws RemoteException {
		// Same fixed-id substitution for administrators and the same job JSON as approve.
		if (isTaskAdministor) {
			handlerID = "3qCfndVyQ7ylvLQ3zTWgmxO33n8=";
		}
		DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(jobID), "task_task");

		String jobJson = getJobParamJson(task, handlerID, messages, isPass, decision);

		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx;
		if ((svcCtx = EASConfig.loginEAS(eas)) == null) {
			log.error("登录 eas失败");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_0", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}

		String sessionId;
		if ((sessionId = svcCtx.getSessionId()) == null || !StringUtils.isNotEmpty(sessionId)) {
			log.error("登录 eas失败");
			throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
					ResManager.loadKDString("登录EAS系统失败！", "EasTaskFacadeImpl_0", "ssc-task-ext",
							new Object[0]),
					new Object[] { new Object() });
		}
		String methodName = "dealTaskResult";
		// Instead of serialized bill data, only {"embedBill":"embedBill"} is sent as the bill data
		// argument, and SscImageServiceUtil.NextToEAS is not called on this path.
		Map<String, Object> inputMap = new HashMap<>(1);
		inputMap.put("embedBill", "embedBill");
		String bizDataJson = SerializationUtils.toJsonString(inputMap);

		Object[] params = { jobJson, "{\"id\":\"" + handlerID + "\"}", isPass, messages,
				bizDataJson };
		log.info("EASTaskApproveParam-jobJson:" + jobJson);
		log.info("EASTaskApproveParam-handlerID:" + handlerID);
		log.info("EASTaskApproveParam-isPass:" + isPass);
		log.info("EASTaskApproveParam-messages:" + messages);
		log.info("EASTaskApproveParam-bizDataJson:" + bizDataJson);
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
				+ "/ormrpc/services/WSIntegrateBillFacade?wsdl";
		// Unlike approve, a failed call is logged and false is returned instead of throwing.
		try {
			call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
		} catch (Exception e) {
			log.error("embedApprov接口调用失败", e);
			return false;
		}

		return true;
	}

	/**
	 * 获取工作流URL
	 */
	public String getEmbedWFUrl(Long taskID, boolean isHis) {

		DynamicObject task = null;
		// Loads from task_task or task_taskhistory depending on isHis. A null result returns "".
		// Otherwise the workflow URL comes from ViewFlowchartUtil using only the bill id.
		if (!isHis) {
			task = BusinessDataServiceHelper.loadSingle(taskID, "task_task");
		} else {
			task = BusinessDataServiceHelper.loadSingle(taskID, "task_taskhistory");
		}
		if (task == null) {
			return "";
		}
		String billID = task.getString("billid");
		return ViewFlowchartUtil.buildEasWFUrl(billID);
	}


}
