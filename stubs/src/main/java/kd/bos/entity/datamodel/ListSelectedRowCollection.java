/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** Selected list rows in selection order. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    /** Distinct primary keys of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            if (r.getPrimaryKeyValue() != null) {
                pks.add(r.getPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            if (r.getEntryPrimaryKeyValue() != null) {
                pks.add(r.getEntryPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }
}
