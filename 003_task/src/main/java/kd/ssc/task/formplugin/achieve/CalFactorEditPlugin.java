/*
 * Drives the edit form for a calculation factor. It shows, hides and requires configuration fields
 * according to the datasource value. On create, copy and load it rebuilds a fixed three-row field
 * mapping entry, and when editing a preset or referenced factor it locks fields. Clicks on
 * dimensions, aggobject and conditiontext open modal forms, and their close callbacks write the
 * chosen property or condition back into the model; the callback action id tells a mapping row
 * index apart from an aggregation pick. Before save the three rows are serialized into the
 * fieldmapping JSON, and after save the entry is rebuilt from it.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.CalFactorFieldConfigEnum;
import kd.ssc.enums.achieve.TargetRule;

/**
 * 取数因子编辑插件
 */
public class CalFactorEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("dimensions", "conditiontext", "aggobject");
        // The entity object lookup is given this plugin as its F7 listener so that beforeF7Select
        // can narrow the selectable entities.
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("entityObject");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Create, copy and load all rebuild the mapping entry so its three rows exist before the form
     * is bound.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initFieldMapping();
    }

    @Override
    public void afterCopyData(EventObject e) {
        initFieldMapping();
    }

    @Override
    public void afterLoadData(EventObject e) {
        initFieldMapping();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Visibility follows the bound datasource value on every bind, and setCalModeStyle also
        // clears the field on the hidden side before the status-specific locking below.
        setCalModeStyle();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name"});
            // The reference check queries every target whose targettype is "0" on each bind in
            // edit status.
            boolean hasReferenced = calFactorHasReferenced();
            Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
            if (ispreset || hasReferenced) {
                // 预置或被引用的因子，锁定描述及取数配置
                this.getView().setEnable(Boolean.FALSE, new String[]{"description", "datasource",
                        "javaplugin", "entityobject", "conditiontext", "aggmode", "aggobject"});
                // 维度映射不允许修改，但允许查看
                int entryCount = this.getModel().getEntryRowCount("fieldmappingentry");
                // Entry cells are disabled row by row, so the loop walks every current row of
                // fieldmappingentry.
                for (int i=0;i<entryCount;i++){
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"dimensions"});
                }
            }
            // This runs after the lock above, so a referenced factor ends with its description
            // editable again. A preset factor that is not referenced keeps the description locked.
            if (hasReferenced) {
                // 若被引用，允许修改指标描述
                this.getView().setEnable(Boolean.TRUE, new String[]{"description"});
            }
        } else if (OperationStatus.ADDNEW == status) {
            // 新增态
            this.getView().setEnable(Boolean.TRUE, new String[]{"number", "name", "description", "datasource",
                    "javaplugin", "entityobject", "conditiontext", "aggmode", "aggobject"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("datasource".equals(key)) {
            setCalModeStyle();
        } else if ("entityobject".equals(key)){
            //切换实体对象，清空过滤条件、聚合方式、聚合属性
            clearValues("conditiontext", "aggmode", "aggobject", "aggfieldnumber", "conditiontext", "fieldmapping");
            //维度字段名称和维度字段编码
            int entryCount = this.getModel().getEntryRowCount("fieldmappingentry");
            // Each row's dimension name and number are cleared so the mapping cannot keep
            // properties of the previously chosen entity, while the row's indicatorparam is kept.
            for (int i=0;i<entryCount;i++){
                this.getModel().setValue("dimensions",null, i);
                this.getModel().setValue("dimensionnumber",null, i);
            }
        } else if ("aggmode".equals(key)) {
            // A new aggregation mode makes the earlier aggregation property stale, because the
            // picker was opened under the old mode as its action id.
            clearValues("aggobject", "aggfieldnumber");
        } else if ("conditiontext".equals(key)) {
            // The stored condition JSON is dropped whenever the display text changes.
            // closedCallBack sets conditiontext before conditionjson, so the freshly returned JSON
            // is written after this clear and survives.
            clearValues("conditionjson");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue("entityobject");
        // Every click target depends on the chosen entity, so no form opens until one is selected.
        if (entityObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体对象。",
                    "CalFactorEditPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if ("dimensions".equals(key) || "aggobject".equals(key)) {
            // 聚合配置
            Map<String, Object> param = new HashMap(4);
            param.put("entityNumber", entityObject.getString("number"));
            param.put("entityName", entityObject.getString("name"));
            String actionId = null;
            if ("dimensions".equals(key)) {
                // The current row index doubles as the callback action id. For example, row 2
                // gives action id "2", which closedCallBack parses back into entry row 2.
                int selectedrow =  this.getModel().getEntryCurrentRowIndex("fieldmappingentry");
                param.put("fieldConfiguration", String.valueOf(selectedrow));
                actionId = String.valueOf(selectedrow);
            } else {
                // 先选择聚合方式
                String aggMode = (String)this.getModel().getValue("aggmode");
                if (StringUtils.isEmpty(aggMode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择聚合方式。",
                            "CalFactorEditPlugin_1", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // Here the aggregation mode string is the action id. closedCallBack treats any id
                // that is not "condition" and does not parse as an integer as an aggregation pick.
                param.put("fieldConfiguration", aggMode);
                actionId = aggMode;
            }
            showEntityPropSelectForm(param, actionId);
        } else if ("conditiontext".equals(key)) {
            // 过滤条件
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ssc_achievecondition");
            formShowParameter.setCustomParam("entityNumber", entityObject.getString("number"));
            formShowParameter.setCustomParam("conditionJson", this.getModel().getValue("conditionjson"));
            // The literal "condition" is the action id that closedCallBack checks first to route
            // the result to the filter fields.
            CloseCallBack closeCallBack = new CloseCallBack(this, "condition");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // When the form returns no data, the model is left untouched.
        if(returnData == null) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>)returnData;
        if (actionId.equals("condition")){
            // 过滤条件
            String conditionText = (String) map.get("desc");
            String conditionJson = (String) map.get("conditionJson");
            this.getModel().setValue("conditiontext", conditionText);
            this.getModel().setValue("conditionjson", conditionJson);
        } else {
            // 添加字段映射关系
            //判断是否是明细返回回来的字段
            boolean isEntry = true;
            int entryRow = 0;
            // An id such as "0" parses to row 0. A non-numeric id throws, and the catch marks the
            // pick as the aggregation property rather than an entry row.
            try {
                entryRow = Integer.parseInt(actionId);
            } catch (Exception ex) {
                isEntry = false;
            }
            String number = (String) map.get("number");
            String name = (String) map.get("name");
            if (isEntry) {
                // The display name goes to dimensions and the property number goes to
                // dimensionnumber on the row the picker was opened from.
                this.getModel().setValue("dimensions", name, entryRow);
                this.getModel().setValue("dimensionnumber", number, entryRow);
            } else {
                // 聚合字段
                this.getModel().setValue("aggobject", name);
                this.getModel().setValue("aggfieldnumber", number);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object operate = args.getSource();
        if (operate instanceof Save) {
            // 保存
            String calmode = (String)this.getModel().getValue("datasource");
            // The mapping is serialized only when datasource is "1". For any other value,
            // fieldmapping keeps whatever it already held.
            if ("1".equals(calmode)) {
                Map<String, Map<String, String>> param = new HashMap(4);
                // Exactly rows 0 to 2 are read, matching the three rows initFieldMapping creates.
                // Each row goes in under its index string, e.g. "1" maps to that row's fieldName
                // and fieldNumber.
                for (int i = 0; i < 3; i++) {
                    Map<String, String> map = new HashMap(2);
                    map.put("fieldName", (String)this.getModel().getValue("dimensions", i));
                    map.put("fieldNumber", (String)this.getModel().getValue("dimensionnumber", i));
                    param.put(String.valueOf(i), map);
                }
                this.getModel().setValue("fieldmapping", SerializationUtils.toJsonString(param));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operationKey = e.getOperateKey();
        if ("save".equals(operationKey)) {
            String datasource = (String)this.getModel().getValue("datasource");
            if ("1".equals(datasource)) {
                // 保存时重新渲染
                this.initFieldMapping();
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 实体属性树选择页面
     */
    private void showEntityPropSelectForm(Map<String, Object> formParams, String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The close callback carries actionId, which tells closedCallBack whether the picked name
        // and number belong to an entry row or to the aggregation fields.
        formShowParameter.setFormId("som_achieveproptree");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(formParams);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 因子用途（接入时间、发起人、共享服务组织）
     */
    private void initFieldMapping() {
        // Existing rows are deleted first, so repeated calls such as load followed by save leave
        // exactly three rows.
        this.getModel().deleteEntryData("fieldmappingentry");
        this.getModel().batchCreateNewEntryRow("fieldmappingentry", 3);
        // The row order is fixed: row 0 holds the ACHIEVE_ACCESS_TIME key, row 1 ACHIEVE_USER and
        // row 2 ACHIEVE_SSC. The JSON keys "0" to "2" address these same rows.
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_ACCESS_TIME.getFieldKey(), 0);
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_USER.getFieldKey(), 1);
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_SSC.getFieldKey(), 2);

        String fieldMapping = (String)this.getModel().getValue("fieldmapping");
        if (StringUtils.isNotEmpty(fieldMapping)) {
            // The saved mapping is applied only when datasource is "1". Otherwise the rows keep
            // only their indicatorparam.
            if ("1".equals((String)this.getModel().getValue("datasource"))) {
                Map<String, Map<String, String>> map = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(fieldMapping, Map.class);
                for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
                    // Each JSON key is parsed as a row index, so key "1" fills the dimension name
                    // and number of row 1.
                    int index = Integer.parseInt(entry.getKey());
                    String dimensions = entry.getValue().get("fieldName");
                    String dimensionNumber = entry.getValue().get("fieldNumber");
                    this.getModel().setValue("dimensions", dimensions, index);
                    this.getModel().setValue("dimensionnumber", dimensionNumber, index);
                }
            }
        }
    }

    /**
     * 根据计算类型的类型  计算内容对应分组是否显示
     */
    private void setCalModeStyle() {
        String datasource = (String)this.getModel().getValue("datasource");
        // A value of "1" shows the entity-based group and requires entityobject, aggmode and
        // aggobject. Any other value, including null, shows and requires javaplugin instead. Each
        // call clears the value on the hidden side.
        if ("1".equals(datasource)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"javaplugin"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"entityobject", "conditiontext", "aggmode", "aggobject", "flexpanelap1"});
            this.setMustInput(Boolean.FALSE, "javaplugin");
            this.setMustInput(Boolean.TRUE, "entityobject", "aggmode","aggobject");
            this.clearValues("javaplugin");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"javaplugin"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"entityobject", "conditiontext", "aggmode", "aggobject", "flexpanelap1"});
            this.setMustInput(Boolean.TRUE, "javaplugin");
            this.setMustInput(Boolean.FALSE, "entityobject", "aggmode","aggobject");
            this.clearValues("entityobject");
        }
    }

    /**
     * 设为必录
     */
    private void setMustInput(boolean mustInput, String... fields) {
        for (String field : fields) {
            // Every key passed here must name a field control, because the control is cast to
            // FieldEdit before its required flag is set.
            FieldEdit fieldEdit = (FieldEdit)this.getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    /**
     * 清空属性
     */
    private void clearValues(String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }

    /**
     * 判断指标是否被引用
     */
    private boolean calFactorHasReferenced(){
        // A factor counts as referenced when its number appears among the variables of the rule
        // expression of any targettype "0" target. The first match returns true, and no match
        // returns false.
        String currNumber = (String)this.getModel().getValue("number");
        QFilter calIndicator = new QFilter("targettype","=","0");
        DynamicObjectCollection sscAchieveTargets = QueryServiceHelper.query("ssc_achievetarget",
                "id,number,name,ruleexpjson_tag",new QFilter[]{calIndicator});
        for (DynamicObject sscAchieveTarget : sscAchieveTargets){
            String ruleexpjson = sscAchieveTarget.getString("ruleexpjson_tag");
            // Each target's ruleexpjson_tag is parsed into a TargetRule, and its expression is
            // handed to BOSExpression to pull out the variable names.
            TargetRule targetRule = (TargetRule) SerializationUtils.fromJsonString(ruleexpjson, TargetRule.class);
            BOSExpression bosExpression = new BOSExpression(targetRule.getExpression());
            Set<String> vars = bosExpression.getVars();
            if (vars.contains(currNumber)){
                return true;
            }
        }
        return false;
    }

    /**
     * 过滤实体对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if("entityobject".equals(key)) {
            // 从动态单据拉取，取数因子可用实体
            QFilter qFilter = new QFilter("modeltype", "in", Arrays.asList("MobileFormModel", "BillFormModel", "LogBillFormModel", "BaseFormModel"));
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            //设置单据过滤条件
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }
}
