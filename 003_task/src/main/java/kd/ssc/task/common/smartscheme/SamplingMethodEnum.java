/*
 * Maps the stored sampling-method codes "0" (by proportion) and "1" (by sample count) to localized
 * labels loaded through MultiLangEnumBridge.
 */
package kd.ssc.task.common.smartscheme;

import kd.ssc.enums.MultiLangEnumBridge;

public enum SamplingMethodEnum {

    percent("0",new MultiLangEnumBridge("按比例抽检", "SamplingMethodEnum_1", "ssc-task-formplugin")),
    simplesize("1",new MultiLangEnumBridge("按样本数抽检", "SamplingMethodEnum_2", "ssc-task-formplugin"));

    private String value;
    private MultiLangEnumBridge bridge = null;

    SamplingMethodEnum(String value,MultiLangEnumBridge bridge){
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
     * Scans the constants comparing codes; any value other than "0" or "1", including null, gives
     * an empty string.
     */
    public static String getName(String value){
        for (SamplingMethodEnum item : SamplingMethodEnum.values()) {
            if (item.getValue().equals(value)){
                return item.getName();
            }
        }
        return "";
    }
}
