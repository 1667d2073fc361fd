/*
 * Exception codes for distribution failures, each with a fixed code of the form ssc_dis_<n> and a
 * description loaded in the current language.
 */
package kd.ssc.task.disRebuild.disenum;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * description:分配异常枚举
 * 编码规范 ssc_dis_id
 */
public enum DisExceptionEnum {

    /**
     * 业务异常
     */
    BIZERROR("ssc_dis_0", new MultiLangEnumBridge("分配过程中的业务异常", "DisExceptionEnum_0",
            "ssc-task-formplugin")),
    /**
     * 无规则匹配
     */
    NOTMATCHED("ssc_dis_1", new MultiLangEnumBridge("无规则匹配", "DisExceptionEnum_1",
            "ssc-task-formplugin")),
    /**
     * 同步错误
     */
    SYNCHRONIZEDERROR("ssc_dis_2", new MultiLangEnumBridge("当前任务被分配中，不能重复分配", "DisExceptionEnum_2",
            "ssc-task-formplugin"));


    /**
     * The code is fixed per constant and is the value passed into ErrorCode, for example ssc_dis_2
     * for concurrent distribution.
     */
    private String code;

    private MultiLangEnumBridge bridge;

    DisExceptionEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loaded on each call through the bridge, so the text follows the current language.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }
}
