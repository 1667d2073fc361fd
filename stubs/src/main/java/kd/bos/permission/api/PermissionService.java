/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

/** A user's roles: rows of perm_userrole (user, role) and perm_userbizrole (user, bizrole). */
public class PermissionService {
    public Set<String> getRolesByUser(long userId) {
        Set<String> out = new LinkedHashSet<>();
        for (DynamicObject r : Orgs.safeRows("perm_userrole")) {
            if (Long.valueOf(userId).equals(Orgs.idOf(Orgs.value(r, "user")))) {
                Object role = Orgs.value(r, "role");
                out.add(role instanceof DynamicObject ? String.valueOf(((DynamicObject) role).getPkValue()) : String.valueOf(role));
            }
        }
        return out;
    }

    public List<Long> getBizRolesByUserID(long userId) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject r : Orgs.safeRows("perm_userbizrole")) {
            if (Long.valueOf(userId).equals(Orgs.idOf(Orgs.value(r, "user")))) {
                Long id = Orgs.idOf(Orgs.value(r, "bizrole"));
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }
}
