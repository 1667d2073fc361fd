/*
 * Handles the stack-trace toolbar button on the exception platform list. When the item key
 * "stacktracetbl" is clicked, it checks that exactly one row is selected in "billlistap", loads
 * only the stacktrace_tag field of that record and shows it in a detail dialog through
 * RecordExceptionUtil.
 */
package kd.ssc.task.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * @Description: 异常平台-列表
 */
public class ExceptionPlatformPlugin extends AbstractListPlugin {


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The item key is compared ignoring case, and every other toolbar item is left to the base
        // handler called above.
        if ("stacktracetbl".equalsIgnoreCase(evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
            // No selection shows a tip and stops here, so the get(0) below always has at least one
            // row to read.
            if(selectedRows == null || selectedRows.size() ==0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecordExceptionListPlugin_1", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Selecting two or more rows is refused rather than showing only the first row's
            // trace.
            if (selectedRows != null && selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "RecordExceptionListPlugin_2", "ssc-task-formplugin", new Object[0]));
                return;
            }else{
                Object id = selectedRows.get(0).getPrimaryKeyValue();
                // Only stacktrace_tag is loaded, which is enough for the dialog and keeps the read
                // small.
                DynamicObject recordExcept = BusinessDataServiceHelper.loadSingle( id,"task_exceptionplatform","stacktrace_tag");
                RecordExceptionUtil.openShowDetailDialog(this.getView(), ResManager.loadKDString("异常堆栈", "RecordExceptionListPlugin_0", "ssc-task-formplugin", new Object[0]),
                        recordExcept.getString("stacktrace_tag"));
            }




        }
    }
}
