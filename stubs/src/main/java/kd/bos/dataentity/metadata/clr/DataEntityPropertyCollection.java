/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of an entity type, in ordinal order. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> out = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                out.add((ICollectionProperty) p);
            }
        }
        return out;
    }
}
