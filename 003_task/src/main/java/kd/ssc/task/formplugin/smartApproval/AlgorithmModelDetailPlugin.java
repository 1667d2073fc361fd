/*
 * Shows the details of one prediction algorithm model, chosen by the "number" custom parameter,
 * along with the list of its prediction results. registerListener wires the influence-factor pie
 * click and the list hyperlink, and sets the result list's filter, hidden columns and row labels
 * for the model kind. afterCreateNewData loads the two newest iterations, fills the iteration
 * labels and the accuracy ring, draws the influence-factor pie, and then draws the relativity bar
 * chart for the strongest factor. The page cache holds that factor's field and the model's
 * relativity JSON, so click can redraw the bars for another factor. packPieItem must run before
 * the default field is read from the cache.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.smartApproval.enums.AlgriModelNameEnum;
import kd.ssc.smartApproval.enums.BillFieldSourceDescEnum;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;
import kd.ssc.task.formplugin.util.DateUtil;

/**
 * 任务预测模型详情展示
 *
 */
public class AlgorithmModelDetailPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(AlgorithmModelDetailPlugin.class);
    /**
     * Six colours, assigned to pie sectors by position; packPieItem caps the sectors at six, so
     * the index stays inside this array.
     */
    private static final String[] pieItemColors = {"#40A9FF", "#45DAD1", "#73D13D", "#FFC53D", "#FFA940", "#6682F5"};
    /**
     * Page cache key for the field of the highest-ranked influence factor, written by packPieItem
     * and read by afterCreateNewData.
     */
    private static final String defaultShowFieldCacheKey = "default";
    /**
     * Page cache key for the model's newrecommend_tag JSON, kept so click can redraw the bar chart
     * without reloading the model.
     */
    private static final String relativityValueCacheKey = "value";
    /**
     * Positions in the array from loadModelIterationInfo, which is sorted by createtime
     * descending: 0 is the newest iteration and 1 is the one before it.
     */
    private static final int curIndex = 0; // 本次迭代信息
    private static final int lastIndex = 1; // 上次迭代信息

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the influence-factor pie so that sector clicks reach click().
        this.addClickListeners(new String []{"piechart"});
        // With an empty number none of the branches match, so the list is left as it is until
        // afterCreateNewData calls this again.
        fillResultInfo4BillList();
        //注册超链接点击事件
        BillList billList = this.getControl("billlistap");
        // A click on a row's subject opens task_predict_parse in a new main tab and passes the
        // row's primary key as the "id" parameter; clicks on other fields are ignored.
        billList.addHyperClickListener(event -> {
            if("subject".equals(event.getFieldName())) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_predict_parse");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("id", (Object) ((BillListHyperLinkClickEvent) event).getCurrentRow().getPrimaryKeyValue());
                this.getView().showForm(showParameter);
            }
        });
    }

    //填充该算法预测任务详细信息列表
    private void fillResultInfo4BillList() {
        // Each of the four known model numbers gets its own list setup; any other value leaves the
        // list untouched.
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        if (AlgriModelNameEnum.UNPASS.getNumber().equals(number)) {
            processBillInfo4UNPASS();
        } else if (AlgriModelNameEnum.BREAKRULE.getNumber().equals(number)) {
            processBillInfo4BREAKRULE();
        } else if (AlgriModelNameEnum.WITHDRAWAL.getNumber().equals(number)) {
            processBillInfo4WITHDRAWAL();
        } else if (AlgriModelNameEnum.OPERATION.getNumber().equals(number)) {
            processBillInfo4OPERATION();
        }
    }

    //该算法下预测是否通过的结果
    private void processBillInfo4UNPASS() {
        BillList billList = this.getControl("billlistap");
        // Hides the three columns used by the other model kinds, leaving realpredictresult visible
        // for this model.
        billList.getView().setVisible(false, new String[]{"breakrulepredictresult", "operationpredictresult", "withdrawalpredictresult"});
        // Lists only tasks whose real outcome is known (realpass 0 or 1), newest prediction first.
        billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "in", new String[]{"0", "1"}),
                "predicttime desc"));
        // Runs before each page of rows is packaged, so the combo labels are read again for every
        // page rather than once.
        billList.addBeforePackageDataListener(event -> {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_approval_result");
            ComboProp comboProp = (ComboProp) EntityTypeUtil.getFieldProp("predictpass", entityType);
            List<ValueMapItem> valueMapItems = comboProp.getComboItems();
            // Maps each combo value of predictpass to its display name, for example the stored "1"
            // to its localized label.
            Map<String, String> id2Name = valueMapItems.stream().collect(Collectors.toMap(ValueMapItem::getValue,
                    e -> e.getName().toString()));
            for (DynamicObject row : event.getPageData()) {
                // A predictpass value missing from the combo items gives null, so
                // predictresultinfo is set empty for that row.
                row.set("predictresultinfo", id2Name.get(row.getString("predictpass")));
            }
        });
    }

    //该算法下预测结果中的触犯规则
    private void processBillInfo4BREAKRULE() {
        BillList billList = this.getControl("billlistap");
        billList.getView().setVisible(false, new String[]{"realpredictresult", "operationpredictresult", "withdrawalpredictresult"});
        // Break-rule results are listed only for tasks that actually passed (realpass = 1).
        billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "=", "1"),
                "predicttime desc"));
        billList.addBeforePackageDataListener(event -> {
            // Loads every named scoring rule on each page, which gives a rule-id-to-name map for
            // convertId2Name.
            DynamicObject[] breakRules = BusinessDataServiceHelper.load("fircm_subscorerule",
                    "id,name", new QFilter("name", "is not null", "").toArray());
            Map<String, String> id2Name = Arrays.stream(breakRules).collect(Collectors.toMap(
                    e -> e.getString("id"), e -> e.getString("name")));
            String field = "breakrule";
            convertId2Name(field, id2Name, event.getPageData());
        });
    }

    //该算法下预测结果中的驳回原因
    private void processBillInfo4WITHDRAWAL() {
        BillList billList = this.getControl("billlistap");
        billList.getView().setVisible(false, new String[]{"realpredictresult", "breakrulepredictresult", "operationpredictresult"});
        // Withdrawal reasons are listed only for tasks that were actually rejected (realpass = 0).
        billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "=", "0"),
                "predicttime desc"));
        billList.addBeforePackageDataListener(event -> {
            // Loads every named withdrawal reason on each page to map the stored ids to names.
            DynamicObject[] withdrawals = BusinessDataServiceHelper.load("task_withdrawal",
                    "id,name", new QFilter("name", "is not null", "").toArray());
            Map<String, String> id2Name = Arrays.stream(withdrawals).collect(Collectors.toMap(
                    e -> e.getString("id"), e -> e.getString("name")));
            String field = "withdrawal";
            convertId2Name(field, id2Name, event.getPageData());
        });
    }

    //该算法下预测结果中的审批操作
    private void processBillInfo4OPERATION() {
        BillList billList = this.getControl("billlistap");
        billList.getView().setVisible(false, new String[]{"realpredictresult", "breakrulepredictresult", "withdrawalpredictresult"});
        // Approval operations are also listed only for tasks with realpass = 0.
        billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "=", "0"),
                "predicttime desc"));
        billList.addBeforePackageDataListener(event -> {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_approve");
            // The operation names come from the decisionitem combo on task_approve, keyed by combo
            // value.
            ComboProp comboProp = (ComboProp) EntityTypeUtil.getFieldProp("decisionitem", entityType);
            List<ValueMapItem> valueMapItems = comboProp.getComboItems();
            Map<String, String> id2Name = valueMapItems.stream().collect(Collectors.toMap(ValueMapItem::getValue,
                    e -> e.getName().toString()));
            String field = "operation";
            convertId2Name(field, id2Name, event.getPageData());
        });
    }

    /**
     * Turns a quoted id list stored in a text field into a comma-joined name list in
     * predictresultinfo, for example ["12","34"] with 12→A and 34→B gives "A，B".
     */
    private void convertId2Name(String field, Map<String, String> id2Name, DynamicObjectCollection pageData) {
        for (DynamicObject row : pageData) {
            String idStr = row.getString(field);
            // Strings of three characters or fewer, such as "[]", are skipped; they are too short
            // to hold a quoted id.
            if (StringUtils.isNotEmpty(idStr) && idStr.length() > 3) {
                try {
                    // Drops the leading [" and trailing "] and splits on ","; for ["12","34"] the
                    // substring is 12","34, which gives 12 and 34.
                    String[] ids = idStr.substring(2, idStr.length() - 2).split("\",\"");
                    StringBuilder nameStr = new StringBuilder();
                    for (String id : ids) {
                        String name = id2Name.get(id);
                        // Ids with no known name are skipped silently instead of appearing as raw
                        // ids.
                        if (name != null) {
                            // Each name is followed by a full-width comma, and the last one is
                            // removed after the loop.
                            nameStr.append(id2Name.get(id)).append('，');
                        }
                    }
                    // If no id resolved, predictresultinfo keeps whatever value it already had.
                    if (nameStr.length() > 0) {
                        nameStr.deleteCharAt(nameStr.length() - 1);
                        row.set("predictresultinfo", nameStr.toString());
                    }
                } catch (Exception e) {
                    log.error(String.format("Error to parse %s field of task %s",
                            field, row.getString("taskid")), e);
                }
            }
        }
    }

    /**
     * 基础信息-左侧饼图
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        // With no number passed, the UNPASS model is shown, and the default is written back so
        // that later reads of the parameter see the same model.
        if (StringUtils.isEmpty(number)) {
            number = AlgriModelNameEnum.UNPASS.getNumber();
            this.getView().getFormShowParameter().setCustomParam("number", number);
        }
        DynamicObject[] top2ModelInfo = loadModelIterationInfo(number);
        // No trained iteration exists for this model, so no labels, charts or list setup are done.
        if (top2ModelInfo.length == 0) {
            return;
        }
        setIterationInfo(top2ModelInfo);
        // Called here as well so the list is set up for the number that may have just been
        // defaulted above.
        fillResultInfo4BillList();
        DynamicObject curModelInfo = top2ModelInfo[curIndex];
        // The title comes from the loaded record's number; an unknown number leaves the title
        // label as it is.
        AlgriModelNameEnum algriModelNameEnum = AlgriModelNameEnum.getByNumber(curModelInfo.getString("number"));
        if (algriModelNameEnum != null) {
            Label titlelabel = this.getControl("titlelabel");
            titlelabel.setText(algriModelNameEnum.getBridge().loadKDString());
        }
        // This also stores the top factor's field in the page cache, which the next line reads.
        drawPieChart4InfluenceFactor(curModelInfo);
        String field = getPageCache().get(defaultShowFieldCacheKey);
        // No factor field is cached when the model has no influence factors, so the field detail
        // panel is hidden and no bar chart is drawn.
        if (StringUtils.isEmpty(field)) {
            this.getView().setVisible(false, new String[]{"fielddetailfp"});
            return;
        }
        setFieldDescription(BillFieldSourceEnum.getBillFieldSourceName(field), BillFieldSourceDescEnum.getDescriptionByName(field));
        String value = curModelInfo.getString("newrecommend_tag");
        // Cached so that a later pie click can redraw the bars from the same JSON.
        getPageCache().put(relativityValueCacheKey, value);
        drawBarChart4Relativity(field, value);
    }

    /**
     * 影响因素的饼图点击-条形图联动
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("piechart".equals(control.getKey())) {
            // The sector name is the display label that buildSeries set, not the field key, so it
            // has to be mapped back to a field.
            String factorName = ((ChartClickEvent) evt).getName();
            if (factorName == null) {
                return;
            }
            BillFieldSourceEnum field = BillFieldSourceEnum.getBillFieldSourceByName(factorName);
            // A label that matches no known bill field source hides the detail panel instead of
            // showing stale bars.
            if (field == null) {
                this.getView().setVisible(false, new String[]{"fielddetailfp"});
                return;
            }
            setFieldDescription(factorName, BillFieldSourceDescEnum.getDescriptionByName(field.getFieldName()));
            // Uses the relativity JSON cached by afterCreateNewData; if that was never cached,
            // drawBarChart4Relativity gets null and shows an empty chart.
            drawBarChart4Relativity(field.getFieldName(), getPageCache().get(relativityValueCacheKey));
        }
    }

    /**
     * 维护算法字段
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations are handled; the operation itself goes ahead, and this only
        // opens the mapping form as a side effect.
        if (source instanceof Donothing) {
            String opKey = ((Donothing) source).getOperateKey();
            if ("config".equals(opKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_mapping_setting");
                // Opens task_mapping_setting as a new main tab page with the target key "tabap".
                showParameter.getOpenStyle().setTargetKey("tabap");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 更新饼图右下角的描述信息
     */
    private void setFieldDescription(String fieldName, String description) {
        Label fieldLabel = getControl("fieldlabel");
        // The label ends with a full-width colon so it matches the other Chinese labels.
        fieldLabel.setText(fieldName + '：');  //注意：这是全角冒号
        Label descLabel = getControl("desclabel");
        descLabel.setText(description);
        // Showing the panel here reverses the hiding done when no field or an unknown factor was
        // found.
        this.getView().setVisible(true, new String[]{"fielddetailfp"});
    }

    /**
     * 设置左侧上方基本信息模块的的内容
     *
     * @param top2ModelInfo 该算法模型数据，最新迭代-上次迭代的顺序
     */
    private void setIterationInfo(DynamicObject[] top2ModelInfo) {
        DynamicObject current = top2ModelInfo[curIndex];
        Label trainsizelabel = getControl("trainsizelabel");
        // Training size is rounded half-up to a whole number for display, for example 1234.6
        // becomes 1235.
        trainsizelabel.setText(current.getBigDecimal("trainsize").setScale(0, RoundingMode.HALF_UP).toString());
        Label createtimelabel = getControl("createtimelabel");
        createtimelabel.setText(DateUtil.format(current.getDate("createtime"), "yyyy.MM.dd HH:mm:ss"));
        // The change label is set only when a previous iteration exists; with one iteration it
        // keeps its design-time text.
        if (top2ModelInfo.length == 2) {
            DynamicObject last = top2ModelInfo[lastIndex];
            // The change is in percentage points, rounded to one decimal: accuracy 0.912 now and
            // 0.887 before gives 0.025 × 100 = 2.5.
            BigDecimal compareValue = current.getBigDecimal("accuracy").subtract(last.getBigDecimal("accuracy"))
                    .multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP);
            // Zero and positive changes get an explicit "+" (for example "+2.5%" or "+0.0%");
            // negative values already carry their minus sign.
            String valueStr = compareValue.compareTo(BigDecimal.ZERO) >= 0? '+' + compareValue.toString() + '%': compareValue.toString() + '%';
            Label comparelabel = getControl("comparelabel");
            comparelabel.setText(valueStr);
        }
        // Accuracy is converted from a fraction to a whole percentage, for example 0.876 gives
        // 87.6, rounded to 88.
        int accuracy = current.getBigDecimal("accuracy").multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).intValue();
        drawPieChart4Accuracy(accuracy);
        // The prompt bands match the ring colours: below 85 is low maturity, 85 to 94 is moderate,
        // and 95 or above is high.
        String prompt = accuracy < 85? ResManager.loadKDString("当前算法模型成熟度较低，建议加大对任务的训练量来让算法更准确哦！", "AlgorithmModelDetailPlugin_1", "ssc-task-formplugin"):
                accuracy < 95? ResManager.loadKDString("目前算法的成熟度已经达到一定水平，请谨慎参考算法预测的结果。", "AlgorithmModelDetailPlugin_2", "ssc-task-formplugin"):
                        ResManager.loadKDString("当前算法预测的准确率较高，可对审核结果提供一定参考价值。", "AlgorithmModelDetailPlugin_3", "ssc-task-formplugin");
        Label promptlabel = getControl("promptlabel");
        promptlabel.setText(prompt);
    }

    /**
     * 绘制算法模型准确度的饼图
     *
     * @param accuracy 算法模型的准确度
     */
    private void drawPieChart4Accuracy(int accuracy) {
        PieChart pieChart = getControl("piechart4acc");
        // Cleared first so that redrawing does not add a second series.
        pieChart.clearData();
        pieChart.setShowTooltip(false);
        pieChart.setShowLegend(false);
        PieSeries series = pieChart.createPieSeries("");
        // A silent series does not react to mouse events, so this ring works only as a gauge.
        series.setPropValue("silent", true);
        ArrayList<Object> data = new ArrayList<>();
        Map<String, Object> item1 = new HashMap<>();
        item1.put("value", accuracy);
        // Red below 85, blue from 85 to 94, and green at 95 or above.
        String valueColor = accuracy < 85? "#E65E67": accuracy < 95? "#1890FF": "#73D13D";
        item1.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", valueColor)));
        data.add(item1);
        Map<String, Object> item2 = new HashMap<>();
        // The grey remainder makes the two slices add up to 100, so the accuracy is expected to be
        // between 0 and 100.
        item2.put("value", 100 - accuracy);
        item2.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", "#EDEDEE")));
        data.add(item2);
        series.setPropValue("data", data);
        Map<String, Object> labelMap = new HashMap<>();
        labelMap.put("show", true);
        labelMap.put("position", "center");
        labelMap.put("color", "#212121");
        labelMap.put("fontWeight", "#bold");
        labelMap.put("formatter", "{a|" + accuracy + "}{b|%}");
        Map<String, Object> richMap = new HashMap<>();
        Map<String, Object> aMap = new HashMap<>();
        aMap.put("color", "#212121");
        aMap.put("fontWeight", "bold");
        aMap.put("fontSize", 40);
        richMap.put("a", aMap);
        Map<String, Object> bMap = new HashMap<>();
        bMap.put("color", "#212121");
        bMap.put("fontWeight", "bold");
        bMap.put("fontSize", 20);
        richMap.put("b", bMap);
        labelMap.put("rich", richMap);
        series.setPropValue("label", labelMap);
        // An inner radius of 56% turns the pie into a ring, with the centred label inside it.
        series.setRadius("56%", "76%");
    }

    /**
     * 加载本次和上次算法迭代的相关信息
     */
    private DynamicObject[] loadModelIterationInfo(String number) {
        // Returns at most two records for this model number, newest first, which matches curIndex
        // and lastIndex; the influentity entry fields are loaded for packPieItem.
        return BusinessDataServiceHelper.load("task_algri_mode", "number,name,accuracy,trainsize,createtime,newrecommend_tag,influentity.influencefactor,influentity.factorinflurate",
                new QFilter("number", "=", number).toArray(), "createtime desc", 2);
    }

    /**
     * Draws up to five bars for one field from the relativity JSON, which is shaped as field →
     * (value key → relativity); value keys are turned into display names where a lookup exists.
     */
    private void drawBarChart4Relativity(String field, String value) {
        BarChart barchart = this.getControl("barchart");
        barchart.clearData();
        // With no relativity JSON the cleared chart is refreshed so that no old bars stay on
        // screen.
        if (StringUtils.isEmpty(value)) {
            barchart.refresh();
            return;
        }
        Map<String, HashMap<String, BigDecimal>> valueMap;
        try {
            valueMap = (Map<String, HashMap<String, BigDecimal>>)
                    SerializationUtils.fromJsonString(value, Map.class);
        } catch (Exception e) {
            // On a parse failure the method returns after logging, without redrawing the chart.
            log.error("Error to parse recommend field", e);
            return;
        }
        HashMap<String, BigDecimal> valueMapOfFiled = valueMap.get(field);
        // The JSON has no entry for this field, so the chart is shown empty.
        if (valueMapOfFiled == null) { // 没有该字段的相关性值不显示
            barchart.refresh();
            return;
        }
        //按照相关性值降序排序
        List<Map.Entry<String, BigDecimal>> sortedValue = valueMapOfFiled.entrySet()
                .stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .collect(Collectors.toList());
        Map<String, String> id2Name;
        if (field.equals(BillFieldSourceEnum.fsscid.getFieldName())
                || field.equals(BillFieldSourceEnum.forgid.getFieldName())) {
            // For these fields the keys are parsed as long ids to query bos_org; a key that is not
            // numeric throws NumberFormatException out of this method.
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(orgs).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.fbilltypeid.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] billTypes = BusinessDataServiceHelper.load("task_taskbill", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(billTypes).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.frecordtype.getFieldName())) {
            // Record types are entity numbers, not numeric ids, so the raw keys are used directly
            // as the dentityid filter.
            DynamicObject[] billEntities = BusinessDataServiceHelper.load("bos_entityinfo", "dentityid,name",
                    new QFilter("dentityid", "in", valueMapOfFiled.keySet()).toArray());
            id2Name = Arrays.stream(billEntities).collect(Collectors.toMap(e -> e.getString("dentityid"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.fcreatorid.getFieldName())
                || field.equals(BillFieldSourceEnum.fuser.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(users).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.ffeetype.getFieldName())) {
            //费用类型不做名称转换，直接显示原值
            id2Name = new HashMap<>();
        } else if (field.equals(BillFieldSourceEnum.fcreditlevel.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] levels = BusinessDataServiceHelper.load("task_creditlevel", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(levels).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.forgpatternid.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] levels = BusinessDataServiceHelper.load("bos_org_pattern", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(levels).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.fusertype.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] types = BusinessDataServiceHelper.load("bos_usertype", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(types).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.withdrawal.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] withdrawals = BusinessDataServiceHelper.load("task_withdrawal", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(withdrawals).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.breakrule.getFieldName())) {
            Set<Long> idSet = sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
            DynamicObject[] rules = BusinessDataServiceHelper.load("fircm_subscorerule", "id,name", new QFilter("id", "in", idSet).toArray());
            id2Name = Arrays.stream(rules).collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
        } else if (field.equals(BillFieldSourceEnum.operation.getFieldName())) {
            // Operation and state keys are combo values, so they are resolved through the combo
            // items instead of a table query.
            id2Name = getComboPropMap("task_approve", "decisionitem");
        } else if (field.equals(BillFieldSourceEnum.fstate.getFieldName())) {
            id2Name = getComboPropMap("task_taskhistory", "state");
        } else {
            // A field with no name lookup here gets an empty chart.
            barchart.refresh();
            return;
        }

        //解析业务字段所关联的id/枚举，取出相关性值前5的名称形成x轴，相关性值乘100%作为y轴数据

        int size = 5;
        // Keeps only the first five entries of the descending list; fewer entries produce fewer
        // bars.
        int count = 0;
        ArrayList<String> xAxisNames = new ArrayList<>(size);
        ArrayList<BigDecimal> data = new ArrayList<>(size);
        for (Map.Entry<String, BigDecimal> entry : sortedValue) {
            // A key with no resolved name is shown as the raw key, which is always the case for
            // fee types.
            String name = id2Name.getOrDefault(entry.getKey(), entry.getKey());
            xAxisNames.add(name);
            // Relativity is scaled to a percentage, for example 0.42 becomes a bar of 42.
            data.add(entry.getValue().multiply(new BigDecimal(100)));
            count++;
            if (count == size) {
                break;
            }
        }

        barchart.setMargin(Position.top, "18%");
        barchart.setShowTooltip(true);
        // Tooltip shows the category name and the bar value separated by a full-width colon.
        barchart.addTooltip("formatter", "{b}：{c}");
        BarSeries barSeries = barchart.createSeries(null);
        barSeries.setColor("#40A9FF");
        barSeries.setBarWidth("24");
        barSeries.setPropValue("label", Collections.singletonMap("show", false));
        barSeries.setPropValue("data", data);
        Axis xAxis = barchart.createXAxis(null, AxisType.category);
        xAxis.setPropValue("axisTick", Collections.singletonMap("show", false));
        xAxis.setPropValue("data", xAxisNames);
        Axis yAxis1 = barchart.createYAxis(ResManager.loadKDString("相关性", "AlgorithmModelDetailPlugin_0", "ssc-task-formplugin"), AxisType.value);
        // Asks for about four intervals on the value axis.
        yAxis1.setPropValue("splitNumber", 4);
        yAxis1.setPropValue("axisTick", Collections.singletonMap("show", false));
        barchart.refresh();
    }

    /**
     * 获取下拉选择属性的ID-名称之间的映射关系
     * @param entity 该下拉选择属性所在的单据名称
     * @param prop 下拉属性名称
     */
    private Map<String, String> getComboPropMap(String entity, String prop) {
        // Maps each combo value of the given property to its name in the current locale.
        Map<String, String> value2Name = new HashMap<>(8);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        ComboProp comboProp = (ComboProp) EntityTypeUtil.getFieldProp(prop, entityType);
        for (ValueMapItem comboItem : comboProp.getComboItems()) {
            value2Name.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
        }
        return value2Name;
    }

    /**
     * 合并按月、按天的影响因素，并按照影响度降序排列
     */
    private List<PieItem> packPieItem(DynamicObject modelInfo) {
        // Each influentity row holds one factor key and its influence rate; no rows means no pie
        // and no cached default field.
        DynamicObjectCollection factors = modelInfo.getDynamicObjectCollection("influentity");
        if (factors.isEmpty()) {
            return Collections.emptyList();
        }
        //处理按月、按天的影响因素，转变为同一个字段最大的影响因素值
        Map<String, BigDecimal> factorMap = new HashMap<>();
        for (DynamicObject factor : factors) {
            String key = factor.getString("influencefactor");
            BigDecimal value = factor.getBigDecimal("factorinflurate");
            // Month and day variants of a field are merged under the base field with the larger
            // rate, for example x_month 0.12 and x_day 0.20 give x 0.20.
            if (key.endsWith("_month")) {
                key = key.substring(0, key.length() - 6);
                BigDecimal old;
                factorMap.put(key, (old = factorMap.get(key)) == null? value: old.compareTo(value) > 0? old: value);
            } else if (key.endsWith("_day")) {
                key = key.substring(0, key.length() - 4);
                BigDecimal old;
                factorMap.put(key, (old = factorMap.get(key)) == null? value: old.compareTo(value) > 0? old: value);
            } else {
                // A key without a suffix replaces whatever is already stored under that key.
                factorMap.put(key, value);
            }
        }

        //最多取6条影响因素
        Stream<Map.Entry<String, BigDecimal>> sortedFactor = factorMap.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue())).limit(6);

        // Rates are rounded half-up to whole percentages, for example 0.204 becomes 20.
        ArrayList<PieItem> itemList = new ArrayList<>(6);
        sortedFactor.forEach( e -> {
            // 因素权重转换为百分数的整数形式
            BigDecimal v = e.getValue().multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
            // Stores the field key, its display name from BillFieldSourceEnum, and the rounded
            // percentage.
            itemList.add(new PieItem(e.getKey(), BillFieldSourceEnum.getBillFieldSourceName(e.getKey()), v));
        });
        // The list is non-empty here because factors was not empty, so item 0 is the strongest
        // factor; its field becomes the default for the bar chart.
        getPageCache().put(defaultShowFieldCacheKey, itemList.get(0).field);
        return itemList;
    }

    private void drawPieChart4InfluenceFactor(DynamicObject modelInfo) {
        List<PieItem> pieItems = packPieItem(modelInfo);
        // Without factors the chart is not cleared or redrawn, and the cached default field is not
        // updated.
        if (pieItems.isEmpty()) {
            return;
        }
        PieChart pieChart = this.getControl("piechart");
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(true);
        // The legend sits at the bottom left with small circle icons; selectedMode false stops
        // legend clicks from hiding sectors.
        pieChart.setLegendPropValue("x", "left");
        pieChart.setLegendPropValue("y", "bottom");
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.setLegendPropValue("icon", "circle");
        pieChart.setLegendPropValue("itemWidth", 16);
        pieChart.setLegendPropValue("itemGap", 16);
        pieChart.setLegendPropValue("selectedMode", false);
        Map<String, Object> legendTextStyle = new HashMap<>();
        legendTextStyle.put("fontSize", 12);
        legendTextStyle.put("color", "#666");
        pieChart.setLegendPropValue("textStyle", legendTextStyle);
        buildSeries(pieChart, pieItems);
    }

    /**
     * Builds one pie sector per item in ranked order, with colours picked by position from
     * pieItemColors.
     */
    private void buildSeries(PieChart pieChart, List<PieItem> pieItems) {
        PieSeries series = pieChart.createPieSeries("factorPie");
        ArrayList<Object> data = new ArrayList<>();
        for (int i = 0; i < pieItems.size(); i++) {
            Map<String, Object> item = new HashMap<>();
            PieItem pieItem = pieItems.get(i);
            // The sector name is the display label, which click maps back to a field via
            // getBillFieldSourceByName; field is also attached to each data item.
            item.put("name", pieItem.getName());
            item.put("value", pieItem.getValue());
            item.put("field", pieItem.getField());
            Map<String, Object> style = Collections.singletonMap("normal", Collections.singletonMap("color", pieItemColors[i]));
            item.put("itemStyle", style);
            data.add(item);
        }

        series.setPropValue("data", data);
        series.setPropValue("label", Collections.singletonMap("show", false));
        // A minimum angle of 3 degrees keeps very small factors visible and clickable.
        series.setPropValue("minAngle", 3);
        // The formatter is JavaScript text that shows the name, the value and the pie's computed
        // percent, followed by a click hint.
        series.setPropValue("tooltip", Collections.singletonMap("formatter", "function(d) {return d.name + '：' + d.value + '（' + d.percent + '%）<br />点击查看详情';}"));
        List<Object> tooltipFuncPath = new ArrayList<>();
        tooltipFuncPath.add("tooltip");
        tooltipFuncPath.add("formatter");
        // Registers the tooltip.formatter path with the series as a function path, the path where
        // the JavaScript text above is stored.
        series.addFuncPath(tooltipFuncPath);
        series.setRadius("64%");
        Object[] position = {"44%", "38%"};
        // The centre is moved up and left to leave room for the legend at the bottom.
        series.setPropValue("center", position);
    }

    /**
     * One pie sector: the field key used for lookups, the display name shown and clicked, and the
     * influence as a whole percentage.
     */
    private static class PieItem {
        private String field;
        private String name;
        private BigDecimal value;

        public PieItem(String field, String name, BigDecimal value) {
            this.field = field;
            this.name = name;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public String getName() {
            return name;
        }

        public BigDecimal getValue() {
            return value;
        }
    }

}
