/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface SearchClickListener extends EventListener {
    void click(SearchClickEvent evt);
}
