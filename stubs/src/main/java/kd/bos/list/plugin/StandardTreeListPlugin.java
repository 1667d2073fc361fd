/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.plugin;

import java.util.EventObject;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    public void treeToolbarClick(EventObject e) {
    }
}
