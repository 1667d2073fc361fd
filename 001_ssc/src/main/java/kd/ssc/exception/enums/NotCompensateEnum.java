/*
 * Codes marking whether a record may still be compensated.
 */
package kd.ssc.exception.enums;

public enum NotCompensateEnum {
    //不可补偿
    N_COMPENSATE("1"),
    //可补偿
    Y_COMPENSATE("0");

    private String value;

    NotCompensateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
