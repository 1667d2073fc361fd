/*
 * Maps each calculation-factor data source field to a string key and a multilingual display name.
 * getFieldKey returns the key, and getFieldName asks the bridge for the name each time it is
 * called.
 */
package kd.ssc.enums.achieve;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 数据源的数据类型
 *
 */
public enum CalFactorFieldConfigEnum {
    ACHIEVE_ACCESS_TIME("0",
            new MultiLangEnumBridge("绩效考核时间", "CalFactorFieldConfigEnum_0", "ssc-task-common")),
    ACHIEVE_USER("1", new MultiLangEnumBridge("用户", "CalFactorFieldConfigEnum_1", "ssc-task-common")),
    ACHIEVE_SSC("2",
            new MultiLangEnumBridge("共享中心", "CalFactorFieldConfigEnum_2", "ssc-task-common")),;

    CalFactorFieldConfigEnum(String fieldKey, MultiLangEnumBridge bridge) {
        this.fieldKey = fieldKey;
        this.bridge = bridge;
    }

    private String fieldKey;

    private MultiLangEnumBridge bridge;

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        // The bridge is consulted on every call, so the name is never cached in the enum.
        return this.bridge.loadKDString();
    }
}
