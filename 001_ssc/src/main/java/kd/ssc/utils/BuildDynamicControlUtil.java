/*
 * Makes suffixed copies of an advanced form container and the entry metadata behind it, so that a
 * second copy of the container can sit beside the source. It also builds an in-memory entry
 * property type for the copied data. cloneAdvConAp walks the container's items through
 * cloneAdvChildAp, which handles each control kind and recurses into child panels and entry grids.
 * Entry grids get a new EntryEntity, and each grid column gets a new Field built by cloneField.
 * Ids, keys and property names are formed by appending the caller's suffix to the source values,
 * so one suffix used in both halves gives names derived the same way.
 */
package kd.ssc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.StringUtils;

public class BuildDynamicControlUtil {
    /**
     * Builds the copy of the container and then each child. With source id "advcon1" and suffix
     * "_2", the copy's id and key become "advcon1_2". The parent id is kept as it is, so the copy
     * lands under the same parent as the source, at the position given by index. setHidden(false)
     * makes the copy visible even when the source is hidden.
     */
    public static AdvConAp cloneAdvConAp(AdvConAp sourceAdvConAp, EntityMetadata entityMeta, int index, String advName, String suffix) {
        AdvConAp cloneAdvConAp = new AdvConAp();
        cloneAdvConAp.setId(sourceAdvConAp.getId() + suffix);
        cloneAdvConAp.setKey(sourceAdvConAp.getKey() + suffix);
        cloneAdvConAp.setName(new LocaleString(advName));
        cloneAdvConAp.setIndex(index);
        cloneAdvConAp.setGrow(sourceAdvConAp.getGrow());
        cloneAdvConAp.setShrink(sourceAdvConAp.getShrink());
        cloneAdvConAp.setBackColor(sourceAdvConAp.getBackColor());
        cloneAdvConAp.setStyle(sourceAdvConAp.getStyle());
        cloneAdvConAp.setHidden(false);
        cloneAdvConAp.setWidth(sourceAdvConAp.getWidth());
        cloneAdvConAp.setCollapsible(sourceAdvConAp.isCollapsible());

        cloneAdvConAp.setParentId(sourceAdvConAp.getParentId());

        List<ControlAp<?>> childConAp = new ArrayList<>(10);
        for (ControlAp<?> item : sourceAdvConAp.getItems()) {
            // Children are given the copy's id as their parent, not the source's. A null result
            // means the child kind is not supported or its metadata could not be copied, and that
            // child is left out.
            ControlAp<?> cloneItem = cloneAdvChildAp(entityMeta, item, cloneAdvConAp.getId(), advName, suffix);
            if (cloneItem == null) {
                continue;
            }
            childConAp.add(cloneItem);
        }
        cloneAdvConAp.getItems().addAll(childConAp);
        return cloneAdvConAp;
    }

