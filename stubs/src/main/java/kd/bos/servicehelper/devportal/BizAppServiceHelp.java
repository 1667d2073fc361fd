/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

/** The application a form belongs to: the "bizappid" of its bos_formmeta row (number = form). */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        for (DynamicObject r : Orgs.safeRows("bos_formmeta")) {
            if (formNumber != null && formNumber.equals(String.valueOf(Orgs.value(r, "number")))) {
                Object app = Orgs.value(r, "bizappid");
                if (app instanceof DynamicObject) {
                    app = ((DynamicObject) app).getPkValue();
                }
                return app == null ? null : String.valueOf(app);
            }
        }
        return null;
    }
}
