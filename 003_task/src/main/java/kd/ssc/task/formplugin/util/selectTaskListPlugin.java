/*
 * Lets the user pick a task from the selector list. Clicking btnselect returns the first selected
 * row's primary key to the parent and closes the view; with no selection it shows a tip asking for
 * a task instead.
 */
package kd.ssc.task.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 选择器-任务列表插件
 *
 */
public class selectTaskListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // The toolbar must be registered here, or itemClick never receives the btnselect click.
        addItemClickListeners("toolbarap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btnselect".equals(evt.getItemKey())) {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selRows = list.getSelectedRows();
            if (selRows.size() > 0) {
                // Only the first row is used when several are selected.
                ListSelectedRow selRow = selRows.get(0);
                Object pkValue = selRow.getPrimaryKeyValue();
                IFormView view = this.getView();
                view.returnDataToParent(pkValue);
                view.sendFormAction(view);
                view.close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条任务", "selectTaskListPlugin_0", "ssc-task-formplugin", new Object[0]));
            }
        }

    }

}
