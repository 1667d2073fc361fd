/*
 * Lets an external ERP system create a task from a map and returns its id. It also returns a
 * DynamicObject for a named field of a data map, given an ORM.
 */
package kd.ssc.task.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 该接口提供给与智能会计平台对接的ERP系统使用，用来在智能会计平台中生成任务
 */
public interface ICreateTask4ExternalSystem {

    /**
     * 为指定的单据生成一个任务
     * @param taskInfo 任务对象、业务单据对象以及流程对象的相关信息
     * @return 任务ID
     */
    long createTask(Map<String, Object> taskInfo);

    DynamicObject getBaseData(ORM orm, String field, Map<String, Object> data);
}
