/*
 * List plugin for task_paramcontrol records that opens a record in a modal form for adding or
 * editing and refreshes the list after a save. Adding starts once the newbar operation succeeds,
 * and editing starts from a click on the paramname link. Both open the form with the callback id
 * savetaskparam. closedCallBack matches that id and reloads billlistap, but only when the form
 * returned data.
 */
package kd.ssc.task.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class TaskParamControlListPlugin extends AbstractListPlugin {
    private static final String ENTITY_PARAMCONTROL = "task_paramcontrol";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args); 
        // The add form opens only when the platform reports that the operation succeeded.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String key = args.getOperateKey();
            if ("newbar".equalsIgnoreCase(key)) { // 新增参数控制
                openParamControlDialog(OperationStatus.ADDNEW, null);
            }
        }
    }
     
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // Without return data, the list is left as it is.
        if ("savetaskparam".equalsIgnoreCase(key) && e.getReturnData()!=null) { // 更新任务参数
            refreshBillList();
        }
    }
     

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        // Default link handling is cancelled so that the click opens the modal form instead.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent(); 
        String fileldName = args.getFieldName();
        if ("paramname".equalsIgnoreCase(fileldName)) {
            openParamControlEditDialog();
        }
    }
    
    private void openParamControlEditDialog() {
        IFormView view = this.getView();
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        ListSelectedRow clickedRow = list.getCurrentSelectedRowInfo();
        Object id = clickedRow == null ? null : clickedRow.getPrimaryKeyValue();
        // Edits the row whose link was clicked; more than one selected row is refused. Without a
        // clicked row, exactly one selected row is edited.
        if (id == null && selectedRows.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskParamControlListPlugin_1", 
                    "ssc-task-formplugin",  new Object[0]));
            return;
        }
        if (selectedRows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "TaskParamControlListPlugin_2", 
                    "ssc-task-formplugin",  new Object[0]));
            return;
        }
        if (id == null) {
            id = selectedRows.get(0).getPrimaryKeyValue();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        openParamControlDialog(OperationStatus.EDIT, map);
    }
    
    /**
     * With params, the form opens on the record whose primary key is the id entry. With null, no
     * primary key is set, which suits the new-record case.
     */
    private void openParamControlDialog(OperationStatus opStatus, Map<String, Object> params) {
        // 界面参数
        BillShowParameter parameEdit = new BillShowParameter();
        parameEdit.setFormId(ENTITY_PARAMCONTROL);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setStatus(opStatus); // 调整成编辑、新增状态
        if (params!=null) {
            parameEdit.setCustomParams(params);
            parameEdit.setPkId(params.get("id")); // 设置主键ID号，控制器需要根据主键ID去查询参数记录
        }
        // 回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "savetaskparam");
        parameEdit.setCloseCallBack(closeCallBack);
        // 打开界面
        getView().showForm(parameEdit);
    }
    
    private void refreshBillList() {
        BillList list = (BillList)this.getControl("billlistap");
        // Selection is cleared before the reload so that the edit check sees only rows picked
        // afterwards.
        list.clearSelection(); // 清除选择
        list.refresh();  
    }
}
