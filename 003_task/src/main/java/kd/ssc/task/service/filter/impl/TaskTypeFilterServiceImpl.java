/*
 * Fills the task-type column of a shared filter panel with combo options, and sometimes with
 * default selections, for audit, quality and admin pages. Each entry point clears the old options,
 * reads the sscid and any task-type limits from the page cache or form parameters, builds a
 * QFilter, and passes it to setComboItems. setComboItems queries task_tasktype for that sscid and
 * writes the result back to the column.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.common.TaskTypeUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 任务类型过滤
 **/
public class TaskTypeFilterServiceImpl implements TaskCommonFilterService {
    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO) {
        String sscid = commonFilterDTO.getPageCache().get("sscid.id");
        List<ComboItem> listcomitem = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitem.clear();
        // A blank sscid skips both defaults and options, so the column is left empty.
        if (StringUtils.isNotBlank(sscid)) {
            FormShowParameter formShowParameter = commonFilterDTO.getFormView().getFormShowParameter();
            Object taskproperty = formShowParameter.getCustomParam("taskproperty");
            QFilter taskpropertyfilter = null;
            // Defaults are preselected only when the form was opened with a taskproperty
            // parameter: every task type of this sscid whose qualityjudge equals it.
            if (taskproperty != null) {
                taskpropertyfilter = new QFilter("qualityjudge", "=", taskproperty.toString());
                QFilter sscfilter = new QFilter("orgfield", "=", Long.valueOf(sscid));
                List<String> tasktypelist = TaskTypeUtil.getTaskTypeIds(new QFilter[]{sscfilter, taskpropertyfilter});
                commonFilterDTO.getCommonFilterColumn().setDefaultValues(tasktypelist.toArray());
            }
            // The same taskproperty filter also narrows the options, so the defaults are always
            // among them; without the parameter it stays null and every task type of the sscid is
            // offered.
            setComboItems(commonFilterDTO, sscid, taskpropertyfilter);
        }
    }

    /**
     * sscid must parse as a long; andFilter, when present, is ANDed onto the orgfield match before
     * querying.
     */
    private void setComboItems(CommonFilterDTO commonFilterDTO, String sscid, QFilter andFilter) {
        QFilter filter = new QFilter("orgfield", "=", Long.valueOf(sscid));
        if (andFilter != null) {
            filter.and(andFilter);
        }
        List<ComboItem> taskType = CommonFilterUtil.getComboItems("task_tasktype", filter);
        if (taskType.size() == 0) {
            // 没有任务类型时提供“不限”选项
            taskType.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskTypeFilterServiceImpl_0", "ssc-task-formplugin")), ""));
        }
        commonFilterDTO.getCommonFilterColumn().setComboItems(taskType);
    }

    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO) {
        // Quality pages reuse the audit behaviour unchanged, taskproperty defaults included.
        this.invokeAudit(commonFilterDTO);
    }

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        List<ComboItem> taskTypeCbList = commonFilterDTO.getCommonFilterColumn().getComboItems();
        taskTypeCbList.clear();
        String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        // Only quality-check task types are offered here, and no defaults are set.
        QFilter taskpropertyfilter = new QFilter("qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue());
        String tasktypeIdString = commonFilterDTO.getPageCache().get("taskManager_Usergroup_Tasktype");
        // When the cache holds a JSON list of ids under the user-group key, options are limited to
        // those ids; without it, all quality-check types of the sscid appear.
        if (tasktypeIdString != null) {
            ArrayList<Long> tasktypeIdList = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(tasktypeIdString, Long.class);
            QFilter tasktypeIdFilter = new QFilter("id", "in", tasktypeIdList);
            taskpropertyfilter.and(tasktypeIdFilter);
        }
        this.setComboItems(commonFilterDTO, sscid, taskpropertyfilter);
    }

    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        // Reads the "sscid" key rather than "sscid.id", and only a null value skips the work, so a
        // blank string still reaches setComboItems.
        String sscid = commonFilterDTO.getPageCache().get("sscid");
        List<ComboItem> listcomitemBilltype = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemBilltype.clear();
        if (sscid != null) {
            String tasktypeIdString = commonFilterDTO.getPageCache().get("taskManager_Usergroup_Tasktype");
            // The inverse of invokeQualityList: quality-check types are excluded, with the same
            // optional id limit.
            QFilter taskpropertyfilter = new QFilter("qualityjudge", "!=", TaskPropertyEnum.QUACHECKTASK.getValue());
            if (tasktypeIdString != null) {
                ArrayList<Long> tasktypeIdList = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(tasktypeIdString, Long.class);
                QFilter tasktypeIdFilter = new QFilter("id", "in", tasktypeIdList);
                taskpropertyfilter.and(tasktypeIdFilter);
            }
            setComboItems(commonFilterDTO, sscid, taskpropertyfilter);
        }
    }
}
