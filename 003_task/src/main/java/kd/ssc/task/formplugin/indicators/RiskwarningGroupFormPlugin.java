/*
 * After data binding, locks the number and name fields and hides the OK button whenever the bound
 * record's ispreset flag is true, so preset groups open as read-only.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class RiskwarningGroupFormPlugin extends AbstractFormPlugin {

    private static final String IS_PRESET = "ispreset";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean isPreset = (Boolean) this.getModel().getValue(IS_PRESET);
        if(isPreset){
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
        }
    }
}
