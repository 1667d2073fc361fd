/*
 * Drives a page that manages the smart quality-check model and draws two charts: a pie of feature
 * importance taken from SmartQualityCheckPredict.correlationUrl, and a line chart of accuracy,
 * recall and F1 taken from task_modelinitrecord rows. On new data and on the toolbar "refresh"
 * item it first calls getQualityDetectInformation and then redraws both charts. Model
 * initialization runs over three user round trips: a successful "modelinit" operation opens a
 * lookup list, its close callback caches the chosen numbers under "featureCode" in the page cache
 * and asks for confirmation, and the confirm callback reads that cache and trains the model. After
 * a good training run it records the run and redraws the line chart.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.smartscheme.AlgorithmDetailEnum;
import kd.ssc.task.common.smartscheme.SmartQualityCheckPredict;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * Implements ProgresssListener only through the empty onProgress at the end; all work is driven by
 * form events.
 */
public class SmartQualitySchemeAlgomanagementPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log log = LogFactory.getLog(SmartQualitySchemeAlgomanagementPlugin.class);

    /**
     * 颜色方案八种，最后一种用于“其他”
     */
    private static final String[] colors = { "#FFA940", "#F57582", "#45DAD1", "#40A9FF", "#73D13D", "#FFC53D", "#9F69E2", "#6682F5" };

    /**
     * Passed as the resource-project argument to every ResManager.loadKDString call here, so
     * localized texts are looked up under this key together with their own ids.
     */
    private static final String systemType = "ssc-task-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        // 饼图
        addClickListeners("piechartap");
        // 工具条
        this.addItemClickListeners("toolbarap");
        addClickListeners("refresh");
    }

    /**
     * 菜单工具栏监听，处理自定义的菜单点击事件
     * 
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取点击的按钮的标识
        String key = evt.getItemKey();
        // 打开流程图
        if (StringUtils.equals("workflow_btn", key)) {
            // Opens the workflow picture form as a 1280x650 modal window; no close callback is
            // set, so nothing comes back to this page.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_smartworkflowpicture");
            StyleCss css = new StyleCss();
            css.setWidth("1280");
            css.setHeight("650");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            getView().showForm(showParameter);
        }
        // 刷新饼图与折线图
        if (StringUtils.equals("refresh", key)) {

            // A failure here is only logged, so the two charts below are still redrawn from
            // whatever the correlation service and the stored records hold.
            try {
                SmartQualityCheckPredict.getQualityDetectInformation();
            } catch (Exception e) {
                log.error("智能质检：获取信息迭代运算信息异常");
            }
            generatePieChat();
            generatePointlineChart();
        }
    }

    /**
     * 打开界面之前的操作
     * 
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // The license check depends on the product version string: "5.0" checks the group license
        // for this form id, "4.0" checks the PRO_SSC_SCS feature, and any other value runs no
        // check here. Both run before super.preOpenForm.
        String version = LicenseServiceHelper.getProductVersion();

        if ("5.0".equals(version)) {
            SscLicenseUtil.checkGroupLicense5_0(e, "task_smart_algomanagement");
        } else if ("4.0".equals(version)) {
            SscLicenseUtil.checkFeatureLicense("PRO_SSC_SCS", e);
        }

        super.preOpenForm(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();

        // Runs only when the "modelinit" operation reports success; it shows task_smartmodelinit
        // rows in a multi-select lookup list without a filter panel.
        if ("modelinit".equals(opKey) && opResult.isSuccess()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setLookUp(true);
            showParameter.setBillFormId("task_smartmodelinit");
            showParameter.setFormId("bos_listf7");
            showParameter.setMultiSelect(true);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowFilter(false);
            // The action id "propertyTree" is what closedCallBack matches to pick up the selected
            // rows.
            CloseCallBack closeCallBack = new CloseCallBack(this, "propertyTree");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // 特征编码
        if ("propertyTree".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            // The cast relies on the lookup list returning a ListSelectedRowCollection; a closed
            // window with no selection gives null and is skipped by the check above.
            ListSelectedRowCollection ret = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (!CollectionUtils.isEmpty(ret)) {
                StringBuilder sbCode = new StringBuilder();
                StringBuilder sbName = new StringBuilder();
                for (ListSelectedRow row : ret) {
                    // Each number and name gets a trailing comma, which is cut off below; for rows
                    // numbered A and B the code becomes "A,B," and then "A,B".
                    sbCode.append(row.getNumber()).append(',');
                    sbName.append(row.getName()).append(',');
                }
                String featureCode = sbCode.toString();
                String featureName = sbName.toString();
                if (StringUtils.isNotBlank(featureCode)) {
                    featureCode = featureCode.substring(0, featureCode.length() - 1);
                    featureName = featureName.substring(0, featureName.length() - 1);
                }
                IPageCache pageCache = this.getPageCache();
                // Only the codes are cached, because the confirm answer arrives in a later
                // callback; the names appear only in the confirmation text.
                pageCache.put("featureCode", featureCode);
                // The callback id "callokListener" is what confirmCallBack checks before training
                // starts.
                ConfirmCallBackListener callokListener = new ConfirmCallBackListener("callokListener", this);
                this.getView().showConfirm(
                    String.format(
                        ResManager.loadKDString("确定模型初始化训练采用以下参数：%s", "SmartQualitySchemeAlgomanagementPlugin_10", systemType, new Object[] {}),
                        featureName),
                    MessageBoxOptions.OKCancel, callokListener);
            }
        }
    }

    // 参数选择回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "Yes" answer proceeds; on cancel the cached featureCode stays in the page cache
        // and nothing is trained.
        if (StringUtils.equals("callokListener", messageBoxClosedEvent.getCallBackId())
            && StringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
            IPageCache pageCache = this.getPageCache();
            String featureCode = pageCache.get("featureCode");
            if (StringUtils.isNotBlank(featureCode)) {
                initQualityDetectParam(featureCode);
            }
        }
    }

    /**
     * 模型初始化
     */
    private void initQualityDetectParam(String featureCode) {
        // The comma-separated codes become the parameter list for training, e.g. "A,B" gives
        // ["A","B"].
        String[] featureStr = featureCode.split(",");
        List<String> paramchoice = new ArrayList<>(Arrays.asList(featureStr));
        // The pie chart is redrawn before training, so it shows the correlation data as it stood
        // before this run.
        this.generatePieChat();
        if (SmartQualityCheckPredict.initQualityDetect(paramchoice)) {
            // Codes from closedCallBack already have the trailing comma removed; this check keeps
            // the stored code free of one if a comma-ended string arrives.
            if (StringUtils.isNotBlank(featureCode) && featureCode.endsWith(",")) {
                featureCode = featureCode.substring(0, featureCode.length() - 1);
            }
            // 记录模型训练
            Date date = new Date();
            // The creation time is stored as formatted text, not as a date value.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formatTime = simpleDateFormat.format(date);
            DynamicObject saveVal = BusinessDataServiceHelper.newDynamicObject("task_modelinitrecord");
            saveVal.set("createtime", formatTime);
            saveVal.set("featurecode", featureCode);
            // The new record is written with datatype "0", whereas the line chart and the status
            // update below work on datatype "1" rows.
            saveVal.set("datatype", "0");
            // 将原有记录的状态值修改为1
            QFilter statusQf = new QFilter("status", "=", "0");
            QFilter datatypeQf = new QFilter("datatype", "=", "1");
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("task_modelinitrecord", "id,status", new QFilter[] {statusQf, datatypeQf});
            for (DynamicObject dyn : dynamicObjects) {
                dyn.set("status", "1");
            }
            boolean retSucessFlag = true;
            // Both saves share one transaction; if either throws, the transaction is marked for
            // rollback, the flag turns false and a failure notice is shown instead of refreshing.
            try (TXHandle h = TX.required(this.getClass().getName() + "initQualityDetectParam")) {
                try {
                    SaveServiceHelper.save(new DynamicObject[] {saveVal});
                    SaveServiceHelper.save(dynamicObjects);
                } catch (Exception e) {
                    h.markRollback();
                    retSucessFlag = false;
                    log.error("智能质检:初始化写临时表失败", e);
                }
            }
            // Only after both saves succeed is the service information fetched again and the line
            // chart redrawn; the pie chart is not redrawn here.
            if (retSucessFlag) {
                try {
                    SmartQualityCheckPredict.getQualityDetectInformation();
                } catch (Exception e) {
                    log.error("智能质检：获取信息迭代运算信息异常");
                }
                generatePointlineChart();
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("智能质检模型初始化成功。", "SmartQualitySchemeAlgomanagementPlugin_9", systemType, new Object[] {}));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("智能质检模型初始化失败。", "SmartQualitySchemeAlgomanagementPlugin_2", systemType, new Object[] {}));
            }
        } else {
            // When initQualityDetect returns false, nothing is written and the records stay
            // unchanged.
            this.getView().showTipNotification(ResManager.loadKDString("智能质检模型初始化失败。", "SmartQualitySchemeAlgomanagementPlugin_2", systemType, new Object[] {}));
        }
    }

    /**
     * 绘制饼图与折线图,请求一次接口
     *
     * @param eventObject
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Runs when the page's data is first created, so both charts are filled on opening; a
        // failed fetch is logged and the charts still draw.
        try {
            SmartQualityCheckPredict.getQualityDetectInformation();
        } catch (Exception e) {
            log.error("智能质检：获取信息迭代运算信息异常");
        }
        generatePieChat();
        generatePointlineChart();
    }

    /**
     * 生成 迭代次数订单数 数据
     */
    private void generatePointlineChart() {
        // 查询训练记录
        DynamicObjectCollection queryRecord = QueryServiceHelper.query("task_modelinitrecord",
            "servicename,usedtimes,accuracy,recall,fscore,traindata,lasttraintime,version",
            new QFilter[] {new QFilter("datatype", "=", "1"), new QFilter("status", "=", "0")});
        // 组装横坐标
        ArrayList<String> xDimensions = new ArrayList<>(16);
        // Default x labels 1 to 9 plus "10 (次数)" are used when there are no records; showMap then
        // stays empty and every series is drawn with no points.
        for (int i = 1; i <= 9; i++) {
            xDimensions.add(String.valueOf(i));
        }
        xDimensions.add(ResManager.loadKDString("10 (次数)", "SmartQualitySchemeAlgomanagementPlugin_11", systemType, new Object[] {}));
        Map<String, List<Double>> showMap = new HashMap<>(16);
        // With records present the default labels are cleared and rebuilt below, and the four
        // labels above the charts are filled from the newest record.
        if (!CollectionUtils.isEmpty(queryRecord)) {
            xDimensions.clear();
            int maxPos = queryRecord.size();
            // The comparator subtracts the first argument's version from the second's, so the list
            // is in descending version order and index 0 is the newest run; versions 3, 1, 2
            // become 3, 2, 1.
            List<DynamicObject> dynamicObjectList =
                queryRecord.stream().sorted((s2, s1) -> s1.getInt("version") - s2.getInt("version")).collect(Collectors.toList());
            DynamicObject baseParam = dynamicObjectList.get(0);
            List<Double> eriesDataOfAccuracy = new ArrayList<>();
            List<Double> eriesDataOfRecall = new ArrayList<>();
            List<Double> eriesDataOfFscore = new ArrayList<>();
            // 小于10次
            if (maxPos < 10) {
                // With fewer than 10 runs the labels stay 1 to 10, and the loop below walks from
                // the oldest to the newest, so 3 runs are plotted at positions 1, 2 and 3.
                for (int i = 1; i <= 9; i++) {
                    xDimensions.add(String.valueOf(i));
                }
                xDimensions.add(ResManager.loadKDString("10 (次数)", "SmartQualitySchemeAlgomanagementPlugin_11", systemType, new Object[] {}));
                // 逆序获取集合数据
                for (int i = maxPos - 1; i >= 0; i--) {
                    // Scores are stored as text and parsed with Double.valueOf; non-numeric text
                    // throws NumberFormatException and stops the redraw.
                    eriesDataOfAccuracy.add(Double.valueOf(dynamicObjectList.get(i).getString("accuracy")));
                    eriesDataOfRecall.add(Double.valueOf(dynamicObjectList.get(i).getString("recall")));
                    eriesDataOfFscore.add(Double.valueOf(dynamicObjectList.get(i).getString("fscore")));
                }
            } else {
                // 不少于10次 取最新的10个
                for (int i = 9; i >= 1; i--) {
                    // With 10 or more runs the labels count up to the run total; for 12 runs they
                    // read 3 to 11 and then "12 (次数)". This assumes the row count matches the run
                    // numbering.
                    xDimensions.add(String.valueOf(maxPos - i));
                }
                xDimensions.add(maxPos + " " + ResManager.loadKDString("(次数)", "SmartQualitySchemeAlgomanagementPlugin_3", systemType, new Object[] {}));
                // Takes the 10 newest runs (indices 0 to 9), then reverses each list so the oldest
                // of them comes first, matching the rising axis labels.
                for (int i = 0; i < 10; i++) {
                    eriesDataOfAccuracy.add(Double.valueOf(dynamicObjectList.get(i).getString("accuracy")));
                    eriesDataOfRecall.add(Double.valueOf(dynamicObjectList.get(i).getString("recall")));
                    eriesDataOfFscore.add(Double.valueOf(dynamicObjectList.get(i).getString("fscore")));
                }
                Collections.reverse(eriesDataOfAccuracy);
                Collections.reverse(eriesDataOfRecall);
                Collections.reverse(eriesDataOfFscore);
            }
            // 存集合
            showMap.put("accuracy", eriesDataOfAccuracy);
            showMap.put("recall", eriesDataOfRecall);
            showMap.put("fscore", eriesDataOfFscore);

            // The service name, usage count, training data and last training time shown on the
            // page all come from the highest-version record.
            String serviceName = baseParam.getString("servicename");
            String usedTimes = baseParam.getString("usedtimes");
            String trainData = baseParam.getString("traindata");
            String lastTrainTime = baseParam.getString("lasttraintime");
            ((Label)this.getControl("service")).setText(serviceName);
            ((Label)this.getControl("count")).setText(usedTimes);
            ((Label)this.getControl("iteratorcount")).setText(trainData);
            ((Label)this.getControl("time")).setText(lastTrainTime);
        }

        // Runs with or without records, so an empty map still clears any earlier lines from the
        // chart.
        updateChartTasks(xDimensions, showMap);

    }

    /**
     * 生成 特征属性重要性 数据
     */
    private void generatePieChat() {

        // When correlationUrl returns null no series is set, but the chart is still refreshed.
        Chart pieChart = this.getControl("piechartap");

        // 特征相关性接口返回值
        String correlationResult = SmartQualityCheckPredict.correlationUrl();
        log.info("智能质检：相关性接口返回数据 " + correlationResult);
        if (correlationResult != null) {
            JSONObject resultJson = JSONObject.parseObject(correlationResult);
            List<ItemValue> itemValues = new ArrayList<>(10);
            // Only an "err" value of "ok" leads to parsing; any other value gives a pie series
            // with no items.
            if (resultJson.get("err").equals("ok")) {
                // 解析返回值
                String predictResult = resultJson.getString("result");
                if (StringUtils.isNotBlank(predictResult)) {
                    // The "result" text is read as a list of maps, each expected to hold
                    // "importance", "feature" and "feature_name".
                    List<Map<String, Object>> resultMap = (List<Map<String, Object>>)SerializationUtils.fromJsonString(resultJson.getString("result"), List.class);
                    if(resultMap.size() > 0) {
                        // The last entry of the list is removed before sorting and is not charted.
                        resultMap.remove(resultMap.size() - 1);
                        // Sorts by importance in descending order, comparing BigDecimal values
                        // built from each entry's string form, so numbers and numeric strings both
                        // work.
                        Collections.sort(resultMap, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                BigDecimal importance1 = new BigDecimal(o1.get("importance") + "");
                                BigDecimal importance2 = new BigDecimal(o2.get("importance") + "");
                                return importance2.compareTo(importance1);
                            }
                        });
                        int index = 0;
                        for (Map<String, Object> item : resultMap) {
                            BigDecimal value = new BigDecimal(item.get("importance") + "");
                            // Negative importances are charted as zero, since a pie slice cannot
                            // be negative.
                            if (value.compareTo(new BigDecimal(0)) < 0) {
                                value = new BigDecimal(0);
                            }
                            // Only the first seven features get their own slice, using colors 0 to
                            // 6; the eighth color is kept for "其他". With 10 features, 7 slices are
                            // drawn and the other 3 are summed.
                            if (index < colors.length - 1) {
                                // The slice name comes from AlgorithmDetailEnum.getName for the
                                // "feature" code.
                                itemValues.add(new ItemValue(AlgorithmDetailEnum.getName(item.get("feature") + "") + "", value, colors[index]));
                                index = index + 1;
                            }
                        }
                        // 其余特征汇总为“其他”
                        if (index < resultMap.size()) {
                            StringBuilder otherName = new StringBuilder();// 其他名字
                            BigDecimal otherValue = new BigDecimal("0"); // 其他指标值
                            while (index < resultMap.size()) {
                                otherName.append(resultMap.get(index).get("feature_name")).append('：').append(resultMap.get(index).get("importance"));
                                // The "其他" total adds the raw importances, negative ones included,
                                // and only the final sum is clamped to zero below.
                                otherValue = otherValue.add(new BigDecimal(resultMap.get(index).get("importance") + ""));
                                index = index + 1;
                            }
                            if (otherValue.compareTo(new BigDecimal(0)) < 0) {
                                otherValue = new BigDecimal(0);
                            }
                            itemValues.add(new ItemValue(ResManager.loadKDString("其他", "SmartQualitySchemeAlgomanagementPlugin_1", systemType, new Object[] {}),
                                otherValue, colors[colors.length - 1]));
                        }
                    }
                }
            }
            // An empty array still creates a series, so a failed service answer shows an empty pie
            // rather than stale data.
            setPieChat(pieChart, itemValues.toArray(new ItemValue[0]));
        }
        pieChart.refresh();
    }

    /**
     * 更新折线图数据
     *
     * @param xDimensions
     * @param showMap
     */
    private void updateChartTasks(ArrayList<String> xDimensions, Map<String, List<Double>> showMap) {

        // 折线图像
        PointLineChart pointLineChart = this.getControl("pointlinechartap");
        // Clearing first keeps old axes and series from piling up, since this runs on every
        // refresh and after each training run.
        pointLineChart.clearData();
        // 横坐标轴
        Axis xaxis = pointLineChart.createXAxis(ResManager.loadKDString("(次数)", "SmartQualitySchemeAlgomanagementPlugin_3", systemType, new Object[] {}), AxisType.category);

        xaxis.setCategorys(xDimensions);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        xaxis.setPropValue("axisTick", axisTick);
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#666666");
        axisLineMap.put("lineStyle", lineStyleMap);
        xaxis.setPropValue("axisLine", axisLineMap);

        // 纵坐标
        Axis yAxis = pointLineChart.createYAxis(ResManager.loadKDString("(分值)", "SmartQualitySchemeAlgomanagementPlugin_4", systemType, new Object[] {}), AxisType.value);
        // The y axis runs up to 1 in steps of 0.2, so the scores are expected as fractions rather
        // than percentages.
        yAxis.setInterval(0.2);
        axisTick = new HashMap<>();
        yAxis.setPropValue("axisTick", axisTick);
        yAxis.setMax(1);
        lineStyleMap.put("color", "#666666");
        axisLineMap.put("lineStyle", lineStyleMap);
        yAxis.setPropValue("axisLine", axisTick);
        yAxis.setPropValue("axisLine", axisTick);
        Map<String, Object> nameTextStyleMap = new HashMap<>();
        nameTextStyleMap.put("align", "left");
        yAxis.setPropValue("nameTextStyle", nameTextStyleMap);
        // The three series are drawn in a fixed order (accuracy, recall, F1), each read from its
        // showMap key; a missing or empty list gives an empty series with the default color.
        LineSeries personAvgSeries1 = pointLineChart.createLineSeries(ResManager.loadKDString("准确率", "SmartQualitySchemeAlgomanagementPlugin_5", systemType, new Object[] {}));
        personAvgSeries1.setSmooth(false);

        List<Double> eriesData1 = showMap.get("accuracy");
        if (!CollectionUtils.isEmpty(eriesData1)) {
            personAvgSeries1.setLineColor("#0080FF");
            personAvgSeries1.setItemColor("#0080FF");
            personAvgSeries1.setData(eriesData1.toArray(new Double[0]));
        } else {
            personAvgSeries1.setData(new Double[0]);
        }

        LineSeries personAvgSeries2 = pointLineChart.createLineSeries(ResManager.loadKDString("召回率", "SmartQualitySchemeAlgomanagementPlugin_6", systemType, new Object[] {}));
        personAvgSeries2.setSmooth(false);
        List<Double> eriesData2 = showMap.get("recall");
        if (!CollectionUtils.isEmpty(eriesData2)) {
            personAvgSeries2.setData(eriesData2.toArray(new Double[0]));
            personAvgSeries2.setLineColor("#FFD306");
            personAvgSeries2.setItemColor("#FFD306");
        } else {
            personAvgSeries2.setData(new Double[0]);
        }

        LineSeries personAvgSeries3 = pointLineChart.createLineSeries(ResManager.loadKDString("F1值", "SmartQualitySchemeAlgomanagementPlugin_7", systemType, new Object[] {}));
        personAvgSeries3.setSmooth(false);
        List<Double> eriesData3 = showMap.get("fscore");
        if (!CollectionUtils.isEmpty(eriesData3)) {
            personAvgSeries3.setData(eriesData3.toArray(new Double[0]));
            personAvgSeries3.setLineColor("#00FFFF");
            personAvgSeries3.setItemColor("#00FFFF");
        } else {
            personAvgSeries3.setData(new Double[0]);
        }

        pointLineChart.setShowTooltip(true);
        pointLineChart.refresh();
    }

    /**
     * 饼图
     * 
     * @param pieChart
     * @param data
     */
    private void setPieChat(Chart pieChart, ItemValue[] data) {
        // 饼图
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("特征向量权重信息", "SmartQualitySchemeAlgomanagementPlugin_8", systemType, new Object[] {}));
        // The slice labels are hidden, so the feature names appear only in the legend and the
        // tooltip.
        series.setData(data);
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(false);
        series.setLabel(label);
        // The pie sits in the left quarter and the legend starts at 56% from the left, so the two
        // do not overlap.
        series.setCenter("25%", "50%");
        // 设置右侧图例
        pieChart.setShowTooltip(true);
        pieChart.setLegendPropValue("left", "56%");
        pieChart.setLegendPropValue("top", "15%");
        pieChart.refresh();
    }

    /**
     * Required by ProgresssListener; it takes no action on progress events.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {

    }
}
