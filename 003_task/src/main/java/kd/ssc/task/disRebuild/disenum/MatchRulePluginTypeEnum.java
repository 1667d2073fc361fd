/*
 * Maps the stored string codes "0" to "3" to the four kinds of rule-matching plugin (system,
 * distribution rule, user group and user). Each kind has a display name loaded in the current
 * language.
 */
package kd.ssc.task.disRebuild.disenum;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * description:匹配规则插件类型枚举
 */
public enum MatchRulePluginTypeEnum {

    SYSTEM("0", new MultiLangEnumBridge("系统规则匹配", "MatchRulePluginTypeEnum_0",
           "ssc-task-formplugin")),
    RULE("1", new MultiLangEnumBridge("分配规则匹配", "MatchRulePluginTypeEnum_1",
            "ssc-task-formplugin")),
    GROUP("2", new MultiLangEnumBridge("用户组规则匹配","MatchRulePluginTypeEnum_2",
            "ssc-task-formplugin")),
    USER("3", new MultiLangEnumBridge("用户规则匹配", "MatchRulePluginTypeEnum_3",
            "ssc-task-formplugin"));

    private String value;

    private MultiLangEnumBridge bridge;

    MatchRulePluginTypeEnum(String value, MultiLangEnumBridge bridge) {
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
     * A linear scan over the four constants that compares each code with equals. For example, "2"
     * yields GROUP. An unknown code or null yields null, so callers must handle null.
     */
    public static MatchRulePluginTypeEnum getMatchRulePluginType(String value) {
        for (MatchRulePluginTypeEnum matchRulePluginType : MatchRulePluginTypeEnum.values()) {
            if (matchRulePluginType.getValue().equals(value)) {
                return matchRulePluginType;
            }
        }
        return null;
    }
}
