/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    /** A field of the entity or of one of its entries ("entry.field" or plain name). */
    public static IDataEntityProperty getFieldProp(String fieldName, MainEntityType entityType) {
        return entityType.findProperty(fieldName);
    }

    public List<FilterField> getFilterFields(MainEntityType entityType, boolean includeEntry) {
        List<FilterField> out = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                out.add(FilterField.create(entityType, p.getName()));
            }
        }
        return out;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (FilterField f : getFilterFields(entityType, false)) {
            out.add(f.createFilterColumn());
        }
        return out;
    }
}
