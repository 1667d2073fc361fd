/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import stubhost.Orgs;

/**
 * Application parameters, one stored row per parameter in the entity "bos_appparameter"
 * (fields: appid, orgid, key, value). A row without orgid applies to every org.
 */
public class SystemParamServiceHelper {
    public static final String ENTITY = "bos_appparameter";

    private static Map<String, Object> params(String appId, Long orgId) {
        Map<String, Object> out = new LinkedHashMap<>();
        // shared rows first, then the org's own rows override them
        for (int pass = 0; pass < 2; pass++) {
            for (DynamicObject r : Orgs.safeRows(ENTITY)) {
                Object app = Orgs.value(r, "appid");
                if (app != null && appId != null && !appId.equals(String.valueOf(app))) {
                    continue;
                }
                Long org = Orgs.idOf(Orgs.value(r, "orgid"));
                boolean shared = org == null || org == 0L;
                if ((pass == 0 && shared) || (pass == 1 && !shared && org.equals(orgId))) {
                    out.put(String.valueOf(Orgs.value(r, "key")), Orgs.value(r, "value"));
                }
            }
        }
        return out;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return params(param.getAppId(), param.getOrgId()).get(key);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return params(param.getAppId(), param.getOrgId());
    }

    /** Parameters per org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (orgIds != null) {
            for (Long org : orgIds) {
                out.put(String.valueOf(org), params(param.getAppId(), org));
            }
        }
        return out;
    }
}
