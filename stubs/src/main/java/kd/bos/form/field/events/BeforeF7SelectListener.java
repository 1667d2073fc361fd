/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7SelectListener extends EventListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
