/*
 * Maps audit state codes to localized labels. Each constant holds its code, a default label and a
 * resource key, and getValue loads the label from the ssc-task-common resources. getValueByState
 * scans the constants for a matching code.
 */
package kd.ssc.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AuditStateEnum {

    /**
     * 待分配
     */
    TODEL("0", "待分配", "AuditStateEnum_0"),
    /**
     * 处理中
     */
    INPROCESS("1", "处理中", "AuditStateEnum_1"),
    /**
     * 审核通过
     */
    PASS("2", "审核通过", "AuditStateEnum_2"),
    /**
     * 审核不通过
     */
    NOPASS("7", "审核不通过", "AuditStateEnum_7"),
    /**
     * 待上传影像
     */
    NOIMAGE("3", "待上传影像","AuditStateEnum_3"),

    /**
     * 影像上传成功
     */
    IMAGE("8", "影像上传成功","AuditStateEnum_8"),

    /**
     * 影像退扫
     */
    RESCANIMAGE("9", "影像退扫","AuditStateEnum_9"),

    /**
     * 取消退扫
     */
    CANCELRESCAN("10","取消退扫","AuditStateEnum_10"),

    /**
     * 打回
     */
    REPULSE("11","打回","AuditStateEnum_11"),

    /**
     * 驳回共享审核
     */
    RETURN("12","驳回共享审核","AuditStateEnum_12"),  //工单
    /**
     * 取消
     */
    CANCEL("13","取消","AuditStateEnum_13"),   //工单
    /**
     * 系统驳回
     */
    SYSTEM_REJECT("14", "系统驳回", "AuditStateEnum_14");

    private String state;
    private String value;
    private String resKey;

    AuditStateEnum(String state, String value, String resKey) {
        this.state = state;
        this.value = value;
        this.resKey=resKey;
    }

    public String getState() {
        return state;
    }

    public String getValue() {
        return ResManager.loadKDString(value,resKey, "ssc-task-common");
    }

    /**
     * Compares codes as strings; for example, "7" returns the NOPASS label. A null or unknown code
     * matches nothing and returns an empty string. Codes do not follow declaration order, so
     * ordinal() is no substitute.
     */
    public static String getValueByState(String giveState) {
        AuditStateEnum[] enums = AuditStateEnum.values();
        for (AuditStateEnum state : enums) {
            if (state.getState().equals(giveState)) {
                return state.getValue();
            }
        }
        return "";
    }
}
