/*
 * Drives a tree-grouped knowledge Q&A list. The left tree holds category records (subject = true)
 * and the grid holds Q&A records (subject = false), and both are narrowed to an area when the
 * opener passes areaLink = "areaLink" with an areaId. When the opener passes a createOrg id, each
 * permission check runs against it: New and Delete operations are cancelled without the right, and
 * the toolbar buttons are shown or hidden after data creation. Tree toolbar buttons open modal
 * add/edit forms or ask to confirm a deletion. The confirm callback deletes one category, then
 * syncs that deletion to the AI metadata service, or asks again before deleting a whole subtree.
 * Every path that changes the tree ends in refreshTreeView, which rebuilds the tree filter.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.utils.DbTypeConverter;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;
import kd.ssc.smartcs.util.ExceptionHandler;

/**
 * Relies on the inherited tree model and view (getTreeModel, treeListView) and on the inherited
 * delete, disable and enable handlers for the bulk confirm callbacks.
 */
public class DetailListPlugin extends TemplateGroupBaseDataPlugin {

    private static final Log log = LogFactory.getLog(DetailListPlugin.class);

    /**
     * Close-callback action id for the add-category modal; closedCallBack matches it to refresh
     * the tree.
     */
    private static final String CBK_BTN_NEW = "btn_new";

    /**
     * Close-callback action id for the edit-category modal; it is handled the same way as
     * CBK_BTN_NEW.
     */
    private static final String CBK_BTN_EDIT = "btn_edit";

    /**
     * 智能客服应用下 知识信息实体分配的新增权限项id
     */
    private static final String ASSIGN_NEW_PERM_ITEMID = "47156aff000000ac";
    /**
     * 智能客服应用下 知识信息实体分配的删除权限项id
     */
    private static final String ASSIGN_DELETE_PERM_ITEMID = "4715e1f1000000ac";

    /**
     * 智能客服应用下 知识信息实体分配的导出权限项id
     */
    private static final String ASSIGN__EXPORT_ITEMID = "4730fc9f000004ae";
    /**
     * 智能客服应用下 知识信息实体分配的导入权限项id
     */
    private static final String ASSIGN_IMPORT_PERM_ITEMID = "4730fc9f000003ae";

