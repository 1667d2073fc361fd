/*
 * Bill plugin for a task level record. On import it checks that the name in the user's language
 * and the priority are unique within the file. On display it fills the creating organization from
 * the sscId custom parameter when that field is empty, and locks the sscid field while editing. On
 * save it copies the creating organization into sscid.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class TaskLevelPlugin extends AbstractBillPlugIn implements ClickListener {
	
	/**
	 * 导入时单据唯一性校验
	 * @param e
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		//用来获取当前行数据
		JSONObject row  = (JSONObject) e.getSourceData();
		// 按用户的语言取名称
		TaskImportHelper.checkUniqueForFieldInFile(this,"name",row.getJSONObject("name").getString(RequestContext.get().getLang().toString()),e);
		
		// Priority is checked as text after the name check, and both checks get the same import
		// event.
		TaskImportHelper.checkUniqueForFieldInFile(this,"priority",row.getString("priority"),e);
		
	}

@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		DynamicObject dy = this.getModel().getDataEntity();
		dy.getPkValue();
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 当单据执行新增、复制、编辑、查看相关操作后调用。View处于界面的最新状态(显示逻辑/权限/过滤已应用，用于处理显示逻辑相关问题)。
		// 判断单据状态
		OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
		// createorg is prefilled only when empty, so an existing value is never overwritten by the
		// parameter.
		Object sscId = this.getModel().getValue("createorg");
		
		if (sscId == null) {
			Object sscid = this.getView().getFormShowParameter().getCustomParam("sscId");
			if (sscid != null) {
				this.getModel().setValue("createorg", sscid);
			}
		}
		// Only EDIT status disables sscid; other states leave it as the form defines.
		if (opStatus.equals(OperationStatus.EDIT)) {
			// 编辑状态不可更改共享中心
			this.getView().setEnable(false, new String[] { "sscid" });
		}
        
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = this.getModel();
		Object source = args.getSource();
		// On save sscid is set from createorg, so both hold the same value when saving; other
		// operations leave sscid as is.
		if (source instanceof Save) {
			Object createOrg = model.getValue("createorg");
			model.setValue("sscid", createOrg);
		}
	}
}
