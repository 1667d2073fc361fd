/*
 * Lists how an exception record was handled, each kind carrying a Chinese default label and a
 * resource key used to localize it.
 */
package kd.ssc.exception.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 处理类型
 */
public enum DealTypeEnum {
    AutoDeal("自动处理", "ExceptionCompensateDealType_0"),
    ManualDeal("手动处理", "ExceptionCompensateDealType_1"),
    MarkPass("手动标过", "ExceptionCompensateDealType_1"),
    WorkFlowWithdraw("工作流撤回", "ExceptionCompensateDealType_2");

    private String value;

    /**
     * 资源key
     */
    private String resKey;

    DealTypeEnum(String value, String resKey) {
        this.value = value;
        this.resKey = resKey;
    }

    /**
     * Resolves the label through the resource key in the ssc-task-common project, so the Chinese
     * value is only the fallback text.
     */
    public String getValue() {
        return ResManager.loadKDString(this.value, this.resKey, "ssc-task-common");
    }
}
