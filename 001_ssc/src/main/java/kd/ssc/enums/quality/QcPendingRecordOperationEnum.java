/*
 * Lists the operations recorded when quality checking is put on hold or released: suspending
 * checking, rectification or review, and cancelling a suspension. Each constant carries a string
 * code and a multilingual name. getRecordOperation turns a stored code back into its constant, and
 * getName resolves the display text through the bridge.
 */
package kd.ssc.enums.quality;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * @Description: 质检暂挂的操作类型
 */
public enum QcPendingRecordOperationEnum {
    /**
     * 暂挂质检
     */
    PAUSE_CHECKING("1", new MultiLangEnumBridge("质检暂挂", "QcPendingRecordOperationEnum_0", "ssc-task-common")),

    /**
     * 暂挂整改
     */
    PAUSE_RECTIFYING("2", new MultiLangEnumBridge("整改暂挂", "QcPendingRecordOperationEnum_1", "ssc-task-common")),

    /**
     * 暂挂复核
     */
    PAUSE_REVIEW("3", new MultiLangEnumBridge("复核暂挂", "QcPendingRecordOperationEnum_2", "ssc-task-common")),

    /**
     * 取消暂挂
     */
    PAUSE_CANCEL("4", new MultiLangEnumBridge("取消暂挂", "QcPendingRecordOperationEnum_3", "ssc-task-common"));

    private String value;
    /**
     * The null initializer is replaced by the constructor, which every constant calls with a
     * bridge.
     */
    private MultiLangEnumBridge bridge = null;
    QcPendingRecordOperationEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }


    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Case-sensitive search; null or unrecognized codes return null.
     */
    public static QcPendingRecordOperationEnum getRecordOperation(String value) {
        for (QcPendingRecordOperationEnum recordOperation : QcPendingRecordOperationEnum.values()) {
            if (recordOperation.getValue().equals(value)) {
                return recordOperation;
            }
        }
        return null;
    }

}
