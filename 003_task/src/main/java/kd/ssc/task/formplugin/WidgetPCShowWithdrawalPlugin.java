/*
 * Opens the task_withdrawal list in a new main tab when the widget's withdrawal label or image is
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

public class WidgetPCShowWithdrawalPlugin extends AbstractFormPlugin {
    //EntityId
    private static final String WITHDRAWAL = "task_withdrawal";

    @Override
    public void initialize() {
        this.addClickListeners("label_withdrawal","imageap");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        if ("label_withdrawal".equalsIgnoreCase(btn.getKey())||"imageap".equalsIgnoreCase(btn.getKey())) {
            showExpenseTab();
        }
    }

    private void showExpenseTab() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(WITHDRAWAL);
        // The withdrawal entity is listed through the generic bos_list list form.
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        FormConfig expenseFormConfig = FormMetadataCache.getFormConfig(WITHDRAWAL);
        LocaleString caption = expenseFormConfig.getCaption();
        // The localised pattern's %s is filled with the entity caption, so the cached config must
        // carry a caption that is not null, or toString throws.
        parameter.setCaption(String.format(ResManager.loadKDString("%s-列表", "WidgetPCShowWithdrawalPlugin_0", "ssc-task-formplugin", new Object[0]), caption.toString()));
        getView().showForm(parameter);
    }
}
