/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.sysint.api;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

/** Data types of outside systems: rows of bas_datatype (number, externalsys). */
public class DataMappingService {
    public static DynamicObject getDataType(Long externalSysId, String dataTypeNumber) {
        for (DynamicObject r : Orgs.safeRows("bas_datatype")) {
            if (dataTypeNumber == null || !dataTypeNumber.equals(String.valueOf(Orgs.value(r, "number")))) {
                continue;
            }
            Long sys = Orgs.idOf(Orgs.value(r, "externalsys"));
            if (sys == null || externalSysId == null || sys.equals(externalSysId)) {
                return r;
            }
        }
        return null;
    }
}
