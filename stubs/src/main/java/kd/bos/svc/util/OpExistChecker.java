/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.svc.util;

import kd.bos.form.IFormView;

/**
 * Whether the view's entity has the operation: with no operations in the entity's metadata
 * (stubhost.Metadata) every operation exists; otherwise the type must be one of them.
 */
public class OpExistChecker {
    public static Boolean check(String entityId, String opType, IFormView view) {
        java.util.List<java.util.Map<String, Object>> ops = stubhost.Metadata.operations(entityId);
        for (java.util.Map<String, Object> op : ops) {
            if (opType != null && (opType.equals(String.valueOf(op.get("type"))) || opType.equals(String.valueOf(op.get("key"))))) {
                return Boolean.TRUE;
            }
        }
        return ops.isEmpty();
    }
}
