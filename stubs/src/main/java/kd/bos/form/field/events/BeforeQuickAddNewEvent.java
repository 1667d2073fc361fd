/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private FormShowParameter showParameter;
    private int row;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter, int row) {
        super(source);
        this.showParameter = showParameter;
        this.row = row;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
