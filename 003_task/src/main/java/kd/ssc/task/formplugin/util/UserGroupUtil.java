/*
 * Tells whether a user leads user groups of a shared-service organization, and which groups or
 * organizations they lead, based on the teamleader flag of task_usergroup entry rows.
 * getManageGroup is the base check: it loads every group created by the org and scans its members.
 * isGroupLeader and allMyManageGroup both build on it. verifyIdentity tries administrator roles
 * first, then team leadership, and records the identity that matched in the page cache.
 * isRobotGroup reads only the isrobots flag of one group.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;

public class UserGroupUtil {

    /**
     * 获取用户在科财组织下管理的用户组
     * @param sscid
     * @param userId
     * @return
     */
    public static HashSet<Long> getManageGroup(String sscid, String userId){
        // sscid must be a numeric string, or Long.valueOf throws.
        QFilter sscFilter = new QFilter("createorg", "=", Long.valueOf(sscid));
        HashSet<Long>  manageSet = new HashSet<>(16);
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup", "id,entryentity.teamleader,entryentity.userfield", new QFilter[]{sscFilter});
        for(DynamicObject usergroup:userGroups){
            DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
            Long userGroupID = usergroup.getLong("id");
            for ( DynamicObject user : usergroupColl ) {
                // Ids are compared as strings, so userId must be written exactly as the long id
                // prints, e.g. "100" and not "0100".
                String userID = user.getString("userfield.id");
                boolean isLeader = Boolean.valueOf(user.getBoolean("teamleader"));
                // A group is added once even if the user appears in several leader rows, since the
                // result is a set.
                if(isLeader && userId.equals(userID)){
                    manageSet.add(userGroupID);
                }
            }
        }
        return manageSet;
    }

    /**
     * 获取该用户作为组长管理的科财组织
     * @return
     */
    public static HashSet<String> getManageSsc(Long userId){
        HashSet<String> manageSscSet = new HashSet<>(16);

        QFilter filter1 = new QFilter("entryentity.teamleader", "=", "1");
        QFilter filter2 = new QFilter("entryentity.userfield.id", "=", userId);
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup",
                "id,entryentity.teamleader,entryentity.userfield,createorg.id", new QFilter[]{filter1,filter2});
        for(DynamicObject usergroup:userGroups){
            // Collects the org ids of the matching groups; a user leading several groups in one
            // org yields that org once.
            manageSscSet.add(usergroup.getString("createorg.id"));
        }
        return manageSscSet;
    }

    /**
     * 获取该人员是否为科财组织下用户组的组长
     * @return
     */
    public static boolean isGroupLeader(String userId,String sscId){
        HashSet<Long> manageGroup = getManageGroup(sscId, userId);
        // True as soon as the user leads at least one group of the org.
        return !manageGroup.isEmpty();
    }


    /**
     * 验证该用户是否具有管理员或组长身份，并将身份放入页面缓存
     * @param sscId
     * @param userId
     * @param adminRoleId 角色id
     * @param pageCache 页面缓存
     * @return true可操作管理员权限页面
     */
    public static boolean verifyIdentity(String sscId, String userId, String adminRoleId, String businessAdminRole,IPageCache pageCache){
        //共享管理员验证
        boolean adminRole = TeamLeaderApi.isAdminRole(sscId, Long.valueOf(userId), "HXLFBW8ZGNH", "HXLT47Z1L8S");
        if(!adminRole){ //共享业务管理员验证
            // The business-administrator role is checked only if the caller passed that exact role
            // id.
            if("/JFEAD2U2A1R".equals(adminRoleId)) {
                adminRole = TeamLeaderApi.isAdminRole(sscId, Long.valueOf(userId), "/JFEAD2U2A1R");
            }
        }
        // Administrators take precedence: they get sysadmin, and the leader check is skipped.
        if(adminRole){
            pageCache.put("identity","sysadmin");
            return true;
        }
        if(isGroupLeader(userId,sscId)){
            pageCache.put("identity","groupleader");
            return true;
        }
        // When the user is neither admin nor leader, nothing is written to the page cache.
        return false;
    }

    /**
     * 验证所分配的用户组是否都是我管理的用户组，如不是则返回false 是则返回true
     * @param sscList
     * @param userGroupSet
     * @param formView
     * @return
     */
    public static boolean allMyManageGroup(List<String> sscList, Set<Long> userGroupSet, IFormView formView) {
        String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
        // Only the first organization in sscList is checked, and the list must not be empty.
        HashSet<Long> manageGroup =  UserGroupUtil.getManageGroup(sscList.get(0),currUserId);
        for(Long selectGroup : userGroupSet){
            // Stops at the first group the current user does not lead, shows the tip and returns
            // false; an empty group set returns true.
            if(!manageGroup.contains(selectGroup)){
                formView.showTipNotification(ResManager.loadKDString("存在用户组组长变更，无权限为其分配人员，请刷新后重试。", "UserGroupUtil_1", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 用户组是否是机器人组
     * @param userGroupId
     * @return
     */
    public static boolean isRobotGroup(Long userGroupId){
        // Only the isrobots field is loaded, which is all this check reads.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userGroupId,"task_usergroup","isrobots");
        return dynamicObject.getBoolean("isrobots");
    }

}
