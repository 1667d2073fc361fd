/*
 * Answers team-leader permission questions for shared-service organizations by combining user-role
 * rows from perm_userrole, the per-organization "usegrouptl" application parameter and super-user
 * status. Role lookups widen each assignment flagged includesuborg to all subordinate
 * organizations. isAdminRole grants access outright when the parameter is off for an organization.
 * getSscenters builds the combo list of shared centers, narrowing read-permitted organizations
 * through siftNopermissionSscIds, which drops those where the parameter is on unless the user
 * holds the required role there or manages that center. showForm opens the error page when a check
 * fails.
 */
package kd.ssc.task.common.teamleader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.formplugin.util.UserGroupUtil;

public class TeamLeaderApi {

    private static final Log log = LogFactory.getLog(TeamLeaderApi.class);

    /**
     *
     * @param pUserId
     * @return key organizationId
     * value roles
     * 查询分配给当前人的角色(包含子组织的, 子组织也分到同样的角色)
     */
    @Deprecated
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {
        Map<Long, Set<String>> orgRoleAssignMap = new HashMap<>();
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_userrole", "role,org,includesuborg",
                new QFilter[]{new QFilter("user", "=", pUserId)});
        if (doc == null || doc.isEmpty()) {
            return orgRoleAssignMap;
        }

        /* '包含子组织'的组织 */
        Set<Long> orgIncludeSubOrg = new HashSet<>();
        for (DynamicObject dObj : doc) {
            long curOrgId = dObj.getLong("org");
            String roleId = dObj.getString("role");
            boolean includeSubOrg = dObj.getBoolean("includesuborg");
            // A role assigned to the same organization by several rows is stored once, because the
            // values are sets.
            orgRoleAssignMap.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
            if (includeSubOrg) {
                orgIncludeSubOrg.add(curOrgId);
            }
        }

