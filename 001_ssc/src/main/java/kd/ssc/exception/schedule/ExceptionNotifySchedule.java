/*
 * Scheduled task that counts exception records whose compensation failed at least a given number
 * of times and sends one alert through the message center. The threshold comes from the task
 * parameter "retryTimes". When the threshold is missing or no record matches, nothing is sent. The
 * alert arguments come from ExcRecordNotifyArgsHelper, and ExceptionHelperUtil turns them and the
 * count into the message.
 */
package kd.ssc.exception.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.pojo.ExcRecordNotifyArgs;
import kd.ssc.exception.util.ExcRecordNotifyArgsHelper;
import kd.ssc.exception.util.ExceptionHelperUtil;

public class ExceptionNotifySchedule extends AbstractTask {

    private static final Log log = LogFactory.getLog(ExceptionNotifySchedule.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        log.warn("进入异常通知定时任务");

        // Without the retryTimes parameter the task exits silently.
        if (map == null || map.get("retryTimes") == null) {
            return;
        }
        // The parameter must be a numeric String; any other type or text throws here and aborts
        // the run.
        int retryTimes = Integer.parseInt((String) map.get("retryTimes"));
        log.warn("retryTimes:" + retryTimes);
        //获取补偿状态为失败并且重试次数不小于预定值的数据
        DynamicObjectCollection excRecords = this.getExceptionRecord(retryTimes);
        // Only the number of matching rows is used, not their contents.
        int count = excRecords.size();
        log.warn("count:" + count);
        if (count == 0) {
            return;
        }
        ExcRecordNotifyArgs args = ExcRecordNotifyArgsHelper.getExcRecordNotifyArgs();
        StringBuilder logWarn = new StringBuilder();
        logWarn.append("ExcRecordNotifyArgs:").append(args);
        log.warn(logWarn.toString());
        // The count is passed along with args, which matches the %d slot in the content text.
        MessageInfo infoBySscParam = ExceptionHelperUtil.getMessageInfoBySscParam(args, count);
        // A null message means nothing is sent for this run.
        if (infoBySscParam != null) {
            // Clears the builder so the same buffer can carry the next log line.
            logWarn.setLength(0);
            logWarn.append("MessageInfo:").append(infoBySscParam);
            log.warn(logWarn.toString());
            MessageCenterServiceHelper.sendMessage(infoBySscParam);
        }


    }

    /**
     * 获取异常数据.
     */
    private DynamicObjectCollection getExceptionRecord(int retryTimes) {
        QFilter filter = this.getFilter(retryTimes);
        // Queries task_exceptionrecord with the single combined filter built below.
        DynamicObjectCollection excRecords = QueryServiceHelper.query("task_exceptionrecord", this.getSelectField(), new QFilter[]{filter});
        return excRecords;
    }

    /**
     * 获取查询字段.
     */
    private String getSelectField() {
        // Fetches every field, although only the row count is needed downstream.
        return "*";
    }

    /**
     * 获取补偿过滤器.
     */
    private QFilter getFilter(int retryTimes) {
        // Selects failed records (status code "0") whose retry count is at least the threshold,
        // e.g. a threshold of 3 matches records retried 3, 4 or more times but not 2.
        QFilter qFilter = new QFilter("compensatestatus", "=", CompensateStatusEnum.FAILURE.getValue());
        qFilter.and(new QFilter("retrycounts", ">=", retryTimes));
        return qFilter;
    }
}