    /**
     * Chooses the copy logic by the source control's runtime type and sets the given parentConId
     * on the result. A control matching none of the branches returns null, and callers drop it.
     */
    private static ControlAp<?> cloneAdvChildAp(EntityMetadata entityMeta, ControlAp<?> sourceConAp, String parentConId, String advName, String suffix) {
        if (sourceConAp instanceof AdvConSummaryPanelAp) {
            AdvConSummaryPanelAp summaryPanelAp = new AdvConSummaryPanelAp();
            summaryPanelAp.setId(sourceConAp.getId() + suffix);
            summaryPanelAp.setKey(sourceConAp.getKey() + suffix);
            // The display name is a localized template with advName filled into %s. Only the
            // summary panel's id, key, name, index and parent are set here; the source panel's own
            // items are not visited.
            String name = String.format(ResManager.loadKDString("%s面板摘要", "BuildDynamicControlUtil_0", "ssc-task-common", new Object[0]), advName);
            summaryPanelAp.setName(new LocaleString(name));
            summaryPanelAp.setIndex(sourceConAp.getIndex());

            summaryPanelAp.setParentId(parentConId);
            return summaryPanelAp;
        } else if (sourceConAp instanceof AdvConToolbarAp) {
            // As with the summary panel, only identity, name, index and parent are carried over,
            // so the toolbar's items are not copied.
            AdvConToolbarAp toolbarAp = new AdvConToolbarAp();
            toolbarAp.setId(sourceConAp.getId() + suffix);
            toolbarAp.setKey(sourceConAp.getKey() + suffix);
            String name = String.format(ResManager.loadKDString("%s工具栏", "BuildDynamicControlUtil_1", "ssc-task-common", new Object[0]), advName);
            toolbarAp.setName(new LocaleString(name));
            toolbarAp.setIndex(sourceConAp.getIndex());

            toolbarAp.setParentId(parentConId);
            return toolbarAp;
        } else if (sourceConAp instanceof AdvConChildPanelAp) {
            AdvConChildPanelAp castedConAp = (AdvConChildPanelAp) sourceConAp;
            AdvConChildPanelAp childPanelAp = new AdvConChildPanelAp();
            childPanelAp.setId(sourceConAp.getId() + suffix);
            childPanelAp.setKey(sourceConAp.getKey() + suffix);
            String name = String.format(ResManager.loadKDString("%s面板子容器", "BuildDynamicControlUtil_2", "ssc-task-common", new Object[0]), advName);
            childPanelAp.setName(new LocaleString(name));
            childPanelAp.setIndex(sourceConAp.getIndex());
            childPanelAp.setDirection(castedConAp.getDirection());
            childPanelAp.setWrap(castedConAp.isWrap());
            childPanelAp.setAlignItems(castedConAp.getAlignItems());

            // Recurses with the new panel's id as the parent, so nested controls are re-parented
            // into the copy rather than the source panel.
            for (ControlAp<?> item : castedConAp.getItems()) {
                ControlAp<?> copyItem = cloneAdvChildAp(entityMeta, item, childPanelAp.getId(), advName, suffix);
                if (copyItem == null) {
                    continue;
                }
                childPanelAp.getItems().add(copyItem);
            }
            childPanelAp.setParentId(parentConId);
            return childPanelAp;
        } else if (sourceConAp instanceof EntryAp) {
            EntryAp castedConAp = (EntryAp) sourceConAp;
            String sourceEntryId = castedConAp.getEntryId();
            // The grid's entry entity must be found in the entity metadata. If it is not, the
            // whole grid and all its columns are left out of the copy.
            EntryEntity sourceEntryEntity = entityMeta.getEntryById(sourceEntryId);
            if (sourceEntryEntity == null) {
                return null;
            }
            String name = String.format(ResManager.loadKDString("%s分录", "BuildDynamicControlUtil_3", "ssc-task-common", new Object[0]), advName);
            // The cloned entry entity shares its name with the grid control, keeps the source
            // entry's parent id, and gets id "source id + suffix".
            EntryEntity cloneEntryEntity = cloneEntryEntity(sourceEntryEntity, suffix, name);

            EntryAp entryAp = new EntryAp();
            entryAp.setId(sourceConAp.getId() + suffix);
            entryAp.setKey(sourceConAp.getKey() + suffix);
            entryAp.setName(new LocaleString(name));
            entryAp.setShowSeq(castedConAp.isShowSeq());
            entryAp.setShowSelChexkbox(castedConAp.isShowSelChexkbox());

            for (ControlAp<?> item : castedConAp.getItems()) {
                ControlAp<?> cloneItem = cloneAdvChildAp(entityMeta, item, entryAp.getId(), advName, suffix);
                if (cloneItem == null) {
                    continue;
                }
                entryAp.getItems().add(cloneItem);
            }
            entryAp.setParentId(parentConId);
            // The grid is bound to the cloned entry's id and object, so it no longer refers to the
            // source entry.
            entryAp.setEntryId(cloneEntryEntity.getId());
            entryAp.setEntry(cloneEntryEntity);
            return entryAp;
        } else if (sourceConAp instanceof EntryFieldAp) {
            String sourceFieldId = ((EntryFieldAp) sourceConAp).getFieldId();
            // The column's field is looked up in the same entity metadata by id and cast to Field.
            // Only the field classes handled in cloneField produce a column; for other classes the
            // column is dropped.
            Field<?> sourceField = (Field<?>) entityMeta.getItemById(sourceFieldId);
            Field<?> cloneField = cloneField(sourceField, suffix);
            if (cloneField == null) {
                return null;
            }
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(sourceConAp.getId() + suffix);
            fieldAp.setKey(sourceConAp.getKey() + suffix);
            // The caption is copied unchanged, so the copied column shows the same header text as
            // the source.
            fieldAp.setName(sourceConAp.getName());
            fieldAp.setIndex(sourceConAp.getIndex());
            fieldAp.setInvisible(sourceConAp.isHidden());
            fieldAp.setLock(sourceConAp.getLock());
            fieldAp.setVisible(sourceConAp.getVisible());

            //parent Id 取分组的 content AdvConChildPanelAp或者 entry Id
            fieldAp.setParentId(parentConId);
            // The column is bound to the cloned field, whose parent id was given the suffix in
            // setFieldCommonProps.
            fieldAp.setFieldId(cloneField.getId());
            fieldAp.setField(cloneField);
            return fieldAp;
        }
        return null;
    }

    /**
     * 复制一份entry的entityEntry分录信息
     */
    private static EntryEntity cloneEntryEntity(EntryEntity sourceEntryEntity, String suffix, String entryName) {
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setId(sourceEntryEntity.getId() + suffix);
        entryEntity.setKey(sourceEntryEntity.getKey() + suffix);
        entryEntity.setName(new LocaleString(entryName));
        entryEntity.setParentId(sourceEntryEntity.getParentId());
        return entryEntity;
    }

