/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree: nodes added to it, the focused and selected nodes, click/query listeners. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** Client state of the tree: focus node and selected nodes (id, text, parentid). */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener("treeNodeClick", listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener("treeNodeQuery", listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        putState("nodes", nodes.size());
    }

    public void updateNode(TreeNode node) {
        putState("updated", node == null ? null : node.getId());
    }

    public void deleteAllNodes() {
        nodes.clear();
        putState("nodes", 0);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (node != null) {
            m.put("id", node.getId());
            m.put("text", node.getText());
            m.put("parentid", node.getParentid());
        }
        treeState.setFocusNode(node == null ? null : m);
        putState("focus", node == null ? null : node.getId());
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
