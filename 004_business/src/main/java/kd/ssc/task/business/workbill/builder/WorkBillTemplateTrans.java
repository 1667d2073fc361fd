/*
 * Reads the runtime form and entity metadata of one fixed template form and turns them into a list
 * of panel maps, each holding the field maps found under that panel in layout order.
 * getTemplateField picks every fieldset and advanced panel of the form, numbers them, and has
 * collectFields fill each panel's field list by walking the form's controls by parent id. Each
 * field control is resolved to its entity field, typed through FIELD_TYPES and given a property
 * map from getProperty. The static type table is the only shared state, so calls need no order.
 */
package kd.ssc.task.business.workbill.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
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
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.ssc.task.business.workbill.fieldcfg.FieldTypeConsts;

/**
 * <pre>
 * 通用工单模板（表单 2LYDMCNXHB+5）转换为工单的预设面板和字段：
 * 每个面板 {id, key, name, isHidden, index, fieldList}，
 * 每个字段 {id, key, name, type, isHidden, isMustInput, property}，property为字段配置属性（同字段属性json）。
 * </pre>
 */
public class WorkBillTemplateTrans {

    /**
     * Only the form is named here; the entity is reached through the form's entity id.
     */
    private static final String TEMPLATE_FORM_ID = "2LYDMCNXHB+5";

    /**
     * 实体字段类 -> 字段类型
     */
    private static final Map<Class<?>, String> FIELD_TYPES = new HashMap<>(16);

    static {
        // collectFields looks this table up by exact class, so a subclass of a listed class is
        // left out unless it is listed itself.
        FIELD_TYPES.put(TextField.class, FieldTypeConsts.TEXT);
        FIELD_TYPES.put(IntegerField.class, FieldTypeConsts.INTEGER);
        FIELD_TYPES.put(DecimalField.class, FieldTypeConsts.DECIMAL);
        FIELD_TYPES.put(AmountField.class, FieldTypeConsts.AMOUNT);
        FIELD_TYPES.put(DateField.class, FieldTypeConsts.DATE);
        FIELD_TYPES.put(DateTimeField.class, FieldTypeConsts.DATETIME);
        FIELD_TYPES.put(TimeField.class, FieldTypeConsts.TIME);
        FIELD_TYPES.put(CheckBoxField.class, FieldTypeConsts.CHECKBOX);
        FIELD_TYPES.put(ComboField.class, FieldTypeConsts.COMBO);
        FIELD_TYPES.put(BasedataField.class, FieldTypeConsts.BASEDATA);
        FIELD_TYPES.put(UserField.class, FieldTypeConsts.USER);
        FIELD_TYPES.put(CurrencyField.class, FieldTypeConsts.CURRENCY);
        FIELD_TYPES.put(UnitField.class, FieldTypeConsts.UNIT);
    }

    private WorkBillTemplateTrans() {
    }

    /**
     * 模板的面板（字段集面板、高级面板）按顺序编号，面板内的字段按控件顺序；不认识类型的字段不列出。
     */
    public static List<Map<String, Object>> getTemplateField() {
        // Metadata is read again on every call, and the form's entity id links the layout controls
        // to the entity fields used in collectFields.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(TEMPLATE_FORM_ID, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        List<ControlAp<?>> containers = new ArrayList<>(4);
        // No parent check is made, so panels at any depth each become a panel entry of their own.
        for (ControlAp<?> ap : formMeta.getItems()) {
            if (ap instanceof FieldsetPanelAp || ap instanceof AdvConAp) {
                containers.add(ap);
            }
        }
        // The panel's index is its list position after this sort, not its control index: controls
        // with indexes 3, 0 and 7 get 1, 0 and 2.
        containers.sort(Comparator.comparingInt(ControlAp::getIndex));

        List<Map<String, Object>> result = new ArrayList<>(containers.size());
        for (int i = 0; i < containers.size(); i++) {
            ControlAp<?> container = containers.get(i);
            Map<String, Object> panel = new LinkedHashMap<>(8);
            panel.put("id", container.getId());
            panel.put("key", container.getKey());
            panel.put("name", container.getName() == null ? null : container.getName().getLocaleValue());
            panel.put("isHidden", container.isHidden());
            panel.put("index", i);
            List<Map<String, Object>> fieldList = new ArrayList<>(8);
            collectFields(formMeta, entityMeta, container.getId(), fieldList);
            panel.put("fieldList", fieldList);
            result.add(panel);
        }
        return result;
    }

