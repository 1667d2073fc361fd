/*
 * Bill plugin for the image rescan template. It rejects import rows whose number or
 * current-language name repeats within the import file, and it makes the number field read-only
 * when the form opens in edit mode.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * 影像复核维护模板编辑插件
 */
public class ImageRescanEditPlugin extends AbstractBillPlugIn{
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		//控制导入数据不允许重复
		JSONObject obj = (JSONObject) e.getSourceData();
		TaskImportHelper.checkUniqueForFieldInFile(this,"number", obj.getString("number"), e);
		// The name is a multilingual JSON object; only the text stored under the current request
		// language's code is compared.
		TaskImportHelper.checkUniqueForFieldInFile(this,"name", obj.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取单据状态的值
		OperationStatus opStatus = formShowParameter.getStatus();
		if (opStatus.equals(OperationStatus.EDIT)) {
			//单据编号不能编辑
			this.getView().setEnable(Boolean.FALSE, new String[] {"number"});
		}
	}
}
