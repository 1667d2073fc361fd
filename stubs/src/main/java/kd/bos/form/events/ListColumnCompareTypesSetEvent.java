/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String listFieldKey;
    private final List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ValueMapItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems == null ? new ArrayList<ValueMapItem>() : comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
