/*
 * Fills the "listresults" entry with one row per message from the "errorMsg" custom parameter, in
 * list order. A null or empty list leaves the entry empty. Clicking "btnok" closes the form.
 */
package kd.ssc.task.formplugin.workbill.importexcel;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 异常文件列表展示
 */
public class ImportErrorListPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if ("btnok".equals(source.getKey())) {
            IFormView view = this.getView();
            view.close();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        List<String> errorList = (List<String>) param.getCustomParam("errorMsg");
        if (CollectionUtils.isEmpty(errorList)) return;
        for (String errMsg : errorList) {
            // createNewEntryRow returns the new row's index, which is passed to setValue so each
            // message lands in its own row.
            int rowKey = this.getModel().createNewEntryRow("listresults");
            this.getModel().setValue("message", errMsg, rowKey);
        }

    }

}
