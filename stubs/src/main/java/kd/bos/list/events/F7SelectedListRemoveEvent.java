/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

import java.util.EventObject;

/** Removal of one item (param = its value) or of all items from an F7 selected list. */
public class F7SelectedListRemoveEvent extends EventObject {
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
