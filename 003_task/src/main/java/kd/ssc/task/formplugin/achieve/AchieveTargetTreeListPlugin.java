/*
 * Drives a tree list of performance targets (ssc_achievetarget) grouped under classification nodes
 * (ssc_achieveclassify). The selected use-organization id is kept in the page cache under
 * currSSCId. It is seeded from the filter's default value or from a search click. beforeBindData
 * and refreshNode then read it to limit the tree to classifications visible to that organization,
 * plus any classification that holds enabled targets. The remaining handlers cancel target
 * deletion, new, copy and classification deletion when their checks fail, showing a notification.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.New;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.util.AchieveUtil;

public class AchieveTargetTreeListPlugin extends AbstractTreeListPlugin {
    private static final String OP_TBLDEL           = "tbldelete";
    private static final String CUR_SSC             = "currSSCId";
    /**
     * Id of the tree's root node; beforeClick parses any other selected node id as a numeric
     * classification id, and New is refused while this node is selected.
     */
    private static final String TREE_ROOT            = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(false, "iscontainnow", "iscontainlower");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two buttons get click listeners, so beforeClick only needs to handle their
        // keys.
        this.addClickListeners("btnnew");
        this.addClickListeners("btndel");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String currentSSCId = (String) getPageCache().get(CUR_SSC);
        // Seeds the cache only when it is still empty, so an organization already chosen through a
        // search click is not overwritten by the filter default.
        if (null == currentSSCId) {
            for (FilterColumn filCol : args.getCommonFilterColumns()) {
                if ("useorg.id".equals(filCol.getFieldName())) {
                    List<Object> ssccenters = filCol.getDefaultValues();
                    // With no default organization the cache stays empty, and beforeBindData and
                    // buildFilter then leave the tree unfiltered.
                    if (ssccenters.size() == 0) {
                        return;
                    }
                    getPageCache().put(CUR_SSC, (String) ssccenters.get(0));
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Reacts only when the first common-filter field is useorg.id; the first chosen value is
        // cached as a string and the root is focused so the tree reloads for that organization.
        if (currentCommonFilter != null && "useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            this.getPageCache().put(CUR_SSC, String.valueOf(currentCommonFilter.get("Value").get(0)));
            getTreeListView().focusRootNode();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        String sscId = (String) getPageCache().get(CUR_SSC);
        if (StringUtils.isEmpty(sscId)) {
            return;
        }
        // Two entries is the shape refreshNode installs (organization filter plus enable=1), so a
        // tree already filtered that way is not refreshed again.
        if (getTreeModel().getTreeFilter().size() == 2) {
            return;
        }
        refreshTreeNode();
    }

    /**
     * Returns null when no organization is cached; otherwise builds the classification base-data
     * filter for that organization, widened by an id-in filter over the groups of its enabled
     * targets.
     */
    private QFilter buildFilter() {
        String currentSSC = (String) getPageCache().get(CUR_SSC);
        if (StringUtils.isBlank(currentSSC)) {
            return null;
        }
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_achieveclassify", Long.valueOf(currentSSC));
        QFilter groupFilter = null;
        QFilter achieveUseOrgFilter = baseDataService.getBaseDataFilter("ssc_achievetarget", Long.valueOf(currentSSC));
        QFilter enableFilter=new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc_achievetarget", "group", new QFilter[]{enableFilter, achieveUseOrgFilter});
        if (null != collection && collection.size() > 0) {
          // Groups are gathered into a set, so ten targets in group 101 and two in group 102 yield
          // the two ids {101, 102}.
          Set<Object> group = collection.stream().map(dynamicObject -> (Object) dynamicObject.getLong("group")).collect(Collectors.toSet());
            groupFilter = new QFilter("id", "in", group);
        }
        // When no enabled target is visible, only the classification base-data filter applies.
        if (null != groupFilter){
            useOrgFilter.or(groupFilter);
        }
        return useOrgFilter;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // For tbldelete, more than one selected row is refused; with zero rows nothing is checked
        // and the operation continues.
        if (StringUtils.equals(OP_TBLDEL, evt.getItemKey())) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
            if (listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                "AchieveTargetTreeListPlugin_2", "ssc-task-formplugin"));
                evt.setCancel(true);
            } else if (listSelectedRowCollection.size() == 1) {
                Object selectedTarget = listSelectedRowCollection.get(0).getPrimaryKeyValue();
                DynamicObject target = BusinessDataServiceHelper.loadSingle(selectedTarget, "ssc_achievetarget");
                // The instanceof check means a missing or non-boolean ispreset value never blocks
                // deletion.
                if (null != target && target.get("ispreset") instanceof Boolean) {
                    boolean isPresent = target.getBoolean("ispreset");
                    if (isPresent) {
                        getView().showTipNotification(ResManager.loadKDString("预置的绩效指标不可删除，只允许禁用。",
                        "AchieveTargetTreeListPlugin_3", "ssc-task-formplugin"));
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A cancel set by the base class or an earlier listener is honored before any further
        // checks run.
        if (args.isCancel()) {
            return;
        }
        Object operation = args.getSource();
        // The code-rule lookup is done once and shared by both the New and Copy branches; without
        // a rule either operation is cancelled.
        boolean hasRule = AchieveUtil.codeRule("ssc_achievetarget");
        if (operation instanceof New) {
            if (!hasRule) {
                getView().showErrorNotification(ResManager.loadKDString("未配置编码规则，操作失败，请配置后重试。",
                "AchieveTargetTreeListPlugin_6", "ssc-task-formplugin"));
                args.setCancel(true);
            } else {
                TreeView treeView = (TreeView) getView().getControl("treeview");
                if (null != treeView) {
                    List<Map<String, Object>> serClassifyId = treeView.getTreeState().getSelectedNodes();
                    // New needs a classification node selected in the tree; only the first
                    // selected node is examined.
                    if (serClassifyId == null || serClassifyId.size() == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择绩效指标分类。",
                        "AchieveTargetTreeListPlugin_9", "ssc-task-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    Map<String, Object> serClassifyMap = serClassifyId.get(0);
                    String nodeId = (String) serClassifyMap.get("id");
                    if (TREE_ROOT.equals(nodeId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("新增绩效指标时，不允许选择根节点。",
                        "AchieveTargetTreeListPlugin_7", "ssc-task-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        } else if (operation instanceof Copy) {
            if (!hasRule) {
                getView().showErrorNotification(ResManager.loadKDString("未配置编码规则，操作失败，请配置后重试。",
                "AchieveTargetTreeListPlugin_6", "ssc-task-formplugin"));
                args.setCancel(true);
            } else {
                ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
                // Only batch copy is refused here; a single selected row passes.
                if (listSelectedRowCollection.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                            "AchieveTargetTreeListPlugin_4", "ssc-task-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Vector) evt.getSource()).getKey();
        TreeView treeview = (TreeView) getView().getControl("treeview");
        if (treeview != null){
            List<Map<String,Object>> serClassifyId = treeview.getTreeState().getSelectedNodes();
            // With no tree node selected, no delete check runs and the click proceeds.
            if(serClassifyId == null || serClassifyId.size() == 0){
                return;
            }
            Map<String,Object> serClassifyMap = serClassifyId.get(0);
            String nodeId = (String)serClassifyMap.get("id");
            // Deleting the root node skips every check; for other nodes the checks run in order:
            // preset flag, creating organization, then existing targets, and the first failure
            // cancels.
            if("btndel".equalsIgnoreCase(key)) {
                if(!TREE_ROOT.equals(nodeId)) {
                    // The node id string is parsed to a long, so ids other than the root must be
                    // numeric.
                    Long id = Long.parseLong(nodeId);
                    DynamicObject kind= BusinessDataServiceHelper.loadSingle(id,"ssc_achieveclassify");
                    // ispreset is read as a string and compared with "true", so only that exact
                    // text marks a preset classification.
                    String ispreset=kind.getString("ispreset");
                    if("true".equals(ispreset)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("预置绩效指标分类不能删除。",
                        "AchieveTargetTreeListPlugin_13", "ssc-task-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    String currSSC = (String) getPageCache().get(CUR_SSC);
                    String dataCreateSSC = kind.getDynamicObject("createorg").getString("id");
                    // The creating organization's id is compared as a string with the cached id;
                    // if nothing is cached the comparison fails and deletion is cancelled.
                    if(!dataCreateSSC.equals(currSSC)){
                        this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织不是绩效指标分类的创建组织，不允许删除。",
                        "AchieveTargetTreeListPlugin_14", "ssc-task-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    // Any target, enabled or not, whose group is this classification blocks
                    // deletion.
                    boolean hasData = QueryServiceHelper.exists("ssc_achievetarget",
                            new QFilter[]{new QFilter("group", "=",id)});
                    if(hasData) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能删除存在绩效指标的分类。",
                        "AchieveTargetTreeListPlugin_12", "ssc-task-formplugin"));
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    private void refreshTreeNode() {
        // Refreshes the root in the tree model and then redraws the view from the root id, so the
        // whole tree is rebuilt under the current filter.
        TreeNode root = getTreeModel().getRoot();
        getTreeModel().refreshNode(root.getId());
        treeListView.refreshTreeNode(root.getId(), false);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Without a cached organization the existing tree filter is left unchanged.
        QFilter qfilter=buildFilter();
        if(qfilter==null) {return;}
        List<QFilter> treeFilter = getTreeModel().getTreeFilter();
        // The tree filter list is cleared and refilled in place, leaving exactly the two entries
        // that beforeBindData counts.
        treeFilter.clear();
        treeFilter.add(qfilter);
        treeFilter.add(new QFilter("enable", "=","1"));
    }
}
