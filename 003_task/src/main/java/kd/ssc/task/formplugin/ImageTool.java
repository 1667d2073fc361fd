/*
 * Bill form tool that writes pooltype, imageok and image number into an existing task_task record.
 * The task id arrives as the custom parameter id when the form is created and is stored in both
 * the page cache and the taskid field. Clicking updatetask loads that task, overwrites only the
 * fields the user filled, and saves it.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImageTool extends AbstractBillPlugIn {
	@Override
	public void initialize() {
		this.addClickListeners("updatetask");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String id = (String) formShowParameter.getCustomParam("id");
		getPageCache().put("id", id);
		getModel().setValue("taskid", id);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if (key.equalsIgnoreCase("updatetask")) {
			QFilter[] taskfilters = { new QFilter("id", "=", getModel().getValue("taskid")) };
			// The three values are trimmed directly, so each field must hold a non-null value when
			// the button is clicked.
			String pooltype = ((String) getModel().getValue("pooltype")).trim();
			String imageok = ((String) getModel().getValue("imageok")).trim();
			String imagenumber = ((String) getModel().getValue("taskimagenumber")).trim();
			DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task",
					"pooltype,billid,imageok,imagenumber", taskfilters);
			if (task == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("未找到", "ImageTool_0", "ssc-task-formplugin", new Object[] {}));
				return;
			}
			setValue(pooltype, "pooltype", task);
			setValue(imageok, "imageok", task);
			setValue(imagenumber, "imagenumber", task);
			SaveServiceHelper.save(new DynamicObject[] { task });
			this.getView().showMessage(
					ResManager.loadKDString("成功", "ImageTool_1", "ssc-task-formplugin", new Object[] {}));
		}
	}

	/**
	 * Blank or whitespace-only input leaves the task's stored value unchanged; an empty imageok,
	 * for example, keeps the current imageok.
	 */
	private void setValue(String value, String name, DynamicObject dyn) {
		if (StringUtils.isNotBlank(value)) {
			dyn.set(name, value);
		}
	}
}
