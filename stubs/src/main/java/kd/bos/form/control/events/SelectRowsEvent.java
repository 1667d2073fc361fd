/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Integer> rows;

    public SelectRowsEvent(Object source, List<Integer> rows) {
        super(source);
        this.rows = rows;
    }

    public List<Integer> getRows() {
        return rows;
    }
}
