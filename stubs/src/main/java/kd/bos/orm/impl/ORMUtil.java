/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORMUtil {
    /** Writes the data set's rows to the log (stderr); the data set is read to its end. */
    public static void dumpDataSet(DataSet dataSet) {
        if (dataSet == null) {
            return;
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        StringBuilder b = new StringBuilder(String.join(",", names));
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            b.append('\n');
            for (int i = 0; i < names.length; i++) {
                b.append(i == 0 ? "" : ",").append(row.get(i));
            }
        }
        System.err.println(b);
    }

    /** The remaining rows of the data set as objects keyed by its field names (the data set is read to its end). */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        if (dataSet == null) {
            return c;
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                Object v = row.get(i);
                o.values().put(names[i], v);
                type.learn(names[i], v);
            }
            c.add(o);
        }
        return c;
    }
}
