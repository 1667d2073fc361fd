/*
 * Validates smart quality-check schemes on save. For each data entity it runs a fixed list of
 * required-field checks. Some fields also carry a follow-up rule tied to their value, covering
 * execute mode, sampling, task duration, time frame and checkpoint rows. Messages from every check
 * are gathered into one buffer per entity. When the buffer is not empty, the entity gets a single
 * Error-level message holding all of them. Failures in one field do not stop the checks of later
 * fields.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.ssc.task.common.smartscheme.ExecuteModeEnum;

/**
 * @Description 智能质检方案保存时校验
 */
class SmartQualitySchemeSaveValidatorPlugin extends AbstractValidator {
    /**
     * Passed to ResManager.loadKDString as the project key used to look up each localized message
     * by its resource id.
     */
    private static final String systemType = "ssc-task-formplugin";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A fresh buffer per entity keeps messages from one scheme out of another's report.
            StringBuffer errorMsg = new StringBuffer();
            //校验共享中心
            this.nonNullCheck(dataEntity, "ssccenter", "共享中心", "SmartQualitySchemeSaveValidatorPlugin_1", errorMsg);
            //校验质检任务类型
            this.nonNullCheck(dataEntity, "qualitychecktasktype", "质检任务类型", "SmartQualitySchemeSaveValidatorPlugin_3", errorMsg);
            //校验执行方式
            this.nonNullCheck(dataEntity, "executemode", "执行方式", "SmartQualitySchemeSaveValidatorPlugin_4", errorMsg);
            //校验业务单据
            this.nonNullCheck(dataEntity, "taskbill", "业务单据", "SmartQualitySchemeSaveValidatorPlugin_6", errorMsg);
            //校验任务类型
            this.nonNullCheck(dataEntity, "tasktype", "任务类型", "SmartQualitySchemeSaveValidatorPlugin_7", errorMsg);
            //校验任务期限
            this.nonNullCheck(dataEntity, "taskduration", "任务期限（小时）", "SmartQualitySchemeSaveValidatorPlugin_8", errorMsg);
            //校验抽检方式
            this.nonNullCheck(dataEntity, "samplingmethod", "抽检方式", "SmartQualitySchemeSaveValidatorPlugin_9", errorMsg);
            //校验时间类型
            this.nonNullCheck(dataEntity, "timeframe", "时间范围类型", "SmartQualitySchemeSaveValidatorPlugin_10", errorMsg);

            //校验抽选组织
            this.nonNullCheck(dataEntity, "selectedorg", "抽选组织", "SmartQualitySchemeSaveValidatorPlugin_11", errorMsg);
            //校验审批类型
            this.nonNullCheck(dataEntity, "isautoprocess", "审批类型", "SmartQualitySchemeSaveValidatorPlugin_12", errorMsg);
            //校验任务分配方式
            this.nonNullCheck(dataEntity, "dismethod", "任务分配方式", "SmartQualitySchemeSaveValidatorPlugin_13", errorMsg);
            //校验任务分配规则
            this.nonNullCheck(dataEntity, "disrule", "任务分配规则", "SmartQualitySchemeSaveValidatorPlugin_14", errorMsg);

            //检验质检点分录
            this.nonNullCheck(dataEntity, "cpentry", "质检点", "SmartQualitySchemeSaveValidatorPlugin_26", errorMsg);

