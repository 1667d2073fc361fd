/*
 * Names the two interface kinds an exception can come from, each with a default label and a
 * resource key for localization.
 */
package kd.ssc.exception.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口类型
 */
public enum InterfaceTypeEnum {
    SSCTask("共享任务", "ExceptionCompensateIntfType_0"),
    StasSyn("状态同步", "ExceptionCompensateIntfType_1");

    private String value;

    /**
     * 资源key
     */
    private String resKey;

    InterfaceTypeEnum(String value, String resKey) {
        this.value = value;
        this.resKey = resKey;
    }

    /**
     * Loads the localized label from ssc-task-common by resource key.
     */
    public String getValue() {
        return ResManager.loadKDString(this.value, this.resKey, "ssc-task-common");
    }
}
