/*
 * Opens the task_sscorg bill in a new main tab when the widget's SSC-org label or image is
 * clicked; click compares both keys case-insensitively.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WidgetPCShowSscOrgPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners("label_sscorg","imageap");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        if ("label_sscorg".equalsIgnoreCase(btn.getKey())||"imageap".equalsIgnoreCase(btn.getKey())) {
            showExpenseTab();
        }
    }

    private void showExpenseTab() {
        // No status or primary key is set, so the bill opens with the parameter's defaults.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("task_sscorg");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        getView().showForm(parameter);
    }
}
