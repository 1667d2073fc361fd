/*
 * Maps the codes "0" and "1" to the not-passed and passed results, each carrying a multi-language
 * caption.
 */
package kd.ssc.task.common;

import kd.ssc.enums.MultiLangEnumBridge;

public enum AutoProcessResultEnum {
    NO_PASS("0", new MultiLangEnumBridge("不通过", "AutoProcessResultEnum_0", "ssc-task-formplugin")),
    PASS("1", new MultiLangEnumBridge("通过", "AutoProcessResultEnum_1", "ssc-task-formplugin"));

    //Number
    private String value;

    //Caption
    private MultiLangEnumBridge bridge;

    AutoProcessResultEnum(String value, MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName(){
        // The caption is resolved through the bridge on every call rather than stored.
        return bridge.loadKDString();
    }

    /**
     * Scans both constants by code and returns null for any other value, including null, so
     * callers must check the result.
     */
    public static AutoProcessResultEnum getMatchRulePluginType(String value){
        for(AutoProcessResultEnum autoProcessResult : AutoProcessResultEnum.values()){
            if(autoProcessResult.getValue().equals(value)){
                return autoProcessResult;
            }
        }
        return null;
    }
}
