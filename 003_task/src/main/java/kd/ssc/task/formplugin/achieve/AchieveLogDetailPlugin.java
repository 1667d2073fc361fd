/*
 * Copies the sscid, type, count and logdetail custom parameters into the sscid, type, recount and
 * logdetail fields when the log detail form is created. AchieveExceptionListPlugin passes these
 * when it opens ssc_achievelogdetail; with no custom parameters, the fields stay as created.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 运行日志
 * 
 */
public class AchieveLogDetailPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter()
                .getCustomParams();
        if (customParams != null) {
            model.setValue("sscid", customParams.get("sscid"));
            model.setValue("type", customParams.get("type"));
            model.setValue("recount", customParams.get("count"));
            model.setValue("logdetail", customParams.get("logdetail"));
        }

    }

}
