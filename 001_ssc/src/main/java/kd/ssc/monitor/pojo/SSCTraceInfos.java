/*
 * Merges a trace into an ssc_exception document. It finds an unprocessed exception with the same
 * bill, bill type, ssc, scenario and task type, or creates one, then refreshes its task data and
 * appends the trace's monitor records as entry rows before saving. Repeated traces of one bill
 * thus gather on a single document while its status stays unprocessed.
 */
package kd.ssc.monitor.pojo;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.monitor.ExceptionStatusEnum;

/**
 * ssc异常信息相关
 **/
public class SSCTraceInfos {


    /**
     * A null trace is ignored; a trace whose record list is null or empty fails at get(0).
     */
    public void saveTranceInfo(SSCTraceInfo traceInfo) {
        if (traceInfo == null) {
            return;
        }
        //根据bos单据id 筛选出对应数据
        QFilter[] qFilters = new QFilter[]{
                new QFilter("excep_billid", "=", traceInfo.getBillId()),
                new QFilter("taskbill", "=", traceInfo.getBillType()),
                new QFilter("ssc", "=", traceInfo.getSsc()),
                new QFilter("scenario", "=", traceInfo.getScenario()),
                new QFilter("tasktype", "=", traceInfo.getTaskTypeId()),
                new QFilter("status", "=", ExceptionStatusEnum.UN_PROCESSED.getValue())};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ssc_exception",
                qFilters);
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("ssc_exception");
            long sscId = traceInfo.getSsc();
            // The number comes from the ssc_exception code rule, with the ssc id passed as a
            // string; numbering and first time are set only on creation.
            dynamicObject.set("billno",
                    CodeRuleServiceHelper.getNumber("ssc_exception", dynamicObject, String.valueOf(sscId)));
            dynamicObject.set("excep_billid", traceInfo.getBillId());
            dynamicObject.set("excep_billno", traceInfo.getBillNo());
            dynamicObject.set("taskbill", traceInfo.getBillType());
            dynamicObject.set("tasktype", traceInfo.getTaskTypeId());
            dynamicObject.set("scenario", traceInfo.getScenario());
            dynamicObject.set("excep_first_time", traceInfo.getMonitorRecordList().get(0).getMonitorTime());
            dynamicObject.set("ssc", sscId);
            dynamicObject.set("status", ExceptionStatusEnum.UN_PROCESSED.getValue());
        }

        dynamicObject.set("taskid", traceInfo.getTaskId());
        dynamicObject.set("retryparam", traceInfo.getRetry());
        dynamicObject.set("bizAttribute", traceInfo.getBizAttribute());
        // Taken from the first record in the list, the same one that sets the first time on
        // creation.
        dynamicObject.set("excep_latest_time", traceInfo.getMonitorRecordList().get(0).getMonitorTime());
        DynamicObjectCollection monitorEntry = dynamicObject.getDynamicObjectCollection("monitor_entry");

        //超过10条时按时间排序并移除一条较早的记录
        if (monitorEntry.size() > 10) {
            monitorEntry.sort(Comparator.comparing(monitor -> monitor.getDate("monitor_time")));
            monitorEntry.remove(1);
        }

        for (MonitorRecord monitorRecord : traceInfo.getMonitorRecordList()) {
            DynamicObject monitor = monitorEntry.addNew();
            monitor.set("monitor_time", monitorRecord.getMonitorTime());
            monitor.set("execute_method", monitorRecord.getExecuteMethod());
            monitor.set("executor", monitorRecord.getExecutor());
            monitor.set("log_detail", monitorRecord.getLog());
            monitor.set("traceid", monitorRecord.getTraceId());
        }
        //重置序号
        for (int i = 0; i < monitorEntry.size(); i++) {
            // Numbers rows in reverse: with 3 rows, positions 0, 1, 2 get seq 3, 2, 1.
            monitorEntry.get(i).set("seq", monitorEntry.size() - i);
        }

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