            // All collected lines become one message on the entity rather than one message per
            // field.
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 非空校验
     *
     * @param dataEntity
     * @param property
     * @param propertyName
     * @param resourceId
     */
    private void nonNullCheck(ExtendedDataEntity dataEntity, String property, String propertyName, String resourceId, StringBuffer errorMsg) {
        Object object = dataEntity.getValue(property);
        //非空校验
        if (object == null
                || (object instanceof String && StringUtils.isEmpty(object + ""))
                || (object instanceof DynamicObjectCollection && ((DynamicObjectCollection) object).size() == 0)) {
            // A value counts as empty only when it is null, an empty String or an entry collection
            // with no rows; numbers and basedata objects fail only when null. Each line ends with
            // "\n\r", and the switch below still runs on the same value.
            errorMsg.append(String.format(ResManager.loadKDString("%s不能为空。", resourceId, systemType, new Object[0]), propertyName)).append("\n\r");
        }
        // Fields not listed here get only the emptiness check; each listed case adds rules that
        // depend on the field's value.
        switch (property) {
            case "reformrate":
                Integer value = Integer.valueOf(object + "");
                if (value <= 0 || value > 100) {
                    errorMsg.append(
                            ResManager.loadKDString(
                                    "整改率预警比例（%）超出范围，请输入0~100。",
                                    "SmartQualitySchemeSaveValidatorPlugin_15",
                                    systemType, new Object[0])
                    ).append("\n\r");
                    return;
                }
                break;
            case "executemode":
                // The execute mode is compared in string form with the enum values: WEEK requires
                // week, MONTH requires date, and YEAR requires both date and month. Other modes
                // need nothing more.
                if ((object + "").equals(ExecuteModeEnum.WEEK.getValue())) {
                    if (dataEntity.getValue("week") == null) {
                        errorMsg.append(
                                ResManager.loadKDString(
                                        "执行方式为每周时，周不能为空。",
                                        "SmartQualitySchemeSaveValidatorPlugin_16",
                                        systemType, new Object[0])
                        ).append("\n\r");
                        return;
                    }
                } else if ((object + "").equals(ExecuteModeEnum.MONTH.getValue())) {
                    if (dataEntity.getValue("date") == null) {
                        errorMsg.append(
                                ResManager.loadKDString(
                                        "执行方式为每月时，日不能为空。",
                                        "SmartQualitySchemeSaveValidatorPlugin_17",
                                        systemType, new Object[0])
                        ).append("\n\r");
                        return;
                    }
                } else if ((object + "").equals(ExecuteModeEnum.YEAR.getValue())) {
                    if (dataEntity.getValue("date") == null || dataEntity.getValue("month") == null) {
                        errorMsg.append(
                                ResManager.loadKDString(
                                        "执行方式为每年时，月、日不能为空。",
                                        "SmartQualitySchemeSaveValidatorPlugin_18",
                                        systemType, new Object[0])
                        ).append("\n\r");
                        return;
                    }
                }
                break;
            case "samplingmethod":
                // Sampling method "0" needs a percentage from 1 to 100 inclusive, so 0 and 101
                // fail and 100 passes. Method "1" needs a sample size above 0, and other methods
                // need nothing more.
                if ((object + "").equals("0")) {
                    Object percentage = dataEntity.getValue("percentage");
                    if (percentage == null || Long.parseLong(percentage + "") <= 0 || Long.parseLong(percentage + "") > 100) {
                        errorMsg.append(
                                ResManager.loadKDString(
                                        "比例（%）超出范围，请输入0~100。",
                                        "SmartQualitySchemeSaveValidatorPlugin_19",
                                        systemType, new Object[0])
                        ).append("\n\r");
                        return;
                    }
                } else if ((object + "").equals("1")) {
                    Object samplesize = dataEntity.getValue("samplesize");
                    if (samplesize == null || Long.parseLong(samplesize + "") <= 0) {
                        errorMsg.append(
                                ResManager.loadKDString(
                                        "样本数（单）的值应大于0。",
                                        "SmartQualitySchemeSaveValidatorPlugin_20",
                                        systemType, new Object[0])
                        ).append("\n\r");
                        return;
                    }
                }
                break;
            case "taskduration":
                // A duration of 0 or less is reported and ends the check before the warning-time
                // comparison.
                if (Long.parseLong(object + "") <= 0) {
                    errorMsg.append(
                            ResManager.loadKDString(
                                    "任务期限（小时）的值应大于0。",
                                    "SmartQualitySchemeSaveValidatorPlugin_21",
                                    systemType, new Object[0])
                    ).append("\n\r");
                    return;
                }
                Integer taskDur = (Integer) dataEntity.getValue(property);
                Integer warnTime = (Integer) dataEntity.getValue("warningtime");
                // Only a warning time strictly greater than the duration fails; for example,
                // duration 24 with warning 30 is reported, while warning 24 passes.
                if (taskDur < warnTime) {
                    errorMsg.append(
                            ResManager.loadKDString(
                                    "预警时间（小时）不能大于任务期限时长。",
                                    "SmartQualitySchemeSaveValidatorPlugin_22",
                                    systemType, new Object[0])
                    ).append("\n\r");
                    return;
                }
                break;
            case "timeframe":
                // Time frame "9" needs both dates, and the start must not be after the end. Equal
                // dates pass because only a strictly later start is reported.
                if ((object + "").equals("9")) {
                    Object startDate = dataEntity.getValue("startdate");
                    Object endDate = dataEntity.getValue("enddate");
                    if (startDate == null || endDate == null) {
                        errorMsg.append(
                                ResManager.loadKDString(
                                        "起始日期和结束日期不能为空。",
                                        "SmartQualitySchemeSaveValidatorPlugin_24",
                                        systemType, new Object[0])
                        ).append("\n\r");
                    } else {
                        if (((Date) startDate).getTime() > ((Date) endDate).getTime()) {
                            errorMsg.append(
                                    ResManager.loadKDString(
                                            "结束日期不能早于起始日期。",
                                            "SmartQualitySchemeSaveValidatorPlugin_23",
                                            systemType, new Object[0])
                            ).append("\n\r");
                        }
                    }
                }
                break;
            case "cpentry":
                // A null or row-less entry has already been reported by the emptiness check above,
                // so nothing further is added.
                if (object == null) {
                    break;
                }

                DynamicObjectCollection cpEntries = (DynamicObjectCollection) object;
                if (CollectionUtils.isEmpty(cpEntries)) {
                    break;
                }
                // Tracks checkpoint names already seen. The scan stops at the first row with no
                // checkpoint or the first repeated name, so at most one of these messages is
                // added; for rows named A, B, A it stops at the third row and reports A.
                Set<String> cpNameSet = new HashSet<>(16);
                for (DynamicObject cp : cpEntries) {
                    Object propertyEntry = cp.get("cpname");
                    if (propertyEntry == null) {
                        errorMsg.append(String.format(
                                ResManager.loadKDString("%s不能为空。", resourceId, systemType, new Object[0]), propertyName));
                        break;
                    }
                    // Rows are compared by the checkpoint's name, not its id, so two different
                    // checkpoints sharing a name count as duplicates.
                    String cpName = ((DynamicObject) propertyEntry).getString("name");
                    if (!cpNameSet.add(cpName)) {
                        errorMsg.append(String.format(
                                ResManager.loadKDString("质检点分录列表中存在名称（%s）相同的质检点。", "SmartQualitySchemeSaveValidatorPlugin_25", systemType,
                                        new Object[0]), cpName));
                        break;
                    }


                }

                break;
            default:
                break;
        }
    }
}
