/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.IOperationResult;

public class ReturnOperationArgs {
    private final IOperationResult operationResult;

    public ReturnOperationArgs(IOperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public IOperationResult getOperationResult() {
        return operationResult;
    }
}
