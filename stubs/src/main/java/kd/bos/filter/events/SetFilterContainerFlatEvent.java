/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.filter.events;

import java.util.EventObject;

/** Asks whether the filter panel shows its new (flat) layout. */
public class SetFilterContainerFlatEvent extends EventObject {
    private boolean newFilter = true;

    public SetFilterContainerFlatEvent(Object source) {
        super(source);
    }

    public boolean isNewFilter() {
        return newFilter;
    }

    public void setNewFilter(boolean newFilter) {
        this.newFilter = newFilter;
    }
}
