/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermissionFilterUtil {
    private PermissionFilterUtil() {
    }

    /** The organisations the current user may pick in the main org field: those the permission service gives the user. */
    public static QFilter getMainOrgFilter(BasedataProp mainOrgProp, String entityName) {
        return new QFilter("id", "in", PermissionServiceHelper.getUserOrgs(stubhost.Context.userId()));
    }
}
