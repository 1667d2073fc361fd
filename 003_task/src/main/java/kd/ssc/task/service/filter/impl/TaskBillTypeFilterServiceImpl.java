/*
 * Rebuilds the business-bill dropdown of a common filter column for three list pages. Each entry
 * point reads the shared-service-center id from its own page-cache key, clears the column's items,
 * queries task_taskbill items for that center through CommonFilterUtil and installs them, with a
 * single "unlimited" item as fallback. The admin and quality-list variants further narrow to bill
 * ids cached as JSON, and invokeQuality reuses invokeAudit.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 业务单据筛选
 */
public class TaskBillTypeFilterServiceImpl implements TaskCommonFilterService {
    /**
     * 任务审核诊断 - 业务单据
     */
    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO){
        // The audit page caches the center under "sscid.id"; when it is absent the list cleared
        // below is left empty and nothing new is installed.
        String sscid = commonFilterDTO.getPageCache().get("sscid.id");
        List<ComboItem> listcomitem = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitem.clear();
        if (sscid != null) {
            // sscid must be a numeric string, since Long.valueOf throws NumberFormatException
            // otherwise.
            QFilter idFilter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));
            List<ComboItem> Billtype = CommonFilterUtil.getComboItems("task_taskbill", idFilter);
            // The fallback item has an empty value, so the dropdown offers one choice even when
            // the center has no bills.
            if (Billtype.size() == 0) { // 若按下拉框过滤没有过滤出数据，则显示“不限”
                Billtype.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskBillTypeFilterServiceImpl_0", "ssc-task-formplugin", new Object[0])), ""));
            }
            commonFilterDTO.getCommonFilterColumn().setComboItems(Billtype);
        }
    }

    /**
     * 智能质检 - 业务单据 - 逻辑与 任务审核诊断 一致, 直接调用即可
     */
    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO){
        invokeAudit(commonFilterDTO);
    }

    /**
     * 智能质检管理 - 业务单据(质检结果管理) -  此列表专供质检结果管理使用（具体体现为业务单据弹窗数据限制）
     */
    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO){
        // The quality result list keeps its center under a page-specific cache key instead of the
        // audit keys.
        String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        List<ComboItem> listcomitem = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitem.clear();
        if (sscid != null) {
            QFilter idFilter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));
            // When the cache holds a JSON id list such as "[101,102]", the center filter is ANDed
            // with id in (101,102); without the key all bills of the center are listed.
            String taskbillIdString = commonFilterDTO.getPageCache().get("taskManager_Usergroup_Taskbill");
            if (taskbillIdString != null) {
                ArrayList<Long> taskbillIdList = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(taskbillIdString, Long.class);
                QFilter taskbillIdFilter = new QFilter("id", "in", taskbillIdList);
                idFilter.and(taskbillIdFilter);
            }
            List<ComboItem> Billtype = CommonFilterUtil.getComboItems("task_taskbill", idFilter);
            if (Billtype.size() == 0) { // 若按下拉框过滤没有过滤出数据，则显示“不限”
                Billtype.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskBillTypeFilterServiceImpl_0", "ssc-task-formplugin", new Object[0])), ""));
            }
            commonFilterDTO.getCommonFilterColumn().setComboItems(Billtype);
        }
    }

    /**
     * 任务审核管理 - 业务单据
     */
    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO){
        // The audit admin page stores the center under plain "sscid"; the remaining steps match
        // invokeQualityList.
        String sscid = commonFilterDTO.getPageCache().get("sscid");
        List<ComboItem> listcomitemBilltype = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemBilltype.clear();
        if (sscid != null) {
            QFilter idFilter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));
            String taskbillIdString = commonFilterDTO.getPageCache().get("taskManager_Usergroup_Taskbill");
            if (taskbillIdString != null) {
                ArrayList<Long> taskbillIdList = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(taskbillIdString, Long.class);
                QFilter taskbillIdFilter = new QFilter("id", "in", taskbillIdList);
                idFilter.and(taskbillIdFilter);
            }
            List<ComboItem> Billtype = CommonFilterUtil.getComboItems("task_taskbill", idFilter);
            if (Billtype.size() == 0) { // 若按下拉框过滤没有过滤出数据，则显示“不限”
                Billtype.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskBillTypeFilterServiceImpl_0", "ssc-task-formplugin", new Object[0])), ""));
            }
            commonFilterDTO.getCommonFilterColumn().setComboItems(Billtype);
        }
    }


}
