/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * Rows of a list page: the stored rows of the list entity that pass its filter, in its order
 * (taken from the list control it serves, or set here), from start, at most limit rows.
 */
public class ListDataProvider {
    private BillList billList;
    private String entityId;
    private List<QFilter> qFilters;
    private String orderByExpr;

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    public BillList getBillList() {
        return billList;
    }

    public String getEntityId() {
        if (entityId != null) {
            return entityId;
        }
        return billList == null ? null : billList.getEntityId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        if (qFilters != null) {
            return qFilters;
        }
        List<QFilter> l = new ArrayList<>();
        if (billList != null && billList.getFilter() != null) {
            l.add(billList.getFilter());
        }
        return l;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        if (orderByExpr != null) {
            return orderByExpr;
        }
        return billList == null ? null : billList.getOrderBy();
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        String entity = getEntityId();
        DynamicObjectCollection out = entity == null ? new DynamicObjectCollection()
            : new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        if (entity == null) {
            return out;
        }
        List<QFilter> f = getQFilters();
        List<DynamicObject> rows = stubhost.Store.match(entity, f.toArray(new QFilter[0]), getOrderByExpr(), -1);
        int from = Math.max(0, start);
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        for (int i = from; i < to; i++) {
            out.add(rows.get(i));
        }
        return out;
    }
}
