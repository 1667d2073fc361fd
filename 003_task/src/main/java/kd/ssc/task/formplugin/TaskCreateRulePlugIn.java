/*
 * Form plugin that edits task subjects from an entry grid. The button of the tasksubjectname text
 * field opens the task_tasksubject bill in a modal window, loaded by the current row's
 * tasksubjectid when that is non-zero. When the window closes with data under the bar_save action,
 * the returned number and id are written back into the current row. A new form starts with one
 * entry row.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskCreateRulePlugIn extends AbstractFormPlugin implements ClickListener {
	
	@Override
	public void initialize() {
		super.initialize();
		TextEdit edit = (TextEdit)this.getControl("tasksubjectname");
		// The plugin itself listens for the text field's button clicks, which are routed to click.
		edit.addButtonClickListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		IDataModel model = this.getModel();
		Control c = (Control)evt.getSource();
		String key = c.getKey();
		if("tasksubjectname".equals(key)) {
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("task_tasksubject");
			int index = model.getEntryCurrentRowIndex("entryentity");
			// tasksubjectid is cast to int; zero means no subject is linked, so no primary key is
			// set on the bill to open.
			int tasksubjectid = (int)model.getValue("tasksubjectid",index);
			if(tasksubjectid != 0) {
				showParameter.setPkId(tasksubjectid);
			}
			// 设置打开方式为弹出
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The action id bar_save ties this window's close to the branch in closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this,"bar_save");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		if ("bar_save".equalsIgnoreCase(e.getActionId())) {
			// With no return data the row is left unchanged; otherwise the row current at close
			// time receives the returned number and id.
			if (e.getReturnData() != null) {
				@SuppressWarnings("unchecked")
				Map<String,String> ret = (Map)e.getReturnData();
				int index = model.getEntryCurrentRowIndex("entryentity");
				model.setValue("tasksubjectname",ret.get("number"),index);
				model.setValue("tasksubjectid",ret.get("id"),index);
			}
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
 	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		// One entry row is created so that a current row exists for the subject button handler to
		// read.
		this.getModel().createNewEntryRow("entryentity");
 	}

}
