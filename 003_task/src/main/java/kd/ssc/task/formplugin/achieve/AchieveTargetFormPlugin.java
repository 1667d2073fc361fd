/*
 * Drives the edit form of an achievement target record. It keeps the rule expression, scoring
 * method, unit and score-limit fields enabled, mandatory or cleared according to the target type
 * and the two limit checkboxes. afterBindData sets the first field state from the loaded model,
 * and it locks key fields in edit mode when the record is preset or referenced. propertyChanged
 * repeats the same linkage as the user edits, and unitEnable is shared by both so the unit field
 * always follows type and scoring method. Clicking the expression opens a modal formula designer,
 * and its returned rule JSON fills the expression through closedCallBack, matched by an action id
 * equal to the expression key.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.enums.achieve.TargetRule;

public class AchieveTargetFormPlugin extends AbstractFormPlugin implements IBillPlugin {

    private static final String KEY_TARGETTYPE = "targettype";
    private static final String KEY_RULEEXP = "ruleexpression";
    private final static String KEY_RULEEXPJSON_TAG = "ruleexpjson_tag";
    private static final String KEY_NAME = "name";
    private static final String KEY_UNITID = "unitid";
    private static final String KEY_ISPRESET = "ispreset";
    private static final String KEY_ACHIEVEDESC = "achievedesc";
    private static final String KEY_SCORINGMETHOD = "scoringmethod";
    private static final String KEY_MINSCORE = "minscore";
    private static final String KEY_MAXSOCRE = "maxscore";
    private static final String KEY_SETUP = "setup";
    private static final String KEY_SETDOWN = "setdown";

    /**
     * Upper score written when the upper-limit checkbox is turned on; MIN_DEFAULT is the lower
     * counterpart.
     */
    private final static BigDecimal MAX_DEFAULT = new BigDecimal(100);
    private static final BigDecimal MIN_DEFAULT = new BigDecimal(0);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The expression field is filled from the formula designer opened in click, not by typing.
        this.addClickListeners(new String[]{KEY_RULEEXP});
        BasedataEdit serviceCla = (BasedataEdit)this.getControl("group");

        // When the detail of the selected group is viewed, the detail form is switched to modal
        // display.
        serviceCla.addBeforeF7ViewDetailListener(f7ViewDetailEvent -> {
            BasedataEdit serviceClassify = (BasedataEdit) f7ViewDetailEvent.getSource();
            serviceClassify.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        });
    }

    @Override
    public void afterLoadData(EventObject e) {
        IBillPlugin.super.afterLoadData(e);
        IDataModel dataModel = this.getModel();
        boolean isPresent = (boolean) dataModel.getValue(KEY_ISPRESET);
        // Preset records get their expression text rebuilt from localized resources on every load,
        // keyed by record number; any other number falls through the empty default and keeps the
        // stored text.
        if (isPresent) {
            String billNo = (String) dataModel.getValue("number");
            switch (billNo) {
                case "JXZB-2AB591CA":
                    dataModel.setValue(KEY_RULEEXP,
                            ResManager.loadKDString("任务标准工作量", "AchieveTargetFormPlugin_1", "ssc-task-formplugin"));
                    break;
                case "JXZB-321CF377":
                    dataModel.setValue(KEY_RULEEXP,
                            ResManager.loadKDString("( 任务处理数 - 超期任务数 ) / 任务处理数", "AchieveTargetFormPlugin_2", "ssc-task-formplugin"));
                    break;
                case "JXZB-5F7B0BC7":
                    dataModel.setValue(KEY_RULEEXP,
                            ResManager.loadKDString("在岗时长 / 任务标准工作量", "AchieveTargetFormPlugin_3", "ssc-task-formplugin"));
                    break;
                case "JXZB-8AF19F1E":
                    dataModel.setValue(KEY_RULEEXP,
                            ResManager.loadKDString("( 质检次数 - 质检不合格次数 ) / 质检次数", "AchieveTargetFormPlugin_4", "ssc-task-formplugin"));
                    break;
                default:
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // save操作，如果未选择控制分数上限则清空对应的数据，如果未选择控制分数下限则清空对应的数据
        if ("save".equals(keyName) && args.getOperationResult().isSuccess()) {
            boolean setUp = (boolean) this.getModel().getValue(KEY_SETUP);
            if (!setUp) {
                this.getModel().setValue(KEY_MAXSOCRE, null);
            }
            boolean setDown = (boolean) this.getModel().getValue(KEY_SETDOWN);
            if (!setDown) {
                this.getModel().setValue(KEY_MINSCORE, null);
            }
            // The clears above change the model after saving, so the form is marked unchanged to
            // avoid reporting unsaved edits.
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // 如果未选择指标规则表达式，则清空规则描述信息
        if ("save".equals(keyName)) {
            String ruleExpression = (String) this.getModel().getValue(KEY_RULEEXP);
            // This runs before the save, so the cleared rule JSON is what gets stored and no
            // formula JSON is kept without its text.
            if(StringUtils.isEmpty(ruleExpression)) {
                this.getModel().setValue(KEY_RULEEXPJSON_TAG, null);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //判断计分方式是否为规则并显示计算单位
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String scoringMethod = (String) this.getModel().getValue(KEY_SCORINGMETHOD);
        String targetType = (String) this.getModel().getValue(KEY_TARGETTYPE);
        // The unit and score-limit linkage runs in every status, while the locking below applies
        // only when editing.
        unitEnable(scoringMethod, targetType);
        // 是否控制分数上/下限的控制
        adjustScoreEnable();
        if (status.equals(OperationStatus.EDIT)) {
            IDataModel dataModel = this.getModel();
            /// 预置数据不可以更改
            Boolean isPreset = (Boolean) dataModel.getValue(KEY_ISPRESET);
            // 判断指标是否被引用
            boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced("ssc_achievetarget", dataModel.getDataEntity().getPkValue());
            // Fields stay editable only if the record is neither preset nor referenced elsewhere;
            // otherwise the five key controls are disabled together.
            if (!isPreset && !isRefrenced) {
                ComboEdit comboEdit = this.getView().getControl("scoringmethod");
                FieldEdit ruleExp = (FieldEdit) this.getControl("ruleexpression");
                // 指标类型分为三种：考核、展示和引用
                if ("0".equals(targetType)) {
                    ruleExp.setMustInput(Boolean.TRUE);
                    comboEdit.setMustInput(Boolean.TRUE);
                    // Assessment targets must use a computed method, so the DIRECT option is
                    // hidden from the combo.
                    setScoringMethodCombo(comboEdit, Boolean.TRUE);
                } else if ("1".equals(targetType)) {
                    //展示指标，规则表达式不可编辑
                    this.getView().setEnable(Boolean.FALSE, KEY_RULEEXP);
                    comboEdit.setMustInput(Boolean.TRUE);
                } else {
                    //引用指标，计分方式清空
                    this.getView().setEnable(Boolean.FALSE, KEY_SCORINGMETHOD, KEY_RULEEXP);
                    // Reference targets have no scoring method, and the combo is also disabled so
                    // it cannot be set again.
                    this.getModel().setValue(KEY_SCORINGMETHOD, null);

                }
            } else {
                IFormView formView = this.getView();
                String[] controlkeys = new String[]{"name", "targettype", "unitid", "ruleexpression", "scoringmethod"};
                formView.setEnable(Boolean.FALSE, controlkeys);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is read, which is enough for these header fields.
        Object newValue = valueSet[0].getNewValue();
        if (StringUtils.equals(propName, "targettype")) {
            IFormView formView = this.getView();
            IDataModel dataModel = this.getModel();
            // Type "0" requires the expression, defaults the method to RATIO and hides DIRECT;
            // type "1" shows every option and defaults to DIRECT with an optional expression; any
            // other type clears the method and the rule JSON.
            if ("0".equals(newValue)) {
                FieldEdit ruleExp = (FieldEdit) formView.getControl(KEY_RULEEXP);
                // 指标表达式必录
                ruleExp.setMustInput(Boolean.TRUE);
                // 考核型指标必须设置分数转换方式
                ComboEdit comboEdit = (ComboEdit) this.getView().getControl(KEY_SCORINGMETHOD);
                comboEdit.setMustInput(Boolean.TRUE);
                this.getView().setEnable(Boolean.TRUE, KEY_SCORINGMETHOD, KEY_RULEEXP);
                //设置默认值
                this.getModel().setValue(KEY_SCORINGMETHOD, ScoreComputeTypeEnum.RATIO.getValue());
                setScoringMethodCombo(comboEdit, Boolean.TRUE);
            } else if ("1".equals(newValue)) {
                // 展示指标可填写必录项
                ComboEdit comboEdit = (ComboEdit) this.getView().getControl(KEY_SCORINGMETHOD);
                comboEdit.setMustInput(Boolean.TRUE);
                this.getView().setEnable(Boolean.TRUE, KEY_SCORINGMETHOD);
                setScoringMethodCombo(comboEdit, Boolean.FALSE);
                //设置默认值
                this.getModel().setValue(KEY_SCORINGMETHOD, ScoreComputeTypeEnum.DIRECT.getValue());
                FieldEdit ruleExp = (FieldEdit) formView.getControl(KEY_RULEEXP);
                ruleExp.setMustInput(Boolean.FALSE);
            } else {
                // 引用指标表达式非必录
                FieldEdit ruleExp = (FieldEdit) formView.getControl(KEY_RULEEXP);
                ruleExp.setMustInput(Boolean.FALSE);
                dataModel.setValue(KEY_RULEEXPJSON_TAG, null);
                // 引用指标不可填写必录项，不可编辑
                ComboEdit comboEdit = (ComboEdit) this.getView().getControl(KEY_SCORINGMETHOD);
                comboEdit.setMustInput(Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, KEY_SCORINGMETHOD);
                //清空计分方式
                this.getModel().setValue(KEY_SCORINGMETHOD, null);
            }
            //表达式计算单位联动
            String scoringMethod = (String) this.getModel().getValue(KEY_SCORINGMETHOD);
            unitEnable(scoringMethod, (String) newValue);
        } else if (StringUtils.equals(propName, "scoringmethod")) {
            String targetType = (String) this.getModel().getValue(KEY_TARGETTYPE);
            unitEnable((String) newValue, targetType);
        } else if (StringUtils.equals(propName, KEY_SETUP) || StringUtils.equals(propName, KEY_SETDOWN)) {
            // setup drives maxscore and setdown drives minscore, so one branch serves both
            // checkboxes.
            String scoreKey = propName.equals(KEY_SETUP) ? KEY_MAXSOCRE : KEY_MINSCORE;
            if ((Boolean) newValue) {
                if (scoreKey.equals(KEY_MAXSOCRE)) {
                    BigDecimal minScore = (BigDecimal) this.getModel().getValue(KEY_MINSCORE);
                    // The upper default is written only when no lower score exists or it is below
                    // 100; a minimum of 60 gives a maximum of 100, while a minimum of 120 leaves
                    // the maximum untouched.
                    if (minScore == null || minScore.compareTo(MAX_DEFAULT) < 0) {
                        this.getModel().setValue(scoreKey, MAX_DEFAULT);
                    }
                } else {
                    BigDecimal maxScore = (BigDecimal) this.getModel().getValue(KEY_MAXSOCRE);
                    if (maxScore == null || maxScore.compareTo(MIN_DEFAULT) < 0) {
                        this.getModel().setValue(scoreKey, MIN_DEFAULT);
                    }
                    this.getModel().setValue(scoreKey, new BigDecimal("0.00"));
                }
                // A checked limit makes its score field editable and mandatory; unchecking clears
                // the value, disables the field and drops the requirement.
                this.getView().setEnable(Boolean.TRUE, scoreKey);
                ((FieldEdit) getControl(scoreKey)).setMustInput(Boolean.TRUE);
            } else {
                this.getModel().setValue(scoreKey, null);
                this.getView().setEnable(Boolean.FALSE, scoreKey);
                ((FieldEdit) getControl(scoreKey)).setMustInput(Boolean.FALSE);
            }
        }
    }

    /**
     * @param scoringMethod 计分方式
     * @param targetType    指标类型
     * @see 计算单位联动
     */
    private void unitEnable(String scoringMethod, String targetType) {
        // The unit is disabled, cleared and optional for type "2" with any method, or for type "1"
        // with DIRECT; type "0", or type "1" with RATIO, makes it editable and mandatory.
        if ((ScoreComputeTypeEnum.DIRECT.getValue().equals(scoringMethod) && "1".equals(targetType)) || "2".equals(targetType)) {
            this.getModel().setValue(KEY_UNITID, null);
            this.getView().setEnable(Boolean.FALSE, KEY_UNITID);
            ((FieldEdit) getControl(KEY_UNITID)).setMustInput(Boolean.FALSE);
        } else {
            this.getView().setEnable(Boolean.TRUE, KEY_UNITID);
            ((FieldEdit) getControl(KEY_UNITID)).setMustInput(Boolean.TRUE);
        }
    }

    /**
     * @see 控制分数上限及下限
     */
    private void adjustScoreEnable() {
        // These are read as Boolean objects and unboxed in the checks below.
        Boolean setUp = (Boolean) this.getModel().getValue(KEY_SETUP);
        Boolean setDown = (Boolean) this.getModel().getValue(KEY_SETDOWN);
        // 不控制分数上下限，则清空对应的分数
        if (!setUp) {
            this.getModel().setValue(KEY_MAXSOCRE, null);
        }
        if (!setDown) {
            this.getModel().setValue(KEY_MINSCORE, null);
        }
        // Enablement and mandatory state mirror the checkbox values directly.
        this.getView().setEnable(setUp, KEY_MAXSOCRE);
        this.getView().setEnable(setDown, KEY_MINSCORE);
        ((FieldEdit) getControl(KEY_MAXSOCRE)).setMustInput(setUp);

        ((FieldEdit) getControl(KEY_MINSCORE)).setMustInput(setDown);
    }

    /**
     * @see 控制指标的计分方式
     */
    private void setScoringMethodCombo(ComboEdit comboEdit, boolean hideDirecteScore) {
        // The items are rebuilt from the property metadata on each call, so a later call with
        // false shows DIRECT again.
        List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
        List<ComboItem> comboItemList = new ArrayList<>(4);
        for (ValueMapItem valueMapItem : comboItems) {
            String value = valueMapItem.getValue();
            ComboItem newcomboItem = new ComboItem();
            newcomboItem.setCaption(valueMapItem.getName());
            newcomboItem.setValue(value);
            // Only the DIRECT item can be hidden; every other item stays visible and the metadata
            // order is kept.
            if (hideDirecteScore && ScoreComputeTypeEnum.DIRECT.getValue().equals(value)) {
                newcomboItem.setItemVisible(false);
            } else {
                newcomboItem.setItemVisible(true);
            }
            comboItemList.add(newcomboItem);
        }
        comboEdit.setComboItems(comboItemList);
    }

    /***
     * @see 控制指标分数必须在指定范围
     * @param porp
     */
    private void validateScoreZone(String porp) {
        // The check runs only when both limits are enabled and both scores are filled; for example
        // max 50 and min 50 fail because equality is rejected, the tip is shown and the given
        // property is cleared.
        BigDecimal maxScore = (BigDecimal) this.getModel().getValue(KEY_MAXSOCRE);
        BigDecimal minScore = (BigDecimal) this.getModel().getValue(KEY_MINSCORE);
        boolean setUp = (boolean) this.getModel().getValue(KEY_SETUP);
        boolean setDown = (boolean) this.getModel().getValue(KEY_SETDOWN);
        // 最小值不可以大于最大值
        if (setUp && setDown
                && maxScore != null && minScore != null
                && maxScore.compareTo(minScore) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString( "指标分值最大值不能小于指标分值最小值。", "AchieveTargetFormPlugin_5", "ssc-task-formplugin"));
            this.getModel().setValue(porp, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_RULEEXP.equals(key)) {
            Map<String, Object> customParams = new HashMap<>(4);
            String ruleExpession = (String) getModel().getValue(KEY_RULEEXP);
            // An empty expression text forces the JSON to empty so the designer opens blank
            // instead of with an old formula.
            if (StringUtils.isEmpty(ruleExpession)) {
                // 如果规则表达式为空，则清空规则表达式Json
                getModel().setValue(KEY_RULEEXPJSON_TAG, null);
            }
            // The designer receives the current rule JSON and the creating organization id as a
            // string in its custom parameters.
            String ruleJson = (String) getModel().getValue(KEY_RULEEXPJSON_TAG);
            customParams.put("ruleJson", ruleJson);
            Long sscId = (Long) this.getModel().getValue("createorg_id");
            customParams.put("sscid", String.valueOf(sscId));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ssc_calculateformula");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(customParams);
            // The action id is the expression key, which closedCallBack matches to route the
            // returned rule back.
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_RULEEXP));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return, such as closing the designer without confirming, leaves both fields
        // unchanged.
        if (returnData == null) {
            return;
        }
        if (KEY_RULEEXP.equals(actionId)) {
            receiveCondition((String) returnData, KEY_RULEEXP, KEY_RULEEXPJSON_TAG);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object unit = model.getValue(KEY_UNITID);
        // 复制处理 计算单位,复制时判断计算单位是否已被禁用
        if (Objects.isNull(unit)) {
            return;
        }
        DynamicObject unitDy = (DynamicObject) unit;
        // 获取复制带出的计算单位的id
        long id = unitDy.getLong("id");
        // The unit is reloaded by id so the check uses its current enable state instead of the
        // copied snapshot.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bd_measureunits");
        String enable = dynamicObject.getString("enable");
        // 判断带出的计算单位是否已启用:enable = 0 已禁用,已禁用时清空计算单位的值
        if ("0".equals(enable)) {
            model.setValue(KEY_UNITID, null);
        }
    }

    /**
     * 接收创建好的规则
     * @param ruleJson
     * @param ruleKey
     * @param ruleJsonKey
     */
    private void receiveCondition(String ruleJson, String ruleKey, String ruleJsonKey) {
        // Both fields are written only when the JSON is non-empty and deserializes to a rule; the
        // JSON goes to the tag field and the display text to the expression field.
        if (StringUtils.isNotEmpty(ruleJson)) {
            TargetRule rule = SerializationUtils.fromJsonString(ruleJson, TargetRule.class);
            if (rule != null) {
                String ruleExp = getRuleExpre(rule);
                getModel().setValue(ruleJsonKey, ruleJson);
                getModel().setValue(ruleKey, ruleExp);
            }
        }
    }

    /**
     * 从规则中获得表达式，如果备注不为空，则直接返回备注。
     * 备注不为空，表示手工添加，如果备注为空，再返回翻译后文本，如果翻译后文本为空则直接返回表达式。
     *
     * @param rule
     * @return 表达式
     */
    private String getRuleExpre(TargetRule rule) {
        if (rule == null) {
            return "";
        }
        String handDesc = rule.getDescription().toString();
        if(StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        // With no description, an empty translated text falls back to the raw expression.
        return StringUtils.isNotEmpty(rule.getExprTran()) ? rule.getExprTran() : rule.getExpression();
    }
}
