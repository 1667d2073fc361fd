/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConBarItemAp extends ControlAp<Object> {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
