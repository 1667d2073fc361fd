/*
 * Shows the import error messages passed in the "errorMsg" custom parameter as newline-separated
 * text in the "content" field, capped at the first five. With five or fewer messages the "btnmore"
 * button is hidden. Clicking it opens the full list form as a modal on the parent page with the
 * same messages, then closes this form.
 */
package kd.ssc.task.formplugin.workbill.importexcel;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 异常文件导入表单插件
 */
public class ImportErrorFormPlugin extends AbstractFormPlugin {

    private static final String BTN_MORE = "btnmore";

    /**
     * Inline message cap: with 7 errors the first 5 are shown and btnmore stays visible; with 3
     * errors all 3 are shown and btnmore is hidden.
     */
    private static final int MAX_SIZE = 5;

    @Override
    public void initialize() {
        addClickListeners(BTN_MORE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 错误信息
        List<String> errorList = (List<String>) parameter.getCustomParam("errorMsg");
        // A null or empty list leaves content blank and btnmore visible.
        if (CollectionUtils.isEmpty(errorList)) return;
        StringBuilder val = new StringBuilder();
        if (errorList.size() > MAX_SIZE) {
            for (int i = 0; i < MAX_SIZE; i++) {
                val.append(errorList.get(i)).append(System.lineSeparator());
            }
        } else {
            this.getView().setVisible(false, BTN_MORE);
            for (int i = 0; i < errorList.size(); i++) {
                val.append(errorList.get(i)).append(System.lineSeparator());
            }
        }
        this.getModel().setValue("content", val.toString());
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if (BTN_MORE.equals(source.getKey())) {
            FormShowParameter param = this.getView().getFormShowParameter();
            IFormView view = this.getView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ssc_wb_import_error_list");
            parameter.setCustomParam("errorMsg", param.getCustomParam("errorMsg"));
            // The list form is shown from the parent view, not from this form, because this form
            // closes right after.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            parentView.showForm(parameter);
            // Sends the parent's queued show request with this request's response before this view
            // is closed.
            view.sendFormAction(parentView);
            view.close();
        }
    }

}
