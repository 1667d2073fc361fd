/*
 * Locks an indicator group's number when the form opens for editing, and also locks its name when
 * the group's ispreset flag is true. In any other status both fields keep the enablement the
 * layout gives them.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description:归集指标分组Form表单插件
 */
public class IndicatorsGroupFormPlugin extends AbstractFormPlugin {

    private static final String IS_PRESET = "ispreset";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.EDIT.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, "number");
            //如果是预设的分组，则名称不可编辑
            Boolean isPreset =  (Boolean) this.getModel().getValue("ispreset");
            if(isPreset) {
                this.getView().setEnable(Boolean.FALSE, "name");
            }
        }
    }
}