    /**
     * 复制EntryEntity分录实体下的字段
     */
    private static Field<?> cloneField(Field<?> sourceField, String suffix) {
        // Compares the exact runtime class, not instanceof. A subclass of a listed type that is
        // not listed itself falls through to null. Because of this, the order of the branches does
        // not change the result.
        Class<?> sourceClass = sourceField.getClass();
        Field<?> cloneField;
        if (TextField.class == sourceClass) {
            TextField text = new TextField();
            setFieldCommonProps(sourceField, text, suffix);
            text.setMaxLength(((TextField) sourceField).getMaxLength());
            cloneField = text;
        } else if (IntegerField.class == sourceClass) {
            IntegerField integer = new IntegerField();
            setFieldCommonProps(sourceField, integer, suffix);
            cloneField = integer;
        } else if (AmountField.class == sourceClass) {
            AmountField amount = new AmountField();
            setFieldCommonProps(sourceField, amount, suffix);
            // The currency field id is copied without the suffix, so the copied amount points to
            // the same currency field id as the source.
            amount.setCurrencyFieldId(((AmountField) sourceField).getCurrencyFieldId());
            cloneField = amount;
        } else if (DecimalField.class == sourceClass) {
            DecimalField decimal = new DecimalField();
            setFieldCommonProps(sourceField, decimal, suffix);
            // Precision and scale are read through the Field base type, and the zero-display flag
            // through the DecimalField cast.
            decimal.setPrecision(sourceField.getPrecision());
            decimal.setScale(sourceField.getScale());
            decimal.setZeroShow(((DecimalField) sourceField).isZeroShow());
            cloneField = decimal;
        } else if (ComboField.class == sourceClass) {
            ComboField combo = new ComboField();
            setFieldCommonProps(sourceField, combo, suffix);
            combo.setItems(((ComboField) sourceField).getItems());
            cloneField = combo;
        } else if (UnitField.class == sourceClass) {
            UnitField unit = new UnitField();
            setFieldCommonProps(sourceField, unit, suffix);
            // UnitField, UserField and CurrencyField are passed as BasedataField, so the shared
            // base-data settings are copied the same way for all three.
            setBaseDataProps((UnitField) sourceField, unit);
            cloneField = unit;
        } else if (UserField.class == sourceClass) {
            UserField user = new UserField();
            setFieldCommonProps(sourceField, user, suffix);
            setBaseDataProps((UserField) sourceField, user);
            cloneField = user;
        } else if (CurrencyField.class == sourceClass) {
            CurrencyField currency = new CurrencyField();
            setFieldCommonProps(sourceField, currency, suffix);
            setBaseDataProps((CurrencyField) sourceField, currency);
            cloneField = currency;
        } else if (BasedataField.class == sourceClass) {
            BasedataField baseData = new BasedataField();
            setFieldCommonProps(sourceField, baseData, suffix);
            setBaseDataProps((BasedataField) sourceField, baseData);
            // Only the plain BasedataField branch also copies the base entity id; the specialised
            // subclasses get only the settings in setBaseDataProps.
            baseData.setBaseEntityId(((BasedataField) sourceField).getBaseEntityId());
            cloneField = baseData;
        } else {
            cloneField = null;
        }
        return cloneField;
    }

    /**
     * 复制字段的通用属性：标识、父标识、名称、必录
     */
    private static void setFieldCommonProps(Field<?> sourceField, Field<?> cloneField, String suffix) {
        cloneField.setId(sourceField.getId() + suffix);
        cloneField.setKey(sourceField.getKey() + suffix);
        // The parent id gets the same suffix as the entry copy made in cloneEntryEntity. For
        // example, parent "entry1" with suffix "_2" becomes "entry1_2", which is the cloned
        // entry's id, so the field attaches to the copied entry.
        cloneField.setParentId(sourceField.getParentId() + suffix);
        // The name is shared rather than suffixed, and the must-input flag keeps the source's
        // validation on the copy.
        cloneField.setName(sourceField.getName());
        cloneField.setMustInput(sourceField.isMustInput());
    }

