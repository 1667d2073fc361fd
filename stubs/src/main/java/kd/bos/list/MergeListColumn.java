/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A column header spanning the columns in its items. */
public class MergeListColumn extends ListColumn {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
