/*
 * Pairs a permission id with its display description, and checks whether the current user holds
 * that permission on the som_smartcs_staff entity, in the app looked up by the key som, within a
 * given shared service center.
 */
package kd.ssc.task.dto.smartcs;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @说明 分组权限
 **/
public class GroupPermission {

    // 权限ID
    private String permissionId;
    // 中文描述
    private String description;

    public GroupPermission(String permissionId, String description) {
        this.permissionId = permissionId;
        this.description = description;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 校验权限
     * @param sscId 共享中心id
     * @return 错误信息
     */
    public String checkPermission(long sscId) {
        String appId = AppMetadataCache.getAppInfo("som").getId();
        long currUserId = RequestContext.get().getCurrUserId();
        int valid =
            PermissionServiceHelper.checkPermission(currUserId, sscId, appId, "som_smartcs_staff", this.permissionId);
        // A result of 0 means denied, and the localized message names the permission by its
        // description. Null signals that the check passed, so callers treat any non-null return as
        // an error.
        if (valid == 0) {
            return String
                .format(ResManager.loadKDString("无“人员管理”的“%s”权限，请联系管理员。", "GroupPermission_0", "ssc-task-formplugin"),
                    this.description);
        }
        return null;
    }
}
