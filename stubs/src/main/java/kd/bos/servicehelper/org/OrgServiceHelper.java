/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

public class OrgServiceHelper {
    public static List<Long> getFromOrgs(String fromView, Long orgId, String toView, Long ignored) {
        return OrgUnitServiceHelper.getFromOrgs(fromView, orgId, toView, false);
    }

    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        return OrgUnitServiceHelper.getCompanyByAdminOrg(orgId);
    }

    /** The nearest org at or above orgId with the view's function (the org itself when none has). */
    public static DynamicObject getBizOrg(long orgId, String viewNumber) {
        for (Long id : Orgs.ancestors(orgId, null, true)) {
            if (Orgs.hasDuty(id, viewNumber)) {
                return Orgs.org(id);
            }
        }
        return Orgs.org(orgId);
    }
}
