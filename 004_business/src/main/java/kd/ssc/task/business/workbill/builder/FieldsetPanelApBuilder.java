/*
 * Creates, updates and deletes fieldset panels and their field controls in form metadata, with
 * matching fields on the entity's root entity. It also provides static helpers that
 * AdvConApBuilder reuses for entry fields. Every lookup goes through findControlAp, which prefers
 * an ID match and falls back to a case-insensitive key match. createFields turns each field config
 * into one entity field, or two for date and time ranges. addField binds each field to a new
 * control, while updateField, removeChildren and removeFields reach the entity field through the
 * control's field ID.
 */
package kd.ssc.task.business.workbill.builder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.ssc.task.business.workbill.containercfg.FieldsetPanelApCfg;
import kd.ssc.task.business.workbill.fieldcfg.AccountFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.AmountFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.AssistantFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BasedataFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CheckBoxFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.ComboFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CurrencyFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CustomerFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateRangeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateTimeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DecimalFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.FieldApCfg;
import kd.ssc.task.business.workbill.fieldcfg.IntegerFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.MaterielFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.OrgFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.SupplierFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TimeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TimeRangeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.UnitFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.UserFieldCfg;

/**
 * <pre>
 * 字段集面板构建：按字段集面板配置在表单元数据中增加、修改、删除面板及其字段控件，
 * 并在实体元数据的单据头上增加、修改、删除对应的字段。
 * 预设面板来自模板，不新建也不删除，只增删其中的字段。
 * </pre>
 */
public class FieldsetPanelApBuilder {

    /**
     * Both metadata objects are edited in place, and the builder keeps no other state.
     */
    private final FormMetadata formMeta;
    private final EntityMetadata entityMeta;

    public FieldsetPanelApBuilder(FormMetadata formMeta, EntityMetadata entityMetadata) {
        this.formMeta = formMeta;
        this.entityMeta = entityMetadata;
    }

    /**
     * 新增面板（预设面板取模板中已有的）及其字段
     */
    public void addControlAp(FieldsetPanelApCfg cfg) {
        // A panel found by ID or key is reused as it is, so a preset panel from the template only
        // gains its missing fields and its name, index and visibility are left unchanged here.
        ControlAp<?> panel = findControlAp(formMeta, cfg.getId(), cfg.getKey());
        if (panel == null) {
            FieldsetPanelAp panelAp = new FieldsetPanelAp();
            panelAp.setId(cfg.getId());
            panelAp.setKey(cfg.getKey());
            panelAp.setName(cfg.getName());
            panelAp.setIndex(cfg.getIndex());
            panelAp.setHidden(!cfg.isVisible());
            // New panels are placed beside the template's existing fieldset panels.
            panelAp.setParentId(rootContainerId(formMeta));
            formMeta.getItems().add(panelAp);
            panel = panelAp;
        }
        String rootEntityId = entityMeta.getRootEntity().getId();
        for (FieldApCfg fieldCfg : cfg.getFieldCfgLi()) {
            // Fields already on the form are skipped, not updated, so repeating an add creates no
            // duplicates.
            if (findControlAp(formMeta, fieldCfg.getId(), fieldCfg.getKey()) == null) {
                // With inEntry false the control is a FieldAp, and the field is attached to the
                // root entity.
                addField(formMeta, entityMeta, fieldCfg, panel.getId(), rootEntityId, false);
            }
        }
    }

    /**
     * 修改面板及其字段：已有的更新名称、顺序、可见、必录，没有的新增
     */
    public void updateControlAp(FieldsetPanelApCfg cfg) {
        ControlAp<?> panel = findControlAp(formMeta, cfg.getId(), cfg.getKey());
        if (panel == null) {
            // This falls back to a full add. addControlAp never calls back here, so the two
            // methods cannot loop.
            addControlAp(cfg);
            return;
        }
        panel.setName(cfg.getName());
        panel.setIndex(cfg.getIndex());
        panel.setHidden(!cfg.isVisible());
        String rootEntityId = entityMeta.getRootEntity().getId();
        for (FieldApCfg fieldCfg : cfg.getFieldCfgLi()) {
            ControlAp<?> fieldAp = findControlAp(formMeta, fieldCfg.getId(), fieldCfg.getKey());
            if (fieldAp == null) {
                addField(formMeta, entityMeta, fieldCfg, panel.getId(), rootEntityId, false);
            } else if (fieldCfg instanceof DateRangeFieldCfg || fieldCfg instanceof TimeRangeFieldCfg) {
                // A range config owns a start control and an end control, so both are refreshed
                // together.
                updateRangeField(formMeta, entityMeta, fieldCfg);
            } else {
                updateField(entityMeta, fieldAp, fieldCfg);
            }
        }
    }

