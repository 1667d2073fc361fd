/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** App infos come from rows of bos_devportal_bizapp (number = app id); an app with no row keeps its number as id. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject r : stubhost.Store.rows("bos_devportal_bizapp")) {
            if (appNumber != null && (appNumber.equals(r.getString("number")) || appNumber.equals(r.getString("id")))) {
                return new AppInfo(r.getString("id"), r.getString("number"));
            }
        }
        return new AppInfo(appNumber, appNumber);
    }
}
