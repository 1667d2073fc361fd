/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {
    boolean isSuccess();

    List<Object> getSuccessPkIds();

    String getMessage();
}
