/*
 * Edit form plugin for task parameter control records. In edit mode it locks the parameter name,
 * and after a successful save it returns "ok" to the list plugin, whose close callback then
 * refreshes the list.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class TaskParamControlEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"tblsave"});
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        OperationStatus opStatus = getView().getFormShowParameter().getStatus();
        // Existing records keep their name; only a new record can set it.
        if (opStatus.equals(OperationStatus.EDIT)) {
            getView().setEnable(Boolean.FALSE, new String[] {"paramname"});
        }
    }
     

	/*
	 * 保存成功后向父页面返回"ok"，列表据此刷新
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The save is recognised by the operation's class name, not by its operation key.
		String operateKey = afterDoOperationEventArgs.getSource().getClass().getTypeName();
		if ("kd.bos.entity.operate.Save".equalsIgnoreCase(operateKey)) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				this.getView().returnDataToParent("ok");
			}
		}
	}
}
