/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

/** Users are rows of bos_user (see stubhost.Orgs for the main org). */
public class UserServiceHelper {
    private static final String[] DEFAULT_FIELDS = {"id", "number", "name", "gender", "usertype", "phone", "email", "picturefield"};

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Map<String, Object>> get(List<Long> userIds) {
        return get(userIds, DEFAULT_FIELDS, null);
    }

    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Map<String, Object> options) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (userIds == null) {
            return out;
        }
        String[] f = fields == null || fields.length == 0 ? DEFAULT_FIELDS : fields;
        for (Object idObj : userIds) {
            DynamicObject u = Orgs.user(Orgs.idOf(idObj));
            if (u == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (String field : f) {
                Object v = "id".equals(field) ? Orgs.idOf(u.getPkValue()) : Orgs.value(u, field);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                m.put(field, v == null ? null : (v instanceof Number || v instanceof Boolean ? v : String.valueOf(v)));
            }
            out.add(m);
        }
        return out;
    }

    public static long getUserMainOrgId(long userId) {
        Long org = Orgs.userMainOrg(userId);
        return org == null ? 0L : org;
    }

    public static List<Long> getUserMainOrgIds(List<Long> userIds) {
        List<Long> out = new ArrayList<>();
        if (userIds != null) {
            for (Object id : userIds) {
                Long org = Orgs.userMainOrg(Orgs.idOf(id));
                if (org != null) {
                    out.add(org);
                }
            }
        }
        return out;
    }

    /** Avatar path per user: the bos_user row's "picturefield" (empty when it has none). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> out = new LinkedHashMap<>();
        if (userIds != null) {
            for (Object idObj : userIds) {
                Long id = Orgs.idOf(idObj);
                Object pic = Orgs.value(Orgs.user(id), "picturefield");
                String path = pic == null ? "" : String.valueOf(pic);
                out.put(id, fullPath && !path.isEmpty() && !path.startsWith("http") ? kd.bos.url.UrlService.getImageFullUrl(path) : path);
            }
        }
        return out;
    }

    static List<String> defaults() {
        return Arrays.asList(DEFAULT_FIELDS);
    }
}