    /**
     * 更新范围字段的起、止两个字段控件及其实体字段
     */
    static void updateRangeField(FormMetadata formMeta, EntityMetadata entityMeta, FieldApCfg fieldCfg) {
        // createFields rebuilds the start and end fields only to get their IDs, keys and names,
        // and these copies are never added to the metadata. Each existing control first gets the
        // config's shared settings from updateField, then its name and its entity field's name are
        // reset to the start or end name, because updateField wrote the config's single name. For
        // a date range with ID f1, the controls matched are f1 and f1_e, or the start and end
        // keys.
        for (Field<?> field : createFields(fieldCfg)) {
            ControlAp<?> ap = findControlAp(formMeta, field.getId(), field.getKey());
            if (ap != null) {
                updateField(entityMeta, ap, fieldCfg);
                ap.setName(field.getName());
                // Any matched control that is not a FieldAp is cast to EntryFieldAp, so a control
                // of another type raises ClassCastException.
                Object item = entityMeta.getItemById(ap instanceof FieldAp ? ((FieldAp) ap).getFieldId()
                        : ((kd.bos.metadata.form.control.EntryFieldAp) ap).getFieldId());
                if (item instanceof Field) {
                    ((Field<?>) item).setName(field.getName());
                }
            }
        }
    }

    /**
     * 删除面板中要删除的字段；wholeContainer为true时删除整个面板及其全部字段（预设面板只删字段）
     */
    public void deleteControlAp(FieldsetPanelApCfg cfg, boolean wholeContainer) {
        ControlAp<?> panel = findControlAp(formMeta, cfg.getId(), cfg.getKey());
        if (panel == null) {
            return;
        }
        if (wholeContainer) {
            // The panel's contents are cleared first. A preset panel belongs to the template, so
            // the panel itself is kept.
            removeChildren(formMeta, entityMeta, panel.getId());
            if (!cfg.isPreset()) {
                formMeta.getItems().removeIf(ap -> panel.getId().equals(ap.getId()));
            }
        } else {
            // Without wholeContainer, only the controls and entity fields in the delete list are
            // removed, whichever panel holds them.
            removeFields(formMeta, entityMeta, cfg.getDelFieldCfgLi());
        }
    }

    // ------------------------------------------------------------------ shared with AdvConApBuilder

    /**
     * 表单上按ID、其次按标识找控件
     */
    static ControlAp<?> findControlAp(FormMetadata formMeta, String id, String key) {
        // An ID match returns at once. The first key match, compared without regard to case, is
        // kept only as a fallback, so an ID match later in the list still wins. For example, with
        // id a1 and key name, the items [b/Name, a1/x] give a1. A null id or key turns off that
        // kind of match, and when both are null the result is null.
        ControlAp<?> byKey = null;
        for (ControlAp<?> ap : formMeta.getItems()) {
            if (id != null && id.equals(ap.getId())) {
                return ap;
            }
            if (byKey == null && key != null && key.equalsIgnoreCase(ap.getKey())) {
                byKey = ap;
            }
        }
        return byKey;
    }

    /**
     * 新建容器的父容器：模板中已有面板的父容器，没有时为表单根控件
     */
    static String rootContainerId(FormMetadata formMeta) {
        // This returns the parent of the first FieldsetPanelAp in item order. With none, it uses
        // the first item's ID, and it uses the form's own ID only when the item list is empty.
        for (ControlAp<?> ap : formMeta.getItems()) {
            if (ap instanceof FieldsetPanelAp) {
                return ap.getParentId();
            }
        }
        return formMeta.getItems().isEmpty() ? formMeta.getId() : formMeta.getItems().get(0).getId();
    }

