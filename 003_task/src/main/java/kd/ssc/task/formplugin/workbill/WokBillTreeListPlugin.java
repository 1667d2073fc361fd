/*
 * Guards the tree list of work-bill classifications and the work bills under them. Opening the
 * list first requires a group license check on the list's bill form. The first selected tree node
 * drives every check. The new operation is cancelled on the root or on a parent classification.
 * The btnnew and btndel buttons are cancelled by existence queries on classifications and work
 * bills. The wflabel and isclabel operations open the focused work bill for editing on a matching
 * tab.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 共享工单树列表
 *
 */
public class WokBillTreeListPlugin extends AbstractTreeListPlugin {
    private static final String OP_NEW = "new";
    /**
     * Id of the tree's root node. Each check compares the selected node's id with it before any id
     * is parsed as a number.
     */
    private static final String TREE_ROOT ="8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The license check uses the form id of the bill this list shows, read from the list show
        // parameter.
        SscLicenseUtil.checkGroupLicense5_0(e,((ListShowParameter)e.getFormShowParameter()).getBillFormId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these two buttons lets beforeClick see their clicks and cancel them before
        // their default action runs.
        this.addClickListeners(new String[] { "btnnew" });
        this.addClickListeners(new String[] { "btndel" });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // The new-bill checks are skipped when the operation is already cancelled. The two label
        // operations read the list's focused row, so a row must be focused when they run.
        if(OP_NEW.equalsIgnoreCase(keyName) && !args.isCancel()){
            beforeNewValidate(args);
        }else if("wflabel".equals(keyName) || "isclabel".equals(keyName)){
            showEditBill(keyName,operateInfo.getListFocusRow().getPrimaryKeyValue());
        }
    }

    /**
     * Only the first selected node is checked. With no tree control or no selection, the operation
     * goes ahead unchanged. Example: a node whose isParent entry is true is cancelled with a
     * leaf-only tip, while a node with no isParent entry counts as a leaf.
     */
    private void beforeNewValidate(BeforeDoOperationEventArgs args)  {
        TreeView treeview = (TreeView)this.getView().getControl("treeview");
        if(Objects.isNull(treeview)){
            return ;
        }
        //获取当前选中的树节点号
        List<Map<String,Object>> serClassifyId = treeview.getTreeState().getSelectedNodes();
        if(!serClassifyId.isEmpty()){
            Map<String,Object> serClassifyMap = serClassifyId.get(0);
            String nodeId = (String) serClassifyMap.get("id");
            //如果是共享工单列表，不允许直接选择“共享工单列表”。
            //如果选择的是节点，而且是根节点，则只能选择末级分类进行新增
            if(TREE_ROOT.equals(nodeId)){
                this.getView().showTipNotification(
                        ResManager.loadKDString("新增共享工单时，不允许选择根节点。", "WorkBillTreeListPlugin_6", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }
            Object isParent = serClassifyMap.get("isParent");
            if(isParent!=null && (boolean) isParent){
                this.getView().showTipNotification(
                        ResManager.loadKDString("只有末级分类可以添加共享工单。", "WorkBillTreeListPlugin_4", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The event source is cast to Vector to read the clicked control's key.
        Vector vector = (Vector) evt.getSource();
        String key = vector.getKey();
        TreeView treeview = (TreeView)this.getView().getControl("treeview");
        if(Objects.isNull(treeview)){
            return ;
        }
        //获取当前选中的树节点号
        List<Map<String,Object>> workBillClassifyId = treeview.getTreeState().getSelectedNodes();
        // With no selected node, both buttons go ahead without any check.
        if(workBillClassifyId.isEmpty()){
            return ;
        }
        Map<String,Object> workBillClassifyMap = workBillClassifyId.get(0);
        String nodeId = (String) workBillClassifyMap.get("id");
        //如果是[新增]按钮
        if("btnnew".equalsIgnoreCase(key)) {
            //如果选中的是共享工单列表，不做任何校验,直接允许新增
            if (TREE_ROOT.equals(nodeId)) {
                return ;
            }
            // Every non-root node id must be a numeric string, because it is parsed into the
            // classification's long id used by the queries.
            Long id = Long.parseLong(nodeId);
            // A classification that already has at least one work bill in ssc_billmanger, matched
            // on group, may not gain child nodes, so the click is cancelled.
            boolean beenRef = QueryServiceHelper.exists("ssc_billmanger",new QFilter[]{new QFilter("group", "=", id)});
            //如果该分类下已添加共享工单，则不允许新增子节点。
            if(beenRef){
                this.getView().showTipNotification(
                        ResManager.loadKDString("已添加共享工单的分类下，不可以新增子节点。", "WorkBillTreeListPlugin_1", "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        //如果是[删除]按钮
        }else if("btndel".equalsIgnoreCase(key)){
            //选中的是根节点，不做校验
            if(TREE_ROOT.equals(nodeId)){
                return ;
            }
            Long id = Long.parseLong(nodeId);
            QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
            QFilter idFilter = new QFilter("id", "=", id);
            //如果该节点下面不存在子节点，则该节点才可以删除
            boolean isLeaf = QueryServiceHelper.exists("ssc_billmangerclassify",new QFilter[]{isLeafFilter,idFilter});
            if(!isLeaf){
                this.getView().showTipNotification(
                        ResManager.loadKDString("不能删除存在下级分类的共享工单分类。", "WorkBillTreeListPlugin_2", "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
            }else{
                //如果该共享工单分类下存在共享工单，则不能删除
                boolean hasWorkBill = QueryServiceHelper.exists("ssc_billmanger",new QFilter[]{new QFilter("group", "=", id)});
                if(hasWorkBill){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不能删除存在共享工单的分类。", "WorkBillTreeListPlugin_3", "ssc-task-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    private void showEditBill(String opKey,Object pkId){
        // Maps wflabel to tabpageap1 and isclabel to tabpageap2. beforeDoOperation calls this only
        // with those two keys, so the null branch is not reached from there.
        String tabKey = "wflabel".equals(opKey)?"tabpageap1"
                :"isclabel".equals(opKey)?"tabpageap2":null;
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("ssc_billmanger");
        billShowParameter.setPkId(pkId);
        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        // The bill opens in edit status in a new main tab, and the tab key is passed to it as the
        // selectTab custom parameter.
        openStyle.setShowType(ShowType.MainNewTabPage);
        billShowParameter.setOpenStyle(openStyle);
        billShowParameter.setCustomParam("selectTab",tabKey);
        this.getView().showForm(billShowParameter);
    }
}
