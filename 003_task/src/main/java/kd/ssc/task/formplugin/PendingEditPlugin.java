/*
 * Checks each imported row for a number or name already used earlier in the same import file,
 * through TaskImportHelper. The name is taken in the current request language. Opening a record in
 * edit status locks its number field.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class PendingEditPlugin extends AbstractBillPlugIn {
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		JSONObject row = (JSONObject) e.getSourceData();
		TaskImportHelper.checkUniqueForFieldInFile(this, "number", (String) row.getString("number"), e);
		// The name arrives as a JSON object keyed by language code, and the value for the
		// request's language is checked.
		TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
		// Only edit status locks number; other statuses leave it as bound.
		if (opStatus.equals(OperationStatus.EDIT)) {
			this.getView().setEnable(false, "number");
		}
	}
}