    /**
     * 增加字段控件（放在parentApId容器内）和实体字段（挂在parentEntityId实体上）；
     * 日期范围、时间范围各生成起、止两个字段。
     */
    static void addField(FormMetadata formMeta, EntityMetadata entityMeta, FieldApCfg cfg, String parentApId,
            String parentEntityId, boolean inEntry) {
        // Each field is added to the entity before its control, and the control holds the field
        // both by ID and by reference.
        List<Field<?>> fields = createFields(cfg);
        for (int i = 0; i < fields.size(); i++) {
            Field<?> field = fields.get(i);
            // The parent is the root entity for panel fields and the entry entity for advanced
            // panel fields.
            field.setParentId(parentEntityId);
            entityMeta.getItems().add(field);
            // Entry fields get an EntryFieldAp and header fields get a FieldAp.
            ControlAp<?> fieldAp = inEntry ? newEntryFieldAp(field, parentApId) : newFieldAp(field, parentApId);
            // 起止字段的第二个控件另取ID
            fieldAp.setId(i == 0 ? cfg.getId() : field.getId());
            // Every control ID ends up equal to its field ID, because createFields gives the first
            // field the config ID. Both range controls share the config's index and visibility.
            fieldAp.setIndex(cfg.getIndex());
            fieldAp.setHidden(!cfg.isVisible());
            formMeta.getItems().add(fieldAp);
        }
    }

