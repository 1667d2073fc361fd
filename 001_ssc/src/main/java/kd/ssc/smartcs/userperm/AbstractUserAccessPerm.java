/*
 * Turns a caller-supplied user id into a platform user id through the subclass hook
 * convert2KDCCUserId, then builds a two-key map: share_center, the shared service center ids
 * reached from the user's company, and role, the user's role ids. getPermInfo returns null when
 * conversion gives zero or less. Later lookup failures instead return the fixed fallback from
 * buildFailedResult. Subclasses supply only the conversion, and everything after it is shared.
 */
package kd.ssc.smartcs.userperm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 根据用户基本信息，获取用户权限相关信息
 */
public abstract class AbstractUserAccessPerm {

    private static final Log log = LogFactory.getLog(AbstractUserAccessPerm.class);

    /**
     * 将用户ID转换为苍穹用户ID
     */
    abstract long convert2KDCCUserId(String userId);

    /**
     * 获取用户对应的权限信息
     *
     * @return Map数据结构，无法转换为苍穹用户时返回null
     */
    public Map<String, Object> getPermInfo(String userId) {
        // The hook must return a positive id on success; 0 or any negative value makes this method
        // return null instead of the fallback map.
        long kdccUserId = convert2KDCCUserId(userId);
        if (kdccUserId > 0) {
            return ggetPermInfoByUserId(kdccUserId);
        }
        return null;
    }

    /**
     * 获取用户对应的权限信息
     *
     * @return map数据结构，包括share_center、role
     * <pre>
     * 正常场景下，直接返回Map数据结构；
     * 如果获取失败，&quot;share_center&quot;字段返回数据是空数组，&quot;role&quot;字段是[1MDO9B9H4ED+]
     * </pre>
     */
    private Map<String, Object> ggetPermInfoByUserId(long kdccUserId) {
        // Repeats the caller's check so a nonpositive id gets the fallback map rather than
        // reaching the lookups.
        if (kdccUserId <= 0) {
            log.error("parameter error, userId = " + kdccUserId);
            return buildFailedResult();
        }
        // Lookup chain is user to main admin org to company; any step that yields no usable id
        // stops and returns the fallback.
        long mainOrgId = UserServiceHelper.getUserMainOrgId(kdccUserId);
        if (mainOrgId <= 0) {
            log.error(String.format("getUserMainOrgId() failed. userId=%s, mainOrgId=%s", kdccUserId, mainOrgId));
            return buildFailedResult();
        }
        Map<String, Object> accountOrgInfo = OrgUnitServiceHelper.getCompanyByAdminOrg(mainOrgId);
        Long accountOrgId = (Long) accountOrgInfo.get("id");
        if (accountOrgId == null || accountOrgId == 0) {
            log.error(String.format("getCompanyByAdminOrg() failed. userId=%s, mainOrgId=%s, accountOrgId=%s", kdccUserId, mainOrgId, accountOrgId));
            return buildFailedResult();
        }
        Map<String, Object> returnData = new HashMap<>(2);
        //根据主账号组织获取共享服务中心
        List<Long> sscIds = OrgUnitServiceHelper.getAllToOrg("10", "12", accountOrgId, true);
        // Ids become strings so that both keys hold string collections, matching the role ids.
        List<String> sscIds_ = sscIds.stream().map(String::valueOf).collect(Collectors.toList());
        returnData.put("share_center", sscIds_);

        //用户角色加入
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        Set<String> rolesIds = permService.getRolesByUser(kdccUserId);
        List<Long> bizRolesIds = permService.getBizRolesByUserID(kdccUserId);
        // Business role ids arrive as Long while getRolesByUser gives strings, so they are
        // converted first; otherwise no business role would match in removeAll.
        List<String> bizRolesIds_ = bizRolesIds.stream().map(String::valueOf).collect(Collectors.toList());
        rolesIds.removeAll(bizRolesIds_);//去除业务角色
        // Added after the removal so it is always present, e.g. roles {a, b} with business role
        // {b} end as {a, 1MDO9B9H4ED+}.
        rolesIds.add("1MDO9B9H4ED+");//加入固定角色
        returnData.put("role", rolesIds);
        log.info(String.format("getPermSSCAndRoleByUserId(long userId). userId=%s, mainOrgId=%s, accountOrgId=%s, returnData=%s", kdccUserId, mainOrgId, accountOrgId, returnData.toString()));
        return returnData;
    }

    /**
     * 如果获取失败，&quot;share_center&quot;字段返回数据是空数组，&quot;role&quot;字段是[1MDO9B9H4ED+]
     */
    private Map<String, Object> buildFailedResult() {
        // The role value here is a singleton list, which cannot be modified, unlike the
        // share_center list.
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("share_center", new ArrayList<>(1));
        returnData.put("role", Collections.singletonList("1MDO9B9H4ED+"));
        return returnData;
    }

}
