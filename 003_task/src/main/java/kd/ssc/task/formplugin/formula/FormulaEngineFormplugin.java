/*
 * Lets a user pick a business bill and build a filter rule against the bill entity bound to it,
 * then save that rule or test it against a single bill id. Every toolbar action and the rule
 * field's button first require a value in taskbizbill, which getTaskBill turns into the bound bill
 * number by reading task_taskbill. Clicking the rule field opens the task_rule_config dialog, and
 * its "filterrule" close callback writes the rule text, the condition JSON, a copy cut to 2000
 * characters and the built QFilter. The toolbar buttons rebuild the QFilter from the cached JSON
 * in filterjson_tag, then either store it, test it with a database load, or test it through
 * TaskFormulaEngine.
 */
package kd.ssc.task.formplugin.formula;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.formula.TaskFormulaEngine;

public class FormulaEngineFormplugin extends AbstractFormPlugin{

    private static final String RULE = "rule";
    // 业务单据
    private static final String BIZ_BILL = "taskbizbill";
    private static final String Q_FILTER = "qfilter";
    private static final String FILTER_S = "filters";

    @Override
    public void initialize(){
        super.initialize();
        // Registers the toolbar so that its item keys reach itemClick.
        this.addItemClickListeners("toolbarap");
        // 获取业务规则控件，添加点击事件
        TextEdit source = this.getControl(RULE);
        // The rule field's button click is handled in click(), which opens the filter dialog.
        source.addButtonClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        DynamicObject billType = (DynamicObject)model.getValue(BIZ_BILL);

        // This check runs before the key is examined, so every toolbar item is blocked while no
        // business bill is chosen.
        if (billType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请您先选择业务单据！", "DisRuleFormPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }

        String bill = getTaskBill(billType);

        if("rule_sql_btn".equals(key)){
            // 1将过滤条件解析为QFilter
            String filterjson = (String) model.getValue("filterjson_tag");
            // A blank filterjson gives a null QFilter, so this action also clears any stored
            // qfilter.
            QFilter qFilter = this.getBillFilter(bill,filterjson);
            // 2存入单据
            if (filterjson != null) {
                // Only the stored copy is cut, for example 2500 characters down to 2000, while
                // filterjson_tag keeps the full JSON.
                filterjson = filterjson.substring(0,Integer.min(2000,filterjson.length()));
            }
            model.setValue("filters",filterjson);
            model.setValue("qfilter",qFilter);
        }

        if("rule_match_btn".equals(key)){
            // 测试QFilter查询
            String filterjson = (String) model.getValue("filterjson_tag");
            String billId = (String)model.getValue("billid");
            QFilter qFilter = this.getBillFilter(bill,filterjson);
            QFilter idFilters = null;
            // With no condition this test ends silently and shows no notification.
            if(qFilter != null){
                long billId_l = 0;
                try {
                    // A numeric id is compared as a long, such as "123" to 123L, while a
                    // non-numeric one such as "abc" is compared as the raw string.
                    billId_l = Long.parseLong(billId);
                    idFilters = new QFilter("id","=",billId_l);
                } catch (NumberFormatException e) {
                    idFilters = new QFilter("id","=",billId);
                }
                // Joining the id condition with the rule means a hit proves that this particular
                // bill satisfies the rule.
                qFilter.and(idFilters);
                // Only the id field is loaded, because the test only needs to know whether any row
                // matches.
                DynamicObject[] exist = BusinessDataServiceHelper.load(bill,"id",qFilter.toArray());
                if(exist != null && exist.length > 0){
                    this.getView().showSuccessNotification("This bill exist");
                }else{
                    this.getView().showErrorNotification("This bill does not exist");
                }
            }
        }


        if("rule_engin_match_btn".equals(key)){
            // 测试公式引擎匹配
            String filterjson = (String) model.getValue("filterjson_tag");
            String billId = (String)model.getValue("billid");
            Object result = TaskFormulaEngine.fastMatchByEngine(billId, filterjson, bill);
            // The result is compared through its string form, so Boolean true and "true" both
            // pass, while null becomes "null" and is reported as no match.
            if("true".equals(result+"")){
                this.getView().showSuccessNotification("This bill exist");
            }else{
                this.getView().showErrorNotification("This bill does not exist");
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        if (RULE.equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject billType = (DynamicObject)model.getValue(BIZ_BILL);
            if (billType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请您先选择业务单据！", "DisRuleFormPlugin_1", "ssc-task-formplugin", new Object[0]));
                return;
            }

            String bill = getTaskBill(billType);
            this.showBillFilter(bill);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A dialog closed without return data leaves the current rule fields unchanged.
        if(event == null || event.getReturnData() == null) return;
        String eKey = event.getActionId();

        if("filterrule".equals(eKey)){
            // The dialog's return map is read for the keys filter, filterCondition and billentity.
            Map<String, Object> ret = (Map<String, Object>)event.getReturnData();
            this.setRule(ret);
        }
    }

    /**
     * 设置表达式
     */
    private boolean setRule(Map<String, Object> map) {
        String filter = (String)map.get("filter");
        String filterCondition = (String)map.get("filterCondition");
        String bill = (String)map.get("billentity");
        IDataModel model = this.getModel();
        // The rule field shows the readable filter text, while the JSON is kept separately for
        // rebuilding the filter.
        model.setValue("rule", filter);
        // 将过滤条件缓存，用于编辑时回刷
        model.setValue("filterjson_tag",filterCondition);
        // 2存入单据
        QFilter qFilter = this.getBillFilter(bill, filterCondition);
        // Uses the same 2000-character cut for the stored copy as the rule_sql_btn action.
        filterCondition = filterCondition.substring(0,Integer.min(2000,filterCondition.length()));
        model.setValue("filters",filterCondition);
        model.setValue("qfilter",qFilter);
        return true;
    }

    /**
     * 获得单据过滤QFilter
     */
    private QFilter getBillFilter(String metaNum, String filterrulejson) {
        // Stays null when the JSON is blank, and callers treat a null result as having no filter.
        QFilter billruleFilter = null;
        FilterObject filterObject = this.getBillFilterObject(metaNum, filterrulejson);
        if (filterObject != null) {
            billruleFilter = filterObject.getQFilter();
        }

        return billruleFilter;
    }

    /**
     * 获得单据过滤FilterObject
     */
    private FilterObject getBillFilterObject(String metaNum, String filterrulejson) {
        FilterObject obj = null;
        // The JSON is deserialized into a FilterCondition and built against the metadata of the
        // named entity.
        if (!StringUtils.isBlank(filterrulejson)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterrulejson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(metaNum);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter(false);
            obj = filterBuilder.getFilterObject();
        }
        return obj;
    }

    /**
     * 显示过滤条件
     */
    private void showBillFilter(String taskBill) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_rule_config");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("taskBill",taskBill);
        // Passes the cached condition JSON so that the dialog can show the existing rule for
        // editing.
        showParameter.setCustomParam("json",this.getModel().getValue("filterjson_tag"));
        // This action id must match the "filterrule" check in closedCallBack for the result to be
        // applied.
        CloseCallBack closeCallBack = new CloseCallBack(this, "filterrule");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 从任务关联单据获得真实单据
     */
    private String getTaskBill(DynamicObject billType){
        // Reads the task_taskbill record by the selected bill's primary key and returns the number
        // of its bound bill.
        Object id = billType.getPkValue();
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject dycBindBill = BusinessDataServiceHelper.loadSingle("task_taskbill",
                "bindbill",new QFilter[]{qf});
        if(dycBindBill == null) {
            // Returns an empty string when no task_taskbill record has this id.
            return "";
        }
        return dycBindBill.getString("bindbill.number");
    }
}
