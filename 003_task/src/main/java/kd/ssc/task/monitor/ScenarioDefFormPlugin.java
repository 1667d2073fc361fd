/*
 * Locks the number field unless the form opens in add-new status; for preset records it also locks
 * name and exception_info and hides the save button.
 */
package kd.ssc.task.monitor;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ScenarioDefFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if(!OperationStatus.ADDNEW.equals(status)){
            getView().setEnable(Boolean.FALSE,"number");
        }
        Boolean preset = (Boolean) this.getModel().getValue("preset");
        if(preset) {
            getView().setEnable(Boolean.FALSE, "name", "exception_info");
            getView().setVisible(Boolean.FALSE,"save");
        }
    }
}