    /**
     * 绑定树.
     *
     * @param treeListView 树列表视图
     */
    @Override
    public void setTreeListView(ITreeListView treeListView) {
        // Appends the subject/area conditions to the list the tree model returns, before super
        // binds the view, so the first tree load already shows only categories of the current
        // area.
        List<QFilter> qFilterList = treeListView.getTreeModel().getTreeFilter();
        qFilterList.addAll(this.getInfoTreeFilter());
        super.setTreeListView(treeListView);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object operation = args.getSource();

        // Both branches below read createOrgId, which is 0 when the opener passed no createOrg,
        // and in that case the permission check is skipped.
        ITreeModel treeModel = this.getTreeModel();
        Long createOrgId = getCreateOrgId();
        if (operation instanceof New) {
            // 权限校验
            if (createOrgId != 0l) {
                // Checks the current user against the ssc app for this org; any result other than
                // 1 counts as denied.
                boolean hasNewPermission = hasAssignedPermission(createOrgId, ASSIGN_NEW_PERM_ITEMID);
                // 无“新增”权限
                if (!hasNewPermission) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无\"知识问答\"的“新增”权限，请联系管理员。",
                                    "DetailListPlugin_16", "ssc-task-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                }
            }

            // The root check runs even when the permission check already cancelled, so the user
            // can see both notifications for one click.
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("新增问答时，不允许选择根节点。",
                        "DetailListPlugin_0", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (operation instanceof Delete) {
            // 权限校验
            if (createOrgId != 0l) {
                boolean hasDeletePermission = hasAssignedPermission(createOrgId, ASSIGN_DELETE_PERM_ITEMID);
                // 无“删除”权限
                if (!hasDeletePermission) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无\"知识问答\"的“删除”权限，请联系管理员。",
                                    "DetailListPlugin_17", "ssc-task-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Refreshes after the "labdel" operation so the tree reflects what the operation changed.
        if ("labdel".equals(operateKey)) {
            refreshTreeView();
        }
    }

    /**
     * 数据导出前设置查询过滤条件参数.
     * @param e  事件参数
     */
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        QFilter[] filters = e.getFilters();
        // With no filters there is nothing to strip, and the event is left as it came.
        if (filters == null) {
            return;
        }
        List<QFilter> filterList = new ArrayList<>(filters.length);
        // Keeps only conditions on "area". For example, [subject = false, area = 5] becomes [area
        // = 5], so the export is narrowed by area alone.
        for (QFilter filter : filters) {
            // 只保留领域过滤条件
            if ("area".equals(filter.getProperty())) {
                filterList.add(filter);
            }
        }
        e.setFilters(filterList.toArray(new QFilter[0]));
    }

    /**
     * 传递领域 id 和创建组织 id.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The area id is non-null only when the list was opened with areaLink, so the bill form
        // receives it only in that case.
        Object areaId = this.getAreaId();
        if (areaId != null) {
            e.getParameter().setCustomParam("areaId", areaId);
        }

        Long createOrgId = getCreateOrgId();
        // Zero means no createOrg was supplied, and then the bill form gets no createOrgId
        // parameter.
        if (createOrgId != 0l) {
            e.getParameter().setCustomParam("createOrgId", createOrgId);
        }
    }

    /**
     * 树列表事件处理：按钮单击.
     */
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        // The group property gives the category entity id that the add and edit modals open.
        GroupProp prop = this.getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // 新增分组.
        if (ctl.getKey().equals("btnnew")) {
            // Categories can be added only while the root is selected, so new categories always
            // sit directly under the root.
            if (!this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只允许根节点下新增类目。", "DetailListPlugin_1",
                                "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.addGroupNode(entityId, currentNodeId);
        } else if (ctl.getKey().equals("btnedit")) {
            // 编辑分组.
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许编辑根节点", "DetailListPlugin_2", "ssc-task-formplugin",
                                new Object[0]));
                return;
            }
            // Checked after the root comparison; a blank id means no usable node is selected.
            if (StringUtils.isBlank(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的分组节点", "DetailListPlugin_3",
                                "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Editing needs a tree that refreshes, because the edit modal's close callback relies
            // on refreshTreeView to show the change.
            if (!prop.isNeedRefreshTree()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("禁用刷新情况不允许修改节点", "DetailListPlugin_4",
                                "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.editGroupNode(entityId, currentNodeId);
        } else if (ctl.getKey().equals("btndel")) {
            // 删除分组
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许删除根节点", "DetailListPlugin_5", "ssc-task-formplugin",
                                new Object[0]));
                return;
            }
            if (StringUtils.isBlank(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的分组节点", "DetailListPlugin_6",
                                "ssc-task-formplugin", new Object[0]));
                return;
            }
            if (!prop.isNeedRefreshTree()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("禁用刷新情况不允许删除节点", "DetailListPlugin_7",
                                "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Looks up the selected node from the root only to get its display text for the
            // confirmation message.
            TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
            String text = currentNode.getText();
            // The "group_bar_del" callback id routes the user's answer to the first branch of
            // confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del",
                    this);
            String strs = String.format(ResManager.loadKDString("您确认删除类目%s？", "DetailListPlugin_8", "ssc-task-formplugin", new Object[0]), text);
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
        }

    }

    /**
     * 消息回调
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Stays 0L when the tree has no group property; the exists check below then runs with 0.
        Object pkId = 0L;
        if ((event.getResult() == MessageBoxResult.Yes)
                && ("group_bar_del".equals(event.getCallBackId()))) {
            // Re-reads the selected node at callback time, so the node being deleted is whatever
            // is selected when the user answers.
            String nodeId = (String) this.getTreeModel().getCurrentNodeId();
            GroupProp props = this.getTreeListView().getTreeModel().getGroupProp();
            List<Object> list = new ArrayList<Object>();
            if (props != null) {
                BasedataEntityType entityType = props.getEntityType();
                int dbType = entityType.getPrimaryKey().getDbType();
                // Converts the string node id to the primary key's database type, so the id and in
                // filters compare like types.
                pkId = DbTypeConverter.safeConvert(dbType, nodeId);
                // The result holds the node itself plus every descendant found by longnumber
                // prefix, so a size above 1 means the node has children.
                DynamicObjectCollection collection = this.getChildrenDynamicObject(new Object[]{pkId},
                        entityType);

                if (collection != null && !collection.isEmpty()) {
                    collection.forEach(c -> {
                        list.add(c.getPkValue());
                    });
                }
            }
            // Example: a category with one child gives two rows, so the user gets a second
            // confirmation routed to "delbygroup" instead of an immediate delete.
            if (list.size() > 1) {
                TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(nodeId, 10);
                String text = currentNode.getText();
                this.getView().showConfirm(
                        ResManager.loadKDString("删除提示", "DetailListPlugin_9", "ssc-task-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("分组%s存在下级分组，此次删除将删除分组及所有下级分组,是否继续？",
                                "DetailListPlugin_10", "ssc-task-formplugin", new Object[0]), text),
                        MessageBoxOptions.YesNo, (ConfirmTypes) null,
                        new ConfirmCallBackListener(
                                "delbygroup", this));
            } else {

                // 若分组删除不影响知识信息实体，则不进行后续操作
                if (!QueryServiceHelper.exists("som_knowledge_info", pkId)) {
                    // Refreshes the tree and returns without calling deleteGroup, so no deletion
                    // is attempted on this path.
                    refreshTreeView();
                    return;
                }

                // Both AI ids are read before deleteGroup, while the category row still exists.
                // Each comes back as -1 when the area or subject has no AI id.
                Long aiAreaId = getAIAreaId(pkId);
                Long aiSubjectId = getAISubjectId(pkId);

                // Deletes only this single node; descendants are handled in the "delbygroup"
                // branch.
                IOperationResult result = this.getTreeModel().deleteGroup(new Object[]{pkId});
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "DetailListPlugin_11", "ssc-task-formplugin", new Object[0]));

                    // 同步删除的数据到ai
                    try {
                        // synchronizeInfo throws when either AI id is -1. The error is logged
                        // against the first deleted pk and rethrown, so refreshAfterDel below is
                        // skipped on a sync failure.
                        synchronizeInfo(aiAreaId, aiSubjectId);
                    } catch (Exception e) {
                        ExceptionHandler.saveErrLog("som_knowledge_info", result.getSuccessPkIds().get(0), e);
                        throw e;
                    }
                } else {
                    // On failure the per-row messages are shown instead of the success toast, and
                    // the tree is still passed to refreshAfterDel.
                    this.getView().showOperationResult((OperationResult) result,
                            ResManager.loadKDString("删除", "DetailListPlugin_12", "ssc-task-formplugin", new Object[0]));
                }
                // Removes the node from the tree only if at least one pk was deleted.
                refreshAfterDel(nodeId, result);
            }
        } else if ("delbyall".equals(event.getCallBackId())) {
            delete(event);
        } else if ("disablebyall".equals(event.getCallBackId())) {
            disable(event);
        } else if ("enablebyall".equals(event.getCallBackId())) {
            enable(event);
        } else if ((event.getResult() == MessageBoxResult.Yes) && "delbygroup".equals(event.getCallBackId())) {
            String nodeId = (String) this.getTreeModel().getCurrentNodeId();
            GroupProp props = this.getTreeListView().getTreeModel().getGroupProp();
            List<Object> list = new ArrayList<Object>();
            if (props != null) {
                BasedataEntityType entityType = props.getEntityType();
                int dbType = entityType.getPrimaryKey().getDbType();
                pkId = DbTypeConverter.safeConvert(dbType, nodeId);
                DynamicObjectCollection collection = this.getChildrenDynamicObject(new Object[]{pkId},
                        entityType);

                // A null collection, when the entity has no longnumber, leaves the list empty, and
                // then nothing is deleted.
                if (collection != null) {
                    collection.forEach(c -> {
                        list.add(c.getPkValue());
                    });
                }
            }
            // Only the selected node is removed from the tree view; its descendants disappear when
            // refreshTreeView reloads the tree.
            if (list.size() > 0) {
                IOperationResult result = this.getTreeModel().deleteGroup(list.toArray());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "DetailListPlugin_11", "ssc-task-formplugin", new Object[0]));
                } else {
                    this.getView().showOperationResult((OperationResult) result,
                            ResManager.loadKDString("删除", "DetailListPlugin_12", "ssc-task-formplugin", new Object[0]));
                }
                refreshAfterDel(nodeId, result);
            }
        }
    }

    /**
     * 弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Add and edit modals both end in a full tree refresh, whatever the modal returned.
        String key = event.getActionId();
        if (CBK_BTN_NEW.equals(key) || CBK_BTN_EDIT.equals(key)) {
            refreshTreeView();
        }
    }

    /**
     * 自定义过滤条件.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 仅获取非科目数据
        List<QFilter> listFilters = e.getQFilters();
        // This is the complement of the tree filter: the grid lists Q&A records while the tree
        // lists categories.
        listFilters.add(new QFilter("subject", "=", false));

        Object areaId = this.getAreaId();
        if (areaId != null) {
            // The area condition matches the one added to the tree, so the grid and the tree show
            // the same area.
            listFilters.add(new QFilter("area", "=", areaId));
        }
    }

    /**
     * 删除后刷新界面
     *
     * @param nodeId
     * @param result
     */
    private void refreshAfterDel(String nodeId, IOperationResult result) {
        // An empty success list means nothing was deleted, so the tree is left untouched.
        if (!result.getSuccessPkIds().isEmpty()) {
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 10);
            this.getTreeModel().deleteNode(node, false);
            this.refreshTreeView();
        }
    }

