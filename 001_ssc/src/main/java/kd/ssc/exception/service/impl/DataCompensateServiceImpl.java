/*
 * Runs the scheduled automatic compensation over the task_exceptionrecord table. compensate()
 * queries records that are in failure status, flagged as compensable, under the retry limit and
 * idle for at least five minutes, and passes each page to ExceptionHelperUtil.batchCompensate as
 * automatic handling. getFilter builds the due-record condition, and getTimeLimit supplies its
 * time cut-off. The only state carried between queries is the set of handled ids, which exists
 * only for one call.
 */
package kd.ssc.exception.service.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.enums.NotCompensateEnum;
import kd.ssc.exception.service.CompensateService;
import kd.ssc.exception.util.ExceptionHelperUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数据补偿服务实现类
 *
 */
public class DataCompensateServiceImpl implements CompensateService {

    /**
     * 补偿次数阈值 5次（第二到第六次，总共6次补偿）
     */
    private static final int RETRY_TIMES = 6;

    /**
     * 单次最多定时补偿1000条异常记录
     */
    private static final int LOAD_NUMBER_LIMIT = 1000;
    private static final Log log = LogFactory.getLog(DataCompensateServiceImpl.class);
    /**
     * 单据上次发生失败的距离当前时间的时间间隔（分钟）
     */
    private static final int TIME_THRESHOLD = 5;

    /**
     * Pulls pages of at most 1000 due records and compensates each page until a query returns
     * nothing. Records already handled in this run are left out of the next queries, so a record
     * whose row is not updated (e.g. no handler for its type) is tried once per run.
     */
    @Override
    public void compensate() {
        log.warn("自动补偿定时任务开启");
        int successCompensate = 0;
        Set<Object> handledIds = new HashSet<>();
        DynamicObjectCollection excRecords = getExceptionRecord(handledIds);
        while (excRecords != null && !excRecords.isEmpty()) {
            // Ids are added before the batch runs, so the next query leaves out this page whatever
            // batchCompensate did to the rows.
            excRecords.forEach(excRecord -> handledIds.add(excRecord.get("id")));
            // The true argument selects the automatic deal type; the return value is the number of
            // handlers that reported success.
            successCompensate = successCompensate + ExceptionHelperUtil.batchCompensate(excRecords, true);
            excRecords.clear();
            excRecords = getExceptionRecord(handledIds);
        }
        log.warn("补偿成功单据数目successCompensate:(" + successCompensate + ")");
    }

    private DynamicObjectCollection getExceptionRecord(Set<Object> handledIds) {
        // The not-in condition is added only once something has been handled, so the first query
        // never carries an empty id list.
        QFilter filter = handledIds.isEmpty() ? getFilter() : getFilter().and(new QFilter("id", "not in", handledIds));
        log.info("过滤条件filter:" + filter);
        // All columns are loaded because each full row is later wrapped in an ExceptionDO. Passing
        // null means no ordering, and at most 1000 rows come back.
        return QueryServiceHelper.query("task_exceptionrecord", getSelectField(), new QFilter[]{filter}, null, LOAD_NUMBER_LIMIT);
    }

    private String getSelectField() {
        return "*";
    }
    /*
    补偿过滤条件
     */

    private QFilter getFilter() {
        // There are two branches. Never-retried records (count 0) are timed from failuretime, and
        // retried ones (count 1 to 5) from their last retrytime.
        QFilter notRetryFilter = new QFilter("retrycounts", "=", NumberUtils.INTEGER_ZERO);
        QFilter retryFilter = new QFilter("retrycounts", ">", NumberUtils.INTEGER_ZERO)
                .and(new QFilter("retrycounts", "<", RETRY_TIMES));
        //失败时间或者上次补偿时间需早于当前时间5分钟，不给刚刚失败的异常单据补偿
        Date timeLimit = getTimeLimit();
        QFilter failureTimeFilter = new QFilter("failuretime", "<=", timeLimit);
        QFilter retryTimeFilter = new QFilter("retrytime", "<=", timeLimit);
        // Example with the limit at 10:02: a count-0 record that failed at 10:03 is skipped, a
        // count-3 record last retried at 10:00 is picked, and a count-6 record is never picked.
        QFilter notRetryAndFailureTimeFilter = notRetryFilter.and(failureTimeFilter);
        QFilter retryAndRetryTimeFilter = retryFilter.and(retryTimeFilter);
        QFilter timeFilter = notRetryAndFailureTimeFilter.or(retryAndRetryTimeFilter);
        //补偿状态失败与可以补偿
        QFilter compensateStatusFilter = new QFilter("compensatestatus", "=", CompensateStatusEnum.FAILURE.getValue());
        QFilter needCompensateFilter = new QFilter("iscompensate", "=", NotCompensateEnum.Y_COMPENSATE.getValue());
        // All three must hold: failure status, compensation allowed, and one of the two time
        // branches.
        return compensateStatusFilter.and(timeFilter).and(needCompensateFilter);
    }

    private Date getTimeLimit() {
        Calendar currentTime = Calendar.getInstance();
        // Now minus TIME_THRESHOLD minutes, so a run at 10:07 gets a limit of 10:02.
        currentTime.add(Calendar.MINUTE, -TIME_THRESHOLD);
        return currentTime.getTime();
    }
}
