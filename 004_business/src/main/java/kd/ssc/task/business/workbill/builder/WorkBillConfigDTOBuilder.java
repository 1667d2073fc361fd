/*
 * Turns a work bill record into a WorkBillConfigDTO through one static factory. Header values
 * become the form number, name, id and table name. Each row of the panel entry becomes a container
 * config, and each row of that row's field subentry becomes a field config. A field config's class
 * is chosen by looking up the row's field type in a static map, and the config is filled from the
 * row's property JSON when present. The row's own id, key, name, index, required flag and visible
 * flag then overwrite the config. An unknown panel or field type stops the whole build with a
 * KDBizException.
 */
package kd.ssc.task.business.workbill.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.ssc.task.business.workbill.WorkBillConfigDTO;
import kd.ssc.task.business.workbill.containercfg.AdvConApCfg;
import kd.ssc.task.business.workbill.containercfg.ContainerApCfg;
import kd.ssc.task.business.workbill.containercfg.ContainerTypeConsts;
import kd.ssc.task.business.workbill.containercfg.FieldsetPanelApCfg;
import kd.ssc.task.business.workbill.fieldcfg.AccountFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.AmountFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.AssistantFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BasedataFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BigIntFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BillNoFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BillStatusFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CheckBoxFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.ComboFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CreateDateFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CreaterFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CurrencyFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CustomerFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateRangeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateTimeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DecimalFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.FieldApCfg;
import kd.ssc.task.business.workbill.fieldcfg.FieldTypeConsts;
import kd.ssc.task.business.workbill.fieldcfg.IntegerFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.LargeTextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.MaterielFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.ModifierFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.ModifyDateFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.MulComboFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.MuliLangTextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.OrgFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.PriceFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.QtyFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.SupplierFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TextAreaFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TimeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TimeRangeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.UnitFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.UserFieldCfg;

/**
 * <pre>
 * 由工单（ssc_billmanger）构造工单配置：
 * 工单编码即表单标识，面板分录（entryentity）每行一个容器，字段子分录（subentryentity）每行一个字段，
 * 字段属性取自字段行的属性json（fieldpropertyjson_tag）。
 * </pre>
 */
public class WorkBillConfigDTOBuilder {

    /**
     * The resource project under which the error messages of this class are loaded.
     */
    private static final String SSC_TASK_BUSINESS = "ssc-task-business";
    private static final String DB_ROUTE = "ssc";
    private static final String KEY_ENTRY = "entryentity";
    private static final String KEY_SUBENTRY = "subentryentity";

    /**
     * 字段类型 -> 字段配置类
     */
    private static final Map<String, Class<? extends FieldApCfg>> FIELD_CFG_TYPES = new HashMap<>(64);

    static {
        FIELD_CFG_TYPES.put(FieldTypeConsts.TEXT, TextFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.LARGETEXT, LargeTextFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.MULILANGTEXT, MuliLangTextFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.TEXTAREA, TextAreaFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.BILLNO, BillNoFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.DECIMAL, DecimalFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.INTEGER, IntegerFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.BIGINTEGER, BigIntFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.AMOUNT, AmountFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.PRICE, PriceFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.QTY, QtyFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.DATETIME, DateTimeFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.DATE, DateFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.CREATEDATE, CreateDateFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.MODIFYDATE, ModifyDateFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.DATERANGE, DateRangeFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.TIME, TimeFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.TIMERANGE, TimeRangeFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.CHECKBOX, CheckBoxFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.COMBO, ComboFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.MULCOMBO, MulComboFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.BILLSTATUS, BillStatusFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.BASEDATA, BasedataFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.USER, UserFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.ORG, OrgFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.MODIFIER, ModifierFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.CREATER, CreaterFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.CURRENCY, CurrencyFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.ACCOUNT, AccountFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.CUSTOMER, CustomerFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.SUPPLIER, SupplierFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.MATERIEL, MaterielFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.UNIT, UnitFieldCfg.class);
        FIELD_CFG_TYPES.put(FieldTypeConsts.ASSISTANT, AssistantFieldCfg.class);
    }

    /**
     * Holds only static methods, so no instances are made.
     */
    private WorkBillConfigDTOBuilder() {
    }

    /**
     * 由工单数据构造工单配置；表单已生成过时带上其表单ID。
     *
     * @param bizAppId 表单所属应用（扩展应用）ID
     * @param workBill 工单
     */
    public static WorkBillConfigDTO createWorkBillConfigDTO(String bizAppId, DynamicObject workBill) {
        WorkBillConfigDTO config = new WorkBillConfigDTO(bizAppId);
        // The bill number serves as both form number and table suffix; number abc gives table
        // t_abc.
        String formNumber = workBill.getString("number");
        config.setFormNumber(formNumber);
        config.setFormName(toLocaleString(workBill.get("name")));
        // The form id is looked up in stored form metadata by the same number used as the form
        // number.
        config.setFormId(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form));
        config.setTableName("t_" + formNumber);
        config.setDBRoute(DBRoute.of(DB_ROUTE).getRouteKey());

