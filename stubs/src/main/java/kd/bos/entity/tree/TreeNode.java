/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: id, parent id, text, data and child nodes. */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setIsOpened(Boolean isOpened) {
        this.isOpened = isOpened != null && isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        if (child != null && child.parentid == null) {
            child.parentid = id;
        }
        children.add(child);
    }

    public void addChildren(List<?> nodes) {
        if (nodes != null) {
            for (Object n : nodes) {
                addChild((TreeNode) n);
            }
        }
    }

    /** The node with this id in this subtree, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The node with this id at most depth levels below this one, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode f = c.getTreeNode(nodeId, depth - 1);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public void deleteChildNode(String nodeId) {
        if (children != null) {
            children.removeIf(c -> nodeId != null && nodeId.equals(c.id));
            for (TreeNode c : children) {
                c.deleteChildNode(nodeId);
            }
        }
    }

    @Override
    public String toString() {
        return "TreeNode{" + id + ", " + text + (children == null ? "" : ", " + children.size() + " children") + "}";
    }
}
