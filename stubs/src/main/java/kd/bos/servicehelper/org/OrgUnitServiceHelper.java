/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.org.model.OrgTreeParam;
import stubhost.Orgs;

/** Org functions and org trees answered from bos_org / bos_org_structure rows (see stubhost.Orgs). */
public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String viewNumber) {
        return orgId != null && Orgs.hasDuty(orgId, viewNumber);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        return Orgs.withDuty(orgIds, viewNumber);
    }

    public static List<Long> getAllOrg(String viewNumber) {
        return Orgs.allWithDuty(viewNumber);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        String view = viewId == null ? null : String.valueOf(viewId);
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (id != null) {
                    out.addAll(Orgs.descendants(id, view, includeSelf));
                }
            }
        }
        return new ArrayList<>(out);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewNumber == null ? null : Long.valueOf(viewNumber), orgIds, includeSelf);
    }

    /** Orgs of fromView placed under orgId in fromView's tree that have the toView function. */
    public static List<Long> getFromOrgs(String fromView, Long orgId, String toView) {
        return getFromOrgs(fromView, orgId, toView, false);
    }

    public static List<Long> getFromOrgs(String fromView, Long orgId, String toView, boolean includeSelf) {
        if (orgId == null) {
            return new ArrayList<>();
        }
        return Orgs.withDuty(Orgs.descendants(orgId, fromView, includeSelf), toView);
    }

    /** Orgs of toView that orgId (of fromView) sits under in toView's tree. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        if (orgId == null) {
            return new ArrayList<>();
        }
        return Orgs.withDuty(Orgs.ancestors(orgId, toView, includeSelf), toView);
    }

    /** The nearest org at or above orgId with the accounting function, as id/number/name. */
    public static Map<String, Object> getCompanyByAdminOrg(Long orgId) {
        if (orgId == null) {
            return null;
        }
        for (Long id : Orgs.ancestors(orgId, null, true)) {
            if (Orgs.hasDuty(id, "10")) {
                return Orgs.info(Orgs.org(id));
            }
        }
        return null;
    }

    public static long getRootOrgId() {
        Long root = Orgs.rootOrgId();
        return root == null ? 0L : root;
    }

    /** The root of the tree of the view the parameter names. */
    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        String view = param == null ? null : param.getOrgViewNumber();
        for (Long id : Orgs.allWithDuty(view)) {
            Long parent = Orgs.parent(id, view);
            if (parent == null || parent == 0L || !Orgs.hasDuty(parent, view)) {
                return Orgs.info(Orgs.org(id));
            }
        }
        Long root = Orgs.rootOrgId();
        return root == null ? null : Orgs.info(Orgs.org(root));
    }
}
