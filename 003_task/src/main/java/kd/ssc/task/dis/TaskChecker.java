/*
 * Checks that a task record has a shared center, a bill type and a task type. It returns false at
 * the first empty one and true only when all three are set. Each message starts with the bill
 * number. Messages are written only after setPrintLog(true), because printLog starts as false.
 */
package kd.ssc.task.dis;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * description:
 *         任务校验器
 * 			1. 校验任务是否正确
 *
 */
public class TaskChecker {

    private  static  final Log log = LogFactory.getLog(TaskChecker.class);
    //是否打印日志
    private boolean printLog;

    /**
     * @description 校验任务的共享中心、业务单据、任务类型是否为空
     */
    public boolean validate(DynamicObject unDisTaskDynaObj) {
        boolean isPass = true;
        String billnumber =  unDisTaskDynaObj.getString("billnumber");

        // The shared center is tested first. A task missing several fields reports only the shared
        // center.
        if(StringUtils.isEmpty(unDisTaskDynaObj.getString("sscid.id"))){
            isPass = false;
            logInfo(billnumber + ResManager.loadKDString("共享中心为空;", "TaskChecker_0",
                            "ssc-task-formplugin", new Object[0]));
            return isPass;
        }
        // Reached only when the shared center is set. An empty bill type stops the check here,
        // before the task type is looked at.
        if(StringUtils.isEmpty(unDisTaskDynaObj.getString("billtype.id"))){
            isPass = false;
            logInfo(billnumber + ResManager.loadKDString("业务单据为空;", "TaskChecker_1",
                    "ssc-task-formplugin", new Object[0]));
            return isPass;
        }
        if(StringUtils.isEmpty(unDisTaskDynaObj.getString("tasktypeid.id"))){
            isPass = false;
            logInfo(billnumber + ResManager.loadKDString("任务类型为空;", "TaskChecker_2",
                    "ssc-task-formplugin", new Object[0]));
            return isPass;
        }
        // Reached only when all three ids are non-empty.
        logInfo(billnumber + "任务正确，可以分配");
        return isPass;
    }

    /**
     * Writes at error level, and only while printLog is true. Otherwise the message is dropped.
     */
    private void logInfo(String msg){
        if(printLog){
            log.error(msg);
        }
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }
}
