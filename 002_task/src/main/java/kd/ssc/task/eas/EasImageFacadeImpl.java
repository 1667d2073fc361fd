/*
 * Implements the image facade for EAS; only the rescan operations do real work. imageRescan logs
 * in through EASConfig and rejects a null context or a blank session id. It maps the operation
 * code to a method of the task-center service and calls that method through EasWebServiceClient.
 * cancelReScan delegates to imageRescan unchanged. viewPhoto and isImageReady return null and
 * false without any remote call.
 */
package kd.ssc.task.eas;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;
import kd.ssc.task.face.ImageFacade;
import kd.ssc.task.image.SscImageServiceUtil;

public class EasImageFacadeImpl implements ImageFacade {
	private static final Log log = LogFactory.getLog(EasImageFacadeImpl.class);
	private static final String HTTP = "http://";

	public String viewPhoto(BigInteger jobID, String handlerID, boolean allowRescan) {
		return null;
	}

	public boolean isImageReady(String extendERPId, String barCodeID) {
		return false;
	}

	/**
	 * Login runs before the operation code is read, so a login failure throws KDException even
	 * when the code is unrecognised.
	 */
	public void imageRescan(String imageNumber, String billid, String operatorid, String operation) throws Exception {
		log.info("通知--imageRescan--开始");
		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
		if (svcCtx == null) {
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "EasImageFacadeImpl_0",
					"ssc-task-ext", new Object[0]));
		}
		String sessionId = svcCtx.getSessionId();
		// The id is trimmed before the blank check, so a session id made only of spaces also
		// counts as a failed login.
		if (sessionId == null || StringUtils.isBlank(sessionId.trim())) {
			log.error("postEAS 退扫同步失败,获取sessionId失败");
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "EasImageFacadeImpl_0",
					"ssc-task-ext", new Object[0]));
		}
		log.info("loginEAS -result : " + eas.getIP() + ":" + eas.getPort());
		String methodName = "";
		// Code "5" selects imageRescan and "20" selects imageCancelRescan; any other code leaves
		// the method name empty. A null operation throws NullPointerException here.
		if (operation.equals("5")) {
			methodName = "imageRescan";
		} else if (operation.equals("20")) {
			methodName = "imageCancelRescan";
		}
		try {
			Map<String, String> map = SscImageServiceUtil.NextToEAS();
			String result;
			// Argument order for the remote call: a null first slot, the image number, the bill
			// id, and the EAS user id read from the map returned by NextToEAS.
			Object[] params = { null, imageNumber, billid, map.get("EASuserID") };
			EasWebServiceClient call = EasWebServiceClient.getInstance();
			String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
					+ "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade?wsdl";
			result = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
			log.info("postEAS -result : " + result);
			return;
		} catch (RemoteException e) {
			log.error("postEAS 退扫同步失败 : " + e);
			throw e;
		}
	}

	/**
	 * The same operation code decides whether EAS rescans or cancels, so callers must pass "20"
	 * here to cancel.
	 */
	public void cancelReScan(String imageNumber, String billid, String operatorid, String operation) throws Exception {
		imageRescan(imageNumber, billid, operatorid, operation);
	}
}
