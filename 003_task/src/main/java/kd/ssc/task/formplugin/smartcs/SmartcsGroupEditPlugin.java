/*
 * Adjusts an organization-dimension bill after binding. In edit status it disables the number
 * field when that field's lock setting mentions edit. It then copies the parent page's cached
 * createorg value into the use organization and the useorgId custom parameter, and into the
 * creating organization for new records.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * Description: 组织维度插件
 */
public class SmartcsGroupEditPlugin extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
			String lock = this.getView().getControl("number").getLock();
			// Matching is case-insensitive and by substring, so a lock such as "new,Edit" disables
			// the field.
			if (lock != null && lock.toLowerCase().contains("edit")) {
				this.getView().setEnable(false, "number");
			}
		}
		loadOrgId();
	}

	/**
	 * 从父页面缓存取创建组织，设置到创建组织（仅新增时）和使用组织
	 */
	private void loadOrgId() {
		IFormView parentView = this.getView().getParentView();
		// Without a parent view nothing is copied and the organization fields keep their bound
		// values.
		if (parentView != null) {
			// The creating organization is set only for new records, while the use organization
			// and useorgId are refreshed on every bind.
			if(this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
				this.getModel().setValue("createorg", parentView.getPageCache().get("createorg"));
			}
			this.getView().getFormShowParameter().setCustomParam("useorgId", parentView.getPageCache().get("createorg"));
			this.getModel().setValue("useOrg", parentView.getPageCache().get("createorg"));
		}

	}
}
