/*
 * Removes work-period rows for user groups once an operation on those groups returns.
 * onReturnOperation acts only when the whole operation reports success. It then deletes every
 * ssc_userworkperiod row whose usergroup is among the primary keys processed successfully.
 */
package kd.ssc.task.formplugin.usergroup;

import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class UserGroupDeletePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		e.getSelectedRows();

	}

	public void onReturnOperation(ReturnOperationArgs e) {
		IOperationResult result = e.getOperationResult();
		if(result.isSuccess()) {

			//成功操作则获取用户组id
			List<Object> groupIds = result.getSuccessPkIds();
			QFilter qFilter = new QFilter("usergroup","in",groupIds);
			DeleteServiceHelper.delete("ssc_userworkperiod",new QFilter[]{qFilter});
		}
	}
}
