/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubhost.Store;
import stubhost.store.Paths;

/** Flat queries on the store: result rows keyed by the selected fields (references give ids, entries expand). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> rows = Store.select(entityName, selectFields, filters, orderBy, top);
        DynamicObjectCollection c = new DynamicObjectCollection(
                rows.isEmpty() ? new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entityName)
                        : rows.get(0).getDynamicObjectType(), null);
        c.addAll(rows);
        return c;
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entityName, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return toDataSet(Store.select(entityName, selectFields, filters, orderBy, top), selectFields);
    }

    /** The rows as a DataSet, columns named by the field aliases. */
    public static DataSet toDataSet(List<DynamicObject> rows, String selectFields) {
        List<String> names = new ArrayList<>();
        for (Store.Field f : Store.parseSelect(selectFields)) {
            names.add(f.alias);
        }
        if (!rows.isEmpty() && names.stream().anyMatch(n -> n.endsWith(".*"))) {
            // "entry.*" items were expanded into one column per field
            names.clear();
        }
        if (names.isEmpty() && !rows.isEmpty()) {
            names.addAll(rows.get(0).values().keySet());
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] a = new Object[names.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = r.values().get(names.get(i));
            }
            data.add(a);
        }
        return stubhost.DataSets.of(names, data);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.match(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject r : Store.match(entityName, filters, orderBy, top)) {
            out.add(Paths.plain(r.getPkValue()));
        }
        return out;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy,
            int top) {
        return queryPrimaryKeys(entityName, filters, orderBy, top);
    }
}
