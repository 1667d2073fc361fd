/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.sysint.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.sysint.api.DataMappingService;
import stubhost.Orgs;

/**
 * Id mappings with outside systems: rows of bas_datamapping (datatype, dataid, number, name,
 * extdataid, extnumber, extname), the data type found by DataMappingService.
 */
public class SysIntegrationServiceHelper {
    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static DynamicObject mapping(Long sysId, String entity, String field, String value, String nameField, String name) {
        DynamicObject type = DataMappingService.getDataType(sysId, entity);
        if (type == null) {
            return null;
        }
        DynamicObject first = null;
        for (DynamicObject r : Orgs.safeRows("bas_datamapping")) {
            if (same(Orgs.idOf(Orgs.value(r, "datatype")), Orgs.idOf(type.getPkValue())) && same(Orgs.value(r, field), value)) {
                if (name != null && same(Orgs.value(r, nameField), name)) {
                    return r;
                }
                if (first == null) {
                    first = r;
                }
            }
        }
        return first;
    }

    private static String text(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /** The inside id, number and name mapped to an outside id; null when unmapped. */
    public static Map<String, String> getInternalData(Long sysId, String entity, String externalId, String externalNumber, String externalName) {
        DynamicObject m = mapping(sysId, entity, "extdataid", externalId, "extname", externalName);
        if (m == null) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("id", text(Orgs.value(m, "dataid")));
        out.put("number", text(Orgs.value(m, "number")));
        out.put("name", text(Orgs.value(m, "name")));
        return out;
    }

    /** The outside id, number and name mapped to an inside id; null when unmapped. */
    public static Map<String, String> getExternalData(Long sysId, String entity, String internalId, String number, String name) {
        DynamicObject m = mapping(sysId, entity, "dataid", internalId, "name", name);
        if (m == null) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("id", text(Orgs.value(m, "extdataid")));
        out.put("number", text(Orgs.value(m, "extnumber")));
        out.put("name", text(Orgs.value(m, "extname")));
        return out;
    }
}