    /**
     * 复制基础资料字段的属性
     */
    private static void setBaseDataProps(BasedataField sourceBaseData, BasedataField cloneBaseData) {
        // The base entity number is copied from the source, so the clone references the same
        // base data entity.
        cloneBaseData.setBaseEntityNumber(sourceBaseData.getBaseEntityNumber());
        // These are display and lookup settings: which property is shown, how search works while
        // editing, and the display and edit styles.
        cloneBaseData.setDisplayProp(sourceBaseData.getDisplayProp());
        cloneBaseData.setEditSearchProp(sourceBaseData.getEditSearchProp());
        cloneBaseData.setDisplayStyle(sourceBaseData.getDisplayStyle());
        cloneBaseData.setShowUsed(sourceBaseData.isShowUsed());
        cloneBaseData.setViewDetail(sourceBaseData.isViewDetail());
        cloneBaseData.setOpenFuzzyQuery(sourceBaseData.isOpenFuzzyQuery());
        cloneBaseData.setShowFrequent(sourceBaseData.isShowFrequent());
        cloneBaseData.setBasedataEditStyle(sourceBaseData.getBasedataEditStyle());
    }

    /**
     * The new type gets the source name plus the suffix and an empty alias. Because
     * setDbIgnore(true) is set on it, the type itself is not mapped to a table. Properties whose
     * names end in "_id" are skipped by cloneProperty; for base-data properties they are rebuilt
     * below.
     */
    public static EntryProp cloneEntryPropertyByEntryType(EntryType entryType, String suffix) {
        EntryType newType = new EntryType();
        newType.setName(entryType.getName() + suffix);
        newType.setAlias("");
        newType.setDbIgnore(true);

        for (IDataEntityProperty property : entryType.getProperties()) {
            DynamicProperty cloneProp = cloneProperty((DynamicProperty) property, suffix);
            if (cloneProp == null) {
                continue;
            }
            // Every copied property except the one named "id" is marked as not stored.
            // cloneProperty never renames "id", so this check still matches after the suffix is
            // applied.
            if (!cloneProp.getName().equals("id")) {
                cloneProp.setDbIgnore(true);
            }
            if (cloneProp instanceof DynamicComplexProperty) {
                if (cloneProp instanceof BasedataProp) {
                    // Rebuilds the reference-id companion that cloneProperty skipped. For a
                    // base-data property "material_2", the companion becomes "material_2_id", with
                    // the same alias and dbIgnore set to false. It is registered as a simple
                    // property before the complex property is registered.
                    LongProp refIdProp = new LongProp(true);
                    refIdProp.setName(cloneProp.getName() + "_id");
                    refIdProp.setAlias(cloneProp.getAlias());
                    refIdProp.setDbIgnore(false);

                    ((BasedataProp) cloneProp).setRefIdProp(refIdProp);
                    ((BasedataProp) cloneProp).setRefIdPropName(refIdProp.getName());
                    newType.registerSimpleProperty(refIdProp);
                }
                newType.registerComplexProperty((DynamicComplexProperty) cloneProp);
                continue;
            }
            if (cloneProp instanceof DynamicSimpleProperty) {
                newType.registerSimpleProperty((DynamicSimpleProperty) cloneProp);
                continue;
            }
            if (cloneProp instanceof DynamicCollectionProperty) {

            }
        }

        // The EntryProp carries the same suffixed name as the new type, so both can be looked up
        // under one name.
        return new EntryProp(entryType.getName() + suffix, newType);
    }

    /**
     * 复制属性，并为属性名和数据库字段名追加后缀；以 _id 结尾的属性跳过
     */
    private static DynamicProperty cloneProperty(DynamicProperty property, String suffix) {
        // Any property name ending in "_id" returns null and is skipped by the caller. Only
        // base-data properties get such a companion back in cloneEntryPropertyByEntryType.
        if (property.getName().endsWith("_id")) {
            return null;
        }
        DynamicProperty clone;
        try {
            // Each property is copied with DynamicProperty.clone(). A CloneNotSupportedException
            // is wrapped in a KDException with the error code "DynamicCreateEntry".
            clone = (DynamicProperty) property.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("DynamicCreateEntry", ex.getMessage()), new Object[0]);
        }

        // For example, alias "FAmount" with suffix "_2" becomes "FAmount_2". An empty alias,
        // "FSeq" and "FEntryId" keep their value, so the built-in row-id and sequence columns are
        // not renamed.
        if (canReplaceAlias(clone.getAlias())) {
            clone.setAlias(clone.getAlias() + suffix);
        }
        // "id" and "seq" keep their standard names; all other names get the suffix, for example
        // "amount" becomes "amount_2".
        if (canReplaceName(clone.getName())) {
            clone.setName(clone.getName() + suffix);
        }
        return clone;
    }

    /**
     * 是否能复制预制字段属性名
     */
    private static boolean canReplaceName(String propName) {
        return !"id".equals(propName) && !"seq".equals(propName);
    }

    /**
     * 是否能复制预制字段数据库字段名
     */
    private static boolean canReplaceAlias(String alias) {
        // Comparison is exact and case-sensitive, so any alias other than exactly "FSeq" or
        // "FEntryId" that is not empty gets the suffix.
        return !StringUtils.isEmpty(alias) && !"FSeq".equals(alias) && !"FEntryId".equals(alias);
    }
}
