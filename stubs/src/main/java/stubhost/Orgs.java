/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package stubhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The organisation model behind the org, user and permission helpers, read from the store.
 * Orgs are rows of bos_org (id, number, name, parent, and duty flags such as fisscc, fisaccounting).
 * A view (org function, e.g. "12" shared-service centre, "10" accounting) is a duty flag on bos_org
 * and/or rows of bos_org_structure (view {id, number, isdefault}, org, parent) that place an org in
 * that view's tree; getFromOrgs follows that tree downwards, getAllToOrg upwards.
 * Users are rows of bos_user (id, number, name, ...; main org: field "org"/"mainorg" or the first
 * row of entry "entryentity" whose "ispartjob" is not true, its "dpt").
 */
public final class Orgs {
    private static final Map<String, String> DUTY_FIELD = new HashMap<>();

    static {
        DUTY_FIELD.put("01", "fisadministrative");
        DUTY_FIELD.put("02", "fissale");
        DUTY_FIELD.put("03", "fispurchase");
        DUTY_FIELD.put("05", "fisinventory");
        DUTY_FIELD.put("10", "fisaccounting");
        DUTY_FIELD.put("12", "fisscc");
        DUTY_FIELD.put("15", "fisbizorg");
    }

    private Orgs() {
    }

    /** A field of a stored row, or null when the row has no such field. */
    public static Object value(DynamicObject row, String field) {
        if (row == null) {
            return null;
        }
        try {
            return row.get(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Long idOf(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return idOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public static List<DynamicObject> orgs() {
        List<DynamicObject> rows = safeRows("bos_org");
        return rows;
    }

    public static List<DynamicObject> safeRows(String entity) {
        try {
            List<DynamicObject> rows = Store.rows(entity);
            return rows == null ? new ArrayList<DynamicObject>() : new ArrayList<>(rows);
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    public static DynamicObject org(Long id) {
        if (id == null) {
            return null;
        }
        for (DynamicObject o : orgs()) {
            if (id.equals(idOf(o.getPkValue()))) {
                return o;
            }
        }
        return null;
    }

    public static List<Long> allOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : orgs()) {
            ids.add(idOf(o.getPkValue()));
        }
        return ids;
    }

    private static boolean isView(Object view, String viewNumber) {
        if (viewNumber == null) {
            return true;
        }
        if (view instanceof DynamicObject) {
            DynamicObject v = (DynamicObject) view;
            return viewNumber.equals(String.valueOf(value(v, "number"))) || viewNumber.equals(String.valueOf(idOf(v)));
        }
        return view != null && viewNumber.equals(String.valueOf(view));
    }

    private static List<DynamicObject> structure(String viewNumber) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : safeRows("bos_org_structure")) {
            if (isView(value(r, "view"), viewNumber)) {
                out.add(r);
            }
        }
        return out;
    }

    public static boolean hasDuty(Long orgId, String viewNumber) {
        DynamicObject o = org(orgId);
        String field = DUTY_FIELD.get(viewNumber);
        if (o != null && field != null && truthy(value(o, field))) {
            return true;
        }
        for (DynamicObject r : structure(viewNumber)) {
            if (orgId != null && orgId.equals(idOf(value(r, "org")))) {
                return true;
            }
        }
        return false;
    }

    public static List<Long> withDuty(Collection<Long> orgIds, String viewNumber) {
        List<Long> out = new ArrayList<>();
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (id != null && hasDuty(id, viewNumber) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    public static List<Long> allWithDuty(String viewNumber) {
        return withDuty(allOrgIds(), viewNumber);
    }

    /** Parent of an org within a view's tree (bos_org_structure), else its bos_org parent. */
    public static Long parent(Long orgId, String viewNumber) {
        for (DynamicObject r : structure(viewNumber)) {
            if (orgId.equals(idOf(value(r, "org")))) {
                return idOf(value(r, "parent"));
            }
        }
        return idOf(value(org(orgId), "parent"));
    }

    public static List<Long> children(Long orgId, String viewNumber) {
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject r : structure(viewNumber)) {
            if (orgId.equals(idOf(value(r, "parent")))) {
                out.add(idOf(value(r, "org")));
            }
        }
        for (DynamicObject o : orgs()) {
            if (orgId.equals(idOf(value(o, "parent")))) {
                out.add(idOf(o.getPkValue()));
            }
        }
        out.remove(null);
        return new ArrayList<>(out);
    }

    public static List<Long> descendants(Long orgId, String viewNumber, boolean includeSelf) {
        Set<Long> seen = new LinkedHashSet<>();
        if (includeSelf) {
            seen.add(orgId);
        }
        List<Long> todo = new ArrayList<>(children(orgId, viewNumber));
        while (!todo.isEmpty()) {
            Long id = todo.remove(0);
            if (id != null && !id.equals(orgId) && seen.add(id)) {
                todo.addAll(children(id, viewNumber));
            }
        }
        return new ArrayList<>(seen);
    }

    public static List<Long> ancestors(Long orgId, String viewNumber, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf) {
            out.add(orgId);
        }
        Long p = parent(orgId, viewNumber);
        while (p != null && p != 0L && !out.contains(p) && !p.equals(orgId)) {
            out.add(p);
            p = parent(p, viewNumber);
        }
        return out;
    }

    public static Map<String, Object> info(DynamicObject org) {
        if (org == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", idOf(org.getPkValue()));
        m.put("number", value(org, "number"));
        m.put("name", value(org, "name") == null ? null : String.valueOf(value(org, "name")));
        return m;
    }

    public static Long rootOrgId() {
        Long best = null;
        for (DynamicObject o : orgs()) {
            Long id = idOf(o.getPkValue());
            Long p = idOf(value(o, "parent"));
            if ((p == null || p == 0L) && (best == null || id < best)) {
                best = id;
            }
        }
        return best;
    }

    public static DynamicObject user(Long userId) {
        if (userId == null) {
            return null;
        }
        for (DynamicObject u : safeRows("bos_user")) {
            if (userId.equals(idOf(u.getPkValue()))) {
                return u;
            }
        }
        return null;
    }

    public static Long userMainOrg(Long userId) {
        DynamicObject u = user(userId);
        if (u == null) {
            return null;
        }
        for (String f : new String[] {"mainorg", "org"}) {
            Long id = idOf(value(u, f));
            if (id != null && id != 0L) {
                return id;
            }
        }
        Object entries = value(u, "entryentity");
        if (entries instanceof Collection) {
            for (Object e : (Collection<?>) entries) {
                if (e instanceof DynamicObject && !truthy(value((DynamicObject) e, "ispartjob"))) {
                    Long id = idOf(value((DynamicObject) e, "dpt"));
                    if (id != null) {
                        return id;
                    }
                }
            }
        }
        return null;
    }
}
