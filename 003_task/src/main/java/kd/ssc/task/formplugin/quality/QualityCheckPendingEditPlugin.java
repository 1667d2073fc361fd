/*
 * After data binding, a form opened in edit status has its number field disabled, so an existing
 * code can't be changed while the other fields stay editable.
 */
package kd.ssc.task.formplugin.quality;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;

public class QualityCheckPendingEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 编辑状态下编码不可修改
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if(opStatus.equals(OperationStatus.EDIT)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }
    }
}
