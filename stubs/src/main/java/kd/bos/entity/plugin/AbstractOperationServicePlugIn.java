/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/**
 * A server-side plugin of an operation. The operation calls, in order: onAddValidators,
 * beforeExecuteOperationTransaction, endOperationTransaction (inside the transaction),
 * afterExecuteOperationTransaction, onReturnOperation. Each does nothing unless overridden.
 */
public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    private String operationKey;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
