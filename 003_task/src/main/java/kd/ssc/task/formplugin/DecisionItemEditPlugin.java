/*
 * Edits decision items with the same guards as the check-point form. Imported rows must have a
 * number and a current-language name that are unique within the file. Existing items opened for
 * edit have number and sscid locked, and saving copies the creating org into sscid.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class DecisionItemEditPlugin extends AbstractBillPlugIn{

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        TaskImportHelper.checkUniqueForFieldInFile(this,"number",row.getString("number"),e);
        // The name is read from multilingual JSON for the request's language, so only that
        // language's text is compared for duplicates.
        TaskImportHelper.checkUniqueForFieldInFile(this,"name",row.getJSONObject("name").getString(RequestContext.get().getLang().toString()),e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only defers to the base class; no defaults are set here.
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // New items remain editable; only existing ones opened for edit are locked.
        if (opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.FALSE,"number","sscid");
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model =  this.getModel();
        // Every save overwrites sscid with createorg, so sscid always follows the creating org.
        if (source instanceof Save) {
            // 保存动作中给共享中心赋值
            Object createOrg = model.getValue("createorg");
            model.setValue("sscid", createOrg);
        }
    }
}
