/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(String formId, FormShowParameter parameter, AbstractFormDataModel model) {
        super(formId, parameter, model);
    }
}
