/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<ComboItem>() : items;
        List<String> values = new ArrayList<>();
        for (ComboItem i : comboItems) {
            values.add(i.getValue());
        }
        putState("comboItems", values);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