        List<ContainerApCfg> containerCfgLi = new ArrayList<>(4);
        DynamicObjectCollection panels = workBill.getDynamicObjectCollection(KEY_ENTRY);
        // Row position becomes the container index, so the first panel row gets index 0.
        for (int i = 0; i < panels.size(); i++) {
            containerCfgLi.add(createContainerCfg(panels.get(i), i));
        }
        config.setContainerCfgLi(containerCfgLi);
        return config;
    }

    private static ContainerApCfg createContainerCfg(DynamicObject panel, int index) {
        String panelType = panel.getString("ptype");
        String panelNumber = panel.getString("pnumber");
        ContainerApCfg cfg;
        if (ContainerTypeConsts.ADV_CONTAINER.equals(panelType)) {
            cfg = new AdvConApCfg();
        } else if (panelType == null || panelType.isEmpty() || ContainerTypeConsts.FIELD_SET_PANEL.equals(panelType)) {
            FieldsetPanelApCfg fieldsetCfg = new FieldsetPanelApCfg();
            fieldsetCfg.setPreset(panel.getBoolean("pispreset"));
            cfg = fieldsetCfg;
        } else {
            // The message receives the panel number first and the type second.
            throw new KDBizException(String.format(ResManager.loadKDString("面板【%1$s】的类型%2$s不支持。",
                    "WorkBillConfigDTOBuilder_0", SSC_TASK_BUSINESS), panelNumber, panelType));
        }
        String panelId = panel.getString("panelid");
        // A blank stored panel id leaves the id the config was constructed with; only a non-blank
        // id overrides it.
        if (panelId != null && !panelId.trim().isEmpty()) {
            cfg.setId(panelId);
        }
        cfg.setKey(panelNumber);
        // The panel name becomes a LocaleString from the single pname text, not a per-language
        // copy.
        cfg.setName(new LocaleString(panel.getString("pname")));
        cfg.setIndex(index);
        cfg.setVisible(panel.getBoolean("pisvisible"));

        List<FieldApCfg> fieldCfgLi = new ArrayList<>(8);
        DynamicObjectCollection fields = panel.getDynamicObjectCollection(KEY_SUBENTRY);
        // Field indexes restart at 0 for each panel, because they come from row position within
        // that panel's subentry.
        for (int i = 0; i < fields.size(); i++) {
            fieldCfgLi.add(createFieldCfg(fields.get(i), i));
        }
        cfg.setFieldCfgLi(fieldCfgLi);
        return cfg;
    }

    private static FieldApCfg createFieldCfg(DynamicObject field, int index) {
        String fieldType = field.getString("fieldtype");
        String fieldNumber = field.getString("fieldnumber");
        Class<? extends FieldApCfg> cfgClass = FIELD_CFG_TYPES.get(fieldType);
        if (cfgClass == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的类型%2$s不支持。",
                    "WorkBillConfigDTOBuilder_1", SSC_TASK_BUSINESS), fieldNumber, fieldType));
        }
        String propertyJson = field.getString("fieldpropertyjson_tag");
        FieldApCfg cfg = null;
        // JSON is parsed only when it is non-blank and not the literal text null. If parsing
        // yields null, a fresh config is created through the class's no-arg constructor.
        if (propertyJson != null && !propertyJson.trim().isEmpty() && !"null".equals(propertyJson.trim())) {
            cfg = JSON.parseObject(propertyJson, cfgClass);
        }
        if (cfg == null) {
            cfg = newFieldCfg(cfgClass);
        }
        // Values from the row are applied after the JSON and win over it; the id is replaced only
        // when the row's id is non-blank.
        String fieldApId = field.getString("fieldapid");
        if (fieldApId != null && !fieldApId.trim().isEmpty()) {
            cfg.setId(fieldApId);
        }
        cfg.setKey(fieldNumber);
        cfg.setName(new LocaleString(field.getString("fieldname")));
        cfg.setIndex(index);
        cfg.setMustInput(field.getBoolean("ismust"));
        cfg.setVisible(field.getBoolean("isvisible"));
        return cfg;
    }

    /**
     * 多语言名称（LocaleString、OrmLocaleValue）保留各语言，普通文本作为中文名称
     */
    private static LocaleString toLocaleString(Object name) {
        // A LocaleString is returned as is, and an OrmLocaleValue is copied locale by locale.
        // Anything else becomes a zh_CN-only name from its toString, so a plain Expense gives
        // zh_CN Expense and null gives a zh_CN null.
        if (name instanceof LocaleString) {
            return (LocaleString) name;
        }
        if (name instanceof OrmLocaleValue) {
            Map<String, String> localeNames = new HashMap<>(16);
            for (String localeId : ((OrmLocaleValue) name).keySet()) {
                localeNames.put(localeId, ((OrmLocaleValue) name).get(localeId));
            }
            return LocaleString.fromMap(localeNames);
        }
        return new LocaleString("zh_CN", name == null ? null : name.toString());
    }

    /**
     * Relies on each config class having an accessible no-arg constructor; a reflective failure is
     * rethrown as a KDBizException that carries only the original message.
     */
    private static FieldApCfg newFieldCfg(Class<? extends FieldApCfg> cfgClass) {
        try {
            return cfgClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
