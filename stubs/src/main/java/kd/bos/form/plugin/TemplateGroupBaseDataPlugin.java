/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * Tree list plugin of base data grouped in a tree. delete/disable/enable answer the confirm boxes of
 * those actions: when the user agreed, the operation runs on the selected rows of the list.
 */
public class TemplateGroupBaseDataPlugin extends AbstractTreeListPlugin {
    private boolean agreed(MessageBoxClosedEvent e) {
        return e != null && (e.getResult() == MessageBoxResult.Yes || e.getResult() == MessageBoxResult.OK);
    }

    protected void delete(MessageBoxClosedEvent e) {
        if (agreed(e)) {
            getView().invokeOperation("delete");
        }
    }

    protected void disable(MessageBoxClosedEvent e) {
        if (agreed(e)) {
            getView().invokeOperation("disable");
        }
    }

    protected void enable(MessageBoxClosedEvent e) {
        if (agreed(e)) {
            getView().invokeOperation("enable");
        }
    }
}