    /**
     * 收集容器下（含子容器、单据体内）的字段
     */
    private static void collectFields(FormMetadata formMeta, EntityMetadata entityMeta, String parentId,
            List<Map<String, Object>> fieldList) {
        List<ControlAp<?>> children = new ArrayList<>(8);
        for (ControlAp<?> ap : formMeta.getItems()) {
            // Each call scans all form items for this parent id.
            if (parentId.equals(ap.getParentId())) {
                children.add(ap);
            }
        }
        // Sorting by control index keeps the layout order, with a nested container's fields placed
        // where that container sits.
        children.sort(Comparator.comparingInt(ControlAp::getIndex));
        for (ControlAp<?> ap : children) {
            // Only field and entry-field controls carry a field id, and every other control yields
            // null.
            String fieldId = ap instanceof FieldAp ? ((FieldAp) ap).getFieldId()
                    : ap instanceof EntryFieldAp ? ((EntryFieldAp) ap).getFieldId() : null;
            if (fieldId == null) {
                // A control without a field id is searched as a container, except fieldset and
                // advanced panels, which getTemplateField already lists as panels, so their fields
                // are not listed twice.
                if (!(ap instanceof FieldsetPanelAp || ap instanceof AdvConAp)) {
                    collectFields(formMeta, entityMeta, ap.getId(), fieldList);
                }
                continue;
            }
            Object item = entityMeta.getItemById(fieldId);
            if (!(item instanceof Field)) {
                continue;
            }
            Field<?> field = (Field<?>) item;
            // An exact-class match: an unknown type drops the field.
            String type = FIELD_TYPES.get(field.getClass());
            if (type == null) {
                continue;
            }
            Map<String, Object> fieldInfo = new LinkedHashMap<>(8);
            // The id is the layout control's id, as is the hidden flag; key, name and the
            // must-input flag come from the entity field.
            fieldInfo.put("id", ap.getId());
            fieldInfo.put("key", field.getKey());
            fieldInfo.put("name", field.getName() == null ? null : field.getName().getLocaleValue());
            fieldInfo.put("type", type);
            fieldInfo.put("isHidden", ap.isHidden());
            fieldInfo.put("isMustInput", field.isMustInput());
            fieldInfo.put("property", getProperty(field));
            fieldList.add(fieldInfo);
        }
    }

    /**
     * 字段配置属性，键同字段配置（TextFieldCfg、DecimalFieldCfg等）的属性名
     */
    private static Map<String, Object> getProperty(Field<?> field) {
        // The first matching instanceof branch wins; a type without a branch, such as a date, gets
        // an empty map.
        Map<String, Object> property = new LinkedHashMap<>(4);
        if (field instanceof TextField) {
            property.put("maxLength", ((TextField) field).getMaxLength());
        } else if (field instanceof DecimalField) {
            property.put("precision", field.getPrecision());
            property.put("scale", field.getScale());
            property.put("zeroShow", ((DecimalField) field).isZeroShow());
            if (field instanceof AmountField) {
                property.put("currencyFieldId", ((AmountField) field).getCurrencyFieldId());
            }
        } else if (field instanceof ComboField) {
            property.put("items", ((ComboField) field).getItems());
        } else if (field instanceof BasedataField && field.getClass() == BasedataField.class) {
            property.put("baseEntityId", ((BasedataField) field).getBaseEntityId());
        }
        return property;
    }
}
