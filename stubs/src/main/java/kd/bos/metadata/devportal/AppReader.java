/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Store;

public final class AppReader {
    private AppReader() {
    }

    /** The number of an application: its row in bos_devportal_bizapp. */
    public static String getAppNumberById(String appId) {
        DynamicObject app = Store.find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
