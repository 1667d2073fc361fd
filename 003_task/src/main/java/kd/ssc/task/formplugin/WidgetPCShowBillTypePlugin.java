/*
 * Opens the task_billtype list in a new main tab when the widget's bill-type label or image is
 * clicked. initialize registers both controls and click matches their keys case-insensitively.
 * showExpenseTab builds the list parameters, taking the caption from the entity's cached form
 * metadata.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class WidgetPCShowBillTypePlugin extends AbstractFormPlugin {
    //EntityId
    private static final String EXPENSETYPE = "task_billtype";

    @Override
    public void initialize() {
        this.addClickListeners("label_billtype","imageap");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        if ("label_billtype".equalsIgnoreCase(btn.getKey())||"imageap".equalsIgnoreCase(btn.getKey())) {
            showExpenseTab();
        }
    }

    private void showExpenseTab() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(EXPENSETYPE);
        // The bill type is listed through the generic bos_list list form.
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        FormConfig expenseFormConfig = FormMetadataCache.getFormConfig(EXPENSETYPE);
        LocaleString caption = expenseFormConfig.getCaption();
        // The localised pattern's %s is filled with the entity caption, so getFormConfig must
        // return a config whose caption is not null, or toString throws.
        parameter.setCaption(String.format(ResManager.loadKDString("%s-列表", "WidgetPCShowBillTypePlugin_0", "ssc-task-formplugin", new Object[0]), caption.toString()));
        getView().showForm(parameter);
    }
}
