/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
