/*
 * Builds one trace entry for a failed monitored step and saves it through SSCTraceInfos.
 * saveMonitorException first makes sure the scenario is set and enabled in ssc_scenario_def. It
 * then fills an SSCTraceInfo with the bill and task identifiers and exactly one MonitorRecord,
 * which holds the time, the request's trace id, login IP and current user, and a stack trace cut
 * to 5000 characters.
 */
package kd.ssc.monitor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.monitor.pojo.MonitorRecord;
import kd.ssc.monitor.pojo.SSCTraceInfo;
import kd.ssc.monitor.pojo.SSCTraceInfos;

/**
 * Writes an exception of a monitored scenario into the full-chain monitor (ssc_exception), the
 * same way the task creation records its failures.
 */
public class ExceptionSaveUtil {

    private static final Log log = LogFactory.getLog(ExceptionSaveUtil.class);

    /**
     * Characters of the printed stack trace beyond this count are dropped before the text is
     * stored.
     */
    private static final int MAX_STACK_LENGTH = 5000;

    private ExceptionSaveUtil() {
    }

    /**
     * Nothing is saved when the scenario is unknown (null or 0) or not enabled, or the bill id is
     * not numeric; a failure while saving is logged, never thrown.
     */
    public static void saveMonitorException(Long scenarioId, Long taskId, Long sscId, Long billTypeId, Long taskTypeId,
                                            String billId, String billNumber, Throwable e, String monitorRetry,
                                            String bizAttribute) {
        try {
            if (scenarioId == null || scenarioId == 0L) {
                log.error("ExceptionSaveUtil.saveMonitorException: no scenario for the exception");
                return;
            }
            DynamicObject scenarioDef = BusinessDataServiceHelper.loadSingle("ssc_scenario_def",
                    new QFilter[]{new QFilter("id", "=", scenarioId), new QFilter("enable", "=", "1")});
            if (scenarioDef == null) {
                return;
            }
            // One timestamp serves as both the trace's latest time and the record's monitor time,
            // so the two always match.
            Date monitorTime = new Date();
            // Long.parseLong also throws on a null bill id, and the outer catch turns that into a
            // log entry.
            SSCTraceInfo.Builder builder = SSCTraceInfo.builder().billId(Long.parseLong(billId))
                    .billType(longOf(billTypeId)).scenario(scenarioId).taskTypeId(longOf(taskTypeId))
                    .taskId(longOf(taskId)).ssc(longOf(sscId)).latestTime(monitorTime).billNo(billNumber)
                    .retry(monitorRetry).bizAttribute(bizAttribute);
            // executeMethod is "2" for every record written here.
            MonitorRecord record = MonitorRecord.builder().monitorTime(monitorTime).executeMethod("2")
                    .traceId(RequestContext.get().getTraceId()).ip(RequestContext.get().getLoginIP())
                    .log(stackTrace(e)).executor(RequestContext.get().getCurrUserId()).build();
            builder.monitorRecordList(Collections.singletonList(record));
            new SSCTraceInfos().saveTranceInfo(builder.build());
        } catch (Exception saveExc) {
            log.error("ExceptionSaveUtil.saveMonitorException failed, billId: " + billId, saveExc);
        }
    }

    /**
     * A missing id is stored as 0 rather than null; for example, a null taskId becomes 0.
     */
    private static long longOf(Long value) {
        return value == null ? 0L : value;
    }

    /**
     * A null throwable gives an empty log text instead of failing.
     */
    private static String stackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String text = sw.toString();
        return text.length() > MAX_STACK_LENGTH ? text.substring(0, MAX_STACK_LENGTH) : text;
    }
}
