/*
 * Metadata helpers for the task forms. getEntityOperationList turns an entity's operations from
 * the metadata cache into combo items whose value is the operation key. getBillRule opens the
 * task_proptree property-tree form as a modal dialog and picks the close callback from the key
 * passed in. The deprecated createEntityPropertyTree returns only an empty root node, and
 * generatePropChildren has an empty body.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;

public class MetadataUtil {
    // --- Deprecated ---

    /**
     * 创建 扩展属性树 TreeNode (已废弃, 仅返回空的根节点)
     *
     * @param entityNumber 扩展属性实体(主)编码
     * @param entityName   实体(主)名称
     * @return 根节点
     */
    @Deprecated
    public static TreeNode createEntityPropertyTree(String entityNumber, String entityName) {
        // Returns a new root node with no children, whatever the arguments are.
        TreeNode root = new TreeNode();
        return root;
    }

    /**
     * 生成 扩展属性及其下级属性 TreeNodes (已废弃, 无操作)
     *
     * @param propId           上级属性
     * @param root             实体(主)--TreeNodes
     * @param proColl          实体属性集合
     * @param generateChildren 是否生成下级属性
     */
    @Deprecated
    private static void generatePropChildren(String propId, TreeNode root,
                                             final DataEntityPropertyCollection proColl,
                                             boolean generateChildren) {
    }

    // --- Used ---

    /**
     * 获取 实体操作项 Collection
     *
     * @param entityNumber 实体number
     * @return 实体操作项 Collection
     */
    public static List<ComboItem> getEntityOperationList(final String entityNumber) {
        // Each map in the cache describes one operation, with a localized "name" map and a "key"
        // string.
        List<Map<String, Object>> alist = EntityMetadataCache.getDataEntityOperate(entityNumber);
        List<ComboItem> list = new ArrayList<>(10);
        for (Map<String, Object> map : alist) {
            ComboItem citem = new ComboItem();
            // The name map is sent through JSON and back to build a LocaleString, so the caption
            // keeps every language variant from the map.
            Map nameMap = (Map) map.get("name");
            LocaleString name = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(nameMap),
                    LocaleString.class);
            citem.setCaption(name);
            // The operation key is the combo value, so choosing an item yields that key.
            citem.setValue((String) map.get("key"));
            list.add(citem);
        }
        return list;
    }

    /**
     * 获取规则
     *
     * @param entityKey           entityNumber
     * @param entityName          entityName
     * @param key                 识别值
     * @param iFormPlugin         插件this
     * @param iFormView           formView
     * @param fieldconfiguration  fieldconfiguration
     */
    public static void getBillRule(final String entityKey, final String entityName, final String key,
                                   IFormPlugin iFormPlugin, IFormView iFormView, String fieldconfiguration) {
        // This map carries only the form id; the other values are passed afterwards as custom
        // parameters.
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("formId", "task_proptree");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // Modal display keeps the calling form blocked until the tree form closes and the callback
        // fires.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityKey", entityKey);
        showParameter.setCustomParam("entityName", entityName);
        // 是否包含关联实体属性树节点
        showParameter.setCustomParam("includeEntity", "includeEntity");
        // 是否包含字段配置
        showParameter.setCustomParam("fieldconfiguration", fieldconfiguration);
        // 如果是源单字段赋值页面，传到源单字段赋值前页面
        CloseCallBack closeCallBack = null;
        // 源单字段
        if (key.equals("sourcefieldname")) {
            // 回调到源单字段赋值前页面
            closeCallBack = new CloseCallBack(iFormPlugin, "sourcefieldnametree");
            // 目标字段
        } else if (key.equals("fieldname")) {
            // 回调到源单字段赋值页面
            closeCallBack = new CloseCallBack(iFormPlugin, "propertyTree");
        }
        // With an unmatched key, the form still opens, but the calling plugin gets no close
        // callback.
        showParameter.setCloseCallBack(closeCallBack);
        iFormView.showForm(showParameter);
    }
}
