/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId, List<TreeNode> childNodes) {
        super(source);
        this.nodeId = nodeId;
        this.childNodes = childNodes;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
