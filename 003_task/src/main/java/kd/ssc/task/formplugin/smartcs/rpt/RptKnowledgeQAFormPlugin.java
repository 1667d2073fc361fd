/*
 * Builds the knowledge question-and-answer report's charts and adjusts its grid rows from the
 * som_knowledge_qa_log records. After each query, afterQuery keeps only the ask-time filters and
 * counts the matching records. It then fills an outer ring of ask counts per knowledge area, a
 * feedback pie and up to five most-asked questions. The outer ring's data and series name are kept
 * in the page cache. Clicking that ring makes click() redraw it from the cache and add an inner
 * ring. The inner ring sums the grid's own rows per subject for the clicked area.
 */
package kd.ssc.task.formplugin.smartcs.rpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.smartcs.enums.UserFeedbackEnum;
import kd.ssc.task.util.AlgUtil;

/**
 * @Description: 知识问答 报表
 */
public class RptKnowledgeQAFormPlugin extends AbstractReportFormPlugin {

    /**
     * Slice colours are picked by slice position; the area ring uses all four and the feedback pie
     * uses the first three.
     */
    private static final String[] COLORS = {"#40A9FF", "#45DAD1", "#73D13D", "#FFC53D"};
    /**
     * Page-cache key holding the JSON of the outer ring's items, so click() can redraw the ring
     * after clearData wipes every series.
     */
    private static final String CACHE_ASK_CHART = "CACHE_ASK_CHART";
    private static final String CACHE_ASK_CHART_NAME = "CACHE_ASK_CHART_NAME";
    private static final String ASK_PIE = "askpiechart";
    /**
     * The localized series and label strings are loaded on each get(); getSubjectData compares
     * keys against otherTag.get(), so both sides use the same localized text.
     */
    private final Supplier<String> askChartName = () -> ResManager.loadKDString("知识领域问询占比", "RptKnowledgeQAFormPlugin_0", "ssc-task-formplugin", new Object[0]);
    private final Supplier<String> subjectChartName = () -> ResManager.loadKDString("类目问询占比", "RptKnowledgeQAFormPlugin_7", "ssc-task-formplugin", new Object[0]);
    private final Supplier<String> otherTag = () -> ResManager.loadKDString("其他", "RptKnowledgeQAFormPlugin_8", "ssc-task-formplugin", new Object[0]);
    private static final Log log = LogFactory.getLog(RptKnowledgeQAFormPlugin.class);

    @Override
    public void initialize() {
        Chart pieChart = getControl(ASK_PIE);
        pieChart.setMerge(false);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }


