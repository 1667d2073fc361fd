/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7ViewDetailListener extends EventListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
