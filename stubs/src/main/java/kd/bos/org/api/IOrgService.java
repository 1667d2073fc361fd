/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.org.api;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class IOrgService {
    public List<Long> getAllOrg(String viewNumber) {
        return OrgUnitServiceHelper.getAllOrg(viewNumber);
    }

    public List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        return OrgUnitServiceHelper.filterOrgDuty(orgIds, viewNumber);
    }
}
