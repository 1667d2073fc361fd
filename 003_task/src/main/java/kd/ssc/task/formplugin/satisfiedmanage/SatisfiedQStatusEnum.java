/*
 * Maps survey status codes to localized labels. The values fall into two groups, "0" to "3" and
 * "4" to "8". New copies store prelaunch's value as questionstatus. start and start_kd share
 * resource key SatisfiedQStatusEnum_4, so they show the same label. recycled's default text
 * matches finish's, but each has its own resource key.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 满意度问卷状态枚举
 */
public enum SatisfiedQStatusEnum {

    //未投放
    prelaunch("4", new MultiLangEnumBridge("未投放","SatisfiedQStatusEnum_0","ssc-task-formplugin")),
    //已投放
    launched("5", new MultiLangEnumBridge("已投放","SatisfiedQStatusEnum_1", "ssc-task-formplugin")),
    //已回收
    recycled("6", new MultiLangEnumBridge("已结束","SatisfiedQStatusEnum_2", "ssc-task-formplugin")),
    //已删除
    delete_kd("7",  new MultiLangEnumBridge("已删除","SatisfiedQStatusEnum_3","ssc-task-formplugin")),

    //未开始
    start_kd("8", new MultiLangEnumBridge("未开始","SatisfiedQStatusEnum_4", "ssc-task-formplugin")),
    //未开始
    start("0", new MultiLangEnumBridge("未开始","SatisfiedQStatusEnum_4", "ssc-task-formplugin")),
    //已发布
    publish("1", new MultiLangEnumBridge("已发布","SatisfiedQStatusEnum_5",  "ssc-task-formplugin")),
    //已结束
    finish("2", new MultiLangEnumBridge("已结束","SatisfiedQStatusEnum_6", "ssc-task-formplugin")),
    //已删除
    delete("3",  new MultiLangEnumBridge("已删除","SatisfiedQStatusEnum_7", "ssc-task-formplugin"));

    
    /**
     * The stored status code, kept as a string, not a number.
     */
    private String  value;
    /**
     * Holds the default text and resource key; the label itself is resolved only when getDesc is
     * called.
     */
    private MultiLangEnumBridge bridge= null;

    private SatisfiedQStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge=bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the label in the current language on each call, so the result follows the user's
     * locale.
     */
    public String getDesc() {
        return bridge.loadKDString();
    }

}
