/*
 * Builds a property picker tree for the entity named in the entityNumber custom parameter: a root
 * for the main entity plus one subtree per entry. Each subtree lists only the fields allowed by
 * the fieldConfiguration parameter. The page cache carries state between events: parentNodes holds
 * ids of entity nodes, which cannot be chosen; propNameCache maps each field node id to its
 * display text; selectNode holds the last clicked node. Clicking a field node enables btnok, which
 * returns that node's id as number and its text as name to the parent form, then closes.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 绩效表达式属性选择
 * 
 */
public class AchievePropTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener{
    
    //缓存节点ID与属性显示名称的对应关系
    private Map<String, String> propNameCache;
    
    @Override
    public void registerListener(EventObject e) {   
        
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        
        TreeView tree = (TreeView)this.getView().getControl("propTree");
        //注册树控件的点击事件
        tree.addTreeNodeClickListener(this);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        FormShowParameter paramter = (FormShowParameter)this.getView().getFormShowParameter();
        
        String entityNumber = (String)paramter.getCustomParam("entityNumber");
        String entityName = (String)paramter.getCustomParam("entityName");
        String field = (String)paramter.getCustomParam("fieldConfiguration"); 
        
        // The main entity becomes the root with id "root", and its fields get bare names as ids.
        TreeNode root = createEntityPropertyTree(entityNumber,entityName,null, field);
        
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        //把各分录的字段作为子树加入
        Map<String, EntityType> mapEntry = entityType.getAllEntities();
        // getAllEntities also lists the main entity under its own number, which is skipped so it
        // is not added twice. Every other entity becomes a child subtree.
        for(Map.Entry<String, EntityType> entry :  mapEntry.entrySet()){
            
            
            TreeNode entryNode = new TreeNode();
            EntityType entityTypeEntry = entry.getValue();
            String key = entry.getKey();
            
            if(entityNumber.equals(key)){
                continue;
            }
            
            entryNode =  createEntityPropertyTree(key,entityTypeEntry.getDisplayName().toString(),entityTypeEntry, field);
            
            root.addChild(entryNode);
            
        }
        TreeView tree = (TreeView)this.getControl("proptree");

        root.setIsOpened(Boolean.TRUE);
        tree.addNode(root);
        // OK stays disabled until treeNodeClick sees a field node.
        this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        
        String nodeId = (String)evt.getNodeId();
        getPageCache().put("selectNode", nodeId);
        String parentNodes = getPageCache().get("parentNodes");
        // Enables OK only for ids not listed in parentNodes, so the root and entry nodes cannot be
        // returned.
        List list =  (List)SerializationUtils.fromJsonString(parentNodes, List.class);
        this.getView().setEnable(Boolean.valueOf(!list.contains(nodeId)), new String[]{"btnok"});
    }
    @Override
    public void click(EventObject evt) {
        
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        
        if ("btnok".equals(key)) {
          
              Map<String, Object> returnData = new HashMap<String,Object>();
              String nodeId = getPageCache().get("selectNode");
              if(StringUtils.isEmpty(nodeId)){
                  this.getView().close();
              }
              // The node id doubles as the returned field path, for example "amount" for a main
              // entity field or "entryentity.amount" for an entry field. The display name comes
              // from propNameCache, reloaded from the page cache.
              returnData.put("number", nodeId);
              this.propNameCache =  (Map)SerializationUtils.fromJsonString(getPageCache().get("propNameCache") , Map.class);
              returnData.put("name", propNameCache.get(nodeId));
              this.getView().returnDataToParent(returnData);
              //业务数据关闭
              this.getView().close();
        }
      }
    
