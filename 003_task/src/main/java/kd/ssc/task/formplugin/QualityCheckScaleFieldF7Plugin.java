/*
 * Runs a dialog that lets a user define the extraction scope filter for quality checks and returns
 * the result to the form that opened it. The custom parameter isBill, read in beforeBindData,
 * afterBindData and click, picks the mode. In task mode one grid is built on task_task, limited to
 * the fields in taskParams. In bill mode a grid is built over the entity named by taskBill, plus a
 * credit grid over task_qualityscalef7credit. beforeBindData defines the grid columns,
 * afterBindData restores earlier conditions from the json and creditJson parameters, and save
 * turns the grid conditions into filter strings and serialized conditions, returns them to the
 * parent view and closes the dialog.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.task.business.quality.credit.CreditFilterCondition;
import kd.ssc.task.business.quality.credit.QualityCheckCreditHelper;

/**
 * 质检范围参数配置
 */
public class QualityCheckScaleFieldF7Plugin extends AbstractBillPlugIn implements BeforeFilterF7SelectListener {

    private static final Log log = LogFactory.getLog(PriorityrulePlugin.class);

    //允许用于质检抽取范围过滤条件设置过滤字段
    private static final String taskParams = "personid.number,personid.name,subject,tasklevelid.name,createtime,imageuploadtime,"
            + "receivetime,completetime,expirestate,innermsg,apprevalmessage";

    /**
     * Registers the save button for clicks and this plugin as F7 listener of the task grid and the
     * credit grid; the bill grid filtergridap is not registered here, so beforeF7Select only sees
     * lookups from those two grids.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"save"});
        FilterGrid taskfiltergrid = (FilterGrid)this.getControl("taskfiltergridap");
        taskfiltergrid.addBeforeF7SelectListener(this);

        FilterGrid creditFilterGrid = (FilterGrid)this.getControl("creditfiltergridap");
        creditFilterGrid.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows lookups opened from a grid. Task level choices are limited to task_tasklevel base
     * data for the shared service center passed in ssc. Credit level lookups hide the
     * show-disabled checkbox. Other fields pass unchanged.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        //任务等级：按共享中心过滤可选数据
        if(event.getFieldName().equals("tasklevelid.name")){
            // Concatenating with an empty string turns a missing ssc parameter into the text
            // "null", which is why that literal is tested alongside blank.
            String ssc = this.getView().getFormShowParameter().getCustomParam("ssc") + "";
            if (StringUtils.isBlank(ssc) || "null".equals(ssc)){
                log.info("QualityCheckScaleFieldF7Plugin#beforeF7Select:获取主业务组织为null");
                // Falling back to -1 gives Long.parseLong a number when the organization is
                // absent.
                ssc = "-1";
            }
            QFilter filter = BaseDataServiceHelper.getBaseDataIdInFilter("task_tasklevel", Long.parseLong(ssc));
            event.addCustomQFilter(filter);
        } else if ("creditlevel.name".equals(event.getFieldName())) {
            event.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
        }

    }

    /**
     * Only the save button is handled. In bill mode the bill map is built first and the credit map
     * is merged in; their keys (filter and filterCondition versus creditFilter and
     * creditFilterCondition) do not collide. Either map may be empty when no condition was
     * entered, and the parent still receives it before the dialog closes.
     */
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if (key.equals("save")) {
            // The opener must pass isBill as a Boolean.
            boolean isBill = (Boolean)this.getView().getFormShowParameter().getCustomParam("isBill");
            Map<String, String> map = new HashMap(16);
            if (isBill) {
                map = this.saveTaskBillFilter();
                map.putAll(this.saveCreditFilter());
            }else {
                map = this.saveTaskFilter();
            }

            log.info("QualityCheckScaleFieldF7Plugin 回传给业务单据map:"+map);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
    /**
     * Switches the visible panels by mode and defines the columns of the grids shown, so the
     * columns exist when afterBindData restores saved conditions.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean isBill = (Boolean)this.getView().getFormShowParameter().getCustomParam("isBill");
        if (isBill){
            this.getView().setVisible(Boolean.FALSE, new String[]{"task"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bill", "credit"});
            this.createBillFilterGrid();
            this.createCreditFilterGrid();
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"task"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bill", "credit"});
            this.createTaskFilterGrid();
        }
    }

    /**
     * Restores saved conditions. json is the FilterCondition for the task grid in task mode or for
     * the bill grid in bill mode. creditJson is read as a CreditFilterCondition only when appObj
     * is also set, matching createCreditFilterGrid, which builds credit columns only then.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter paramter = this.getView().getFormShowParameter();
        boolean isBill = (Boolean)paramter.getCustomParam("isBill");
        String json = (String)paramter.getCustomParam("json");
        String creditJson = (String)paramter.getCustomParam("creditJson");
        String appObj = (String)paramter.getCustomParam("appObj");
        if (!isBill) {
            if (StringUtils.isEmpty(json)) {
                // With no saved task condition the grid stays empty.
                return;
            }
            FilterCondition taskfilterCondition = (FilterCondition)SerializationUtils.fromJsonString(json, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getControl("taskfiltergridap");
            filterGrid.SetValue(taskfilterCondition);
            return;
        }
        if (StringUtils.isNotEmpty(json)) {
            FilterCondition billfilterCondition = (FilterCondition)SerializationUtils.fromJsonString(json, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            filterGrid.SetValue(billfilterCondition);
        }
        if (StringUtils.isNotEmpty(creditJson) && StringUtils.isNotEmpty(appObj)){
            FilterGrid creditFilterGridap = (FilterGrid) this.getControl("creditfiltergridap");
            CreditFilterCondition creditfilterCondition = SerializationUtils.fromJsonString(creditJson, CreditFilterCondition.class);
            creditFilterGridap.SetValue(creditfilterCondition);
        }

    }

    /**
     * Takes all filter columns of task_task and keeps those whose fieldName exactly matches an
     * entry of taskParams; a column personid.number is kept, any field not listed is dropped.
     */
    public void createTaskFilterGrid() {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FilterGrid filterGrid = (FilterGrid)this.getControl("taskfiltergridap");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_task");
        List<String> taskParamList = Arrays.asList(taskParams.split(","));
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType).stream()
                .filter(column -> taskParamList.contains(column.get("fieldName"))).collect(Collectors.toList());
        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.setFilterColumns(filterColumns);
    }

