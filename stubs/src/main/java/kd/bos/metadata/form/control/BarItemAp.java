/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
