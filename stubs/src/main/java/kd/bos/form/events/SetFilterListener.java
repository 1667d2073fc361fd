/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventListener;

public interface SetFilterListener extends EventListener {
    void setFilter(SetFilterEvent evt);
}
