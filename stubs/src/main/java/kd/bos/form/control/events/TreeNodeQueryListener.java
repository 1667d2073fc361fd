/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeNodeQueryListener extends EventListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
