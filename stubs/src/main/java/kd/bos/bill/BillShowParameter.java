/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private BillOperationStatus billStatus;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        } else if (billStatus == BillOperationStatus.EDIT || billStatus == BillOperationStatus.SUBMIT) {
            setStatus(OperationStatus.EDIT);
        } else if (billStatus != null) {
            setStatus(OperationStatus.VIEW);
        }
    }

    public void setStatusValue(int value) {
        for (OperationStatus s : OperationStatus.values()) {
            if (s.getValue() == value) {
                setStatus(s);
            }
        }
    }
}
