/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<Object> {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
