/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.org.utils;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Copies the values of one data object into another (entry rows copied row by row). */
public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.<String>emptySet());
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignores) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (ignores != null && ignores.contains(name)) {
                continue;
            }
            Object v = source.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(name);
                to.clear();
                for (Object row : (DynamicObjectCollection) v) {
                    DynamicObject copyRow = to.addNew();
                    copy((DynamicObject) row, copyRow, ignores);
                }
            } else {
                target.set(name, v);
            }
        }
    }
}
