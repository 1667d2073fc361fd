/*
 * Modal dialog that, when btnok is clicked and the date field holds a value, returns that Date to
 * the opening form and closes; with no date the click does nothing.
 */
package kd.ssc.task.formplugin.wf;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 补偿历史流转数据
 */
public class TaskWfTimeCompensateFormPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        if("btnok".equals(c.getKey())){
            //校验数据
            if(this.getModel().getValue("date") != null){
                Date date = (Date)this.getModel().getValue("date");
                // The date is returned before closing so the opener's close callback can read it
                // as return data.
                this.getView().returnDataToParent(date);
                this.getView().close();
            }
        }
    }
}
