/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.devportal;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import stubhost.Effects;
import stubhost.Orgs;
import stubhost.Store;

/** Application metadata: built from rows of bos_devportal_bizapp (id, number, name, version, description). */
public class AppMetaServiceHelper {
    public static final String ENTITY = "bos_devportal_bizapp";

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withExtensions) {
        for (DynamicObject r : Orgs.safeRows(ENTITY)) {
            if (appId != null && appId.equals(String.valueOf(r.getPkValue()))) {
                AppMetadata m = new AppMetadata();
                m.setId(String.valueOf(r.getPkValue()));
                m.setNumber(r.getString("number"));
                m.getAppElement().setId(m.getId());
                m.getAppElement().setNumber(m.getNumber());
                m.getAppElement().setVersion(r.getString("version"));
                m.getAppElement().setDescription(r.getString("description"));
                return m;
            }
        }
        return null;
    }

    /** Saves the application row; answers success and its id. */
    public static Map<String, Object> save(DynamicObject app) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object id = Store.save(app);
        Effects.record("service", "service", "devportal", "method", "saveApp", "id", id);
        result.put("success", Boolean.TRUE);
        result.put("id", id);
        return result;
    }
}
