/*
 * Rule-configuration dialog that edits a filter condition over the fields of the entity whose
 * number arrives as "taskBill". beforeBindData sets the filter grid's entity and columns.
 * afterBindData then restores any condition passed as "billconditionjson"; this order lets the
 * restored condition refer to columns that already exist. On "save", the grid's condition is
 * compiled against the entity's metadata. The resulting filter string and the condition serialized
 * as JSON are returned to the parent under "filter" and "filterCondition", and the dialog closes.
 */
package kd.ssc.task.formplugin.voucher;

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
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 业务单据附加查询插件
 */
public class VoucherRuleF7Plugin extends AbstractBillPlugIn implements BeforeFilterF7SelectListener {

    private static final Log log = LogFactory.getLog(VoucherRuleF7Plugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"save"});
        // The plugin registers itself as the grid's F7 listener. beforeF7Select has an empty body,
        // so F7 selection is left unchanged.
        FilterGrid creditFil = (FilterGrid) this.getControl("filtergridap");
        creditFil.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("save".equals(key)) {
            //返回参数给业务单据界面
            FormShowParameter paramter = this.getView().getFormShowParameter();
            String taskBill = (String) paramter.getCustomParam("taskBill");
            // The condition is read from the grid state and compiled for the taskBill entity. Its
            // filter string and its JSON are the two values the bill plugin's closedCallBack reads
            // back.
            FilterCondition filterCondition = getFilterCondition("filtergridap");
            FilterBuilder filterBuilder = getFilterBuilder(taskBill, filterCondition);
            filterBuilder.buildFilter(false);
            //定义map携带需要传递至父界面的字段
            Map<String, String> map = new HashMap<>();
            map.put("filter", filterBuilder.getFilterObject().getFilter());
            map.put("filterCondition", SerializationUtils.toJsonString(filterCondition));
            // Logs the returned map before it is handed to the parent.
            log.info("VoucherRuleF7Plugin 回传给业务单据map:"+map);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    //获取过滤控件的过滤条件
    private FilterCondition getFilterCondition(String controlKey) {
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        return filterCondition;
    }

    //根据实体和过滤条件构建FilterBuilder
    private FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        // The entity number must name an entity known to the metadata cache; its type drives how
        // the condition is compiled.
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, false);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns are prepared before binding, so afterBindData can set a condition on a grid that
        // already knows its fields.
        this.createFilterGrid(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //先获取传入的filtercondition的json串
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String voucherrulejson = (String) paramter.getCustomParam("billconditionjson");
        // A blank JSON string leaves the grid with no condition.
        this.setFilterCondition("filtergridap", voucherrulejson);
    }

    /*
    * 处理界面传入的过滤条件
    * 1,先获取过滤条件的json
    * 2，将json转换为 FilterCondition对象
    * 3,调用 filterGrid.SetValue(filterCondition)
    * */
    private void setFilterCondition(String controlKey, String json) {
        if (StringUtils.isBlank(json)) {
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
        // The JSON must be a serialized FilterCondition, such as the one the save click produces.
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(json, FilterCondition.class);
        filterGrid.SetValue(filterCondition);
    }

    /*
     * 根据传入的业务单据初始化附加查询的过滤字段，
     * 并设置isAddedBtn为true(界面上有设置的按钮)
     * */
    public void createFilterGrid(EventObject e) {
        //接受传入参数
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String taskBill = (String) paramter.getCustomParam("taskBill");
        log.info(String.format("业务单据传递的taskBill %s", taskBill));
        // Without "taskBill", the grid gets no entity and no columns.
        if (taskBill != null) {
            // A null field list means every filter column of the entity is offered. isAddedBtn
            // true means setBtnStatus is not called.
            this.filterGridSetFieldColumns("filtergridap", taskBill, null, true);
        }
    }

    /**
     * @Description F7界面过滤字段设置的实现
     * @param controlKey
     * @param entityNumber
     * @param fieldNames
     * @param isAddedBtn
     */
    private void filterGridSetFieldColumns(String controlKey, String entityNumber, List<String> fieldNames, boolean isAddedBtn) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        //获取过滤控件
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        filterGrid.setEntityNumber(entityType.getName());
        //未指定字段时使用实体的全部过滤字段
        if (fieldNames != null && fieldNames.size() != 0) {
            List<Map<String, Object>> filterColumns = new ArrayList(10);
            Map<String, Object> filterColumn;
            FilterField filterField;
            for (String fieldName : fieldNames) {
                filterField = FilterField.create(entityType, fieldName);
                filterColumn = filterField.createFilterColumn();
                filterColumns.add(filterColumn);
            }
            filterGrid.setFilterColumns(filterColumns);
        } else {
            List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
            filterGrid.setFilterColumns(filterColumns);
        }
        // setBtnStatus is called only when isAddedBtn is false.
        if (!isAddedBtn) {
            filterGrid.setBtnStatus();
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
