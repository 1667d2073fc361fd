/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        ServiceFactory.getService(ILogService.class).addLog(info);
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        ServiceFactory.getService(ILogService.class).addBatchLogs(infos);
    }

    /** An operation-log entry for the view's form, by the current user. */
    public static void addLog(kd.bos.form.IFormView view, String opName, String opDescription) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(kd.bos.context.RequestContext.get().getCurrUserId());
        info.setOrgID(kd.bos.context.RequestContext.get().getOrgId());
        info.setBizObjID(view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getFormId());
        info.setOpTime(new java.util.Date());
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        addLog(info);
    }
}
