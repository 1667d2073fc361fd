/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** Sent before a list opens a bill: the plugin may change the bill's show parameter. */
public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
