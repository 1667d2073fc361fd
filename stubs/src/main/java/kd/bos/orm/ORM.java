/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubhost.Store;

/** Direct access to the store: whole rows (as copies) for queryOne/getById, rows by the select list for query, flat rows for queryDataSet. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private static DynamicObjectCollection copies(String entityName, List<DynamicObject> rows) {
        DynamicObjectCollection c = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        for (DynamicObject r : rows) {
            c.add(CloneUtils.copy(r, false));
        }
        return c;
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return copies(entityName, Store.match(entityName, filters, null, 0));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, 0);
    }

    /** Rows by the select list, as QueryServiceHelper gives them; a list naming entry fields gives whole rows with their entries. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            if (!stubhost.store.Paths.entryPrefixes(getDataEntityType(entityName), f.trim().split("\\s+")[0]).isEmpty()) {
                return copies(entityName, Store.match(entityName, filters, orderBy, top));
            }
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        return queryOne(entityName, null, filters);
    }

    /**
     * The stub ignores selectFields and answers a copy of the whole stored row, whereas the host's
     * ORM loads only the fields the select list names.
     */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.match(entityName, filters, null, 1);
        return rows.isEmpty() ? null : CloneUtils.copy(rows.get(0), false);
    }

    public DynamicObject getById(String entityName, Object pk) {
        DynamicObject r = Store.find(entityName, pk);
        return r == null ? null : CloneUtils.copy(r, false);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Store.match(entityName, filters, null, 1).isEmpty();
    }

    public boolean exists(String entityName, Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.match(entityName, filters, null, 0).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top);
    }

    /** One page: rows start .. start+limit-1. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<DynamicObject> rows = Store.select(entityName, selectFields, filters, orderBy, 0);
        List<DynamicObject> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(rows.get(i));
        }
        return QueryServiceHelper.toDataSet(page, selectFields);
    }

    public Object insert(DynamicObject obj) {
        return Store.save(obj);
    }

    public Object[] insert(Collection<DynamicObject> objs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objs) {
            pks.add(Store.save(o));
        }
        return pks.toArray();
    }

    public Object[] insert(DynamicObject[] objs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objs) {
            pks.add(Store.save(o));
        }
        return pks.toArray();
    }

    public Object save(DynamicObject obj) {
        return Store.save(obj);
    }

    public Object[] save(Collection<DynamicObject> objs) {
        return insert(objs);
    }

    public Object[] save(DynamicObject[] objs) {
        return insert(objs);
    }

    public int update(DynamicObject obj) {
        Store.save(obj);
        return 1;
    }

    public int update(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
        return objs.length;
    }

    public int update(Collection<DynamicObject> objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
        return objs.size();
    }

    public int delete(String entityName, Object pk) {
        return Store.delete(entityName, pk) ? 1 : 0;
    }

    public int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject r : Store.match(entityName, filters, null, 0)) {
            n += Store.delete(entityName, r.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return ORMUtil.toDynamicObjectCollection(dataSet, "dynamicobject");
    }
}
