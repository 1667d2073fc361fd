/*
 * Builds an AppLogInfo business-log entry from the current request context and a form view.
 * buildLogInfo takes the user, client type and login IP from RequestContext. It resolves the
 * form's app number to an app id through AppMetadataCache and stamps the time from TimeService.
 * The message, org and business object id come from the caller.
 */
package kd.ssc.task.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;

public class LogBuildUtil {
	
	/**
	 * 构建业务日志对象
	 * @param formView
	 * @param msg
	 * @param orgId
	 * @param bizObjId
	 * @param opName
	 * @return
	 */
	public static AppLogInfo buildLogInfo(
			IFormView formView, 
			String msg, 
			Long orgId, 
			String bizObjId, 
			String opName
	){
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		
		String appNumber = formView.getFormShowParameter().getAppId();
		// A single space stays as the app id when the form has no app number or the metadata cache
		// returns no entry for it.
		String appId=" ";
		if(StringUtils.isNotEmpty(appNumber)) {			
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);			
			if(null != appInfo ) {
				appId =  appInfo.getId();
			}
		}
		
		logInfo.setBizAppID(appId);
		logInfo.setBizObjID(bizObjId);
		logInfo.setOrgID(orgId);
		TimeService timeService = new TimeService();
		logInfo.setOpTime(timeService.getCurrentSystemTime());
		
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName(opName);
		logInfo.setOpDescription(msg);
		return logInfo;
	}
	
}
