/*
 * Renders the quality-check algorithm's feature importances as a pie chart and fills three header
 * fields from the latest self-training record when the report form opens. afterCreateNewData
 * parses the JSON text returned by SmartQualityCheckPredict.correlationUrl. It drops the final
 * entry, sorts the rest by importance with the largest first, and gives the top seven their own
 * colors. Everything after those seven is folded into one "other" slice before the slices go to
 * setPieChat. The training figures come from a separate single-row query that does not depend on
 * the chart.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieSeries;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.smartscheme.AlgorithmDetailEnum;
import kd.ssc.task.common.smartscheme.SmartQualityCheckPredict;

public class SmartSchemeAlgorithmRpt extends AbstractReportFormPlugin {

    /**
     * Eight slice colors: indexes 0 to 6 go to the seven most important features in order, and the
     * last one is kept for the aggregated "other" slice.
     */
    private static final String[] colors = {"#FFA940", "#F57582", "#45DAD1", "#40A9FF", "#73D13D", "#FFC53D", "#9F69E2", "#6682F5"};
    /**
     * Resource project name passed to ResManager.loadKDString so the series and slice titles
     * resolve to localized text.
     */
    private static final String systemType = "ssc-task-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"piechartap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Chart pieChart = this.getControl("piechartap");
        // The chart is drawn only when this returns non-null text; if its "err" field is not "ok"
        // or its "result" is blank, setPieChat still runs with no slices.
        String correlationResult = SmartQualityCheckPredict.correlationUrl();
        //画饼图模板
        if (correlationResult != null) {
            JSONObject resultJson = JSONObject.parseObject(correlationResult);
            List<ItemValue> itemValues = new ArrayList(10);
            if (resultJson.get("err").equals("ok")) {
                String predictResult = resultJson.getString("result");
                if (StringUtils.isNotBlank(predictResult)) {
                    // The result is a JSON array of objects, each read below by its "importance",
                    // "feature" and "feature_name" keys.
                    List<Map<String, Object>> resultMap = SerializationUtils.fromJsonString(resultJson.getString("result"), List.class);
                    if (resultMap.size() > 0) {
                        // 移除最后一项，不参与排序
                        resultMap.remove(resultMap.size() - 1);
                        // 排序
                        Collections.sort(resultMap, new Comparator<Map<String, Object>>() {

                            @Override
                            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                // Importance is read through its string form, so every value must
                                // parse as a decimal; comparing o2 to o1 puts the largest first.
                                BigDecimal importance1 = new BigDecimal(o1.get("importance") + "");
                                BigDecimal importance2 = new BigDecimal(o2.get("importance") + "");
                                return importance2.compareTo(importance1);

                            }
                        });

                        int index = 0;
                        for (Map<String, Object> item : resultMap) {
                            BigDecimal value = new BigDecimal(item.get("importance") + "");
                            // Negative importances are shown as zero, since a pie slice cannot
                            // have a negative size.
                            if (value.compareTo(new BigDecimal(0)) < 0) {
                                value = new BigDecimal(0);
                            }

                            // Only seven slices get their own colors; once index reaches 7 the
                            // loop keeps running but adds nothing, leaving index at the first
                            // feature that goes into "other". For example, ten features after the
                            // drop give seven named slices and index 7.
                            if (index < colors.length - 1) {
                                itemValues.add(new ItemValue(AlgorithmDetailEnum.getName(item.get("feature") + "") + "", value, colors[index]));
                                index++;
                            }
                        }
                        // Continuing the example, features 7, 8 and 9 are summed into one slice;
                        // their raw values are added, so a negative one lowers the total before
                        // the total itself is clamped at zero.
                        if (index < resultMap.size()) {
                            StringBuilder otherName = new StringBuilder();
                            BigDecimal otherValue = new BigDecimal("0");
                            for (; index < resultMap.size(); index++) {
                                otherName.append(resultMap.get(index).get("feature_name")).append('：').append(resultMap.get(index).get("importance"));
                                otherValue = otherValue.add(new BigDecimal(resultMap.get(index).get("importance") + ""));

                            }

                            if (otherValue.compareTo(new BigDecimal(0)) < 0) {
                                otherValue = new BigDecimal(0);
                            }

                            itemValues.add(new ItemValue(ResManager.loadKDString("其他", "SmartSchemeAlgorithmRpt_1",
                                    systemType), otherValue, colors[colors.length - 1]));
                        }
                    }
                }

            }

            setPieChat(pieChart, itemValues.toArray(new ItemValue[0]));
        }
        // 从质检算法自训练记录中取质检数据量，自训练版本号，最后一次更新时间
        QFilter statusQf = new QFilter("status", "=", "0");
        DynamicObjectCollection query = QueryServiceHelper.query("task_modelinitrecord",
                "*", new QFilter[]{statusQf}, "version desc", 1);
        if (!CollectionUtils.isEmpty(query)) {
            DynamicObject info = query.get(0);
            this.getModel().setValue("trainnum", info.get("trainData"));
            this.getModel().setValue("updatenum", info.get("version"));
            this.getModel().setValue("lastupdatedate", info.get("lastTrainTime"));
        }
    }

    /**
     * Builds one pie series with slice labels hidden, centres the pie at 25% across and 50% down,
     * places the legend at 56% from the left and 15% from the top, and enables tooltips; refresh
     * pushes these settings to the control.
     */
    private void setPieChat(Chart pieChart, ItemValue[] data) {
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("质检算法自训练明细", "SmartSchemeAlgorithmRpt_2",
                systemType));
        series.setData(data);
        Label label = new Label();
        label.setShow(false);
        series.setLabel(label);
        series.setCenter("25%", "50%");
        pieChart.setShowTooltip(true);
        pieChart.setLegendPropValue("left", "56%");
        pieChart.setLegendPropValue("top", "15%");
        pieChart.refresh();

    }
}
