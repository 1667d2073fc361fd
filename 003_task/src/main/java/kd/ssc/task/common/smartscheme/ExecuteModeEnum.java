/*
 * Maps the stored one-letter schedule codes n, w, m and y to localized labels, each loaded on
 * demand through its MultiLangEnumBridge.
 */
package kd.ssc.task.common.smartscheme;

import kd.ssc.enums.MultiLangEnumBridge;

public enum ExecuteModeEnum {

    NONE("n", new MultiLangEnumBridge("不自动执行", "ExecuteModeEnum_1", "ssc-task-formplugin")),
    WEEK("w",new MultiLangEnumBridge("每周", "ExecuteModeEnum_2", "ssc-task-formplugin")),
    MONTH("m",new MultiLangEnumBridge("每月", "ExecuteModeEnum_3", "ssc-task-formplugin")),
    YEAR("y",new MultiLangEnumBridge("每年", "ExecuteModeEnum_4", "ssc-task-formplugin"));

    private String value;
    private MultiLangEnumBridge bridge;

    ExecuteModeEnum(String value,MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public String getValue(){
        return value;
    }

    /**
     * Reverse lookup by code: getName("w") returns the weekly label, and an unmatched or null code
     * returns an empty string.
     */
    public static String getName(String value){
        for (ExecuteModeEnum item : ExecuteModeEnum.values()) {
            if (item.getValue().equals(value)){
                return item.getName();
            }
        }
        return "";
    }

}
