/*
 * Scheduled job that re-sends message-queue payloads stored as "task_mq_faile" records. Each run
 * loads up to MQNumber records and rebuilds each payload from its JSON column. It publishes the
 * payload to the stored region and queue, then deletes the record once publishing succeeds.
 */
package kd.ssc.task.formplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 重新启动失败MQ，定时执行，每次执行100条。
 *
 */
public class TaskMQFailReRunTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(TaskMQFailReRunTask.class);

    /**
     * Row limit passed to load; if every send succeeds, 250 stored records take three runs (100,
     * 100, 50).
     */
    private static Integer MQNumber = 100;

    /**
     *
     * @param context 请求上下文
     * @param params 定时服务参数
     * @throws KDException
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        log.info("开始重新启动失败MQ");
        DynamicObject[] qmFailes = BusinessDataServiceHelper.load("task_mq_faile", "mqregion,mqqueue,mqparam_tag", null, null, MQNumber);
        for (DynamicObject qmFaile : qmFailes) {
            String region = qmFaile.getString("mqregion");
            String mqqueue = qmFaile.getString("mqqueue");
            Object param = SerializationUtils.fromJsonString(qmFaile.getString("mqparam_tag"), Object.class);
            MessagePublisher pub =
                    MQFactory.get().createSimplePublisher(region, mqqueue);
            log.error("创建MQ成功");
            try {
                pub.publish(param);
                // Runs only after publish returns, so a record whose publish throws stays stored
                // for a later run.
                DeleteServiceHelper.delete("task_mq_faile", new QFilter[]{new QFilter("id", QCP.equals, qmFaile.getPkValue())});
            } catch (Exception e) {
                log.error("调用MQ失败");
            } finally {
                // In finally so the publisher is closed whether publish succeeded or threw.
                pub.close();
            }
        }
        log.info("重新启动失败MQ结束");
    }
}
