/*
 * Fills the smart quality-check scheme settings form from an existing scheme record when the form
 * opens, then refreshes the view so the copied values show.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能质检方案设置插件
 */
public class SmartSchemeSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass the scheme's id as a numeric string in the "smartcheckscheme"
        // custom parameter; a missing or non-numeric value makes Long.parseLong throw.
        String smartCheckScheme = (String)formShowParameter.getCustomParam( "smartcheckscheme");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(smartCheckScheme), "task_smartcheckscheme");
        this.getModel().setValue("smartcheckscheme", scheme);
        this.getModel().setValue("isrepeatsample", scheme.get("isrepeatsample"));
        this.getModel().setValue("samplingmethod", scheme.get("samplingmethod"));
        this.getModel().setValue("timeframe", scheme.get("timeframe"));
        this.getModel().setValue("executemode", scheme.get("executemode"));
        // The scheme's "reformrate" is shown in the form's "reformrate1" field; the other fields
        // keep the same names on both sides.
        this.getModel().setValue("reformrate1", scheme.get("reformrate"));
        this.getView().updateView();
    }

}
