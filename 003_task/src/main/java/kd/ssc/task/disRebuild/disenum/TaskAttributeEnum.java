/*
 * Maps the stored task attribute codes to the two kinds of task, audit ("0") and quality check
 * ("1"). Each kind has a display name loaded in the current language.
 */
package kd.ssc.task.disRebuild.disenum;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * description:任务属性枚举
 */
public enum TaskAttributeEnum {

    AUDIT("0", new MultiLangEnumBridge("审单任务", "TaskAttributeEnum_0",
            "ssc-task-formplugin")),
    QUALITY("1", new MultiLangEnumBridge("质检任务", "TaskAttributeEnum_1",
            "ssc-task-formplugin"));

    private String value;

    private MultiLangEnumBridge bridge;

    TaskAttributeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * "1" returns QUALITY. Any other string, including null, falls through the scan to null.
     */
    public static TaskAttributeEnum getTaskAttribute(String value) {
        for (TaskAttributeEnum taskAttribute : TaskAttributeEnum.values()) {
            if (taskAttribute.getValue().equals(value)) {
                return taskAttribute;
            }
        }
        return null;
    }
}
