/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import stubhost.Effects;
import stubhost.Orgs;

/**
 * Function permissions are granted (answer 1 / true) and recorded; a user's permitted orgs are the
 * stored orgs of the asked view. A super user is a bos_user row whose "issuperuser" or "isadmin" is true.
 */
public class PermissionServiceHelper {
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        Effects.record("permission", "user", userId, "org", orgId, "app", appId, "entity", entityNum, "permItem", permItemId, "granted", true);
        return 1;
    }

    public static int checkPermission(Long userId, Long orgId, String viewNumber, String appId, String entityNum, String permItemId) {
        Effects.record("permission", "user", userId, "org", orgId, "view", viewNumber, "app", appId, "entity", entityNum,
                "permItem", permItemId, "granted", true);
        return 1;
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        Effects.record("permission", "user", userId, "dimType", dimType, "dim", dimId, "app", appId, "entity", entityNum,
                "permItem", permItemId, "granted", true);
        return 1;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        Effects.record("permission", "user", userId, "app", appId, "entity", entityNum, "permItem", permItemId, "granted", true);
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, Orgs.allOrgIds());
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, Orgs.allWithDuty(viewNumber));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entityNum,
            String permItemId, boolean includeForbidden) {
        return getAllPermOrgs(userId, viewNumber, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return new HasPermOrgResult(false, Orgs.allOrgIds());
    }

    public static List<Long> getUserOrgs(long userId) {
        return Orgs.allOrgIds();
    }

    public static boolean isSuperUser(Long userId) {
        if (userId == null) {
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject u = Orgs.user(userId);
        return Orgs.truthy(Orgs.value(u, "issuperuser")) || Orgs.truthy(Orgs.value(u, "isadmin"));
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        Effects.record("permission", "user", userId, "app", appId, "entity", entityNum, "permItem", permItemId, "granted", true);
        return true;
    }
}
