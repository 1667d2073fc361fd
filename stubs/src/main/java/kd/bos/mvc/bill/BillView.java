/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(String formId, FormShowParameter parameter, BillModel model) {
        super(formId, parameter, model);
    }

    @Override
    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        if (status == kd.bos.bill.BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        } else if (status == kd.bos.bill.BillOperationStatus.EDIT || status == kd.bos.bill.BillOperationStatus.SUBMIT) {
            setStatus(OperationStatus.EDIT);
        } else if (status != null) {
            setStatus(OperationStatus.VIEW);
        }
        stubhost.Effects.record("control", "form", formId, "billStatus", status == null ? null : status.name());
    }

    @Override
    public OperationStatus getBillStatus() {
        return getStatus();
    }
}
