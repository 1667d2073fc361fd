/*
 * Lets the user build a filter on the business entity passed in the "taskBill" show parameter, and
 * hands the result back to the form that opened it. Before data binding, the filter grid gets
 * columns from that entity's metadata. After binding, any saved condition passed as the "json"
 * parameter is put back into the grid. This order matters, because the restored value refers to
 * fields of that entity. On save, the grid's condition is built into a filter, returned to the
 * parent with the serialized condition and the entity number, and the form closes.
 */
package kd.ssc.task.formplugin.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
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

public class FormulaConfigF7Formplugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "save" control gets a click listener, so click only has to handle that key.
        this.addClickListeners("save");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("save".equals(key)) {
            FormShowParameter paramter = getView().getFormShowParameter();
            String taskBill = (String)paramter.getCustomParam("taskBill");
            // The condition is read from the grid's live state at save time, so it holds whatever
            // the user last edited.
            FilterCondition filterCondition = getFilterCondition("filtergridap");
            // The entity number comes from the same "taskBill" parameter that was used to build
            // the grid columns, so the condition's field names resolve against that entity.
            FilterBuilder filterBuilder = getFilterBuilder(taskBill, filterCondition);
            Map<String, Object> map = new HashMap<>();
            // These three keys are the ones setRule in FormulaEngineFormplugin reads from the
            // close callback's return data: the built filter text, the condition as JSON, and the
            // entity number.
            map.put("filter", filterBuilder.getFilterObject().getFilter());
            map.put("filterCondition", SerializationUtils.toJsonString(filterCondition));
            map.put("billentity", taskBill);
            // Return data is set before the view closes, so the parent's close callback receives
            // this map.
            getView().returnDataToParent(map);
            getView().close();
        }
    }

    private FilterCondition getFilterCondition(String controlKey) {
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        return filterCondition;
    }

    private FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, false);
        // buildFilter is called with true here, while FormulaEngineFormplugin calls it with false
        // when it rebuilds a QFilter from the same JSON.
        filterBuilder.buildFilter(true);
        return filterBuilder;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns are set here, before binding, so that afterBindData can later load a saved
        // condition whose fields exist in the grid.
        createFilterGrid(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter paramter = getView().getFormShowParameter();
        String json = (String)paramter.getCustomParam("json");
        setFilterCondition("filtergridap",json);
    }

    private void setFilterCondition(String controlKey,String json) {
        // Blank or null JSON, as for a rule with no saved condition, leaves the grid as built.
        if(StringUtils.isBlank(json)) return;
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
        FilterCondition filterConditionFromJson = SerializationUtils.fromJsonString(json,FilterCondition.class);
        filterGrid.SetValue(filterConditionFromJson);
    }

    public void createFilterGrid(EventObject e) {
        FormShowParameter paramter = getView().getFormShowParameter();
        String taskBill = (String)paramter.getCustomParam("taskBill");
        // Without a "taskBill" parameter the grid gets no entity or columns.
        if (taskBill != null) {
            // A null field list selects every filter column the entity offers, and true keeps
            // setBtnStatus from being called.
            filterGridSetFieldColumns("filtergridap", taskBill, null, true);
        }
    }

    private void filterGridSetFieldColumns(String controlKey, String entityNumber, List<String> fieldNames, boolean isAddedBtn) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        filterGrid.setEntityNumber(entityType.getName());

        // A non-empty field list makes one column per named field, in list order; null or empty
        // falls back to the entity's full column set.
        if (fieldNames != null && fieldNames.size() != 0) {
            List<Map<String, Object>> filterColumns = new ArrayList<>(10);
            for (String fieldName : fieldNames) {
                FilterField filterField = FilterField.create(entityType, fieldName);
                Map<String, Object> filterColumn = filterField.createFilterColumn();
                filterColumns.add(filterColumn);
            }
            filterGrid.setFilterColumns(filterColumns);
        } else {
            List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
            filterGrid.setFilterColumns(filterColumns);
        }

        // The only caller passes true, so this button status call does not run from this class.
        if (!isAddedBtn) filterGrid.setBtnStatus();
    }

}
