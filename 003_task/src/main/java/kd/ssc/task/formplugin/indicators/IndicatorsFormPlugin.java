/*
 * Drives the indicator edit form: it shows, hides, enables and disables groups of fields by
 * indicator type and by the form's open status. It fills the date and dimension drop-downs from
 * the fields of the chosen business object's entity metadata. Changing the business object clears
 * the dependent date, dimension and formula values. Changing the indicator type always clears the
 * formula, and for non-base types the date and dimension values too. Clicking the formula field
 * opens one of two modal editors, and closedCallBack writes the returned formula JSON and a short
 * description back to the model. Saving lower-cases the number first and, once a save succeeds,
 * locks it.
 */
package kd.ssc.task.formplugin.indicators;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.StringUtils;
import kd.ssc.enums.indicators.DateRangeEnum;
import kd.ssc.enums.indicators.DimensionStatisticalEnum;
import kd.ssc.enums.indicators.IndicatorsTypeEnum;

/**
 * @Description:归集指标基础Form表单插件
 */
public class IndicatorsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys shared by the model and the view: CAL_FORMULA, DATE_MAPPING and DIMENSION_MAPPING are
     * used both as model property names and as control keys.
     */
    private static final String CAL_FORMULA    = "calformula";
    private static final String BIZ_OBJECT     = "bizobject";
    private static final String INDICATORS_TYPE = "indicatorstype";
    private static final String DIMENSION_MAPPING   = "dimensionmapping";
    private static final String DATE_MAPPING = "datemapping";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The date drop-down is filled from the business object present right after creation, so a
        // new form already lists that entity's date fields.
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZ_OBJECT);

        // The entity number is the key that EntityMetadataCache uses for every metadata lookup in
        // this class.
        String bizNumber = bizObject.getString("number");

        //先根据业务对象实体来设置日期字段下拉
        buildDateTimeCombo(bizNumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认根据指标类型判断是否显示或者隐藏按钮
        String indicatorsType = (String) this.getModel().getValue(INDICATORS_TYPE);
        // Composite keeps only the formula area visible, and manual hides that too. Only the base
        // type rebuilds the date and dimension drop-downs from the saved business object, so its
        // stored mapping values have matching items when an existing record is shown.
        if (StringUtils.isNotEmpty(indicatorsType)){
            if (IndicatorsTypeEnum.COMPOSITE.getType().equals(indicatorsType)){
                //复合指标,隐藏条件设置,维度设置,业务对象
                this.getView().setVisible(false,"condition","dimensionsetting",BIZ_OBJECT);
            }else if (IndicatorsTypeEnum.MANUAL.getType().equals(indicatorsType)){
                //手工录入,隐藏无需全部
                this.getView().setVisible(false,"condition","dimensionsetting","formula",BIZ_OBJECT);
            }else if (IndicatorsTypeEnum.BASE.getType().equals(indicatorsType)) {
                String dateType = (String) this.getModel().getValue("datetype");
                // The daterange panel is shown only for the custom date type, the same rule
                // propertyChanged applies when datetype changes.
                if (dateType.equals(DateRangeEnum.CUSTOM.getType())) {
                    this.getView().setVisible(true, "daterange");
                } else {
                    this.getView().setVisible(false, "daterange");
                }

                String bizNumber = ((DynamicObject) this.getModel().getValue(BIZ_OBJECT)).getString("number");
                initBizObjectAndMapping(bizNumber);
            }
        }
        // In EDIT status the defining fields are locked so a saved indicator's type, source
        // entity, date and dimension settings and number stay fixed. ADDNEW re-enables them, and
        // any other status leaves enablement as the layout sets it.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.EDIT == status) {
            this.getView().setEnable(Boolean.FALSE, "monitortype","indicatorstype", "unit", "bizobject",
                    "datemapping","datetype","datebegin","dateend","dimensionmapping",
                    "dimensionstatistical", "number");
        }else if(OperationStatus.ADDNEW == status){
            this.getView().setEnable(Boolean.TRUE, "monitortype","indicatorstype", "unit", "bizobject",
                    "datemapping","datetype","datebegin","dateend","dimensionmapping",
                    "dimensionstatistical", "number");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Both Save and SaveAndNew lower-case the number before the operation runs; for example
        // "Ab01" is saved as "ab01".
        if(source instanceof Save || source instanceof SaveAndNew) {
            String number = (String) this.getModel().getValue("number");
            this.getModel().setValue("number", number.toLowerCase());
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only the calformula key is acted on in click. The F7 listener registered below lets
        // beforeF7Select block the business-object picker.
        addClickListeners(CAL_FORMULA, DATE_MAPPING, DIMENSION_MAPPING);

        BasedataEdit baseData = this.getControl(BIZ_OBJECT);
        baseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        //计算表达式的编辑显示
        if (CAL_FORMULA.equals(key)) {
            // An indicator type is required before any formula editor opens. The base type also
            // needs a business object, because its editor's field tree is built from that entity.
            // Composite needs neither, and manual opens nothing.
            String indicatorsType = (String) this.getModel().getValue(INDICATORS_TYPE);
            if(indicatorsType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6307\u6807\u7c7b\u578b\u3002", "IndicatorsFormPlugin_6", "ssc-task-formplugin"));
                return;
            }
            if(IndicatorsTypeEnum.BASE.getType().equals(indicatorsType)) {
                //基础指标
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZ_OBJECT);
                if(bizObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u5bf9\u8c61\u3002", "IndicatorsFormPlugin_0", "ssc-task-formplugin"));
                    return;
                }
                String bizNumber = bizObject.getString("number");

                showCalFormula(bizNumber);
            }else if(IndicatorsTypeEnum.COMPOSITE.getType().equals(indicatorsType)) {
                //复合指标
                showCompositeFormula();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // An empty change set is ignored; only the first change's new value is read below.
        if(changeSet == null || changeSet.length == 0) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();

        if(INDICATORS_TYPE.equals(propertyName)) {
            //这个时候处理页面UI交互布局
            String indicatorsType = (String) newValue;
            adjustViewByIndicatorsType(indicatorsType);
        }else if(BIZ_OBJECT.equals(propertyName)){
            // The drop-downs are rebuilt for the new entity using the current statistical type.
            // clearSelectedData then runs even when the business object was cleared, so no mapping
            // or formula chosen for the old entity remains.
            DynamicObject bizObject = (DynamicObject)newValue;
            if(bizObject != null) {
                String number = bizObject.getString("number");
                //先根据业务对象实体来设置日期字段下拉
                buildDateTimeCombo(number);

                //统计路径
                String dimensionStatistical =  (String)this.getModel().getValue("dimensionstatistical");
                buildDimensionCombo(number,dimensionStatistical);
            }
            clearSelectedData();
        }else if("dimensionstatistical".equals(propertyName)){
            String type = (String)newValue;
            DynamicObject bizObj = (DynamicObject) this.getModel().getValue(BIZ_OBJECT);
            if(bizObj != null) {
                String bizNumber = bizObj.getString("number");
                buildDimensionCombo(bizNumber,type);
                this.getModel().setValue("dimensionmapping", null);
            }
        } else if ("datetype".equals(propertyName)) {
            String dateType = (String) newValue;
            if (DateRangeEnum.CUSTOM.getType().equals(dateType)) {
                this.getView().setVisible(true, "daterange");
            } else {
                this.getView().setVisible(false, "daterange");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only the "save" operate key is matched here, and only a successful result disables the
        // number.
        if("save".equals(operationKey)){
            if (operationResult.isSuccess()){
                //保存成功后将编码锁定
                this.getView().setEnable(Boolean.FALSE, "number");
            }
        }
    }

    /**
     * The base type shows every section and clears just the formula, keeping any date and
     * dimension values. Composite clears all of them. Any other value, including null, is handled
     * as manual entry.
     */
    private void adjustViewByIndicatorsType(String indicatorsTypeId) {

        if(IndicatorsTypeEnum.BASE.getType().equals(indicatorsTypeId)) {
            //显示条件设置,维度设置,表达式,业务对象
            this.getView().setVisible(true, "condition","dimensionsetting","formula",BIZ_OBJECT);
            this.getModel().setValue(CAL_FORMULA, null);
            this.getModel().setValue("calformulajson", null);
        }else if(IndicatorsTypeEnum.COMPOSITE.getType().equals(indicatorsTypeId)) {
            //显示表达式
            //隐藏条件设置,维度设置,业务对象
            this.getView().setVisible(false, "condition","dimensionsetting",BIZ_OBJECT);
            this.getView().setVisible(true, "formula");

            clearConditionAndFormula();
        }else{
            //手工录入
            //隐藏全部
            this.getView().setVisible(false, "condition", "dimensionsetting", "formula",BIZ_OBJECT);
            clearConditionAndFormula();
        }
    }

    /**
     * Resets the same eight date, dimension and formula fields as clearSelectedData.
     */
    private void clearConditionAndFormula() {
        this.getModel().setValue("datemapping", null);
        this.getModel().setValue("datetype", null);
        this.getModel().setValue("datebegin", null);
        this.getModel().setValue("dateend", null);
        this.getModel().setValue("dimensionstatistical", null);
        this.getModel().setValue("dimensionmapping", null);
        this.getModel().setValue("calformula", null);
        this.getModel().setValue("calformulajson", null);
    }

    /**
     * 选择计算表达式
     */
    private void showCalFormula(String bizNumber) {

        // The base editor receives the current formula JSON to edit, the entity number, the
        // entity's field tree as JSON and this form's open status. It reports back under
        // "indicatorsFormula", and closedCallBack expects a plain JSON string from it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("\u57fa\u7840\u6307\u6807\u8868\u8fbe\u5f0f", "IndicatorsFormPlugin_1", "ssc-task-formplugin"));
        formShowParameter.setFormId("base_formula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(6);
        params.put("formula", this.getModel().getValue("calformulajson"));
        params.put("bizNumber", bizNumber);
        params.put("treenodes", SerializationUtils.toJsonString(createTreeNodeByEntityNumber(bizNumber)));
        // 传入当前表单的打开状态
        params.put("openstatus",this.getView().getFormShowParameter().getStatus());
        formShowParameter.setCustomParams(params);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "indicatorsFormula"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 复合指标表达式
     */
    private void showCompositeFormula(){

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("\u590d\u5408\u6307\u6807\u8868\u8fbe\u5f0f", "IndicatorsFormPlugin_7", "ssc-task-formplugin"));
       // The indicator's number is passed only for a record that already exists; a new record has
       // none worth sending.
       if(this.getView().getFormShowParameter().getStatus() !=OperationStatus.ADDNEW){
           String number = ((String) this.getModel().getValue("number"));
           formShowParameter.setCustomParam("number", number);
       }
        formShowParameter.setFormId("composite_formula");
        formShowParameter.setCustomParam("formula", this.getModel().getValue("calformulajson"));
        formShowParameter.setCustomParam("openstatus",this.getView().getFormShowParameter().getStatus());
        // Reads the id of the createorg value and sends it as a string; a createorg value must be
        // set here.
        String sscId = String.valueOf(((DynamicObject) this.getModel().getValue("createorg")).getString("id"));
        formShowParameter.setCustomParam("sscId", sscId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The composite editor reports back under "compositeFormula", and closedCallBack expects a
        // JSONObject carrying the formula under the "formula" key.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "compositeFormula"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 构建树结构
     */
    private TreeNode createTreeNodeByEntityNumber(String number) {
        // The tree holds only physical fields of the entity, and its root is marked open so the
        // editor shows it expanded.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
        PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
        propTreeBuildOption.setOnlyPhysicsField(true);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType,propTreeBuildOption);
        treeNode.setIsOpened(true);
        return treeNode;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // A null return, such as an editor closed without a result, leaves the stored formula
        // untouched. An unknown action id leaves formulaJson null, so nothing is written either.
        if(closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String formulaJson = null;
        if("indicatorsFormula".equals(actionId)){
            formulaJson = (String)closedCallBackEvent.getReturnData();
        } else if("compositeFormula".equals(actionId)) {
            JSONObject jsonObject = (JSONObject)closedCallBackEvent.getReturnData();
            if(jsonObject == null) {
                return;
            }
            formulaJson = (String)jsonObject.get("formula");
        }

        // The full JSON goes to calformulajson, while calformula gets the expression description,
        // or the locale text of the translated expression when that description is empty. The
        // display text is cut to 50 characters, so an 80-character description keeps characters 0
        // to 49.
        if(StringUtils.isNotEmpty(formulaJson)) {
            CRFormula crFormula = (CRFormula)SerializationUtils.fromJsonString(formulaJson,CRFormula.class);
            this.getModel().setValue("calformulajson", formulaJson);
            String localeExprDesc = crFormula.getExprDesc();
            if(StringUtils.isEmpty(localeExprDesc)){
                localeExprDesc = crFormula.getLocaleExprTran().getLocaleValue();
            }
            localeExprDesc = localeExprDesc.length() > 50? localeExprDesc.substring(0,50): localeExprDesc;
            this.getModel().setValue("calformula", localeExprDesc);
        }
    }

    /**
     * Fills the dimension drop-down from the entity's properties. The USER type keeps user
     * properties and basedata properties on bos_user, and the SSC type keeps organization
     * properties and basedata properties on bos_org. Any other type, including null, keeps every
     * basedata property. Properties without a display name are skipped, and each item's value is
     * the property name stored in dimensionmapping.
     */
    private void buildDimensionCombo(String number,String type) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>(properties.size());

        List<IDataEntityProperty> propertyList = properties.stream().collect(Collectors.toList());
        if(DimensionStatisticalEnum.USER.getValue().equals(type)){
            //人员 -- 系统默认的用户类型。业务对象可能配置的是基础资料。基础资料的id = bos_user
            propertyList = propertyList.stream().filter(p -> {
                if(p instanceof UserProp) {
                    return true;
                }else if(p instanceof BasedataProp) {
                    BasedataProp baseDataProp = (BasedataProp)p;
                    return "bos_user".equals(baseDataProp.getBaseEntityId());
                }
                return false;
            }).collect(Collectors.toList());
        }else if(DimensionStatisticalEnum.SSC.getValue().equals(type)){
            //共享中心 -- 系统默认的组织类型。业务对象可能配置的是基础资料。基础资料的id = bos_org
            propertyList = propertyList.stream().filter(p -> {
                if(p instanceof OrgProp) {
                    return true;
                }else if(p instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)p;
                    return "bos_org".equals(basedataProp.getBaseEntityId());
                }
                return false;
            }).collect(Collectors.toList());
        }else{
            //默认取全部基础资料类型
            propertyList = propertyList.stream().filter(p -> p instanceof BasedataProp).collect(Collectors.toList());
        }

        for(IDataEntityProperty dataEntityProperty : propertyList){
            LocaleString displayName = dataEntityProperty.getDisplayName();
            if(displayName != null) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(displayName);
                comboItem.setValue(dataEntityProperty.getName());
                comboItems.add(comboItem);
            }
        }

       ComboEdit comboEdit = this.getControl(DIMENSION_MAPPING);
       comboEdit.setComboItems(comboItems);
    }

    /**
     * Lists every date-time property of the entity, with its display name as caption and its
     * property name as the value stored in datemapping.
     */
    private void buildDateTimeCombo(String number) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
        DataEntityPropertyCollection properties = entityType.getProperties();

        List<IDataEntityProperty> dateTimePropertyList = properties.stream().filter(prop -> prop instanceof DateTimeProp).collect(Collectors.toList());
        List<ComboItem> comboItems = new ArrayList<>(dateTimePropertyList.size());

        for(IDataEntityProperty dataEntityProperty : dateTimePropertyList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(dataEntityProperty.getDisplayName());
            comboItem.setValue(dataEntityProperty.getName());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl(DATE_MAPPING);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Opening the business-object picker is cancelled, with a tip, until an indicator type is
     * chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        if(source instanceof BasedataEdit) {
            BasedataEdit bd = (BasedataEdit)source;
            String fieldKey = bd.getFieldKey();
            if(BIZ_OBJECT.equals(fieldKey)) {
                Object value = this.getModel().getValue(INDICATORS_TYPE);
                if(value == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6307\u6807\u7c7b\u578b\u3002", "IndicatorsFormPlugin_6", "ssc-task-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        }
    }

    /**
     * Called only while binding a base-type indicator. It rebuilds the dimension list filtered by
     * the stored statistical type, then the date list, so saved selections have matching items.
     */
    private void initBizObjectAndMapping(String bizNumber) {
         // 统计路径
        String type = (String) this.getModel().getValue("dimensionstatistical");
        buildDimensionCombo(bizNumber,type);

        //日期字段
        buildDateTimeCombo(bizNumber);
    }

    /**
     * Same fields as clearConditionAndFormula. It is used after a business-object change, so every
     * value tied to the old entity is emptied.
     */
    private void clearSelectedData() {
        this.getModel().setValue("datemapping", null);
        this.getModel().setValue("datetype", null);
        this.getModel().setValue("datebegin", null);
        this.getModel().setValue("dateend", null);
        this.getModel().setValue("dimensionstatistical", null);
        this.getModel().setValue("dimensionmapping", null);
        this.getModel().setValue("calformulajson", null);
        this.getModel().setValue("calformula", null);
    }

}