    /**
     * 刷新树形视图
     */
    private void refreshTreeView() {
        // The cast to TreeListModel is needed to replace the tree filter. The filter is rebuilt on
        // every refresh, so it always carries the current area condition.
        TreeListModel model = (TreeListModel) this.getTreeModel();
        List<QFilter> qFilterList = this.getInfoTreeFilter();
        model.setTreeFilter(qFilterList);
        // Focuses the root first, so the selection does not point at a node the refresh may have
        // removed.
        this.treeListView.focusRootNode();
        this.treeListView.refreshTreeView();
    }

    /**
     * 构造知识信息树过滤条件.
     *
     * @return List<QFilter>
     */
    private List<QFilter> getInfoTreeFilter() {
        // Capacity 2 fits the at most two conditions: the subject flag and an optional area.
        List<QFilter> qFilterList = new ArrayList(2);
        //  仅获取科目
        QFilter qFilter = new QFilter("subject", "=", true);
        qFilterList.add(qFilter);

        Object areaId = this.getAreaId();
        if (areaId != null) {
            // 获取对应领域下的信息
            QFilter qFilter1 = new QFilter("area", "=", areaId);
            qFilterList.add(qFilter1);
        }

        return qFilterList;
    }

    /**
     * 添加分组.
     *
     * @param entityId      实体编码
     * @param currentNodeId 当前树节点id
     */
    private void addGroupNode(String entityId, String currentNodeId) {
        // The close callback created here with "group_bar_add" is set again below with
        // CBK_BTN_NEW, which is the id closedCallBack sees.
        BaseShowParameter formShowParameter = this.createBaseShowParameter(entityId, currentNodeId, "group_bar_add");
        formShowParameter.setCustomParam("operate", "addnew");
        // For a non-root parent, the name of the first ParentBasedataProp and the node id are
        // passed as "tree_parent_id". At the root no parent hint is sent, and that is the only
        // case reached from treeToolbarClick.
        if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache
                    .getDataEntityType(entityId);
            if (basedataEntityType != null) {
                Iterator iterator = basedataEntityType.getProperties().iterator();

                while (iterator.hasNext()) {
                    IDataEntityProperty pro = (IDataEntityProperty) iterator.next();
                    if (pro instanceof ParentBasedataProp) {
                        Map<String, Object> parentInfo = new HashMap();
                        parentInfo.put("key", pro.getName());
                        parentInfo.put("value", currentNodeId);
                        formShowParameter.setCustomParam("tree_parent_id", parentInfo);
                        break;
                    }
                }
            }
        }

