/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
