/*
 * Shows the properties of a business entity and its entries as a tree in propTree and returns the
 * property the user picks. afterBindData builds the root from the entityKey custom parameter, plus
 * one child per entry. generatePropChildren fills in property nodes and records three maps in the
 * page cache: node id to complex type name, node id to the serialized node, and node id to its
 * type, id and dotted display path. Expanding a complex node later rebuilds its children from
 * those maps, clicking a node stores its id as NodeID, and ok returns the stored data for that id.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 生成单据属性树的插件
 */
public class BillPropertyTreePlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree needs both listeners: expanding a node loads its children on demand, and
        // clicking a node records the selection that ok later reads.
        TreeView tree = getView().getControl("propTree");
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeClickListener(this);
        Button ok = getControl("ok");
        ok.addClickListener(this);
        Button cancel = getControl("cancel");
        cancel.addClickListener(this);
    }

    /**
     * @Description 初始化单据和单据分录属性
     */
    private void initPropTree() {
        TreeView tree = (TreeView) getView().getControl("propTree");
        FormShowParameter paramter = getView().getFormShowParameter();
        //初始化树
        TreeNode root = createEntityPropertyTree((String) paramter.getCustomParam("entityKey"), (String) paramter.getCustomParam("entityName"), null,(String) paramter.getCustomParam("fieldconfiguration"));
        TreeNode rootchild;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(paramter.getCustomParam("entityKey").toString());
        Map<String, EntityType> mapEntry = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : mapEntry.entrySet()) {
            rootchild = new TreeNode();
            EntityType entityTypeEntry = entry.getValue();
            String key = entry.getKey();
            // An entity whose key equals the main entity key is the root itself, so it is skipped
            // and only entries become children.
            if (paramter.getCustomParam("entityKey").toString().equals(key)) {
                continue;
            }
            rootchild = createEntityPropertyTree(key, entityTypeEntry.getDisplayName().toString(), entityTypeEntry,(String) paramter.getCustomParam("fieldconfiguration"));
            root.addChild(rootchild);
        }
        // The root is opened so the first level of properties is visible without expanding.
        root.setIsOpened(true);
        tree.addNode(root);
    }

    /**
     * @Description 树节点展开监听事件
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeid = (String) evt.getNodeId();
        TreeView treeview = getControl("propTree");
        // Children are loaded only for node ids recorded in treeNodeCache, which are complex
        // properties; any other node id finds no entity number and nothing changes.
        String treeNodecahceString = getPageCache().get("treeNodeCache");
        if(treeNodecahceString!=null) {
            Map<String, String> treeNodeCache = (Map<String, String>) SerializationUtils.fromJsonString(treeNodecahceString, Map.class);
            String entityNumber = treeNodeCache.get(nodeid);
            if (entityNumber != null) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                DataEntityPropertyCollection proColl = entityType.getProperties();
                // generateChildren is true here, so this call also fills one further level and
                // writes the updated maps back to the page cache.
                List<TreeNode> children = generatePropChildren(entityNumber, nodeid, proColl, true,null);

                String complexPropCacheString = getPageCache().get("complexPropCache");
                if (complexPropCacheString != null) {
                    Map<String, String> complexPropCache = (Map<String, String>) SerializationUtils.fromJsonString(complexPropCacheString, Map.class);
                    // The cached node was serialized before any children were attached, so it
                    // receives the freshly built list and replaces the node in the view.
                    TreeNode node = (TreeNode) SerializationUtils.fromJsonString(complexPropCache.get(nodeid), TreeNode.class);
                    node.setChildren(children);
                    treeview.updateNode(node);
                }
            }
        }
    }

    /**
     * @Description 入口 初始化树
     */
    @Override
    public void afterBindData(EventObject e) {
        initPropTree();
    }

    /**
     * @Description 初始化树
     */
    private TreeNode createEntityPropertyTree(String entityNumber, String entityName, EntityType entityTypeEntry,String fieldconfiguration)  {
        TreeNode root = new TreeNode();
        try {
            MainEntityType entityType= null;
            DataEntityPropertyCollection proColl = null;
            // A null entry type means the main entity: the root gets id root and its properties
            // come from the entity metadata.
            if (entityTypeEntry == null) {
                root.setId("root");
                root.setText(entityName);
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                proColl = entityType.getProperties();
            } else {
                // A sub-entry whose parent has a parent of its own is prefixed with its parent's
                // name. For example, sub-entry subentry under entry entry1 gets node id
                // entry1.subentry, and its property ids build on that path.
                if (entityTypeEntry instanceof SubEntryType && entityTypeEntry.getParent() != null && entityTypeEntry.getParent().getParent() != null) {
                    entityNumber = ((SubEntryType) entityTypeEntry).getParent().getName() + "." + entityNumber;
                }
                root.setId(entityNumber);
                root.setText(entityName);
                proColl = entityTypeEntry.getProperties();
            }
            List<TreeNode> children = generatePropChildren(entityNumber, root.getId(), proColl, true,fieldconfiguration);
            root.setChildren(children);
        } catch (KDException e) {
            root.setId("root");
            if (e.getErrorCode().equals(BosErrorCode.entityMetaDataNotExist)) {
                root.setText(e.getLocalizedMessage());
            }
        }
        return root;
    }

    /**
     * These three maps mirror the page cache entries of the same names. They are loaded once per
     * plugin instance and shared by the recursive calls, so nested calls add to the same maps.
     */
    private Map<String, String> complexPropCache = null;
    private Map<String, String> treeNodeCache = null;
    private Map<String, Map<String, String>> propNameCache = null;

    /**
     * @Description 递归生成树
     */
    private List<TreeNode> generatePropChildren(String entityNumber, String parentID, DataEntityPropertyCollection proColl, boolean generateChildren,String fieldconfiguration) {
        String treeNodecahceString = getPageCache().get("treeNodeCache");
        if (treeNodeCache == null) {
            if (treeNodecahceString != null) {
                treeNodeCache = (Map<String, String>) SerializationUtils.fromJsonString(treeNodecahceString, Map.class);
            } else {
                treeNodeCache = new HashMap<>();
            }
        }
        String complexPropCacheString = getPageCache().get("complexPropCache");
        if (complexPropCache == null) {
            if (complexPropCacheString != null) {
                complexPropCache = (Map<String, String>) SerializationUtils.fromJsonString(complexPropCacheString, Map.class);
            } else {
                complexPropCache = new HashMap<>();
            }
        }
        String propNameCacheString = getPageCache().get("propNameCache");
        if (propNameCache == null) {
            if (propNameCacheString != null) {
                propNameCache = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(propNameCacheString, Map.class);
            } else {
                propNameCache = new HashMap<>();
            }
        }


        List<TreeNode> nodeList = new ArrayList<>();
        for (IDataEntityProperty prop : proColl) {
            // Locale, primary key and entry properties never become nodes, and when
            // fieldconfiguration is "80" only base data properties are kept. Recursive calls pass
            // null, so that filter applies to the first level only.
            if (prop instanceof DynamicLocaleProperty) {
            } else if (prop instanceof PKFieldProp) {
            } else if (prop instanceof EntryProp) {
            }else if("80".equals(fieldconfiguration)&&!(prop instanceof BasedataProp)){
            } else {
                TreeNode node = new TreeNode();
                node.setParentid(parentID);
                // Ids form a dotted path from the root: property org under root gets id org, and
                // its property number gets org.number.
                if ("root".equals(parentID)) {
                    node.setId(prop.getName());
                } else {
                    node.setId(parentID + "." + prop.getName());
                }
                node.setText(prop.getName());
                if (prop instanceof DynamicProperty) {
                    DynamicProperty dp = (DynamicProperty) prop;
                    if (dp.getDisplayName() != null)
                        node.setText(dp.getDisplayName().toString());
                }
                Map<String, String> propMap = new HashMap();
                propMap.put("type", prop.getPropertyType().getName());
                propMap.put("mark", node.getId());
                // The display path is built the same way from the parent's stored name: parent
                // name Org and text Number give Org.Number. A parent with no entry gives just the
                // node text.
                if (propNameCache.get(parentID) != null) {
                    Map<String, String> propMapParent = propNameCache.get(parentID);
                    propMap.put("name", propMapParent.get("name") + "." + node.getText());
                } else {
                    propMap.put("name", node.getText());
                }
                propNameCache.put(node.getId(), propMap);
                // Complex properties are recorded for on-demand expansion, except when
                // fieldconfiguration is "80".
                if (prop instanceof DynamicComplexProperty&&!"80".equals(fieldconfiguration)) {
                    DynamicComplexProperty dcp = (DynamicComplexProperty) prop;
                    IDataEntityType det = dcp.getComplexType();
                    // Without a complex type the node is left out of the tree, though its entry in
                    // propNameCache stays.
                    if (det == null) continue;
                    String entityTypeName = det.getName();
                    if (dcp instanceof FlexProp) {
                        if ("002".equals(entityTypeName)) // 核算维度类型特殊处理
                            entityTypeName = "bd_asstacttype";
                    }
                    // treeNodeCache tells queryTreeNodeChildren which entity to load for this
                    // node, and complexPropCache keeps the node as JSON so it can be updated
                    // later.
                    treeNodeCache.put(node.getId(), entityTypeName);
                    complexPropCache.put(node.getId(), SerializationUtils.toJsonString(node));
                    // Recursion goes one level only: the nested call passes false, so complex
                    // properties found there are recorded but get no children until the user
                    // expands them.
                    if (generateChildren) {
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityTypeName);
                        DataEntityPropertyCollection proColl1 = entityType.getProperties();
                        List<TreeNode> children = generatePropChildren(entityTypeName, node.getId(), proColl1, false,null);
                        node.setChildren(children);
                    }
                }
                nodeList.add(node);
            }
        }
        // Only the outermost call saves the maps, after the nested calls have added their entries
        // to the same instance maps.
        if (generateChildren) {
            getPageCache().put("complexPropCache", SerializationUtils.toJsonString(complexPropCache));
            getPageCache().put("treeNodeCache", SerializationUtils.toJsonString(treeNodeCache));
            getPageCache().put("propNameCache", SerializationUtils.toJsonString(propNameCache));
        }
        return nodeList;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // NodeID is stored only when propNameCache exists in the page cache; the type checks after
        // it end the method either way.
        String propNameCacheString = getPageCache().get("propNameCache");
        if (propNameCacheString != null) {
            Map<String, Map<String, String>> propNameCache = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(propNameCacheString, Map.class);
            getPageCache().put("NodeID", (String) evt.getNodeId());
            Map<String, String> propMap = propNameCache.get(evt.getNodeId());
            if (propMap == null) return;
            if ("kd.bos.dataentity.entity.DynamicObject".equalsIgnoreCase(propMap.get("type")))
                return;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, String> retMap = new HashMap();
        String key = ((Control) evt.getSource()).getKey();
        getPageCache().get("NodeID");
        if ("ok".equals(key)) {
            String propNameCacheString = getPageCache().get("propNameCache");
            if (propNameCacheString != null) {
                Map<String, Map<String, String>> propNameCache = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(propNameCacheString, Map.class);
                // The selection is whatever treeNodeClick last stored as NodeID. If the map has no
                // entry for it, the method returns and the dialog stays open.
                Map<String, String> propMap = propNameCache.get(getPageCache().get("NodeID"));
                if (propMap == null) return;
                FormShowParameter parameter = getView().getFormShowParameter();
                // Unless the caller passes includeEntity, nodes typed DynamicObject cannot be
                // chosen, and ok does nothing.
                if (parameter.getCustomParam("includeEntity") == null) {
                    if ("kd.bos.dataentity.entity.DynamicObject".equalsIgnoreCase(propMap.get("type")))
                        return;
                }
                // alias carries the dotted display path, while mark and key both carry the node
                // id.
                retMap.put("alias", propMap.get("name"));
                retMap.put("type", propMap.get("type"));
                retMap.put("mark", propMap.get("mark"));
            }
            // If propNameCache is absent, only key is returned.
            retMap.put("key", getPageCache().get("NodeID"));
            getView().returnDataToParent(retMap);
            getView().close();
        } else {
            getView().close();
        }
    }
}
