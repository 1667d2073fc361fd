/*
 * Fills the work-organization filter dropdown for four list scenarios. Each entry point clears the
 * column's combo items, reads a shared-center id from its own page-cache key, and either stops
 * (some with a notice) or hands off to the shared rebuild. The rebuild loads that center's
 * organizations, narrows them to the ids cached for the user's group, falls back to a single "不限"
 * item, and resets the default.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.ssc.task.formplugin.TaskCreateOrgListcomitemHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 工作组织筛选
 */
public class TaskOrgFilterServiceImpl implements TaskCommonFilterService {
    /**
     * 任务审核诊断 - 工作组织
     */
    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO) {
        // With no center id the options stay empty.
        String sscid = commonFilterDTO.getPageCache().get("sscid.id");
        List<ComboItem> listcomitemOrgid = commonFilterDTO.getCommonFilterColumn().getComboItems();
        // Clearing happens before the id check, so a missing id leaves the dropdown with no
        // options.
        listcomitemOrgid.clear();
        if (StringUtils.isEmpty(sscid)) {
            return;
        }
        rebuildOrgCommonFilterWithSSCId(commonFilterDTO,sscid);
    }

    /**
     * 智能质检 - 工作组织 逻辑与 任务审核诊断 一致，直接调用即可
     */
    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO){
        // Reads the same "sscid.id" key as the audit page, so both behave identically.
        invokeAudit(commonFilterDTO);
    }

    /**
     * 任务审核管理 - 工作组织
     */
    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO){
        // Uses the plain "sscid" key, and an empty value raises an error notification instead of
        // returning silently.
        String sscid = commonFilterDTO.getPageCache().get("sscid");
        List<ComboItem> listcomitemOrgid = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemOrgid.clear();
        if (StringUtils.isEmpty(sscid)) {
            commonFilterDTO.getFormView().showErrorNotification(ResManager.loadKDString("没有共享中心权限，请联系管理员授权。", "TaskOrgFilterServiceImpl_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        rebuildOrgCommonFilterWithSSCId(commonFilterDTO,sscid);
    }

    /**
     * 智能质检管理 - 工作组织 -  此列表专供质检结果管理使用（具体体现为工作组织弹窗数据限制）
     */
    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        List<ComboItem> listcomitemOrgid = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemOrgid.clear();
        // A missing id here shows an ordinary message rather than an error notification.
        String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(sscid)) {
            commonFilterDTO.getFormView().showMessage(ResManager.loadKDString("未获取到共享中心下组织信息，请切换到其他共享中心！", "TaskOrgFilterServiceImpl_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        rebuildOrgCommonFilterWithSSCId(commonFilterDTO,sscid);
    }

    private void rebuildOrgCommonFilterWithSSCId(CommonFilterDTO commonFilterDTO, String sscid) {
        // The cached id must be numeric, because Long.valueOf throws NumberFormatException
        // otherwise.
        List<ComboItem> newsscListcomitem = new TaskCreateOrgListcomitemHelper().getOrgidListcomitemBySSCID(Long.valueOf(sscid));
        String taskorgIdString = commonFilterDTO.getPageCache().get("taskManager_Usergroup_Taskorg");
        // Without the cached task-org list, every organization for the center is kept.
        if (newsscListcomitem.size() > 0 && taskorgIdString != null) {
            ArrayList<Long> taskorgIdSet = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(taskorgIdString, Long.class);
            // 只显示业务组织权限范围内的工作组织，即取业务组织的交集
            Iterator<ComboItem> iterator = newsscListcomitem.iterator();
            while (iterator.hasNext()) {
                ComboItem next = iterator.next();
                // Item values must parse as longs; for options 1, 2 and 3 with cached [2, 5], only
                // 2 survives.
                if (!taskorgIdSet.contains(Long.valueOf(next.getValue()))) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                }
            }
        }
        // With cached [5] and options 1–3, nothing matches and only this fallback remains.
        if (newsscListcomitem.size() == 0) { // 若按下拉框过滤没有过滤出数据，则显示“不限”
            newsscListcomitem.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskOrgFilterServiceImpl_0", "ssc-task-formplugin", new Object[0])), ""));
        }
        commonFilterDTO.getCommonFilterColumn().setComboItems(newsscListcomitem);
        // The empty default matches the fallback item's empty value.
        commonFilterDTO.getCommonFilterColumn().setDefaultValue("");
    }
}
