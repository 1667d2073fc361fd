/*
 * Turns the JSON "affect" list stored on a prediction result into display-ready factors keyed by
 * field name. parseAffectFactorInfo walks each row and keeps only rows whose weight points against
 * the predicted outcome. It turns the weight into a whole percentage and replaces the raw value
 * with something readable: a record name loaded by id for base-data fields, a localized combo
 * label through getValueFromComboProp, a yes/no or pass/fail word, or a month-day date. Month and
 * day rows of the same date field are merged into one entry, while for other fields a later row
 * with the same field name replaces the earlier one.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;
import kd.ssc.task.formplugin.pojo.FactorInfo;

/**
 * 解析影响因素内容详情构建<br>
 */
public class AffectFactorParser {

    /**
     * 解析影响因素内容详情构建<br>
     *
     * @param predictResult 预测数据实体
     * @return 解析出来的影响因素
     */
    public static HashMap<String, FactorInfo> parseAffectFactorInfo(DynamicObject predictResult) {
        String affectStr = predictResult.getString("affect");
        HashMap<String, FactorInfo> fieldName2Info = new HashMap<>();
        // Each inner list is read by position using the three indexes below: the raw field name at
        // 0, its value at 1 and a signed BigDecimal weight at 2. An empty list yields an empty
        // map.
        List<List<Object>> affectList = SerializationUtils.fromJsonString(affectStr, List.class);
        int nameIndex = 0;
        int valueIndex = 1;
        int numIndex = 2;
        // Only the string "1" counts as a predicted pass; any other value, null included, is
        // treated as a predicted fail.
        boolean predictPass = "1".equals(predictResult.getString("predictpass"));
        for (List<Object> affect : affectList) {
            // 只保留与预测结果方向相反的影响因素
            if (!((predictPass && ((BigDecimal) affect.get(numIndex)).compareTo(BigDecimal.ZERO) > 0)
                    || (!predictPass && ((BigDecimal) affect.get(numIndex)).compareTo(BigDecimal.ZERO) <= 0))) {
                String rowName = affect.get(nameIndex).toString();
                // Strips the date-part suffixes, so a row name ending in _month or _day maps to
                // the same key as its base field.
                String fieldName = rowName.replace("_month", "").replace("_day", "");
                String name = BillFieldSourceEnum.getBillFieldSourceName(fieldName);
                // The weight is shown as a rounded percentage whatever its sign. For example,
                // -0.1234 becomes 12.34 and then 12, and 0.005 becomes 0.5, which rounds half up
                // to 1.
                BigDecimal num = ((BigDecimal) affect.get(numIndex)).abs().multiply(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP);
                String value = affect.get(valueIndex).toString();
                DynamicObject object = null;
                if (BillFieldSourceEnum.fsscid.getFieldName().equals(fieldName) || BillFieldSourceEnum.forgid.getFieldName().equals(fieldName)) {
                    // For id-based fields the value must parse as a long, or Long.parseLong throws
                    // and the whole parse fails. If no record matches, object stays null and the
                    // raw id is kept as the value.
                    object = BusinessDataServiceHelper.loadSingle("bos_org", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.fbilltypeid.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("task_taskbill", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.frecordtype.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("bos_entityinfo", "dentityid,name", new QFilter("dentityid", "=", value).toArray());
                } else if (BillFieldSourceEnum.fcreatorid.getFieldName().equals(fieldName) || BillFieldSourceEnum.fuser.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("bos_user", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.fcreditlevel.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("task_creditlevel", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.forgpatternid.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("bos_org_pattern", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.fusertype.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("bos_usertype", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.withdrawal.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("task_withdrawal", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.breakrule.getFieldName().equals(fieldName)) {
                    object = BusinessDataServiceHelper.loadSingle("fircm_subscorerule", "id,name", new QFilter("id", "=", Long.valueOf(Long.parseLong(value))).toArray());
                } else if (BillFieldSourceEnum.operation.getFieldName().equals(fieldName)) {
                    // Combo-type fields leave object null and swap the stored code for its
                    // localized label.
                    value = getValueFromComboProp("task_approve", "decisionitem", value);
                } else if (BillFieldSourceEnum.fstate.getFieldName().equals(fieldName)) {
                    value = getValueFromComboProp("task_taskhistory", "state", value);
                } else if (BillFieldSourceEnum.fimageok.getFieldName().equals(fieldName)) {
                    value = getValueFromComboProp("task_taskhistory", "imageok", value);
                } else if (BillFieldSourceEnum.fgender.getFieldName().equals(fieldName)) {
                    value = getValueFromComboProp("bos_user", "gender", value);
                } else if (BillFieldSourceEnum.fcreatetime.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fcreatetime_org.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fcreatetime_user.getFieldName().equals(fieldName)) {
                    String month = ResManager.loadKDString("月", "TaskPredictParsePlugin_2", "ssc-task-formplugin");
                    String day = ResManager.loadKDString("日", "TaskPredictParsePlugin_3", "ssc-task-formplugin");
                    // Date fields arrive as separate month and day rows. The first one seen
                    // creates an entry whose value fills the missing part with 1, and the second
                    // one merges into that entry instead of adding a new one.
                    FactorInfo factorInfo = fieldName2Info.get(fieldName);
                    if (factorInfo != null) {
                        // The merged entry keeps the larger of the two percentages, so 12 and 30
                        // give 30. The placeholder 1 plus unit in the stored name is replaced by
                        // this row's value, and continue skips the put below so the merged entry
                        // is not overwritten.
                        factorInfo.setValue(factorInfo.getValue().max(num));
                        String oldName = factorInfo.getName();
                        String newName;
                        if (rowName.endsWith("_month")) {
                            newName = oldName.replace((1) + month, value + month);
                        } else {
                            newName = oldName.replace((1) + day, value + day);
                        }
                        factorInfo.setName(newName);
                        continue;
                    } else {
                        if (rowName.endsWith("_month")) {
                            // A month row with value 3 gives 3月1日 (month 3, day 1), and a day row
                            // with value 15 gives 1月15日.
                            value = value + month + (1) + day;
                        } else {
                            value = (1) + month + value + day;
                        }
                    }
                } else if (BillFieldSourceEnum.fisneedimage.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fyzjimported.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fispurchase.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fissale.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fisinventory.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fisaccounting.getFieldName().equals(fieldName)
                        || BillFieldSourceEnum.fisbizorg.getFieldName().equals(fieldName)) {
                    // Only "true" or "1" map to the localized yes text; every other value, "false"
                    // and "0" included, maps to no.
                    value = "true".equals(value) || "1".equals(value)
                            ? ResManager.loadKDString("是", "TaskPredictParsePlugin_7", "ssc-task-formplugin")
                            : ResManager.loadKDString("否", "TaskPredictParsePlugin_6", "ssc-task-formplugin");
                } else if (BillFieldSourceEnum.ruleresult.getFieldName().equals(fieldName)) {
                    double v;
                    try {
                        // A value that does not parse as a number drops the row entirely, so no
                        // entry is stored for it.
                        v = Double.parseDouble(value);
                    } catch (Exception e) {
                        continue;
                    }
                    // Only exactly 1 and 0 are translated to pass and fail; other numbers such as
                    // 0.5 stay as their raw text.
                    if (v == (1)) {
                        value = ResManager.loadKDString("通过", "TaskPredictParsePlugin_0", "ssc-task-formplugin");
                    } else if (v == (0)) {
                        value = ResManager.loadKDString("不通过", "TaskPredictParsePlugin_1", "ssc-task-formplugin");
                    }
                }
                // A loaded record supplies its name as the display value; otherwise the value,
                // translated where a branch above did so, is used. put replaces any earlier entry
                // with the same field name.
                if (object != null) {
                    fieldName2Info.put(fieldName, new FactorInfo(fieldName, name, object.getString("name"), num));
                } else {
                    fieldName2Info.put(fieldName, new FactorInfo(fieldName, name, value, num));
                }
            }
        }
        return fieldName2Info;
    }

    /**
     * Looks up prop on the entity's metadata and returns the localized name of the combo item
     * whose stored value equals value, or value unchanged when no item matches. The cast requires
     * prop to be a combo field.
     */
    private static String getValueFromComboProp(String entity, String prop, String value) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        ComboProp comboProp = (ComboProp) EntityTypeUtil.getFieldProp(prop, entityType);
        for (ValueMapItem comboItem : comboProp.getComboItems()) {
            if (comboItem.getValue().equals(value)) {
                value = comboItem.getName().getLocaleValue();
            }
        }
        return value;
    }
}
