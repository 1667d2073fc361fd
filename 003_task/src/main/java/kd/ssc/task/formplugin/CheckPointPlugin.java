/*
 * Guards the check-point standard form. During import, it rejects rows whose number or
 * current-language name repeats within the file. In edit mode, it locks the number and shared
 * center. On save, it fills the shared center from the creating org.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * <p>
 * 稽核要点标准插件
 * </p>
 * 
 */
public class CheckPointPlugin extends AbstractListPlugin implements ClickListener {
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        TaskImportHelper.checkUniqueForFieldInFile(this,"number",row.getString("number"),e);
        // The name is multilingual JSON, so only the value for the current request's language code
        // is checked for duplicates.
        TaskImportHelper.checkUniqueForFieldInFile(this,"name",row.getJSONObject("name").getString(RequestContext.get().getLang().toString()),e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // New records stay editable; only existing records opened for edit have these fields
        // locked.
        if (opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.FALSE,"number","ssccenter");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        Object source = args.getSource();
        // Copying createorg on every save keeps ssccenter equal to the creating org, which matches
        // ssccenter being locked in edit mode.
        if (source instanceof Save) {
            // 保存动作中给共享中心赋值
            Object createOrg = model.getValue("createorg");
            model.setValue("ssccenter", createOrg);
        }
    }
}
