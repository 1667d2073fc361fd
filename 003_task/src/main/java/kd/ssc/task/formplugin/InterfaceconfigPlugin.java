/*
 * Handles the list toolbar's disable and enable buttons for interface configuration records in
 * task_interfaceconfig. Each click takes the single selected list row and re-queries that record
 * by primary key to get its enable flag, number and interface name. It then writes back only the
 * id and the new flag as an update, and refreshes the view. The flag is a string: "1" means
 * enabled and "0" means disabled. Enabling has one more rule: no other record with the same
 * interface name may already be enabled, so at most one implementation per interface name is
 * switched on through this path.
 */
package kd.ssc.task.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口配置表，点击页面上的功能按钮响应。
 * 在表中用启用、禁用两个按钮操作。
 * 继承AbstractListPlugin可以实现对列表界面的操作，如给表单操作栏添加事件响应。
 */
public class InterfaceconfigPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Base handling runs first. The two branches below each compare the item key on their own,
        // so a key that matches neither does nothing.
        super.itemClick(evt);
        // 按钮的唯一标识
        String itemKey = evt.getItemKey();
        /*
         * 如果点击了"禁用"功能按钮
         */
        if (org.apache.commons.lang3.StringUtils.equals(itemKey, "tbldisable")) {
            // Rows come from the list control keyed billlistap. In the disable branch an empty
            // selection ends without any message.
            ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() < 1) {
                return;
            }
            // Only one row per click is allowed; for example, selecting three rows shows the
            // one-row tip and changes nothing.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("每次只能操作一条数据。", "InterfaceconfigPlugin_0", "ssc-task-formplugin"));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            // id
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
            // The row is read again from the database rather than from the list, so the state
            // check below sees the stored flag even if the list display is out of date.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                    "task_interfaceconfig",
                    "id,number,enable,interfacename,implementname",
                    new QFilter[]{qFilter});
            // 是否启用
            String enable = (String) dynamicObject.get("enable");
            // 编号
            String number = (String) dynamicObject.get("number");
            // 判断数据是否是禁用状态
            if (org.apache.commons.lang3.StringUtils.equals(enable, "0")) {
                // The record number is put into the localized text with String.format, so the
                // resource text must keep its %s placeholder.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据已是禁用状态。", "InterfaceconfigPlugin_1", "ssc-task-formplugin"), number));
                return;
            }
            // A new object that holds only id and enable is saved as an update, so none of the
            // record's other fields are set on it.
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_interfaceconfig");
            dyo.set("id", primaryKeyValue);
            dyo.set("enable", "0");
            SaveServiceHelper.update(new DynamicObject[]{dyo});
            // Refreshing the view makes the list show the new flag before the success message
            // appears.
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("数据已禁用成功！", "InterfaceconfigPlugin_2", "ssc-task-formplugin"));
        }
        /*
         * 如果点击了"启用"功能按钮
         */
        if (org.apache.commons.lang3.StringUtils.equals(itemKey, "tblenable")) {
            ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InterfaceconfigPlugin_3", "ssc-task-formplugin"));
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("每次只能操作一条数据。", "InterfaceconfigPlugin_0", "ssc-task-formplugin"));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            // id
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                    "task_interfaceconfig",
                    "id,number,enable,interfacename,implementname",
                    new QFilter[]{qFilter});
            // 是否启用
            String enable = (String) dynamicObject.get("enable");
            // 编号
            String number = (String) dynamicObject.get("number");
            // 接口名称
            String interfacename = (String) dynamicObject.get("interfacename");
            //判断数据是否启用状态
            if (org.apache.commons.lang3.StringUtils.equals(enable, "1")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据已是开启状态。", "InterfaceconfigPlugin_4", "ssc-task-formplugin"), number));
                return;
            }
            //判断数据是否有冲突数据；有启用的数据就无法再启用了
            QFilter interfacenameQFilter = new QFilter("interfacename", "=", interfacename);
            // The conflict query looks for enabled rows with the same interface name. The selected
            // row is known to be not enabled at this point, so any match is another record.
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            if (QueryServiceHelper.exists("task_interfaceconfig", new QFilter[]{interfacenameQFilter, enableQFilter})) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：这个类已有启用的数据。", "InterfaceconfigPlugin_5", "ssc-task-formplugin"), interfacename));
                return;
            }
            // 保存（更新源单）
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_interfaceconfig");
            dyo.set("id", primaryKeyValue);
            dyo.set("enable", "1");
            // Same update pattern as the disable branch, with the flag set to "1".
            SaveServiceHelper.update(new DynamicObject[]{dyo});
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("数据已启用成功！", "InterfaceconfigPlugin_6", "ssc-task-formplugin"));
        }
    }
}