        formShowParameter.setCaption(
                ResManager.loadKDString("类目", "DetailListPlugin_13", "ssc-task-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 回显领域
        Object areaId = this.getAreaId();
        // Passes the area on to the new category form only when the list came from an area,
        // matching the tree filter.
        if (areaId != null) {
            formShowParameter.setCustomParam("areaId", areaId);
        }

        StyleCss css = this.getStyleCss();
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        // Reset to CBK_BTN_NEW so closing the modal triggers refreshTreeView through
        // closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CBK_BTN_NEW));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据参数创建基本显示参数.
     *
     * @param entityId      实体编码
     * @param currentNodeId 当前树节点id
     * @return BaseShowParameter
     */
    private BaseShowParameter createBaseShowParameter(String entityId, String currentNodeId, String actionId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(entityId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Tells the opened form which group table the tree is built on.
        formShowParameter.setCustomParam("table", this.getTreeModel().getGroupProp().getGroupTableName());
        CloseCallBack callBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(callBack);
        // The node id is passed as "id" for both add (the parent) and edit (the record itself).
        formShowParameter.setCustomParam("id", currentNodeId);
        return formShowParameter;
    }

    /**
     * 编辑分组.
     *
     * @param entityId      实体编码
     * @param currentNodeId 当前节点id
     */
    private void editGroupNode(String entityId, String currentNodeId) {
        BaseShowParameter formShowParameter = this.createBaseShowParameter(entityId, currentNodeId, "group_bar_edit");
        // The primary key opened for editing is the selected tree node, the same value as
        // currentNodeId.
        formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("operate", "edit");
        // Unlike the add path's "tree_parent_id", this map carries only "value", the id of the
        // node being edited.
        Map<String, Object> parentInfo = new HashMap();
        parentInfo.put("value", currentNodeId);
        formShowParameter.setCustomParam("tree_curr_id", parentInfo);
        formShowParameter.setCaption(
                ResManager.loadKDString("类目", "DetailListPlugin_13", "ssc-task-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = this.getStyleCss();
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        // Reset to CBK_BTN_EDIT so closing the modal refreshes the tree.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CBK_BTN_EDIT));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取样式内容.
     *
     * @return StyleCss
     */
    private StyleCss getStyleCss() {
        StyleCss css = new StyleCss();
        // Fixed size shared by the add and edit category modals.
        css.setWidth("320px");
        css.setHeight("195px");
        return css;
    }

    /**
     * Returns the rows for ids plus all their descendants, found by longnumber prefix and sorted
     * by longnumber descending. It returns null when the entity has no longnumber property.
     * Example: a node with longnumber "01" and separator "." matches id in [node] or longnumber
     * like "01.%", giving "01.02", "01.01", "01" in that order.
     */
    private DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        if (entityType.getProperty("longnumber") == null) {
            return null;
        }
        String entityName = entityType.getName();
        String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        String orderBy = "longnumber desc";
        QFilter qFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{qFilter};
        // The first query loads only the requested ids, to collect their longnumbers as prefixes.
        DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
        List<String> list = new ArrayList();

        for (int i = 0; i < collection.size(); ++i) {
            DynamicObject dynamicObject = (DynamicObject) collection.get(i);
            // Blank or null longnumbers are skipped, so a node without one adds no prefix
            // condition.
            if (dynamicObject.getString("longnumber") != null && !"".equals(dynamicObject.getString("longnumber").trim())) {
                list.add(dynamicObject.getString("longnumber"));
            }
        }

        selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        Iterator propIterator = props.iterator();

        while (propIterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) propIterator.next();
            // Takes the first ParentBasedataProp owned directly by the main entity, whose
            // separator builds the prefixes.
            if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
                parentProp = (ParentBasedataProp) prop;
                break;
            }
        }

        // Falls back to "." when no such parent property is found.
        String longNumberDLM = ".";
        if (parentProp != null) {
            // 路径分隔符
            longNumberDLM = parentProp.getLongNumberDLM();
        }

        QFilter baseQfilter = new QFilter("id", "in", ids);
        // With more than 1000 ids only the directly requested rows are returned, without
        // descendants; the callers here pass a single id.
        if (ids.length > 1000) {
            return collection;
        } else {
            for (int i = 0; i < list.size(); ++i) {
                baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%"));
            }
            // With no usable longnumber the first query's rows are returned as they are; otherwise
            // the second query adds the descendants.
            return list.isEmpty() ? collection : orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
        }

    }

    /**
     * 根据 areaLink 参数判断本次操作是否来自知识信息工作台
     *
     * @return true/false
     */
    private boolean comeFromArea() {
        boolean flag = false;
        String para = (String) this.getView().getFormShowParameter().getCustomParam("areaLink");
        // Only the exact value "areaLink" counts; a null or any other value means the list was not
        // opened from an area.
        if ("areaLink".equals(para)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 获取知识信息工作台回传的领域ID
     *
     * @return areaId
     */
    private Object getAreaId() {
        // Null unless opened from an area, so every area filter and area parameter in this class
        // is skipped in that case.
        Object areaId = null;
        if (comeFromArea()) {
            areaId = this.getView().getFormShowParameter().getCustomParam("areaId");
        }
        return areaId;
    }

    private void synchronizeInfo(Long areaId, Long subjectId) {
        // An AI id of -1 means the lookup found no AI id. A KDException with the DataOutOfSync
        // state is thrown before anything is sent.
        if (areaId == -1l) {
            ErrorCode code = new ErrorCode(
                    ExcpStateEnum.DataOutOfSync.getValue(),
                    String.format(ResManager.loadKDString("删除科目未获得所属领域id（AI），所属苍穹领域id为：%s",
                            "DetailListPlugin_14", "ssc-task-formplugin",
                            new Object[0]), areaId)
            );
            throw new KDException(code, new Object[0]);
        }
        if (subjectId == -1l) {
            ErrorCode code = new ErrorCode(
                    ExcpStateEnum.DataOutOfSync.getValue(),
                    String.format(ResManager.loadKDString("删除科目未获得AI科目Id，苍穹科目id为：%s",
                            "DetailListPlugin_15", "ssc-task-formplugin",
                            new Object[0]), subjectId)
            );
            throw new KDException(code, new Object[0]);
        }
        // 开始同步
        List<Long> deleteIds = new ArrayList<>(1);
        deleteIds.add(subjectId);
        // Sends a one-element list: the AI subject id in the AI area.
        AIMetaDataSynchrnizedUtil.deleteSubjectForBatching(areaId, deleteIds);
    }

    private Long getAIAreaId(Object subjectId) {
        // 查询科目所属领域
        QFilter idFilter = new QFilter("id", "=", subjectId);
        // Two lookups: first the category's area, then that area's AI id. It returns -1 when the
        // area row is missing or its aiareaid is 0.
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", "area", new QFilter[]{idFilter});
        Object areaId = subject.get("area");
        // 根据领域id获取AI领域id
        QFilter qFilter = new QFilter("id", "=", areaId);
        DynamicObject area = QueryServiceHelper.queryOne("som_knowledge_area", "aiareaid", new QFilter[]{qFilter});
        if (area == null || area.getLong("aiareaid") == 0l) {
            return -1L;
        }
        return area.getLong("aiareaid");
    }

    private Long getAISubjectId(Object subjectId) {
        // 查询科目对应的AI科目id
        QFilter idFilter = new QFilter("id", "=", subjectId);
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", "aisubjectid", new QFilter[]{idFilter});
        // Returns -1 when the category row is missing or its aiareaid is 0, the sentinel that
        // synchronizeInfo rejects.
        if (subject == null || subject.getLong("aisubjectid") == 0l) {
            return -1L;
        }
        return subject.getLong("aisubjectid");
    }


    /**
     * 新增数据后
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // 按钮权限
        checkPermission();
    }

    /**
     * 按钮权限控制
     */
    private void checkPermission() {
        // Without a createOrg parameter none of the four checks runs, and the buttons keep their
        // default visibility.
        Long createOrgId = getCreateOrgId();
        if (createOrgId != 0l) {
            checkNewPermission(createOrgId);
            checkDeletePermission(createOrgId);
            checkExportPermission(createOrgId);
            checkImportPermission(createOrgId);
        }
    }

    /**
     * 获取问答信息创建组织id
     *
     * @return
     */
    private Long getCreateOrgId() {
        Object createOrgObj = this.getView().getFormShowParameter().getCustomParam("createOrg");
        // A missing parameter is logged and mapped to 0, which callers treat as "skip the
        // permission checks".
        if (createOrgObj == null) {
            log.info("getCreateOrgId occur exception, createOrg is null");
            return 0l;
        }
        // Parses the parameter's string form; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(createOrgObj.toString());
    }


    /**
     * 新增按钮权限控制
     */
    private void checkNewPermission(Long orgId) {
        // Shows the "tblnew" button only when the user has the new right for this org; otherwise
        // it is hidden.
        boolean hasNewPermission = hasAssignedPermission(orgId, ASSIGN_NEW_PERM_ITEMID);
        if (hasNewPermission) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblnew"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew"});
        }
    }

    /**
     * 删除按钮权限控制
     */
    private void checkDeletePermission(Long orgId) {
        // Shows the "tbldel" button only with the delete right for this org.
        boolean hasDeletePermission = hasAssignedPermission(orgId, ASSIGN_DELETE_PERM_ITEMID);
        if (hasDeletePermission) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tbldel"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbldel"});
        }
    }

    /**
     * 导出按钮权限控制
     */
    private void checkExportPermission(Long orgId) {
        // Shows the "exportdata" button only with the export right for this org.
        boolean hasExportPermission = hasAssignedPermission(orgId, ASSIGN__EXPORT_ITEMID);
        if (hasExportPermission) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exportdata"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exportdata"});
        }
    }

    /**
     * 导入按钮权限控制
     */
    private void checkImportPermission(Long orgId) {
        // Shows the "importdata" button only with the import right for this org.
        boolean hasImportPermission = hasAssignedPermission(orgId, ASSIGN_IMPORT_PERM_ITEMID);
        if (hasImportPermission) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"importdata"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"importdata"});
        }
    }

    /**
     * 校验权限
     *
     * @param orgId
     * @param permItemId
     * @return
     */
    private boolean hasAssignedPermission(Long orgId, String permItemId) {
        // Checks the current user's right on som_knowledge_info under the "ssc" app for the given
        // org; a result of exactly 1 means granted, and any other result means denied.
        String appId = AppMetadataCache.getAppInfo("ssc").getId();
        Long userId = RequestContext.get().getCurrUserId();
        int hasPermResult = PermissionServiceHelper.checkPermission(userId, orgId, appId, "som_knowledge_info", permItemId);
        if (hasPermResult == 1) {
            return true;
        }
        return false;
    }
}
