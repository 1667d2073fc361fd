/*
 * Narrows and presets the task-state filter column of a common filter for several workbench views.
 * Each invoke method reads the pool type and other flags from the page cache in the DTO. It then
 * drops state options from the column's combo items, either by subtracting the states a pool
 * should show from the full state list or by keeping only a whitelist. When the page cache marks a
 * first entry from the sales index plugin, the audit and quality methods also clear the column's
 * defaults and preset them from the chosen statistical item. The combo items are edited in place,
 * so the column itself is changed as a side effect.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

public class TaskStateFilterServiceImpl implements TaskCommonFilterService {

    /**
     * Whitelist of state values picked by invokeQualityList from the pool type. That method drops
     * every combo item whose value is not in it, and does nothing while the field is null.
     */
    private List<String> needStates = null;

    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO) {
        String poolType = commonFilterDTO.getPageCache().get("pooltype");
        CommonFilterColumn commonFilterColumn = commonFilterDTO.getCommonFilterColumn();
        List<ComboItem> comboItems = commonFilterColumn.getComboItems();

        // Start from every task state and take out the ones this pool should show, so what remains
        // is the set to hide. For the processing pool, for example, the pending, paused, rescan
        // and re-upload states stay visible and all the others go. For any other pool type nothing
        // is taken out, so every state in the full list is hidden.
        final List<String> noNeedStates = TaskStateEnum.getAllTaskState();
        if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
            noNeedStates.removeAll(Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(),
                TaskStateEnum.PAUSE.getValue(), TaskStateEnum.RESCAN.getValue(),
                TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            noNeedStates.removeAll(
                Arrays.asList(TaskStateEnum.AUDIT_PASSED.getValue(),
                    TaskStateEnum.AUDIT_NOTPASSED.getValue()));
        }
        if (CollectionUtils.isNotEmpty(noNeedStates)) {
            // The lambda reads noNeedStates, so it must stay effectively final; items whose value
            // is not in the full state list are never removed.
            comboItems.removeIf(p -> noNeedStates.contains(p.getValue()));
        }

        // The page cache records where the page was opened from and which statistic was clicked.
        // Only an entry from the sales index plugin presets defaults.
        String newAdd = commonFilterDTO.getPageCache().get("is_firsttime_from_index");
        String statisticalItem = commonFilterDTO.getPageCache().get("tasksaleindex_item");
        if ("TaskSalesIndexPlugin".equals(newAdd)) {
            // Clear both the default list and the single default before applying new ones, so an
            // earlier preset does not mix with the new one. The null check covers a column that
            // has no default list.
            if (commonFilterColumn.getDefaultValues() != null) {
                commonFilterColumn.getDefaultValues().clear();
                commonFilterColumn.setDefaultValue(null);
            }

            // A capacity of 2 matches the largest branch below, which adds two states.
            List<Object> defaultValues = new ArrayList<Object>(2);
            // Item 3 sets an empty default list and item 4 leaves the cleared defaults, so both
            // show all states. Items 1, 0 and 2 preselect the pending, paused and rescan states.
            // Any other item leaves the defaults cleared.
            if ("3".equals(statisticalItem)) {
                // 任务总数 所有状态
                commonFilterColumn.setDefaultValues(defaultValues);
            } else if ("4".equals(statisticalItem)) {
                // 已完成总数 所有状态
            } else if ("1".equals(statisticalItem)) {
                // 待处理总数
                defaultValues.add(TaskStateEnum.TO_BE_AUDIT.getValue());
                defaultValues.add(TaskStateEnum.REUPLOAD_IMAGE.getValue());
                commonFilterColumn.setDefaultValues(defaultValues);
            } else if ("0".equals(statisticalItem)) {
                // 暂停处理数
                commonFilterColumn.setDefaultValue(TaskStateEnum.PAUSE.getValue());
            } else if ("2".equals(statisticalItem)) {
                commonFilterColumn.setDefaultValue(TaskStateEnum.RESCAN.getValue());
            }
        }
    }

    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO) {
        String poolType = commonFilterDTO.getPageCache().get("pooltype");
        // state marks the to-be-tracked view, which is handled apart from the processing pool even
        // when poolType has the processing value.
        String state = commonFilterDTO.getPageCache().get("state");
        CommonFilterColumn commonFilterColumn = commonFilterDTO.getCommonFilterColumn();
        List<ComboItem> comboItems = commonFilterColumn.getComboItems();

        // With no pool type the options are left as they are, and only the defaults below can
        // change.
        if (StringUtils.isNotEmpty(poolType)) {
            List<String> quaStateProcess = Arrays.asList(TaskStateEnum.CHECKING.getValue(),
                TaskStateEnum.RECTIFYING.getValue(), TaskStateEnum.REVIEW.getValue(),
                TaskStateEnum.PAUSE_CHECKING.getValue(),
                TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                TaskStateEnum.PAUSE_REVIEW.getValue());
            // The processing pool keeps only the six checking, rectifying and review states,
            // running or paused. When state is to-be-tracked this branch is skipped and the last
            // branch applies.
            if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)
                && !TaskStateEnum.TO_BE_TRACKED.getValue().equals(state)) {
                comboItems.removeIf(p -> !quaStateProcess.contains(p.getValue()));
            } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                // The complete pool and the to-be-tracked view both get the same two mandatory
                // options. They differ only in which option is preselected.
                resetComboItems(commonFilterColumn, true,
                    TaskStateEnum.QUA_CHECK_COMPLETED.getValue());
            } else if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(state)) {
                resetComboItems(commonFilterColumn, true, TaskStateEnum.TO_BE_TRACKED.getValue());
            }
        }

        String newAdd = commonFilterDTO.getPageCache().get("is_firsttime_from_index");
        String statisticalItem = commonFilterDTO.getPageCache().get("tasksaleindex_item");
        if ("TaskSalesIndexPlugin".equals(newAdd)) {
            if (commonFilterColumn.getDefaultValues() != null) {
                commonFilterColumn.getDefaultValues().clear();
                commonFilterColumn.setDefaultValue(null);
            }
            List<Object> defaultValues = new ArrayList<Object>(2);
            // Unlike invokeAudit, setDefaultValues runs after the switch for every item, so an
            // unmatched item ends with an empty default list.
            switch (statisticalItem) {
                case "5":
                    defaultValues.add(TaskStateEnum.CHECKING.getValue());
                    break;
                case "6":
                    defaultValues.add(TaskStateEnum.RECTIFYING.getValue());
                    break;
                case "7":
                    defaultValues.add(TaskStateEnum.REVIEW.getValue());
                    break;
                // Item 10 preselects all three paused states at once, which grows the list past
                // its initial capacity of 2.
                case "10":
                    defaultValues.add(TaskStateEnum.PAUSE_CHECKING.getValue());
                    defaultValues.add(TaskStateEnum.PAUSE_RECTIFYING.getValue());
                    defaultValues.add(TaskStateEnum.PAUSE_REVIEW.getValue());
                    break;
                case "9":
                    defaultValues.add(TaskStateEnum.QUA_CHECK_COMPLETED.getValue());
                    break;
                default:
                    break;
            }
            commonFilterColumn.setDefaultValues(defaultValues);
        }
    }

    /**
     * Clears the column's own option list and refills it with exactly two options, to-be-tracked
     * and quality-check-completed, built from the enum names and values. It then sets mandatory
     * input and a single default value.
     */
    private void resetComboItems(CommonFilterColumn commonFilterColumn, boolean isMustInput,
        String defaultVal) {
        final List<ComboItem> comboItems = commonFilterColumn.getComboItems();
        comboItems.clear();
        comboItems.add(
            new ComboItem(new LocaleString(TaskStateEnum.TO_BE_TRACKED.getName()),
                TaskStateEnum.TO_BE_TRACKED.getValue()));
        comboItems.add(
            new ComboItem(new LocaleString(TaskStateEnum.QUA_CHECK_COMPLETED.getName()),
                TaskStateEnum.QUA_CHECK_COMPLETED.getValue()));
        commonFilterColumn.setMustInput(isMustInput);
        commonFilterColumn.setDefaultValue(defaultVal);
    }

    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        String poolType = commonFilterDTO.getPageCache().get("pooltype");
        List<ComboItem> comboItems = commonFilterDTO.getCommonFilterColumn().getComboItems();
        // Same subtraction as invokeAudit with two more pools. The upload-image pool keeps only
        // its own state, and the to-be-distributed pool keeps to-be-distributed, distribution
        // exception and recycle. Defaults are not touched here.
        final List<String> noNeedStates = TaskStateEnum.getAllTaskState();
        if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType)) {
            noNeedStates.removeAll(Collections.singletonList(TaskStateEnum.TO_UPLOAD_IMAGE.getValue()));
        } else if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
            noNeedStates.removeAll(Arrays.asList(TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.DIS_EXCEPTION.getValue(),
                    TaskStateEnum.RECYCLE.getValue()));
        } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
            noNeedStates.removeAll(Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.PAUSE.getValue(),
                    TaskStateEnum.RESCAN.getValue(),
                TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            noNeedStates.removeAll(Arrays.asList(TaskStateEnum.AUDIT_PASSED.getValue(),
                    TaskStateEnum.AUDIT_NOTPASSED.getValue()));
        }
        if (CollectionUtils.isNotEmpty(noNeedStates)) {
            comboItems.removeIf(p -> noNeedStates.contains(p.getValue()));
        }
    }

    /**
     * 质检通用列表中调用
     *
     * @param commonFilterDTO
     */
    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        // Unlike the audit methods, this names the states to keep. It adds manual distribution for
        // the to-be-distributed pool and discard for the complete pool.
        String poolType = commonFilterDTO.getPageCache().get("pooltype");
        List<ComboItem> comboItems = commonFilterDTO.getCommonFilterColumn().getComboItems();

        if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
            needStates = Arrays.asList(TaskStateEnum.TO_BE_DIS.getValue(),
                    TaskStateEnum.TO_BE_MANUAL_DIS.getValue(),
                    TaskStateEnum.DIS_EXCEPTION.getValue(),
                    TaskStateEnum.RECYCLE.getValue());
        } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
            needStates = Arrays.asList(TaskStateEnum.CHECKING.getValue(),
                    TaskStateEnum.RECTIFYING.getValue(),
                    TaskStateEnum.REVIEW.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                    TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                    TaskStateEnum.PAUSE_REVIEW.getValue());
        } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            needStates = Arrays.asList(TaskStateEnum.QUA_CHECK_COMPLETED.getValue(),
                    TaskStateEnum.DISCARD.getValue());
        }

        // When needStates is null, every item is kept.
        if (needStates != null) {
            comboItems.removeIf(p -> !needStates.contains(p.getValue()));
        }
    }
}
