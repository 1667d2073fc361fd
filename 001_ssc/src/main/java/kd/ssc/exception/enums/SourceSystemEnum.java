/*
 * Names the system a record came from, where only the first constant is localized and EAS keeps a
 * fixed label.
 */
package kd.ssc.exception.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 来源系统
 */
public enum SourceSystemEnum {
    NextGeneration("苍穹", "ExceptionCompensateSourceSys_0"),
    EAS("EAS");

    private String value;

    /**
     * 资源key
     */
    private String resKey;

    SourceSystemEnum(String value) {
        this.value = value;
    }

    SourceSystemEnum(String value, String resKey) {
        this.value = value;
        this.resKey = resKey;
    }

    /**
     * EAS is built with the one-argument constructor, so its resKey stays null and the raw value
     * is returned without a resource lookup.
     */
    public String getValue() {
        if (resKey != null) {
            return ResManager.loadKDString(this.value, this.resKey, "ssc-task-common");
        } else {
            return this.value;
        }
    }

}
