/*
 * Configures two filter grids and returns their conditions to the parent form. One grid covers the
 * bill entity named by the "taskBill" parameter. The other is limited to the
 * "applycreditlevel.name" field of "task_disrulef7creditlevel". Columns are set before binding,
 * and saved conditions from the "json" and "creditleveljson" parameters are restored after
 * binding. On "save", each condition is built into a filter string, and both strings and both
 * serialized conditions are returned under "filter", "filterCondition", "filter1" and
 * "filterCondition1" before the form closes.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DisRuleF7Plugin extends AbstractBillPlugIn implements BeforeFilterF7SelectListener {

    private static final Log log = LogFactory.getLog(PriorityrulePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "save" as a click target routes that button to click below.
        this.addClickListeners(new String[]{"save"});
        FilterGrid creditFil = this.getControl("filtergridap1");
        // This lets beforeF7Select adjust the lookups opened from the credit-level grid.
        creditFil.addBeforeF7SelectListener(this);// 信贷等级设置基础资料过滤
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("save".equals(key)) {
            FormShowParameter paramter = this.getView().getFormShowParameter();
            String taskBill = (String) paramter.getCustomParam("taskBill");
            FilterCondition filterCondition = getFilterCondition("filtergridap");
            FilterCondition filterCondition1 = getFilterCondition("filtergridap1");
            // When the credit grid has rows, the logic of its last row is set to "0". This changes
            // the same condition object that is built and serialized below.
            if (! Objects.isNull(filterCondition1) && filterCondition1.getFilterRow().size()>0) {
                List<SimpleFilterRow> filterRow = filterCondition1.getFilterRow();
                SimpleFilterRow simpleFilterRow = filterRow.get(filterRow.size() - 1);
                simpleFilterRow.setLogic("0");
            }
            FilterBuilder filterBuilder = getFilterBuilder(taskBill, filterCondition);
            filterBuilder.buildFilter(false);

            FilterBuilder filterBuilder1 = getFilterBuilder("task_disrulef7creditlevel", filterCondition1);
            filterBuilder1.buildFilter(false);
            Map<String, String> map = new HashMap<String, String>();
            // The serialized conditions use the same JSON form that setFilterCondition reads back
            // from the "json" and "creditleveljson" parameters.
            map.put("filter", filterBuilder.getFilterObject().getFilter());
            map.put("filterCondition", SerializationUtils.toJsonString(filterCondition));

            map.put("filter1", filterBuilder1.getFilterObject().getFilter());
            map.put("filterCondition1", SerializationUtils.toJsonString(filterCondition1));
            log.info("DisRuleF7Plugin 回传给业务单据map:" + map);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Reads the condition currently held in the filter grid with the given control key.
     */
    private FilterCondition getFilterCondition(String controlKey) {
        FilterGrid filterGrid = this.getControl(controlKey);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        return filterCondition;
    }

    /**
     * Looks up the entity metadata by number and builds the filter once with buildFilter(false)
     * before returning the builder.
     */
    private FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, false);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        createFilterGrid(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String json = (String) paramter.getCustomParam("json");
        String creditLevelJson = (String) paramter.getCustomParam("creditleveljson");
        // This runs after beforeBindData has set the grids' columns, so the restored conditions
        // refer to fields the grids already have.
        setFilterCondition("filtergridap", json);// 业务单据条件
        setFilterCondition("filtergridap1", creditLevelJson);//信贷等级条件
    }

    private void setFilterCondition(String controlKey, String json) {
        // A blank parameter leaves the grid as configured, with no condition loaded.
        if (StringUtils.isBlank(json)) {
            return;
        }
        FilterGrid filterGrid = this.getControl(controlKey);
        FilterCondition fc2 = (FilterCondition) SerializationUtils.fromJsonString(json, FilterCondition.class);
        filterGrid.SetValue(fc2);
    }

    public void createFilterGrid(EventObject e) {
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String taskBill = (String) paramter.getCustomParam("taskBill");// 业务单据
        log.info(String.format("任务分配规则传递的taskBill %s", taskBill));
        // Without a "taskBill" parameter, neither grid gets an entity or columns.
        if (taskBill != null) {// 初始化单据条件控件
            filterGridSetFieldColumns("filtergridap", taskBill, null, true);
            // 初始化F7信贷等级单据
            List<String> fieldNames = Collections.singletonList("applycreditlevel.name");
            // The credit grid shows only the one named field, not every filter column of its
            // entity.
            filterGridSetFieldColumns("filtergridap1", "task_disrulef7creditlevel",fieldNames, true);
        }
    }

    /**
     * Null or empty fieldNames exposes all filter columns of the entity. Otherwise there is one
     * column per named field, in list order. setBtnStatus is called only when isAddedBtn is false,
     * and both calls here pass true.
     */
    private void filterGridSetFieldColumns(String controlKey, String entityNumber, List<String> fieldNames, boolean isAddedBtn) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FilterGrid filterGrid = this.getControl(controlKey);// 条件设置grid
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        filterGrid.setEntityNumber(entityType.getName());
        if (fieldNames == null || fieldNames.size() == 0)  {
            List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
            filterGrid.setFilterColumns(filterColumns);
        } else {
            List<Map<String, Object>> filterColumns = new ArrayList<>(10);
            for (String fieldName : fieldNames) {
                FilterField filterField = FilterField.create(entityType, fieldName);
                Map<String, Object> filterColumn = filterField.createFilterColumn();
                filterColumns.add(filterColumn);
            }
            filterGrid.setFilterColumns(filterColumns);
        }
        if (!isAddedBtn) {
            filterGrid.setBtnStatus();
        }
    }

    /**
     * Only the credit-level name field has its lookup opened with the disabled-records checkbox
     * hidden. Other fields are left unchanged.
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("applycreditlevel.name".equals(args.getFieldName())) {
            args.addCustomParam("showDisabledCheckbox", false);
        }
    }
}
