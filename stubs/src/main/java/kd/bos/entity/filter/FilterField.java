/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/** A field a filter row names, resolved on an entity: which entity (or entry) it sits on and what it references. */
public class FilterField {
    private String fieldName;
    private String entityKey;
    private String refEntityId;
    private String srcFieldKey;
    private String caption;

    public static FilterField create(MainEntityType entityType, String fieldName) {
        FilterField f = new FilterField();
        f.fieldName = fieldName;
        f.entityKey = entityType == null ? null : entityType.getName();
        String[] parts = fieldName.split("\\.");
        f.srcFieldKey = parts[0];
        f.caption = fieldName;
        IDataEntityProperty p = entityType == null ? null : entityType.findProperty(parts[0]);
        if (p instanceof EntryProp && parts.length > 1) {
            f.entityKey = parts[0];
            f.srcFieldKey = parts[1];
            IDataEntityProperty inner = entityType.findProperty(parts[0] + "." + parts[1]);
            if (inner instanceof BasedataProp) {
                f.refEntityId = ((BasedataProp) inner).getBaseEntityId();
            }
        } else if (p instanceof BasedataProp) {
            f.refEntityId = ((BasedataProp) p).getBaseEntityId();
        }
        if (p != null && p.getDisplayName() != null) {
            f.caption = String.valueOf(p.getDisplayName());
        }
        return f;
    }

    /** The column description a filter grid shows for this field. */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("fieldName", fieldName);
        c.put("caption", caption);
        c.put("entityKey", entityKey);
        if (refEntityId != null) {
            c.put("refEntityId", refEntityId);
        }
        return c;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fieldName;
    }

    public String getFullFieldCaption() {
        return caption;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }
}
