/*
 * Fills a new detail form from its show parameters: custom params txttip and msgcontent are copied
 * as strings into the fields txttip and textareafield.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskShowDetailPlugin extends AbstractFormPlugin {

    /**
     * load data event
     *
     * @param e e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formParam = getView().getFormShowParameter();
        // toString is reached only when the param is present, so a missing param sets the field to
        // null instead of throwing.
        String txtTip = formParam.getCustomParam("txttip") == null ? null : formParam.getCustomParam("txttip").toString();
        String msgcontent = formParam.getCustomParam("msgcontent") == null ? null : formParam.getCustomParam("msgcontent").toString();
        IDataModel model = getModel();
        model.setValue("txttip", txtTip);
        model.setValue("textareafield", msgcontent);
    }

}
