/*
 * Fills the user-group filter column for the admin and quality-list task management views. It also
 * records in the page cache which task types, bill types and organizations belong to the
 * preselected group. setComboItems first checks the current user's identity for the center through
 * UserGroupUtil and stops with hasright set to false when the check fails. System admins see every
 * group of the center, other users see only the groups they manage, and both get a leading blank
 * option. buildCommonFilterData then scans the center's distribution rules in priority order and
 * caches the matching ids as JSON, or clears those keys when no group is chosen, for other filters
 * such as the task-type filter to read.
 */
package kd.ssc.task.service.filter.impl;

import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 分组过滤
 **/
public class UserGroupFilterServiceImpl implements TaskCommonFilterService {

    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        // The admin view reads the center id from sscid. Options are cleared first, so they stay
        // empty when the id is missing.
        String sscid = commonFilterDTO.getPageCache().get("sscid");
        List<ComboItem> listcomitemBilltype = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemBilltype.clear();
        if (sscid != null) {
            // Passes the two role ids that UserGroupUtil checks the user against; the quality list
            // passes a different first id.
            this.setComboItems(commonFilterDTO, sscid, "HXLFBW8ZGNH", "HXLT47Z1L8S");
        }
    }

    private void setComboItems(CommonFilterDTO commonFilterDTO, String sscid, String adminRoleId, String businessAdminRole) {
        QFilter sscFilter = new QFilter("createorg", "=", Long.valueOf(sscid));
        IPageCache pageCache = commonFilterDTO.getPageCache();
        // usergroupid may name a group to preselect; a blank value or -1 means none.
        final String groupId = pageCache.get("usergroupid");
        // The page cache is passed to the check, and the identity key is read from it only after
        // this call.
        boolean hasRight = UserGroupUtil.verifyIdentity(sscid, RequestContext.get().getUserId(), adminRoleId, businessAdminRole, pageCache);
        if (!hasRight) {
            // hasright is set to false on failure and reset to null on success, so a false value
            // from an earlier call does not linger.
            pageCache.put("hasright", "false");
            return;
        } else {
            pageCache.put("hasright", null);
        }
        String identity = pageCache.get("identity");
        // System admins get all groups created by the center. Other users get the groups returned
        // by getManageGroup, matched by id.
        if ("sysadmin".equals(identity)) {
            List<ComboItem> userGroups = CommonFilterUtil.getComboItems("task_usergroup", sscFilter);
            // Inserting at index 0 puts the blank unlimited option first. Its empty value is what
            // setDefaultValue with an empty string selects below.
            userGroups.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskTypeFilterServiceImpl_0", "ssc-task-formplugin")), ""));
            commonFilterDTO.getCommonFilterColumn().setComboItems(userGroups);

            // A real group id becomes the default and its rule data is cached. Otherwise the blank
            // option is selected and the cached ids are cleared.
            if (StringUtils.isNotBlank(groupId) && !"-1".equals(groupId)) {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(groupId);
                this.buildCommonFilterData(pageCache, sscid, groupId);
            } else {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue("");
                this.buildCommonFilterData(pageCache, sscid, null);
            }
        } else {
            HashSet<Long> manageGroup = UserGroupUtil.getManageGroup(sscid, RequestContext.get().getUserId());
            QFilter idFilter = new QFilter("id", "in", manageGroup);
            List<ComboItem> userGroups = CommonFilterUtil.getComboItems("task_usergroup", idFilter);
            userGroups.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskTypeFilterServiceImpl_0", "ssc-task-formplugin")), ""));
            commonFilterDTO.getCommonFilterColumn().setComboItems(userGroups);
            if (userGroups.size() == 0) {
                return;
            }

            if (StringUtils.isNotBlank(groupId) && !"-1".equals(groupId)) {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(groupId);
                this.buildCommonFilterData(pageCache, sscid, groupId);
            } else {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue("");
                this.buildCommonFilterData(pageCache, sscid, null);
            }
        }
    }

    /**
     * 质检通用工作台-任务管理
     *
     * @param commonFilterDTO
     */
    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        List<ComboItem> listcomitemBilltype = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemBilltype.clear();
        if (sscid != null) {
            this.setComboItems(commonFilterDTO, sscid, "/JFEAD2U2A1R", "HXLT47Z1L8S");
        }
    }

    /**
     * usergroup is compared as a string with each rule row's usergroup.id; null means no group is
     * chosen.
     */
    private void buildCommonFilterData(IPageCache pageCache, String sscid, String usergroup) {
        // Writing null to all three keys stops the task-type filter and similar readers from
        // narrowing by group.
        if (usergroup == null) {
            pageCache.put("taskManager_Usergroup_Tasktype", null);
            pageCache.put("taskManager_Usergroup_Taskbill", null);
            pageCache.put("taskManager_Usergroup_Taskorg", null);
            return;
        }
        QFilter sscFilter = new QFilter("ssccenter.id", "=", Long.parseLong(sscid));
        HashSet<Long> tasktypeSet = new HashSet<>(16);
        HashSet<Long> taskbillSet = new HashSet<>(16);
        HashSet<Long> taskorgSet = new HashSet<>(16);
        // Loads every distribution rule of the center with its task type, bill-type rows and
        // group-org rows, ordered by priority.
        DynamicObject[] disrules = BusinessDataServiceHelper.load("task_disrule", "tasktype,entryentity.billtype,entryentity1.orgrange,entryentity1.usergroup", new QFilter[]{sscFilter}, "priority");
        for (DynamicObject disrule : disrules) {
            DynamicObjectCollection entryBillTypeColls = disrule.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryGroupOrgcolls = disrule.getDynamicObjectCollection("entryentity1");
            // For a rule that has a row for the chosen group, all of the rule's bill types and its
            // task type are added, along with that row's org range. The break means only the first
            // matching row per rule is used. For example, two matching rules with task types 5 and
            // 7 give the set {5, 7}.
            for (DynamicObject entryGroupOrg : entryGroupOrgcolls) {
                String groupId = entryGroupOrg.getString("usergroup.id");
                if (!usergroup.equals(groupId)) {
                    continue;
                }
                for (DynamicObject entryBillType : entryBillTypeColls) {
                    Long billType = entryBillType.getLong("billtype.id");
                    taskbillSet.add(billType);
                }
                Long taskType = disrule.getLong("tasktype.id");
                tasktypeSet.add(taskType);
                DynamicObjectCollection orgColls = entryGroupOrg.getDynamicObjectCollection("orgrange");
                for (DynamicObject dyobj : orgColls) {
                    taskorgSet.add(dyobj.getLong("FBasedataId_id"));
                }
                break;
            }
        }
        // The sets are written as JSON arrays, which are empty when no rule matches. This differs
        // from the null written when no group is chosen.
        pageCache.put("taskManager_Usergroup_Tasktype", SerializationUtils.toJsonString(tasktypeSet));
        pageCache.put("taskManager_Usergroup_Taskbill", SerializationUtils.toJsonString(taskbillSet));
        pageCache.put("taskManager_Usergroup_Taskorg", SerializationUtils.toJsonString(taskorgSet));

    }
}
