/*
 * Marks and detects business-level edits on a DynamicObject through its DataEntityState flags.
 * setBizChanged sets or clears the flag for named properties on the header and on every row of
 * each tree entry. For base-data fields it also flags the companion "_id" property. isBizChanged
 * reads the object's own flag first. If that is unset, it walks the collection properties,
 * recursing into entry rows and checking multi-base-data rows, and returns true at the first
 * changed one. The two methods share no state and meet only through the flags stored on the
 * entities.
 */
package kd.ssc.workbill.util;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TreeEntryProp;

public class DataModelChangeUtil {

    /**
     * 设置指定属性（含树形单据体中的同名属性）的业务修改状态
     *
     * @param dataEntity
     * @param isChanged
     * @param propKeys
     */
    public static void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
        // The state is fetched once, and flags are addressed by property ordinal, so each ordinal
        // must come from this entity's own type.
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (String propKey : propKeys) {
            // Keys not found on the header type are skipped silently, which lets one key list
            // cover header fields and tree-entry fields alike.
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
                // A base-data field is backed by a separate id property named key + "_id". For
                // example, key "currency" also flags "currency_id" when that property exists, so
                // both views of the field report the same state.
                if (property instanceof BasedataProp) {
                    property = properties.get(propKey + "_id");
                    Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
                }
            }
        }
        // Of the collection properties returned here, only TreeEntryProp ones are updated; other
        // entry kinds keep their flags.
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
        for (ICollectionProperty collectionPropertie : collectionProperties) {
            if (collectionPropertie instanceof TreeEntryProp) {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(collectionPropertie.getName());
                DataEntityPropertyCollection treeEntryProperties = entryColl.getDynamicObjectType().getProperties();

                for (String propKey : propKeys) {
                    IDataEntityProperty property = treeEntryProperties.get(propKey);
                    if (property != null) {
                        // Every row of the tree entry gets the same flag, and an empty entry does
                        // nothing.
                        for (DynamicObject entry : entryColl) {
                            if (property instanceof BasedataProp) {
                                String baseDataIdPropKey = propKey + "_id";
                                IDataEntityProperty baseDataIdProperty = treeEntryProperties.get(baseDataIdPropKey);
                                if (baseDataIdProperty != null) {
                                    entry.getDataEntityState().setBizChanged(baseDataIdProperty.getOrdinal(), isChanged);
                                }
                            }
                            entry.getDataEntityState().setBizChanged(property.getOrdinal(), isChanged);
                        }
                    }
                }
            }

        }
    }

    /**
     * 判断单据是否修改
     *
     * @param dataEntity
     * @return
     */
    public static boolean isBizChanged(DynamicObject dataEntity) {
        IDataEntityType dt = dataEntity.getDataEntityType();
        // The entity's own flag short-circuits the walk, so a changed header returns true without
        // looking at any entries.
        boolean bizChanged = dataEntity.getDataEntityState().isBizChanged();
        if (bizChanged) {
            return true;
        }
        for (ICollectionProperty property : dt.getProperties().getCollectionProperties(false)) {
            // For multi-base-data, the rows themselves carry the flag; they are checked directly
            // and not recursed into.
            if (property instanceof MulBasedataProp) {
                if (DataModelChangeUtil.isMulBaseDataChanged(dataEntity, (MulBasedataProp) property)) {
                    bizChanged = true;
                    break;
                }
                continue;
            }
            // Link entries and locale properties are excluded, and any other collection is cast to
            // a DynamicObjectCollection of rows.
            if (!(property instanceof LinkEntryProp) && !(property instanceof DynamicLocaleProperty)) {
                // getLocalValue reads what the storage already holds, so a null value here is
                // skipped and counts as unchanged.
                Object propValue = dataEntity.getDataStorage().getLocalValue(property);
                if (propValue == null) {
                    continue;
                }
                DynamicObjectCollection entrys = (DynamicObjectCollection) propValue;
                for (DynamicObject item : entrys) {
                    // The recursion covers subentries at any depth, and the first changed row ends
                    // both loops through the bizChanged check below.
                    if (isBizChanged(item)) {
                        bizChanged = true;
                        break;
                    }
                }
                if (bizChanged) {
                    break;
                }
            }
        }
        return bizChanged;
    }

    /**
     * Returns true when any row in the stored multi-base-data collection has its own flag set; a
     * null or empty collection gives false.
     */
    private static boolean isMulBaseDataChanged(DynamicObject obj, MulBasedataProp prop) {
        Object localValue = obj.getDataStorage().getLocalValue(prop);
        if (localValue == null) {
            return false;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection) localValue;
        boolean changed = false;
        for (DynamicObject col : cols) {
            if (col.getDataEntityState().isBizChanged()) {
                changed = true;
                break;
            }
        }
        return changed;
    }


}