    /**
     * Creates one entity node with its field children. With no entityTypeEntry it describes the
     * main entity, loaded by number, and gets id "root". Otherwise the id is the entry key,
     * prefixed with the parent's name for a SubEntryType that has a grandparent; for example, key
     * "subentry" under "entryentity" becomes "entryentity.subentry". The id is then appended to
     * parentNodes so treeNodeClick refuses it.
     */
    private TreeNode createEntityPropertyTree(String entityNumber, String entityName, EntityType entityTypeEntry, String fieldconfiguration){
            TreeNode root = new TreeNode();
        
            try{
                
                MainEntityType entityType = null;
                DataEntityPropertyCollection proColl = null;
                
                if(entityTypeEntry == null){
                    root.setId("root");
                    root.setText(entityName);
                    entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    proColl = entityType.getProperties();
                }else{
                    if(entityTypeEntry instanceof SubEntryType ){
                        if(entityTypeEntry.getParent()!=null && entityTypeEntry.getParent().getParent()!=null){
                            entityNumber = entityTypeEntry.getParent().getName() + "." +  entityNumber;
                        }
                    }    
                    root.setId(entityNumber);
                    root.setText(entityName);
                    proColl = entityTypeEntry.getProperties(); 
                    
                }
       
                
                List<TreeNode> children = generatePropChildren(root.getId(), proColl, fieldconfiguration, entityTypeEntry != null);
                root.setChildren(children);
                
                
                String parentNodes = getPageCache().get("parentNodes");
                List<String> parentNodeList = new ArrayList<>(4);
                if(parentNodes != null){
                    
                    parentNodeList = (List<String>)SerializationUtils.fromJsonString(parentNodes, List.class); 
                }
                
                parentNodeList.add(root.getId()); //标注有子结点的父结点
                getPageCache().put("parentNodes", SerializationUtils.toJsonString(parentNodeList));
                
            } catch (KDException e) {
                  root.setId("root");
                  if (e.getErrorCode().equals(BosErrorCode.entityMetaDataNotExist)) {
                    root.setText(e.getLocalizedMessage());
                  }
            }
            
            return root;
            
    }
    
    
    /**
     * Returns the field nodes for one entity and records each node's id-to-text pair in
     * propNameCache. That map is loaded once from the page cache, or started empty, and written
     * back after every call, so each entity built later adds to the names from earlier ones.
     */
    private List<TreeNode> generatePropChildren(String parentID, DataEntityPropertyCollection proColl, String fieldconfiguration, boolean isEntry){
              
              String propNameCacheString = getPageCache().get("propNameCache");
              if(this.propNameCache == null ){
                  if(propNameCacheString != null){
                      this.propNameCache =  (Map)SerializationUtils.fromJsonString(propNameCacheString , Map.class);
                  }else{
                      this.propNameCache = new HashMap<String,String>(16);
                  }
              }
             
              List<TreeNode> nodeList = new ArrayList<>();
              for (IDataEntityProperty prop:proColl){

                  // Localized, primary key and entry-collection properties never become selectable
                  // fields.
                  if(prop instanceof DynamicLocaleProperty){//不要
                       continue;
                  }
                  if(prop instanceof PKFieldProp){ //不要
                      continue;
                  }
                  if(prop instanceof EntryProp){
                      continue;
                  }
                  
                  boolean fieldmapping = true;
                  
                  // Filters by field type: "0" keeps only date-time fields; "1" and "2" keep
                  // basedata, big integer and text fields; "sum", "max", "min" and "avg" keep only
                  // decimal fields. Any other value keeps all remaining fields. A null
                  // fieldconfiguration makes this switch throw NullPointerException.
                  switch(fieldconfiguration){
                        case "0": 
                            if(!(prop instanceof DateTimeProp)){
                                fieldmapping = false;
                            }
                            break;
                        case "1":   
                        case "2":
                            if(!(prop instanceof BasedataProp || prop instanceof BigIntProp || prop instanceof TextProp)){
                                fieldmapping = false;
                            }
                            break;
                        case "sum":    
                        case "max":    
                        case "min":    
                        case "avg": 
                            if(!(prop instanceof DecimalProp)){
                                fieldmapping = false;
                            }
                            break ;
                   }
                  if(!fieldmapping){
                      continue;
                  }
                  String propName = prop.getName();
                  
                  // The seq field is left out of entry subtrees only, not of the main entity.
                  if(isEntry && "seq".equals(propName)){
                      continue;
                  }
                  
                  TreeNode node = new TreeNode();
                  node.setParentid(parentID);
                  
                  // Ids are field paths: a bare name under the root, otherwise the parent id, a
                  // dot and the name. For example, parent "entryentity" and field "amount" give
                  // "entryentity.amount".
                  if("root".equals(parentID)){
                      node.setId(propName);
                  }else{
                      node.setId(parentID+"."+propName);
                  } 
                  
                  // The field name is the fallback text, replaced by the display name when the
                  // property is a DynamicProperty with a non-null display name.
                  node.setText(propName);
                  
                  if( prop instanceof DynamicProperty ){
                      DynamicProperty dp = ( DynamicProperty ) prop;
                      if( dp.getDisplayName() != null )
                          node.setText(dp.getDisplayName().toString());
                  }
                      
                  propNameCache.put(node.getId(), node.getText());
                  
                  nodeList.add(node);
                  
              }                
              getPageCache().put("propNameCache", SerializationUtils.toJsonString(propNameCache));
              return nodeList;       
                  
    }

}
