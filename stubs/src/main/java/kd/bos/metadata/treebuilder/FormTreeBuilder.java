/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public final class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    /** A tree of the entity's fields: the entity at the root, one child per field. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), String.valueOf(type.getDisplayName()));
        for (IDataEntityProperty p : type.getAllFields().values()) {
            if (option != null && option.isOnlyPhysicsField() && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                    && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            root.addChild(new TreeNode(type.getName(), p.getName(), p.getDisplayName() == null ? p.getName()
                    : String.valueOf(p.getDisplayName())));
        }
        return root;
    }
}
