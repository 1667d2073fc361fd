/*
 * Opens the task_disrule list in a new main tab when the widget's dispatch-rule card label or
 * image is clicked. initialize registers both controls and click matches their keys
 * case-insensitively. showExpenseTab builds the list parameters, with a caption from cached form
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

public class WidgetPCShowsTaskDisRulePlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners("label_task_disrule_card","imageap");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        if ("label_task_disrule_card".equalsIgnoreCase(btn.getKey())||"imageap".equalsIgnoreCase(btn.getKey())) {
            showExpenseTab();
        }
    }

    private void showExpenseTab() {
        ListShowParameter parameter = new ListShowParameter();
        // The entity ID appears inline here and again below, so both places must change together;
        // no list form ID is set.
        parameter.setBillFormId("task_disrule");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        FormConfig expenseFormConfig = FormMetadataCache.getFormConfig("task_disrule");
        LocaleString caption = expenseFormConfig.getCaption();
        // The caption is the localised pattern filled with the entity caption, which must not be
        // null for toString to work.
        parameter.setCaption(String.format(ResManager.loadKDString("%s-列表", "WidgetPCShowsTaskDisRulePlugin_0", "ssc-task-formplugin", new Object[0]), caption.toString()));
        getView().showForm(parameter);
    }
}