    /**
     * Offers every filter column of the entity named by taskBill without restriction; when
     * taskBill is null the bill grid gets no entity and no columns.
     */
    public void createBillFilterGrid() {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String taskBill = (String)paramter.getCustomParam("taskBill");
        log.info(String.format("抽检范围过滤条件传递的taskBill %s", taskBill));
        if (taskBill != null) {
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(taskBill);
            List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(filterColumns);
        }
    }


    /**
     * Builds exactly two columns on task_qualityscalef7credit, credit level name and credit value,
     * and prefixes each caption with the display name of appObj looked up for taskBill, giving
     * captions of the form name.label. Nothing is set up when appObj is empty.
     */
    public void createCreditFilterGrid(){
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String appObj = (String) paramter.getCustomParam("appObj");
        if(StringUtils.isEmpty(appObj)){
            return;
        }
        String taskBill = (String) paramter.getCustomParam("taskBill");
        String appObjName = QualityCheckCreditHelper.queryAppObjName(taskBill, appObj);
        FilterGrid filterGrid = (FilterGrid) this.getControl("creditfiltergridap");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_qualityscalef7credit");
        filterGrid.setEntityNumber(entityType.getName());

        List<Map<String, Object>> filterColumns = new ArrayList<>(10);

        FilterField creditLevelFilterField = FilterField.create(entityType, "creditlevel.name");
        Map<String, Object> creditLevelFilterColumn = creditLevelFilterField.createFilterColumn();
        creditLevelFilterColumn.put("fieldCaption", StringUtils.join(new String[]{appObjName, ".", ResManager.loadKDString("信用等级名称", "QualityCheckScaleFieldF7Plugin_2", "ssc-task-formplugin", new Object[0])}));
        filterColumns.add(creditLevelFilterColumn);

        FilterField creditValueFilterField = FilterField.create(entityType, "creditvalue");
        Map<String, Object> creditValueFilterColumn = creditValueFilterField.createFilterColumn();
        creditValueFilterColumn.put("fieldCaption",StringUtils.join(new String[]{appObjName, ".", ResManager.loadKDString("信用分数", "QualityCheckScaleFieldF7Plugin_0", "ssc-task-formplugin", new Object[0])}));
        filterColumns.add(creditValueFilterColumn);

        filterGrid.setFilterColumns(filterColumns);

    }

    /**
     * Repeats the lookup from createCreditFilterGrid, so buildCreditParamFilter uses the same
     * display name the captions showed.
     */
    private String getAppObjName() {
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String appObj = (String) paramter.getCustomParam("appObj");
        String taskBill = (String) paramter.getCustomParam("taskBill");
        String displayName = QualityCheckCreditHelper.queryAppObjName(taskBill, appObj);
        return displayName;
    }

