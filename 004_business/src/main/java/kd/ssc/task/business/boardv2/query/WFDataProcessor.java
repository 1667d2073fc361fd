/*
 * Computes and stores monthly workflow task totals for each shared service center, and reads them
 * back. query gathers the distinct bills completed in a month from task history, then sums the
 * count and real duration of audit and image-upload task instances for those bills. It writes the
 * four totals into that center's month row of som_task_ssc. loadData reads the same row for the
 * current month. Both sides find the row by center id plus the month key from
 * DateHelper.getMonthFilter.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.util.AlgUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WFDataProcessor {
    private static final String WORKFLOW_DATA = "som_task_ssc";
    private static final String SSC = "sscid";
    private static final String SELECT_FILTER = "selectfilter";
    private static final String TIME_DIM = "timedim";
    private static final String QUERY_DATE = "querydate";
    private static final String AUDIT_COUNT = "auditcount";
    private static final String AUDIT_TIME = "audittime";
    private static final String IMAGE_COUNT = "imagecount";
    private static final String IMAGE_TIME = "imagetime";

    /**
     * Returns the current month's totals for the center as {audit count, audit time, image count,
     * image time}, the order query writes them in. With no stored row all four are 0, so an absent
     * row looks like a month with no tasks.
     */
    public static long[] loadData(long sscId) {

        Date start = DateUtil.getCurMonthStartTime();
        String monthFilter = DateHelper.getMonthFilter(sscId, start);

        QFilter[] qFilters = {
                new QFilter(SSC, "=", sscId),
                new QFilter(SELECT_FILTER, "=", monthFilter)
        };

        DynamicObject data = QueryServiceHelper.queryOne(WORKFLOW_DATA, AUDIT_COUNT + "," + AUDIT_TIME + "," + IMAGE_COUNT + "," + IMAGE_TIME, qFilters);
        if (data == null) {
            return new long[]{0, 0, 0, 0};
        }
        return new long[]{
                NumberUtils.toLong(data.getLong(AUDIT_COUNT) + "", 0),
                NumberUtils.toLong(data.getLong(AUDIT_TIME) + "", 0),
                NumberUtils.toLong(data.getLong(IMAGE_COUNT) + "", 0),
                NumberUtils.toLong(data.getLong(IMAGE_TIME) + "", 0)
        };
    }


    /**
     * Recomputes the totals for the calendar month containing date, for every center with history
     * in that month. Centers with no completed history that month are not visited, so their
     * existing rows keep their old values.
     */
    public void query(Date date) {

        //获取指定时间段内业务流程实例信息
        Date start = DateUtil.getFirstDayOfMonth(date);
        // The range is half-open, [first day, first day of next month), so a record completing
        // exactly at the next month's start counts only in the next month.
        Date endExclude = DateUtil.addMonth(start, 1);

        // Only history rows whose qualitysamplelibrary is 0 are used.
        QFilter[] qFilters = {new QFilter("completetime", ">=", start),
                new QFilter("completetime", "<", endExclude),
                new QFilter("qualitysamplelibrary", "=", 0L)
        };

        // Sets drop duplicate bill ids, because one bill can have several history rows, so each
        // bill is queried once per center.
        Map<Long, Set<String>> sscBills = new HashMap<>();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("WFDataProcessor#query#task_taskhistory", "task_taskhistory", "sscid,billid", qFilters, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long sscId = row.getLong("sscid");
                String billId = row.getString("billid");
                if (sscId != null && sscId != 0L && !StringUtils.isBlank(billId)) {
                    Set<String> billIds = sscBills.computeIfAbsent(sscId, k -> new HashSet<>());
                    billIds.add(billId);
                }
            }
        }


        for (Map.Entry<Long, Set<String>> entry : sscBills.entrySet()) {
            Set<String> billList = entry.getValue();
            Long sscId = entry.getKey();
            // index stays 0, so the slots are fixed: 0 is audit count, 1 is audit time, 2 is image
            // count and 3 is image time.
            int index = 0;
            long[] workflow = new long[4];
            // Bills are queried in chunks of at most 5000 to bound the IN list, and per-chunk sums
            // accumulate. For example, chunks yielding 3 and 2 audit tasks give an audit count of
            // 5.
            for (List<String> bills : AlgUtil.splitList(new ArrayList<>(billList), 5000)) {

                QFilter[] qfs = {new QFilter("category", "in", Arrays.asList("AuditTask", "SSCImageUploadNew")),
                        new QFilter("businesskey", "in", bills)
                };

                try (DataSet data = QueryServiceHelper.queryDataSet("WFDataProcessor#query#wf_hitaskinst", "wf_hitaskinst", "realdurationinmillis,category", qfs, null)) {
                    try (DataSet sums = data.groupBy(new String[]{"category"}).
                            count("count").
                            sum("realdurationinmillis", "time").
                            finish()) {
                        while (sums.hasNext()) {
                            Row row = sums.next();
                            String category = row.getString("category");
                            Integer count = row.getInteger("count");
                            Long t = row.getLong("time");
                            // A group with zero count or zero total duration adds nothing, so
                            // tasks whose durations sum to 0 are not counted either.
                            if (StringUtils.isBlank(category) || count == null || count == 0 || t == null || t == 0) {
                                continue;
                            }
                            // Category names match regardless of case, and other categories are
                            // ignored.
                            if ("AuditTask".equalsIgnoreCase(category)) {
                                workflow[index] += count;
                                workflow[index + 1] += t;
                            } else if ("SSCImageUploadNew".equalsIgnoreCase(category)) {
                                workflow[index + 2] += count;
                                workflow[index + 3] += t;
                            }
                        }
                    }
                }
            }

            String monthFilter = DateHelper.getMonthFilter(sscId, start);
            QFilter[] loadFilter = {
                    new QFilter(SSC, "=", sscId),
                    new QFilter(SELECT_FILTER, "=", monthFilter)
            };
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(WORKFLOW_DATA, IMAGE_COUNT + "," + IMAGE_TIME + "," + AUDIT_COUNT + "," + AUDIT_TIME, loadFilter);

            // Only a new row gets the center, month start, month key and time dimension "2"; an
            // existing row keeps its own.
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(WORKFLOW_DATA);
                dynamicObject.set(SSC, sscId);
                dynamicObject.set(QUERY_DATE, start);
                dynamicObject.set(SELECT_FILTER, monthFilter);
                dynamicObject.set(TIME_DIM, "2");
            }
            // Values are assigned, not added, so running query again for a month replaces the
            // totals instead of doubling them.
            dynamicObject.set(AUDIT_COUNT, workflow[index]);
            dynamicObject.set(AUDIT_TIME, workflow[index + 1]);
            dynamicObject.set(IMAGE_COUNT, workflow[index + 2]);
            dynamicObject.set(IMAGE_TIME, workflow[index + 3]);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }
}