        // Expansion runs only after every row has been read, so roleIds holds all roles given
        // directly to the organization, including roles from rows without includesuborg. For
        // example, rows (org 1, role A, includesuborg) and (org 1, role B, no flag) give every
        // subordinate of org 1 the set {A, B}.
        for (Long curOrgId : orgIncludeSubOrg) {
            /* 查下级组织数据 */
            List<Long> curOrgList = new ArrayList<>();
            curOrgList.add(curOrgId);
            Set<String> roleIds = orgRoleAssignMap.get(curOrgId);
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList,
                    false);
            if (allSubordinateOrgs != null && allSubordinateOrgs.size() != 0) {
                for (Long subOrgId : allSubordinateOrgs) {
                    // addAll merges into any roles the subordinate already has, rather than
                    // replacing them.
                    orgRoleAssignMap.computeIfAbsent(subOrgId, k -> new HashSet<>()).addAll(roleIds);
                }
            }
        }
        return orgRoleAssignMap;
    }

    /**
     *
     * @param userId
     * @param roleId
     * @return
     */
    public static Set<Long> getOrgByUserAndRole(Long userId, String... roleId) {
        // The roleId varargs become an "in" filter, so a row matches if it carries any one of the
        // given roles.
        DynamicObjectCollection collection = QueryServiceHelper.query("perm_userrole", "role,org,includesuborg",
                new QFilter("user", "=", userId).and(new QFilter("role", "in", roleId)).toArray());

        if (collection == null || collection.isEmpty()) {
            return new HashSet<>();
        }

        Set<Long> resultSet = new HashSet<>(collection.size());
        List<Long> orgIncludeSubOrg = new ArrayList<>();
        for (DynamicObject obj : collection) {
            Long orgId = obj.getLong("org");
            resultSet.add(orgId);
            if (obj.getBoolean("includesuborg")) {
                orgIncludeSubOrg.add(orgId);
            }
        }
        // A single call expands every includesuborg organization at once, and its result is merged
        // with the directly assigned organizations.
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgIncludeSubOrg,
                false);
        resultSet.addAll(allSubordinateOrgs);
        return resultSet;
    }

    /**
     * 单个组织 判断是否有角色权限
     * @param sscId
     * @param userId
     * @param roleId
     * @return true, 有权限
     */
    public static boolean isAdminRole(String sscId, Long userId, String... roleId) {
        if (sscId == null || roleId.length == 0) {
            return false;
        }
        // Access is granted without a role lookup when the team-leader parameter is off for the
        // organization (unset counts as off) or the user is a super user.
        if (!isOpenTeamleader(sscId) || PermissionServiceHelper.isSuperUser(userId)) {
            return true;
        }
        Set<Long> orgs = getOrgByUserAndRole(userId, roleId);
        // sscId is parsed as a long, so it must be a numeric string.
        return orgs.contains(Long.valueOf(sscId));
    }

    /**
     * 多个bos组织 判断是否有角色权限
     * @param sscIds
     * @param userId
     * @param roleId
     * @return true, 一旦有一个组织有权限, 此方法返回true
     */
    public static boolean isAdminRole(Collection<Long> sscIds, Long userId, String... roleId) {
        if (sscIds == null || sscIds.isEmpty() || roleId.length == 0) {
            return false;
        }
        // The role lookup runs once, before the loop, and is shared by every organization checked.
        Set<Long> orgs = getOrgByUserAndRole(userId, roleId);
        for (Long sscId : sscIds) {
            // The first organization whose parameter is off ends the loop with true, as does a
            // super user, so several organizations pass if any one of them passes.
            if (!isOpenTeamleader(String.valueOf(sscId)) || PermissionServiceHelper.isSuperUser(userId)) {
                return true;
            }
            if (orgs.contains(sscId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当鉴权异常时, 显示错误提示页
     * @param view
     */
    public static void showForm(IFormView view, Map<String, String> paramMap) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "task_errorpage");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submitintab_");
        // Only the first key is used. Its value is the default caption text and the key is the
        // resource id. With several entries, the map's iteration order decides which one is used.
        if (paramMap.size() > 0) {
            String key = new ArrayList<>(paramMap.keySet()).get(0);
            showParameter.setCaption(ResManager.loadKDString(String.valueOf(paramMap.get(key)), key, "ssc-task-formplugin"));
        }
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * 当前用户是否是某组织的用户组的组长
     *
     * @param orgId
     * @param userId
     * @return
     */
    public static boolean isTeamleader(String orgId, Long userId) {
        // orgId must parse as a long, or Long.valueOf throws NumberFormatException.
        QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(orgId));
        qFilter.and("entryentity.userfield", "=", userId);
        qFilter.and("entryentity.teamleader", "=", true);
        DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup", "id,name", new QFilter[]{qFilter});
        // The user counts as a leader when at least one user group of the organization has an
        // entry row with this user and the teamleader flag set.
        if (groups == null || groups.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 获取当前用户有权限的共享中心
     * @param userid
     * @param formId
     * @return
     */
    public static List<ComboItem> getSscenters(Long userid, String formId) {
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "12", "ssc", formId,
                "47150e89000000ac");
        QFilter qFilter;
        // Users with all-organization permission and super users see every organization with
        // fisscc set to '1'. Others see only their permitted organizations, after
        // siftNopermissionSscIds filters them.
        if (hasPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userid)) {
            qFilter = new QFilter("fisscc", "=", '1');
        } else {
            qFilter = new QFilter("id", "in", siftNopermissionSscIds(userid, hasPermOrgs.getHasPermOrgs()));
        }

        String algoKey = TeamLeaderApi.class + "_getSscenters()_0";//唯一值
        List<ComboItem> list = new ArrayList<ComboItem>(10);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name", new QFilter[]{qFilter},
                null)) {
            for (final Row row : dataSet) {
                ComboItem citem = new ComboItem();
                // Row indexes follow the "id,name" select order: the name is the caption and the
                // id string is the value.
                citem.setCaption(new LocaleString(row.getString(1)));
                citem.setValue(row.getString(0));
                list.add(citem);
            }
        }
        return list;
    }

    /**
     * siftNopermissionSscIds
     * 基于userid 和 sscIds(可以看到哪些sscIds, 读权限),要过滤出来, 有权限操作的共享组织
     * @param userId 当前登录人
     * @param sscIds 当前登录人有过读权限的组织们
     * @return
     */
    private static List<Long> siftNopermissionSscIds(Long userId, List<Long> sscIds) {
        /*查开启共享的组织数据*/
        List<Long> sscIds_ = new ArrayList<>(sscIds.size());
        // sscIds must not be null, since its size is read above.
        QFilter idFilter = new QFilter("id", "in", sscIds);
        String algoKey = TeamLeaderApi.class + "siftNopermissionSscIds()_0";//唯一值
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name,fisscc",
                new QFilter[]{idFilter}, null)) {
            for (final Row row : orgDataSet) {
                // Column 2 is fisscc, so only organizations with shared service enabled are kept.
                if (row.getBoolean(2)) {
                    sscIds_.add(row.getLong(0));/*过滤出来启用共享的组织*/
                }
            }
        }

        Map<String, Boolean> paramBatch = getParamBatch("usegrouptl", sscIds_);
        // Only organizations whose parameter is true become keys. Entries that are false or
        // missing from the batch map are never restricted.
        Set<String> paramBatchKeys = paramBatch.entrySet().stream().filter(e -> e.getValue())
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue())).keySet();

        // When no organization has the parameter on, every shared organization is returned
        // unfiltered.
        if (paramBatchKeys.size() == 0) {
            return sscIds_;
        }

        /*拥有该角色的组织, 则 剔除*/
        Set<Long> orgs = getOrgByUserAndRole(userId, "HXLFBW8ZGNH");
        if (!orgs.isEmpty()) {
            // Keys are organization ids as strings, so they are parsed for the lookup. An
            // organization is spared when the user holds the role there, including through
            // includesuborg.
            paramBatchKeys.removeIf(next -> orgs.contains(Long.valueOf(next)));
        }

        if (paramBatchKeys.size() == 0) {
            return sscIds_;
        }

        /*用户管理的共享中心, 也剔除*/
        HashSet<String> manageSsc = UserGroupUtil.getManageSsc(userId);
        // Managed center ids are compared as strings against the remaining keys.
        if (manageSsc != null && manageSsc.size() > 0) {
            for (Iterator<String> iterator = paramBatchKeys.iterator(); iterator.hasNext(); ) {
                if (manageSsc.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }

        if (paramBatchKeys.size() == 0) {
            return sscIds_;
        }
        /*剔除剩下的无权限组织*/
        for (Iterator<Long> iterator = sscIds_.iterator(); iterator.hasNext(); ) {
            if (paramBatchKeys.contains(iterator.next() + "")) {
                iterator.remove();
            }
        }
        return sscIds_;
    }


    public static boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {
        // orgId scopes the lookup to one organization. defVal is used when the cached value is
        // null. Otherwise the value is cast to Boolean.
        AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        boolean result = defVal;
        if (null != params) {
            result = (Boolean) params;
        }
        return result;
    }

    public static Map<String, Boolean> getParamBatch(String paramKey, List<Long> orgIds) {
        // The organization slot is null because the batch call supplies the organizations itself.
        AppParam param = new AppParam("83bfebc8000020ac", "12", null, 0L);
        log.info("TeamLeaderApi.getParamBatch查询启用组长管理的组织：" + orgIds);
        Map<String, Map<String, Object>> stringMapMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param,
                orgIds);
        log.info("TeamLeaderApi.getParamBatch查询启用组长管理的组织——结果：" + stringMapMap);
        Map<String, Boolean> map = new HashMap<>(16);
        // Organizations with no parameter map, or a value that is not a Boolean, get no entry.
        // Callers reading this map then treat them as not enabled.
        stringMapMap.forEach((key, value) -> {
            if (value != null) {
                Object paramK = value.get(paramKey);
                if (paramK instanceof Boolean) {
                    map.put(key, (Boolean) paramK);
                }
            }
        });
        return map;
    }

    public static boolean isOpenTeamleader(String orgId) {

        // orgId must parse as a long. An unset parameter yields false, meaning team-leader control
        // is off.
        return getBooleanParam("usegrouptl", Long.parseLong(orgId), false);

    }
}
