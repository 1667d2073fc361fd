/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.mservice;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Import permission: the current user needs the permission item on the entity in one of the main orgs. */
public class ImportPermissionService {
    public boolean validatePermission(ImportPermissionParam p) {
        long userId = RequestContext.get().getCurrUserId();
        String entity = p.getRealEntityId() != null ? p.getRealEntityId() : p.getCurrentEntityId();
        List<Long> orgs = p.getMainOrgIds();
        if (orgs == null || orgs.isEmpty()) {
            return PermissionServiceHelper.hasSpecificPerm(userId, p.getBizAppId(), entity, p.getPermissionItemId());
        }
        for (Long org : orgs) {
            if (PermissionServiceHelper.checkPermission(userId, org, p.getBizAppId(), entity, p.getPermissionItemId()) == 1) {
                return true;
            }
        }
        return false;
    }

    public void doFailCheckRight(IFormView view, OperationResult result) {
        if (result != null) {
            result.setSuccess(false);
        }
        if (view != null) {
            view.showErrorNotification("no permission");
        }
    }
}
