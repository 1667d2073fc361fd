/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

public interface ClickListener extends EventListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
