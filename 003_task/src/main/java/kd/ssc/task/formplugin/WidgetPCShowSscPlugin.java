/*
 * Opens the ssc_index form in a new main tab when the labelap1 control is clicked; initialize
 * registers that single control as the click source.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 管理中心
 */
public class WidgetPCShowSscPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners("labelap1");
    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Button, so the labelap1 control must be a Button, or a
        // ClassCastException is thrown.
        Button btn = (Button) evt.getSource();
        if ("labelap1".equalsIgnoreCase(btn.getKey())) {
            showIndexTab();
        }
    }

    private void showIndexTab() {
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setTargetKey("tabap");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setFormId("ssc_index");
        getView().showForm(para);
    }
}
