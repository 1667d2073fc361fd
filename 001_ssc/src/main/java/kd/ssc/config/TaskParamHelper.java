package kd.ssc.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the task module's control parameters (task_paramcontrol: paramname, paramvalue).
 */
public class TaskParamHelper {

    private TaskParamHelper() {
    }

    /**
     * The value of the named parameter; null when no such parameter is configured.
     */
    public static String getTaskParamByName(String paramName) {
        DynamicObject param = QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue",
                new QFilter[]{new QFilter("paramname", "=", paramName)});
        return param == null ? null : param.getString("paramvalue");
    }
}
