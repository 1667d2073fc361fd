/*
 * Opens the bas_imageconfig bill in edit mode in a new main tab when the widget's image-config
 * label or image is clicked; click matches both keys case-insensitively.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WidgetPCShowImageConfigPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners("label_imageconfig","imageap");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        if ("label_imageconfig".equalsIgnoreCase(btn.getKey())||"imageap".equalsIgnoreCase(btn.getKey())) {
            showExpenseTab();
        }
    }

    private void showExpenseTab() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        // The primary key is fixed at 100001, so every click edits that same record rather than
        // creating a new one.
        parameter.setPkId(100001);
        parameter.setFormId("bas_imageconfig");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        getView().showForm(parameter);
    }
}
