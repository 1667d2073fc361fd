/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.svc.util;

import kd.bos.form.IFormView;

/**
 * Whether the view's entity has the operation: with no operation rows stored for the entity
 * (bos_entityoperation) every operation exists; otherwise the type must be one of them.
 */
public class OpExistChecker {
    public static Boolean check(String entityId, String opType, IFormView view) {
        boolean any = false;
        for (kd.bos.dataentity.entity.DynamicObject r : stubhost.Orgs.safeRows("bos_entityoperation")) {
            if (entityId != null && entityId.equals(String.valueOf(stubhost.Orgs.value(r, "entity")))) {
                any = true;
                Object type = stubhost.Orgs.value(r, "type");
                Object key = stubhost.Orgs.value(r, "key");
                if (opType != null && (opType.equals(String.valueOf(type)) || opType.equals(String.valueOf(key)))) {
                    return Boolean.TRUE;
                }
            }
        }
        return !any;
    }
}