    /**
     * Builds the filter string from the bill grid condition against the taskBill entity; both keys
     * are added only when that string is non-empty, so an empty grid returns an empty map.
     */
    private Map<String, String> saveTaskBillFilter() {
        Map<String, String> map = new HashMap<>(2);
        String taskBill = (String)this.getView().getFormShowParameter().getCustomParam("taskBill");
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(taskBill);
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        FilterCondition  fc = filterGrid.getFilterGridState().getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(dataType,fc,false);
        filterBuilder.buildFilter(false);
        String billparamfiler =filterBuilder.getFilterObject().getFilter();
        if (StringUtils.isNotEmpty(billparamfiler)) {
            map.put("filter",billparamfiler);
            map.put("filterCondition", SerializationUtils.toJsonString(fc));
        }
        return map;
    }

    /**
     * Builds the credit filter string, rewrites it for display with the application object name,
     * and stores it with the condition converted to a CreditFilterCondition that carries appObj.
     * The emptiness test uses the raw paramFilter, so an empty grid contributes no keys.
     */
    private Map<String, String> saveCreditFilter(){
        Map<String, String> map = new HashMap<>(2);
        MainEntityType dataType = EntityMetadataCache.getDataEntityType("task_qualityscalef7credit");
        FilterGrid creditFilterGrid = (FilterGrid) this.getControl("creditfiltergridap");
        FilterCondition  fc = creditFilterGrid.getFilterGridState().getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(dataType,fc,false);
        filterBuilder.buildFilter(false);
        String paramFilter = filterBuilder.getFilterObject().getFilter();

        String creditParamFilter = buildCreditParamFilter(paramFilter);
        CreditFilterCondition creditFilterCondition = buildCreditFilterCondition(fc);

        if (StringUtils.isNotEmpty(paramFilter)) {
            map.put("creditFilter",creditParamFilter);
            map.put("creditFilterCondition", SerializationUtils.toJsonString(creditFilterCondition));
        }
        return map;
    }

    private CreditFilterCondition buildCreditFilterCondition(FilterCondition fc) {
        String jsonString = SerializationUtils.toJsonString(fc);
        // Round-tripping through JSON fills a CreditFilterCondition with the fields of the grid
        // condition before appObj is attached.
        CreditFilterCondition creditFilterCondition = JSONObject.parseObject(jsonString, CreditFilterCondition.class);
        String appObj = (String) this.getView().getFormShowParameter().getCustomParam("appObj");
        creditFilterCondition.setAppObj(appObj);
        return creditFilterCondition;
    }

    /**
     * Rewrites captions in the filter string: each credit score label becomes name.label, and each
     * credit level label followed by a dot is replaced by the name. With name Supplier, "<score
     * label> >= 60" becomes "Supplier.<score label> >= 60" and "<level label>.X" becomes
     * "Supplier.X". Both patterns are regular expressions; the escaped dot matches a literal dot
     * and yields a plain dot in the replacement.
     */
    private String buildCreditParamFilter(String paramFilter) {
        // An empty filter yields an empty string without looking up the name.
        if(StringUtils.isEmpty(paramFilter)){
            return "";
        }
        String appObjName = getAppObjName();
        String creditValueName = ResManager.loadKDString("信用分数", "QualityCheckScaleFieldF7Plugin_0", "ssc-task-formplugin", new Object[0]);
        String creditLevelName = ResManager.loadKDString("信用等级", "QualityCheckScaleFieldF7Plugin_1", "ssc-task-formplugin", new Object[0]);
        String desc = paramFilter.replaceAll(creditValueName, StringUtils.join(new String[]{appObjName, ".", creditValueName}));
        desc = desc.replaceAll(creditLevelName+"\\.", appObjName+"\\.");
        return desc;
    }

    /**
     * Works like saveTaskBillFilter but against task_task and the task grid, using the same filter
     * and filterCondition keys since the two run in different modes.
     */
    private Map<String, String> saveTaskFilter() {
        Map<String, String> map = new HashMap(2);
        MainEntityType dataType = EntityMetadataCache.getDataEntityType("task_task");
        FilterGrid filterGrid = (FilterGrid)this.getControl("taskfiltergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, false);
        filterBuilder.buildFilter(false);
        String taskparamfiler = filterBuilder.getFilterObject().getFilter();
        if (StringUtils.isNotEmpty(taskparamfiler)) {
            map.put("filter", taskparamfiler);
            map.put("filterCondition", SerializationUtils.toJsonString(fc));
        }

        return map;
    }


}