    private static ControlAp<?> newFieldAp(Field<?> field, String parentApId) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setParentId(parentApId);
        fieldAp.setFieldId(field.getId());
        fieldAp.setField(field);
        return fieldAp;
    }

    private static ControlAp<?> newEntryFieldAp(Field<?> field, String parentApId) {
        kd.bos.metadata.form.control.EntryFieldAp fieldAp = new kd.bos.metadata.form.control.EntryFieldAp();
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setParentId(parentApId);
        fieldAp.setFieldId(field.getId());
        fieldAp.setField(field);
        return fieldAp;
    }

    /**
     * 更新字段控件和实体字段的名称、顺序、可见、必录
     */
    static void updateField(EntityMetadata entityMeta, ControlAp<?> fieldAp, FieldApCfg cfg) {
        // Only the name, index, visibility and must-input flag are refreshed, plus the maximum
        // length when both the field and the config are text. The field's type is never changed.
        fieldAp.setName(cfg.getName());
        fieldAp.setIndex(cfg.getIndex());
        fieldAp.setHidden(!cfg.isVisible());
        Object item = entityMeta.getItemById(fieldAp instanceof FieldAp ? ((FieldAp) fieldAp).getFieldId()
                : ((kd.bos.metadata.form.control.EntryFieldAp) fieldAp).getFieldId());
        if (item instanceof Field) {
            Field<?> field = (Field<?>) item;
            field.setName(cfg.getName());
            field.setMustInput(cfg.isMustInput());
            if (field instanceof TextField && cfg instanceof TextFieldCfg) {
                ((TextField) field).setMaxLength(((TextFieldCfg) cfg).getMaxLength());
            }
        }
    }

    /**
     * 删除容器下的全部字段控件及其实体字段
     */
    static void removeChildren(FormMetadata formMeta, EntityMetadata entityMeta, String parentApId) {
        // The direct children of the container are collected first, and each child's ID is then
        // treated as a container, so nested panels, toolbars and entries are emptied before their
        // own controls are removed. Each recursion level builds its own sets, and the depth
        // follows the nesting of the containers.
        Set<String> fieldIds = new HashSet<>(16);
        Set<String> apIds = new HashSet<>(16);
        for (ControlAp<?> ap : formMeta.getItems()) {
            if (parentApId.equals(ap.getParentId())) {
                apIds.add(ap.getId());
                if (ap instanceof FieldAp) {
                    fieldIds.add(((FieldAp) ap).getFieldId());
                } else if (ap instanceof kd.bos.metadata.form.control.EntryFieldAp) {
                    fieldIds.add(((kd.bos.metadata.form.control.EntryFieldAp) ap).getFieldId());
                }
            }
        }
        for (String apId : new ArrayList<>(apIds)) {
            removeChildren(formMeta, entityMeta, apId);
        }
        // Entity fields are removed only through the field IDs of the controls found, so entity
        // items with no control under the container stay.
        formMeta.getItems().removeIf(ap -> apIds.contains(ap.getId()));
        entityMeta.getItems().removeIf(item -> fieldIds.contains(item.getId()));
    }

    /**
     * 删除字段控件及其实体字段（范围字段连同起止两个字段）
     */
    static void removeFields(FormMetadata formMeta, EntityMetadata entityMeta, List<FieldApCfg> delFieldCfgLi) {
        // A null or empty list removes nothing.
        if (delFieldCfgLi == null || delFieldCfgLi.isEmpty()) {
            return;
        }
        Set<String> keys = new HashSet<>(16);
        Set<String> ids = new HashSet<>(16);
        // IDs come from the configs and keys come from createFields, so a range config contributes
        // both its start and end keys. A control matches by either one, which catches the range's
        // second control, whose ID ends in _e.
        for (FieldApCfg cfg : delFieldCfgLi) {
            ids.add(cfg.getId());
            for (Field<?> field : createFields(cfg)) {
                keys.add(field.getKey());
            }
        }
        Set<String> fieldIds = new HashSet<>(16);
        for (ControlAp<?> ap : formMeta.getItems()) {
            if (ids.contains(ap.getId()) || keys.contains(ap.getKey())) {
                if (ap instanceof FieldAp) {
                    fieldIds.add(((FieldAp) ap).getFieldId());
                } else if (ap instanceof kd.bos.metadata.form.control.EntryFieldAp) {
                    fieldIds.add(((kd.bos.metadata.form.control.EntryFieldAp) ap).getFieldId());
                }
            }
        }
        formMeta.getItems().removeIf(ap -> ids.contains(ap.getId()) || keys.contains(ap.getKey()));
        // Entity items are removed by the field ID of a matched control or directly by key, so a
        // field goes even when its control was not found.
        entityMeta.getItems().removeIf(item -> fieldIds.contains(item.getId()) || keys.contains(item.getKey()));
    }

    /**
     * 按字段配置生成实体字段（范围字段生成起、止两个）
     */
    static List<Field<?>> createFields(FieldApCfg cfg) {
        // Date ranges take their keys and names from the range config. Time ranges derive their
        // keys from the config key and reuse the config name for both fields. For example, a time
        // range with key work and ID t1 gives work_starttime as t1 and work_endtime as t1_e.
        List<Field<?>> fields = new ArrayList<>(2);
        if (cfg instanceof DateRangeFieldCfg) {
            DateRangeFieldCfg rangeCfg = (DateRangeFieldCfg) cfg;
            fields.add(common(new DateField(), cfg, cfg.getId(), rangeCfg.getStartDateFieldKey(), rangeCfg.getStartDateFieldName()));
            fields.add(common(new DateField(), cfg, cfg.getId() + "_e", rangeCfg.getEndDateFieldKey(), rangeCfg.getEndDateFieldName()));
        } else if (cfg instanceof TimeRangeFieldCfg) {
            fields.add(common(new TimeField(), cfg, cfg.getId(), cfg.getKey() + "_starttime", null));
            fields.add(common(new TimeField(), cfg, cfg.getId() + "_e", cfg.getKey() + "_endtime", null));
        } else {
            fields.add(common(createField(cfg), cfg, cfg.getId(), cfg.getKey(), null));
        }
        return fields;
    }

    /**
     * A null name means the config's own LocaleString, and a given name is wrapped in a new
     * LocaleString. The must-input flag always comes from the config.
     */
    private static Field<?> common(Field<?> field, FieldApCfg cfg, String id, String key, String name) {
        field.setId(id);
        field.setKey(key);
        field.setName(name == null ? cfg.getName() : new LocaleString(name));
        field.setMustInput(cfg.isMustInput());
        return field;
    }

    private static Field<?> createField(FieldApCfg cfg) {
        // The checks run in order and the first match wins. An amount config is checked before the
        // decimal branch and is also read as a DecimalFieldCfg for precision, scale and zero
        // display.
        if (cfg instanceof TextFieldCfg) {
            TextField text = new TextField();
            text.setMaxLength(((TextFieldCfg) cfg).getMaxLength());
            return text;
        }
        if (cfg instanceof IntegerFieldCfg) {
            return new IntegerField();
        }
        if (cfg instanceof AmountFieldCfg) {
            AmountField amount = new AmountField();
            setDecimalProps(amount, (DecimalFieldCfg) cfg);
            amount.setCurrencyFieldId(((AmountFieldCfg) cfg).getCurrencyFieldId());
            return amount;
        }
        if (cfg instanceof DecimalFieldCfg) {
            DecimalField decimal = new DecimalField();
            setDecimalProps(decimal, (DecimalFieldCfg) cfg);
            return decimal;
        }
        if (cfg instanceof DateFieldCfg) {
            return new DateField();
        }
        if (cfg instanceof DateTimeFieldCfg) {
            return new DateTimeField();
        }
        if (cfg instanceof TimeFieldCfg) {
            return new TimeField();
        }
        if (cfg instanceof CheckBoxFieldCfg) {
            return new CheckBoxField();
        }
        if (cfg instanceof ComboFieldCfg) {
            ComboField combo = new ComboField();
            combo.setItems(((ComboFieldCfg) cfg).getItems());
            return combo;
        }
        if (cfg instanceof BasedataFieldCfg) {
            return createBasedataField((BasedataFieldCfg) cfg);
        }
        // A config that matches none of the branches raises IllegalArgumentException naming its
        // class.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的字段配置：%s", "FieldsetPanelApBuilder_0", "ssc-task-business", new Object[0]), cfg.getClass().getName()));
    }

    private static void setDecimalProps(DecimalField decimal, DecimalFieldCfg cfg) {
        decimal.setPrecision(cfg.getPrecision());
        decimal.setScale(cfg.getScale());
        decimal.setZeroShow(cfg.isZeroShow());
    }

    private static BasedataField createBasedataField(BasedataFieldCfg cfg) {
        BasedataField field;
        // User, currency and unit fields use their own field types and get no base entity here.
        // Any other config gets a BasedataField, pointed at an entity number when baseEntityNumber
        // knows the config type and at the config's base entity ID when it does not. The display
        // and search settings after the branch apply to all four kinds.
        if (cfg instanceof UserFieldCfg) {
            field = new UserField();
        } else if (cfg instanceof CurrencyFieldCfg) {
            field = new CurrencyField();
        } else if (cfg instanceof UnitFieldCfg) {
            field = new UnitField();
        } else {
            field = new BasedataField();
            String baseEntityNumber = baseEntityNumber(cfg);
            if (baseEntityNumber != null) {
                field.setBaseEntityNumber(baseEntityNumber);
            } else {
                field.setBaseEntityId(cfg.getBaseEntityId());
            }
        }
        field.setDisplayProp(cfg.getDisplayProp());
        field.setEditSearchProp(cfg.getEditSearchProp());
        field.setDisplayStyle(cfg.getDisplayStyle());
        field.setShowUsed(cfg.isShowUsed());
        field.setViewDetail(cfg.isViewDetails());
        field.setOpenFuzzyQuery(cfg.isOpenFuzzyQuery());
        field.setShowFrequent(cfg.isShowFrequent());
        return field;
    }

    /**
     * 业务基础资料字段引用的基础资料
     */
    private static String baseEntityNumber(BasedataFieldCfg cfg) {
        // Any other BasedataFieldCfg returns null, which makes createBasedataField use the
        // config's base entity ID instead.
        if (cfg instanceof OrgFieldCfg) {
            return "bos_org";
        } else if (cfg instanceof CustomerFieldCfg) {
            return "bd_customer";
        } else if (cfg instanceof SupplierFieldCfg) {
            return "bd_supplier";
        } else if (cfg instanceof MaterielFieldCfg) {
            return "bd_material";
        } else if (cfg instanceof AccountFieldCfg) {
            return "bd_accountview";
        } else if (cfg instanceof AssistantFieldCfg) {
            return "bos_assistantdata_detail";
        }
        return null;
    }
}
