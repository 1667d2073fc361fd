/*
 * Always embeds the task_salesindex form in this page's indexap container when new data is
 * created, with no permission or role check and no once-per-page guard.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WidgetPCSaleIndexPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_salesindex");
        parameEdit.getOpenStyle().setTargetKey("indexap");
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
        getView().showForm(parameEdit);
    }

}
