/*
 * Supplies the task organisation tree for a tree list. getChildNodes ignores the requested parent
 * and returns a node for every task_org row that passes the common enable filter. Nodes are linked
 * through their parent and importorgid values.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;

public class TaskOrgTreeListModel extends TreeListModel {

	private static final String TASKORGTREESCHEME = "task_org";

	public TaskOrgTreeListModel(String pageId, EntityType dataEntityType) {
		super(pageId, dataEntityType);
	}

	@Override
	public List<TreeNode> getChildNodes(Object parentId) {
	    DynamicObjectCollection toTreeOrgDynaColl = null;
	    List<TreeNode> list = new ArrayList<TreeNode>();
        QFilter orgFilter = CommonFilterUtil.getEnableMetaQFilterByMetaName("");
        ORM orm = ORM.create();
        // The same full node list is rebuilt on every call, whatever parentId is.
        DataSet  toTreeOrgDS = orm.queryDataSet(this.getClass().getName() + ".query importOrg", "task_org"
                , "id,importorgid,name,parent,isleaf", new QFilter[]{orgFilter});

	    try {
	        toTreeOrgDynaColl = ORMUtil
	                .toDynamicObjectCollection(toTreeOrgDS, "task_org");
	        for (DynamicObject toTreeOrgObj : toTreeOrgDynaColl) {
	            // A node's id is importorgid and its parent id is the parent field, so parent
	            // values must match other rows' importorgid for nodes to link up.
	            list.add(buildTreeNode(toTreeOrgObj.getString("parent"),toTreeOrgObj.getString("importorgid"),
	                    toTreeOrgObj.getString("name"), toTreeOrgObj.getBoolean("isleaf")));
	        }

	    }finally {
	        // The dataset is closed even if the conversion or node building throws.
	        if (toTreeOrgDS != null)
	            toTreeOrgDS.close();
	    }

	    return list;
	}



	private TreeNode buildTreeNode(String parentid, String id, String text, boolean isLeaf) {
		TreeNode node = new TreeNode();
		node.setParentid(parentid);
		node.setId(id);
		node.setText(text);
		// Only non-leaf nodes receive a child list, and it is empty here.
		if (!isLeaf) {
			node.addChildren(new ArrayList<>());
		}
		node.setData("number");
		return node;
	}
}
