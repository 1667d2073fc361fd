/*
 * A bill form plugin that lets the user build a filter over the fields of another entity and hand
 * it back to the page that opened it. The entity key arrives in the "taskBill" custom parameter.
 * beforeBindData uses it to give the "filtergridap" grid that entity's columns, and afterBindData
 * refills the grid from an earlier condition passed as "json". Clicking "save" builds the filter
 * against the same entity, returns it to the parent view and closes the form.
 */
package kd.ssc.task.formplugin;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 页面规则过滤器插件
 */
public class PriorityrulePlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(PriorityrulePlugin.class);

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        // Only "save" is registered here, so click only reacts to that key.
        this.addClickListeners("save");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (key.equals("save")) {
            //获取上个页面传入的业务单据标识
            FormShowParameter paramter = getView().getFormShowParameter();
            String taskBill = (String) paramter.getCustomParam("taskBill");
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(taskBill);

            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

            FilterCondition filterCondition = filterGridState.getFilterCondition();
            // The condition is built against the taskBill entity's metadata, so field keys in the
            // grid resolve to that entity's fields.
            FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, false);
            filterBuilder.buildFilter(false);

            // The map carries the same filter in two forms: the built filter string, and the
            // condition as JSON in the same format afterBindData deserializes from "json".
            Map<String, String> map = new HashMap();
            //放入拼串
            map.put("filter", filterBuilder.getFilterObject().getFilter());
            //放入jsonObj
            map.put("filterCondition", SerializationUtils.toJsonString(filterCondition));
            log.info("PriorityrulePlugin 回传给业务单据map:" + map);
            // The map is returned before the view closes, so the parent receives it as this form
            // is closed.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before afterBindData, so the grid's entity and columns are already set when a saved
        // condition is restored there.
        createFilterGrid(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter paramter = getView().getFormShowParameter();

        String json = (String) paramter.getCustomParam("json");
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        // A missing or blank json parameter leaves the grid empty. Otherwise the condition is
        // restored with the same serializer used on save.
        if (StringUtils.isNotBlank(json)) {
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(json, FilterCondition.class);
            filterGrid.SetValue(condition);
        }

    }

    /**
     * 创建过滤器
     */
    public void createFilterGrid(java.util.EventObject e) {
        FormShowParameter paramter = getView().getFormShowParameter();
        String taskBill = (String) paramter.getCustomParam("taskBill");
        log.info(String.format("业务单据优先级过滤条件传递的taskBill %s", taskBill));
        // With no taskBill the grid gets no entity or columns and stays unconfigured.
        if (taskBill != null) {
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(taskBill);
            // The selectable columns come from the entity's metadata, and the grid is tied to the
            // same entity by name.
            List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(filterColumns);

        }
    }
}
