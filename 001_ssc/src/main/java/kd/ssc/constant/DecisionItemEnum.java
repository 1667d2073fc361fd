package kd.ssc.constant;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * Decision items chosen with a not-pass approval ("decisionitem" of a task and its history):
 * 1 not pass, 2 return without images, 3 return to the shared service centre, 4 return with images.
 */
public enum DecisionItemEnum {
    NOPASS("1", new MultiLangEnumBridge("不通过", "DecisionItemEnum_0", "ssc-task-common")),
    REPULSE("2", new MultiLangEnumBridge("打回（不含影像）", "DecisionItemEnum_1", "ssc-task-common")),
    RETURN_SSC("3", new MultiLangEnumBridge("退回共享中心", "DecisionItemEnum_2", "ssc-task-common")),
    REPULSE_BOTH("4", new MultiLangEnumBridge("打回（含影像）", "DecisionItemEnum_3", "ssc-task-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    DecisionItemEnum(String value, MultiLangEnumBridge bridge) {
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
     * The item with the given value; null for an unknown or empty value.
     */
    public static DecisionItemEnum getDecisionItem(String value) {
        for (DecisionItemEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
