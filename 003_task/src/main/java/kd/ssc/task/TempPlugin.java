/*
 * Form plugin that shows the default board for id 1 from BoardDataHelper as pretty-printed JSON in
 * a large text field. It fills the field when new data is created and again on each click of the
 * button. buildStatistics builds per-sscid task statistics in two passes. The first pass reads
 * task history for a three-month window. The second queries workflow task instances for the bill
 * ids collected in the first pass and adds their per-category totals to the same nested maps.
 */
package kd.ssc.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.boardv2.facade.BoardDataHelper;
import kd.ssc.task.util.AlgUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class TempPlugin extends AbstractFormPlugin {


    /**
     * Text fields are addressed as this prefix plus a 1-based index, so index 1 targets
     * "largetextfield1".
     */
    private static final String TEXT_PREFIX = "largetextfield";
    private static final String BTN = "buttonap";

    @Override
    public void registerListener(EventObject e) {
        // Only after this registration does click receive events from the button.
        this.addClickListeners(BTN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loading here means the JSON appears as soon as the form opens, before any click.
        loadData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        final Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // Only this button reloads; clicks from other controls are ignored.
        if (BTN.equals(key)) {
            loadData();
        }
    }


    private void loadData() {

        int index = 1;
        int code = 21122444;

        // index++ passes 1 and leaves index at 2, so a further setText call would fill the next
        // text field.
        setText(index++, toJson(new BoardDataHelper().getDefaultBoard(1L)));

    }

    private void setText(int index, String text) {
        this.getModel().setValue(TEXT_PREFIX + index, text);
    }


    /**
     * Returns a map keyed by sscid. Each value holds an "ssc" entry with count, summed wait time,
     * the bill id set and avg. It may also hold "AuditTask" and "SSCImageUploadNew" entries with
     * task count, summed duration in milliseconds and avg in hours.
     */
    private Object buildStatistics() {

        Date startDate = DateUtil.getCurMonthStartTime();
        Date endDate = DateUtil.addMonth(startDate, 1);
        // The window runs from the start of the month two months back up to, but not including,
        // the start of next month, so a current month M covers M-2, M-1 and M.
        startDate = DateUtil.addMonth(startDate, -2);
        QFilter filterStart = new QFilter("completetime", ">=", startDate);
        QFilter filterEnd = new QFilter("completetime", "<", endDate);
        // Only history rows whose qualitysamplelibrary is 0 are counted.
        QFilter filterQuality = new QFilter("qualitysamplelibrary", "=", 0L);
        QFilter[] qFilters = new QFilter[]{filterStart, filterEnd, filterQuality};
        Map<Long, Map<String, Map<String, Object>>> result = new LinkedHashMap<>();
        Supplier<DataSet> dataSetSupplier = () -> QueryServiceHelper.queryDataSet("dp0001", "task_taskhistory", "billid,sscid,costwaittime", qFilters, null);
        try (DataSet dataSet = dataSetSupplier.get()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long sscId = row.getLong("sscid");
                String billId = row.getString("billid");
                Double costTime = row.getDouble("costwaittime");
                // Rows with zero wait time are skipped as well, so they add neither to count nor
                // to the bill set.
                if (sscId == null || sscId == 0L || StringUtils.isBlank(billId) || costTime == null || costTime == 0.0D) {
                    //数据不正确不处理
                    continue;
                }
                Map<String, Map<String, Object>> sscEachData = result.computeIfAbsent(sscId, key -> new LinkedHashMap<>());
                Map<String, Object> sscTaskData = sscEachData.computeIfAbsent("ssc", key -> new LinkedHashMap<>());
                // The first valid row of an sscid sets count to 1 and time to its cost; later rows
                // add to both.
                sscTaskData.compute("count", (key, value) -> value == null ? 1 : (int) value + 1);
                sscTaskData.compute("time", (key, value) -> value == null ? costTime : (double) value + costTime);
                // A set drops repeated bill ids, so a bill seen on several history rows is queried
                // once below while each of its rows still counts in count.
                Set<String> billList = (Set<String>) sscTaskData.computeIfAbsent("billList", key -> new HashSet<>());
                billList.add(billId);
            }

            for (Map.Entry<Long, Map<String, Map<String, Object>>> entry : result.entrySet()) {
                //基础数据汇总
                Map<String, Map<String, Object>> sscEachData = entry.getValue();
                Map<String, Object> sscTaskData = sscEachData.get("ssc");
                DecimalFormat df = new DecimalFormat("0.0");//格式化小数，不足的补0
                // Average wait per row to one decimal, e.g. time 7.0 over count 2 gives "3.5";
                // count is at least 1 because an entry exists only after a row was added.
                String formattedNumber = df.format((double) sscTaskData.get("time") / (int) sscTaskData.get("count"));
                sscTaskData.put("avg", formattedNumber);
            }
        }

        for (Map.Entry<Long, Map<String, Map<String, Object>>> entry : result.entrySet()) {
            //按billId收集数据，再统计耗时
            Map<String, Map<String, Object>> sscEachData = entry.getValue();
            Set<String> billList = (Set<String>) sscEachData.get("ssc").get("billList");
            // The bill ids are passed to AlgUtil.splitList with size 5000, and each resulting list
            // is queried separately.
            List<List<String>> bills = AlgUtil.splitList(new ArrayList<>(billList), 5000);
            for (List<String> bill : bills) {
                QFilter[] qtmp = new QFilter[2];
                qtmp[0] = new QFilter("category", "in", Arrays.asList("AuditTask", "SSCImageUploadNew"));
                qtmp[1] = new QFilter("businesskey", "in", bill);
                try (DataSet data = QueryServiceHelper.queryDataSet("dp0001", "wf_hitaskinst", "realdurationinmillis,category", qtmp, null);) {
                    // Groups the instances by category, counting rows into "count" and summing
                    // durations into "time".
                    try (DataSet sums = data.groupBy(new String[]{"category"}).count("count").sum("realdurationinmillis", "time").finish()) {
                        while (sums.hasNext()) {
                            Row row = sums.next();
                            String category = row.getString("category");
                            Integer count = row.getInteger("count");
                            Long t = row.getLong("time");
                            if (StringUtils.isBlank(category) || count == null || count == 0 || t == null || t == 0) {
                                //数据不正确不处理
                                continue;
                            }
                            Map<String, Object> workflowData = sscEachData.computeIfAbsent(category, key -> new LinkedHashMap<>());
                            // Counts and times accumulate across lists, so a category found in
                            // several lists ends with totals for all of them.
                            workflowData.compute("count", (key, value) -> value == null ? count : (int) value + count);
                            workflowData.compute("time", (key, value) -> value == null ? t : (long) value + t);
                        }
                    }
                }
            }

            List<String> workflowTypes = Arrays.asList("AuditTask", "SSCImageUploadNew");
            for (String category : workflowTypes) {
                Map<String, Object> workflowData = sscEachData.get(category);
                if (workflowData != null) {
                    DecimalFormat df = new DecimalFormat("0.0");//格式化小数，不足的补0
                    // Average duration in hours is time / count / 3,600,000, e.g. 2 tasks
                    // totalling 10,800,000 ms give "1.5"; the entry exists only when a group with
                    // nonzero count was added.
                    workflowData.put("avg", df.format((double) ((long) workflowData.get("time")) * 1.0 / (int) workflowData.get("count") / 3600000));
                }
            }

        }
        return result;
    }

    private String toJson(Object object) {
        // Output is indented, keeps map entries whose value is null, and writes dates as formatted
        // text.
        return JSON.toJSONString(object, new SerializerFeature[]{
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat
        });
    }


}
