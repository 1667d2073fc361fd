/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Arguments of an operation plugin event: the operation key and the data entities it works on. */
public class EndOperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private boolean cancel;
    private String cancelMessage;

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /** Primary keys of the data entities. */
    public List<Object> getSelectedRows() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject d : dataEntities) {
            pks.add(d.getPkValue());
        }
        return pks;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
