/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IOperationTask {
    void execute(OperationContext context, DynamicObject[] dataEntities, OperationResult operationResult);
}
