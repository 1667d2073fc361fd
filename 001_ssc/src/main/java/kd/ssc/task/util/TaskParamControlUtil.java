package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.config.TaskParamHelper;

/**
 * Reads and writes the task module's control parameters (task_paramcontrol).
 */
public class TaskParamControlUtil {

    private static final Log log = LogFactory.getLog(TaskParamControlUtil.class);

    private TaskParamControlUtil() {
    }

    /**
     * The value of the named parameter; null when it is not configured.
     */
    public static String querySscParam(String paramName) {
        return TaskParamHelper.getTaskParamByName(paramName);
    }

    /**
     * Writes the value to an existing parameter; false when the parameter does not exist or the
     * save fails.
     */
    public static boolean writeBackParam(String paramName, String paramValue) {
        try {
            DynamicObject param = BusinessDataServiceHelper.loadSingle("task_paramcontrol", "paramvalue",
                    new QFilter[]{new QFilter("paramname", "=", paramName)});
            if (param == null) {
                return false;
            }
            param.set("paramvalue", paramValue);
            Object[] saved = SaveServiceHelper.save(new DynamicObject[]{param});
            return saved != null && saved.length > 0;
        } catch (Exception e) {
            log.error("TaskParamControlUtil.writeBackParam: " + paramName, e);
            return false;
        }
    }
}
