/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (or of a query result), each a DynamicObject of the item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() ? new DynamicObjectType("dynamicobject") : get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            adopt(r);
        }
        return super.addAll(rows);
    }
}
