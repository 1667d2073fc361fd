/*
 * When the form is shown in edit status, disables the number field after data binding so an
 * existing record keeps its number; other statuses leave the field untouched.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BiztypePlugin extends AbstractFormPlugin {

    /**
     * 绑定数据后，显示界面视图之前触发事件
     */
    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }
    }
}
