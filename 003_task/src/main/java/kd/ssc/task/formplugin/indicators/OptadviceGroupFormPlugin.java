/*
 * Locks the number and name fields and hides the OK button when the bound record's "ispreset"
 * value is true.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/*
 * 意见组插件
 */
public class OptadviceGroupFormPlugin extends AbstractFormPlugin {
    private static final String IS_PRESET = "ispreset";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 预设意见组不可修改
        Boolean isPreset=(Boolean)this.getModel().getValue(IS_PRESET);
        // "ispreset" must hold a non-null Boolean, since it is unboxed here.
        if(isPreset){
            this.getView().setEnable(Boolean.FALSE, new String[]{"number","name"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
        }
    }
}