    @Override
    public void registerListener(EventObject e) {
        // Without this registration click() never receives the ChartClickEvent that draws the
        // inner ring.
        addClickListeners(ASK_PIE);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Satisfaction is rounded half-up to a whole percent, for example 2 satisfied of 3 asks
        // gives 66.67, stored as 67; rows with no asks get 0 instead of dividing by zero.
        for (DynamicObject row : rowData) {
            int askNum = row.getInt("asknum");
            int satisfyNum = row.getInt("satisfynum");
            BigDecimal percentVal = BigDecimal.ZERO;
            if (askNum != 0) {
                percentVal = BigDecimal.valueOf(satisfyNum / (float) askNum * 100).setScale(0, RoundingMode.HALF_UP);
            }
            row.set("satisfypercent", percentVal.intValue());
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // 各个图表分别查询一次
        IReportView view = getView();
        // Each helper below gets its own copy of the filter list, so nothing one query does to its
        // list reaches the next.
        List<QFilter> filters = getFilters(queryParam);
        int total = getTotal(new ArrayList<>(filters));
        // 知识问答领域占比
        ItemValue[] askPieChartData = getAskPieChartData(new ArrayList<>(filters), total);
        Chart askPieChart = getControl(ASK_PIE);
        if (askPieChartData.length > 0) {
            view.setVisible(Boolean.TRUE, ASK_PIE);
            setAskPieChart(askPieChart, askPieChartData);
            askPieChart.refresh();
            // The ring is cached only when it has data; otherwise the stale cache is removed, so a
            // later click cannot restore an old query's ring.
            getPageCache().put(CACHE_ASK_CHART, SerializationUtils.toJsonString(askPieChartData));
        } else {
            view.setVisible(Boolean.FALSE, ASK_PIE);
            getPageCache().remove(CACHE_ASK_CHART);
        }
        // 用户反馈分布
        ItemValue[] answerPieChartData = getAnswerPieChartData(new ArrayList<>(filters), total);
        Chart answerPieChart = getControl("answerpiechart");
        if (answerPieChartData.length > 0) {
            view.setVisible(Boolean.TRUE, "answerpiechart");
            setAnswerPieChart(answerPieChart, answerPieChartData, total);
        } else {
            view.setVisible(Boolean.FALSE, "answerpiechart");
        }
        // 热门知识TOP5
        List<String> askData = getAskNumTop5(new ArrayList<>(filters));
        // Fills the question text fields and shows only as many question panels as there are
        // questions.
        setAskNumTop5(askData);
    }

    /**
     * Counts the log records that match the ask-time filters; the two pie helpers return no slices
     * when this count is 0.
     */
    private int getTotal(List<QFilter> filters) {
        String algoKey = this.getClass() + ".getTotal()";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "som_knowledge_qa_log",
                "id",
                filters.toArray(new QFilter[filters.size()]),
                null)) {
            return dataSet.count("id", false);
        }
    }

    private ItemValue[] getAskPieChartData(List<QFilter> filters, int total) {
        if (total == 0) {
            return new ItemValue[0];
        }
        List<ItemValue> returnData = new ArrayList<>(4);

        String algoKey = this.getClass() + ".getAskPieChartData()";
        String selFields = "knowledge.area area";
        int i;
        int addUpPercent;
        int addUpAskNum;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "som_knowledge_qa_log",
                selFields,
                filters.toArray(new QFilter[filters.size()]),
                null)) {

            // Groups records by area, orders by ask count and keeps the top four groups; the copy
            // is needed because loading the area objects consumes one pass and building the slices
            // needs another.
            try (DataSet resultSet = dataSet.groupBy(new String[]{"area"})
                    .count("asknum")
                    .finish()
                    .orderBy(new String[]{"asknum desc"})
                    .top(4);
                 // 结果集需遍历两次，先复制一份
                 DataSet resultSet_ = resultSet.copy()) {

                // 分组后批量加载知识领域
                Map<Object, DynamicObject> areaMap = loadAreaDynObjs(resultSet_);
                // A null map means the top-four set had no rows, and then the chart gets no slices
                // and is hidden.
                if (areaMap != null) {
                    i = 0;
                    addUpPercent = 0;
                    addUpAskNum = 0;
                    for (Row row : resultSet) {
                        // Groups whose area object is not found are skipped without advancing i or
                        // the running ask count, so the next found area takes that colour and
                        // slot.
                        DynamicObject areaObj = areaMap.get(row.getLong("area"));
                        if (areaObj == null) {
                            continue;
                        }
                        int askNum = row.getInteger("asknum");
                        int percent = BigDecimal.valueOf(askNum / (float) total * 100).setScale(0, RoundingMode.HALF_UP).intValue();
                        // The first three found areas get labelled slices with their own rounded
                        // percent. The fourth becomes an "other" slice holding the rest of the
                        // total, even records outside the top four. For example, with a total of
                        // 100 and counts 50, 30, 10, 5, the slices read 50%, 30%, 10% and other
                        // 10% with value 10. If the rounded percents already reach 100, or fewer
                        // than four groups exist, no "other" slice is added.
                        if (i < 3) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(areaObj.getString("name")).append(" | ").append(percent).append('%');
                            returnData.add(new ItemValue(sb.toString(), askNum, COLORS[i]));
                            addUpPercent += percent;
                        } else if (i == 3 && addUpPercent < 100) {
                            StringBuilder sb = new StringBuilder(ResManager.loadKDString("其它", "RptKnowledgeQAFormPlugin_2", "ssc-task-formplugin", new Object[0]));
                            sb.append(" | ").append(100 - addUpPercent).append('%');
                            returnData.add(new ItemValue(sb.toString(), total - addUpAskNum, COLORS[i]));
                        } else {
                            break;
                        }
                        // The running ask count only feeds the "other" value; rows after the
                        // fourth slot are never reached because of top(4) and the break.
                        addUpAskNum += askNum;
                        i++;
                    }
                }
            }
        }

        return returnData.toArray(new ItemValue[returnData.size()]);
    }

    /**
     * Groups the records by feedback value and makes one slice per known feedback kind.
     */
    private ItemValue[] getAnswerPieChartData(List<QFilter> filters, int total) {
        if (total == 0) {
            return new ItemValue[0];
        }
        List<ItemValue> returnData = new ArrayList<>(4);

        String algoKey = this.getClass() + ".getAnswerPieChartData()";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "som_knowledge_qa_log",
                "feedback",
                filters.toArray(new QFilter[filters.size()]),
                null);
             DataSet resultSet = dataSet.groupBy(new String[]{"feedback"})
                     .count("asknum")
                     .finish()) {
            int askNum;
            String feedBackVal;
            String title, color;
            for (Row row : resultSet) {
                askNum = row.getInteger("asknum");
                feedBackVal = row.getString("feedback");
                if (UserFeedbackEnum.NOTHING.getValue().equals(feedBackVal)) {
                    title = ResManager.loadKDString("没有", "RptKnowledgeQAFormPlugin_3", "ssc-task-formplugin", new Object[0]);
                    color = COLORS[0];
                } else if (UserFeedbackEnum.SUPPORT.getValue().equals(feedBackVal)) {
                    title = ResManager.loadKDString("赞", "RptKnowledgeQAFormPlugin_4", "ssc-task-formplugin", new Object[0]);
                    color = COLORS[1];
                } else if (UserFeedbackEnum.OPPOSE.getValue().equals(feedBackVal)) {
                    title = ResManager.loadKDString("踩", "RptKnowledgeQAFormPlugin_5", "ssc-task-formplugin", new Object[0]);
                    color = COLORS[2];
                } else {
                    // Feedback values that are not one of the three known kinds are dropped, so
                    // they count in neither a slice nor the percentages.
                    continue;
                }

                returnData.add(new ItemValue(title, askNum, color));
            }
        }
        ItemValue[] data =
                returnData.toArray(new ItemValue[returnData.size()]);
        // Percentages are taken from the slice values only, not from total, and appended to each
        // title.
        calPercent(data);
        return data;
    }

    /**
     * Only filters on the asktime property are kept, so the charts follow the chosen time range
     * but ignore every other filter field of the report.
     */
    private List<QFilter> getFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        return qFilters.stream().filter(p -> "asktime".equals(p.getProperty())).collect(Collectors.toList());
    }

    /**
     * Reads every area id from the given data set, so the caller must pass a copy it does not
     * iterate again. The result maps ids to area objects loaded through the cache.
     */
    private Map<Object, DynamicObject> loadAreaDynObjs(DataSet resultSet_) {
        List<Long> areaIds = new ArrayList<>(4);
        for (Row row : resultSet_) {
            areaIds.add(row.getLong("area"));
        }
        // Returning null rather than an empty map signals the caller to build no slices.
        if (areaIds.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadFromCache(areaIds.toArray(new Object[areaIds.size()]), "som_knowledge_area");

    }

    /**
     * Returns the question texts of the five most-asked knowledge items, in descending ask count
     * order, for setAskNumTop5.
     */
    private List<String> getAskNumTop5(List<QFilter> filters) {
        List<String> returnData = new ArrayList<>(5);

        String algoKey = this.getClass() + ".getAskNumTop5()";
        // Grouping by both id and question keeps two items with the same question text apart.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "som_knowledge_qa_log",
                "knowledge.id knowlid, knowledge.question question ",
                filters.toArray(new QFilter[filters.size()]),
                null);
             DataSet resultSet = dataSet.groupBy(new String[]{"knowlid", "question"})
                     .count("asknum")
                     .finish()
                     .orderBy(new String[]{"asknum desc"})
                     .top(5);
             DataSet resultSet_ = resultSet.copy()) {

            for (Row row : resultSet) {
                returnData.add(row.getString("question"));
            }
        }

        return returnData;
    }

    /**
     * Reads the knowledge id from each row, loads those items' id and question, and returns them
     * keyed by Long id. It returns null when the data set has no rows.
     */
    private Map<Object, DynamicObject> loadKnowledgeDynObjs(DataSet resultSet_) {
        Map<Object, DynamicObject> returnData = new HashMap<>(5);

        List<Long> knowlIds = new ArrayList<>(4);
        for (Row row : resultSet_) {
            knowlIds.add(row.getLong("knowledge"));
        }
        if (knowlIds.isEmpty()) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", knowlIds);
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("som_knowledge_info",
                "id,question",
                new QFilter[]{idFilter},
                null);
        for (DynamicObject dynObj : dynObjs) {
            returnData.put(dynObj.getLong("id"), dynObj);
        }

        return returnData;
    }


    /**
     * Only clicks on the outer ring draw the subject breakdown; the series name is compared with
     * the one setAskPieChart cached.
     */
    @Override
    public void click(EventObject evt) {
        if (evt instanceof ChartClickEvent) {
            ChartClickEvent chartClick = (ChartClickEvent) evt;
            String seriesName = chartClick.getSeriesName();
            log.info(seriesName + "被点击。");
            // 只处理外环的点击
            if (seriesName == null ||
                    !seriesName.equals(getPageCache().get(CACHE_ASK_CHART_NAME))) {
                return;
            }
            // Clearing drops both rings, so the outer ring must be rebuilt from the cache before
            // the inner ring is added.
            Chart pieChart = getControl("askpiechart");
            // 清空内外环数据
            pieChart.clearGraphic();
            pieChart.clearData();
            // 恢复外环
            String askCacheData = getPageCache().get(CACHE_ASK_CHART);
            // The cached items come back as maps with the name, value and colour keys, and are
            // turned back into ItemValue objects.
            List<LinkedHashMap> itemValues = SerializationUtils.fromJsonStringToList(askCacheData, LinkedHashMap.class);
            ItemValue[] outerData = itemValues.stream()
                    .map(e -> new ItemValue((String) e.get("name"), (Number) e.get("value"), (String) e.get("color")))
                    .toArray(ItemValue[]::new);
            setAskPieChart(pieChart,  outerData);

            String name = chartClick.getName();
            // Slice names have the form "area | 40%", so the text before " |" is the area name
            // that is matched against the grid rows.
            String areaName = name.split(" \\|")[0];
            // 绘制内环
            ItemValue[] innerData = getSubjectData(areaName);
            // The inner ring is added after the outer one and both are refreshed together.
            setSubjectPieChart(pieChart,  innerData);
            pieChart.refresh();
        }
    }

    /**
     * Draws the area ring as an annulus from 55% to 75% radius. Its centre is shared with the
     * inner ring, which nests inside the hole.
     */
    private void setAskPieChart(Chart pieChart, ItemValue[] data) {
        pieChart.addTooltip("trigger", "item");
        // 外环
        String askChartName = this.askChartName.get();
        // Caching the series name is what lets click() tell outer-ring clicks apart from
        // inner-ring clicks.
        getPageCache().put(CACHE_ASK_CHART_NAME, askChartName);
        PieSeries pieSeries = pieChart.createPieSeries(askChartName);
        pieSeries.setData(data);
        pieSeries.setRadius("55%", "75%");
        pieSeries.setCenter("110px", "115px");
        Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        pieChart.setShowTooltip(true);
        pieChart.setLegendPropValue("left", "230px");
        pieChart.setLegendPropValue("top", "50px");
        // 设置标题
        Map<String, Object> textStyle = new HashMap<>();
        textStyle.put("fontSize", "12");
        textStyle.put("color", "#000000");
        pieChart.setTitlePropValue("textStyle", textStyle);
        pieChart.setTitlePropValue("left", "90px");
        pieChart.setTitlePropValue("top", "90px");
    }

    /**
     * Draws the subject breakdown as a full pie up to 35% radius, inside the outer ring's hole.
     */
    private void setSubjectPieChart(Chart pieChart,  ItemValue[] data) {
        PieSeries pieSeries = pieChart.createPieSeries(subjectChartName.get());
        pieSeries.setData(data);
        // 内环
        pieSeries.setRadius("0%", "35%");
        pieSeries.setCenter("110px", "115px");
        Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        pieChart.setShowTitle(false);
        pieChart.setShowTooltip(true);
        pieChart.setLegendPropValue("left", "230px");
        // The legend data is replaced with the inner slice names, so the legend lists subjects
        // rather than areas.
        pieChart.setLegendPropValue("top", "50px");
        // 注意修改图例数据
        pieChart.setLegendPropValue("data", Arrays.stream(data).map(ItemValue::getName).collect(Collectors.toList()));
        // 设置标题
        Map<String, Object> textStyle = new HashMap<>();
        textStyle.put("fontSize", "12");
        textStyle.put("color", "#000000");
        pieChart.setTitlePropValue("textStyle", textStyle);
        pieChart.setTitlePropValue("left", "90px");
        pieChart.setTitlePropValue("top", "90px");
    }

    /**
     * Draws the feedback pie and refreshes it at once, unlike the area ring, which afterQuery
     * refreshes.
     */
    private void setAnswerPieChart(Chart pieChart, ItemValue[] data, int count) {
        pieChart.addTooltip("trigger", "item");
        PieSeries pieSeries = pieChart.createPieSeries(ResManager.loadKDString("用户反馈占比", "RptKnowledgeQAFormPlugin_1", "ssc-task-formplugin", new Object[0]));
        pieSeries.setData(data);
        pieSeries.setCenter("110px", "115px");
        Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        pieChart.setShowTooltip(true);
        // 设置标题
        pieChart.setShowTitle(false);
        // 设置图例
        pieChart.setLegendPropValue("left", "230px");
        pieChart.setLegendPropValue("top", "90px");

        pieChart.refresh();
    }

    /**
     * Question n goes to field txtq n and panel flexq n, numbered from 1 to 5.
     */
    private void setAskNumTop5(List<String> data) {
        // 问题字段
        String baseField = "txtq";
        String baseControl = "flexq";
        // 需要展示的
        List<String> displayFlexs = new ArrayList<>(5);
        int size = data.size();
        for (int i = 0; i < size; i++) {
            // 数据
            getModel().setValue(baseField + (i + 1), data.get(i));
            // 控件
            displayFlexs.add((baseControl + (i + 1)));
        }
        if (!displayFlexs.isEmpty()) {
            getView().setVisible(Boolean.TRUE, displayFlexs.toArray(new String[displayFlexs.size()]));
        }
        // 需要隐藏的
        List<String> hideFlexs = new ArrayList<>(5);
        // Hides the unused panels; for example, 3 questions show flexq1 to flexq3 and hide flexq4
        // and flexq5, while 5 questions hide none.
        for (int i = size + 1; i < 6; i++) {
            hideFlexs.add(baseControl + (i));
        }
        if (!hideFlexs.isEmpty()) {
            getView().setVisible(Boolean.FALSE, hideFlexs.toArray(new String[hideFlexs.size()]));
        }
    }

    /**
     * 从报表列表数据中汇总指定知识领域下各类目的问询数
     * @param areaName
     * @return
     */
    private ItemValue[] getSubjectData(String areaName) {
        // Reads every row currently in the report grid, so the inner ring reflects the grid's rows
        // and not a fresh query.
        ReportList reportList = getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        // Rows of the clicked area are grouped by subject, with empty subjects under the localized
        // "other" label, and their ask counts are summed.
        DynamicObjectCollection rowData = reportModel.getRowData(0, reportModel.getRowCount(),
                false);
        // 根据知识领域分类，根据问询分组
        Map<String, Integer> subjectNum =
                rowData.stream().
                        filter(r -> areaName.equals(r.getString("knowlarea.name"))).
                        collect(Collectors.groupingBy(e -> StringUtils.isEmpty(e.getString("subject"))
                            ? otherTag.get(): e.getString("subject"),
                                Collectors.summingInt(e -> e.getInt("asknum"))
                        ));
        // 排序后取前五
        List<Map.Entry<String, Integer>> entries = subjectNum.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .collect(Collectors.toList());
        // At most five subjects get their own slice and one more slot is kept for "other".
        int topN = 5;
        int other = 0;
        int cur = 0;
        // The array never has more slots than subjects.
        ItemValue[] innerData = new ItemValue[Math.min((topN + 1), entries.size())];
        for (Map.Entry<String, Integer> entry : entries) {
            // The "other" group and every subject after the fifth are summed into one value. For
            // example, 7 subjects give 5 named slices plus an "other" slice holding the last two.
            // With 3 subjects and no empty one, all 3 fill the array and no "other" slice is
            // added.
            if (otherTag.get().equals(entry.getKey()) || cur >= topN) {
                other += entry.getValue();
            } else {
                innerData[cur++] = new ItemValue(entry.getKey(), entry.getValue());
            }
        }
        // 剩余位置放入“其他”汇总
        if (cur < innerData.length) {
            // "Other" is added only when a slot is left, which happens when an empty-subject group
            // existed or more than five subjects were folded in.
            innerData[cur] = new ItemValue(otherTag.get(), other);
        }
        // An area with no matching grid rows yields an empty array, which calPercent leaves
        // untouched.
        calPercent(innerData);
        return innerData;
    }

    /**
     * Appends a whole-number percent to each item's name, in place, from the values returned by
     * AlgUtil.maxRemainder for the items' values with precision argument 0.
     */
    private void calPercent(ItemValue[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        double[] value = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            value[i] = data[i].getValue().doubleValue();
        }
        double[] doubles = AlgUtil.maxRemainder(value, 0);
        String format = "0";
        NumberFormat formatter = new DecimalFormat(format);
        for (int i = 0; i < data.length; i++) {
            // Names end in the form "name | 40%", the same layout that click() splits at " |".
            data[i].setName(data[i].getName() + " | " + formatter.format(doubles[i]) + "%");
        }
    }
}
