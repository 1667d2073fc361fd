/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.report;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;

/** The view of a report form: a form view carrying the report's query parameter. */
public class ReportView extends FormView implements IReportView {
    public ReportView(String formId, FormShowParameter parameter, AbstractFormDataModel model) {
        super(formId, parameter, model);
    }
}
