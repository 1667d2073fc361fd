/*
 * Chooses implementations per external system. The task facade is picked by a case-insensitive
 * code match, and the rule-based task creator is a lambda that forwards to a fresh CreateTask4Rule
 * on every call. Each call returns a new object, and nothing is cached.
 */
package kd.ssc.task;

import kd.ssc.task.create.CreateTask4Rule;
import kd.ssc.task.eas.EasTaskFacadeImpl;
import kd.ssc.task.face.ICreateTask4Rule;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.ierp.TaskFacadeImpl;

/**
 * 外部系统工厂：按外部系统编码取得任务门面和建任务的实现。
 * "eas" 走 EAS 的实现，其余（含 "kdcc" 与空编码）走本系统的实现。
 */
public class ErpFactory {

    public static final String ERP_EAS = "eas";

    private ErpFactory() {
    }

    /**
     * @param erpNumber 外部系统编码（单据类型的 externalerp.number），大小写不敏感
     */
    public static TaskFacade getTaskFacade(String erpNumber) {
        // The constant is the receiver of equalsIgnoreCase, so a null code simply fails the match
        // and falls to the default facade.
        if (ERP_EAS.equalsIgnoreCase(erpNumber)) {
            return new EasTaskFacadeImpl();
        }
        return new TaskFacadeImpl();
    }

    /**
     * 按规则建任务的实现；目前各外部系统共用同一实现，erpNumber 不参与选择。
     */
    public static ICreateTask4Rule getCreateTask4Rule(String erpNumber) {
        // 按调用方的用法，参数依次为任务类型、单据类型、单据id、共享中心、执行操作、反操作、任务主题
        return (taskTypeId, billTypeId, billId, sscId, executeOprtNumber, reverseOprtNumber, taskSubjectId) ->
                new CreateTask4Rule().createTask(taskTypeId, billTypeId, billId, sscId, executeOprtNumber,
                        reverseOprtNumber, taskSubjectId);
    }
}
