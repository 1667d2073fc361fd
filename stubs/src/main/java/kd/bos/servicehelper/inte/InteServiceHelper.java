/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Orgs;

/** A user's formats: the bos_user row's "dateformat", else the host's default "yyyy-MM-dd". */
public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        DynamicObject u = Orgs.user(userId);
        Object f = Orgs.value(u, "dateformat");
        return f == null || String.valueOf(f).isEmpty() ? "yyyy-MM-dd" : String.valueOf(f);
    }
}
