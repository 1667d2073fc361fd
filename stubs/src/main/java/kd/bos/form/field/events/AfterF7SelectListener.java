/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field.events;

import java.util.EventListener;

public interface AfterF7SelectListener extends EventListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
