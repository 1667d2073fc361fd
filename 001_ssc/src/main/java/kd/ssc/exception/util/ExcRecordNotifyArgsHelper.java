/*
 * Reads the exception-notification settings from task_paramcontrol, stored as JSON under the name
 * excRecordNotifyArgs, and turns them into an ExcRecordNotifyArgs through
 * ExcRecordNotifyArgsParser.
 */
package kd.ssc.exception.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.exception.pojo.ExcRecordNotifyArgs;

/**
 * @Description:获取异常通知参数
 */
public class ExcRecordNotifyArgsHelper {
    private static final String PARAM_NAME = "excRecordNotifyArgs";

    public static ExcRecordNotifyArgs getExcRecordNotifyArgs() {
        QFilter paramNameFilter = new QFilter("paramname", "=", PARAM_NAME);
        DynamicObject dyn = QueryServiceHelper.queryOne("task_paramcontrol",
                "paramvalue", new QFilter[]{paramNameFilter});
        // A newly constructed object is the fallback when no row exists or its value is blank, so
        // a missing setting still yields an object.
        ExcRecordNotifyArgs args = new ExcRecordNotifyArgs();
        if (dyn != null) {
            String argsJson = dyn.getString("paramvalue");
            if (StringUtils.isNotBlank(argsJson)) {
                args = ExcRecordNotifyArgsParser.parseArgs(argsJson);
            }
        }
        return args;
    }
}
