/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import stubhost.Effects;
import stubhost.Orgs;

/**
 * Function and org permissions from the store. Grants are rows of the stand-in entity
 * "stubhost_perm": user (or role, a role of perm_userrole), org, app, entity, permitem; an empty
 * field grants every value of it. A super user (bos_user row with "issuperuser" or "isadmin" true)
 * holds every permission. A store without any stubhost_perm row is an unconfigured host: every
 * permission is granted and a user's orgs are all stored orgs (of the asked view). Each function
 * check is recorded as a "permission" effect.
 */
public class PermissionServiceHelper {
    private static final String GRANTS = "stubhost_perm";

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        boolean ok = granted(userId, orgId, appId, entityNum, permItemId);
        Effects.record("permission", "user", userId, "org", orgId, "app", appId, "entity", entityNum, "permItem", permItemId, "granted", ok);
        return ok ? 1 : 0;
    }

    public static int checkPermission(Long userId, Long orgId, String viewNumber, String appId, String entityNum, String permItemId) {
        boolean ok = granted(userId, orgId, appId, entityNum, permItemId);
        Effects.record("permission", "user", userId, "org", orgId, "view", viewNumber, "app", appId, "entity", entityNum,
                "permItem", permItemId, "granted", ok);
        return ok ? 1 : 0;
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        boolean ok = granted(userId, dimId, appId, entityNum, permItemId);
        Effects.record("permission", "user", userId, "dimType", dimType, "dim", dimId, "app", appId, "entity", entityNum,
                "permItem", permItemId, "granted", ok);
        return ok ? 1 : 0;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        boolean ok = granted(userId, null, appId, entityNum, permItemId);
        Effects.record("permission", "user", userId, "app", appId, "entity", entityNum, "permItem", permItemId, "granted", ok);
        return ok;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        boolean ok = granted(userId, null, appId, entityNum, permItemId);
        Effects.record("permission", "user", userId, "app", appId, "entity", entityNum, "permItem", permItemId, "granted", ok);
        return ok;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, permOrgs(userId, Orgs.allOrgIds(), appId, entityNum, permItemId));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, permOrgs(userId, Orgs.allWithDuty(viewNumber), appId, entityNum, permItemId));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entityNum,
            String permItemId, boolean includeForbidden) {
        return getAllPermOrgs(userId, viewNumber, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return new HasPermOrgResult(false, permOrgs(userId, Orgs.allOrgIds(), null, null, null));
    }

    public static List<Long> getUserOrgs(long userId) {
        return permOrgs(userId, Orgs.allOrgIds(), null, null, null);
    }

    public static boolean isSuperUser(Long userId) {
        if (userId == null) {
            return false;
        }
        DynamicObject u = Orgs.user(userId);
        return Orgs.truthy(Orgs.value(u, "issuperuser")) || Orgs.truthy(Orgs.value(u, "isadmin"));
    }

    /** Whether a grant row covers this user, org, app, entity and permission item (null: not asked). */
    private static boolean granted(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> grants = Orgs.safeRows(GRANTS);
        if (grants.isEmpty() || isSuperUser(userId)) {
            return true;
        }
        for (DynamicObject g : grants) {
            if (covers(g, userId, appId, entityNum, permItemId) && (orgId == null || orgOf(g) == null || orgId.equals(orgOf(g)))) {
                return true;
            }
        }
        return false;
    }

    /** The orgs among these that a grant row gives this user for the app, entity and item. */
    private static List<Long> permOrgs(Long userId, List<Long> orgs, String appId, String entityNum, String permItemId) {
        List<DynamicObject> grants = Orgs.safeRows(GRANTS);
        if (grants.isEmpty() || isSuperUser(userId)) {
            return orgs;
        }
        List<Long> out = new ArrayList<>();
        for (DynamicObject g : grants) {
            if (!covers(g, userId, appId, entityNum, permItemId)) {
                continue;
            }
            Long org = orgOf(g);
            if (org == null) {
                return orgs;
            }
            if (orgs.contains(org) && !out.contains(org)) {
                out.add(org);
            }
        }
        return out;
    }

    private static boolean covers(DynamicObject g, Long userId, String appId, String entityNum, String permItemId) {
        Long user = Orgs.idOf(Orgs.value(g, "user"));
        Object role = Orgs.value(g, "role");
        if (user != null && user != 0L) {
            if (!user.equals(userId)) {
                return false;
            }
        } else if (role != null && !"".equals(role)) {
            if (userId == null) {
                return false;
            }
            Set<String> roles = new PermissionService().getRolesByUser(userId);
            String r = role instanceof DynamicObject ? String.valueOf(((DynamicObject) role).getPkValue()) : String.valueOf(role);
            if (!roles.contains(r)) {
                return false;
            }
        }
        return fits(Orgs.value(g, "app"), appId) && fits(Orgs.value(g, "entity"), entityNum)
                && fits(Orgs.value(g, "permitem"), permItemId);
    }

    /** An empty grant field allows any value; an asked null is not restricted. */
    private static boolean fits(Object granted, String asked) {
        return granted == null || "".equals(granted) || asked == null || String.valueOf(granted).equals(asked);
    }

    private static Long orgOf(DynamicObject g) {
        Long org = Orgs.idOf(Orgs.value(g, "org"));
        return org == null || org == 0L ? null : org;
    }
}
