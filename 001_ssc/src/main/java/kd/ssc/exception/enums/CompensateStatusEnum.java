/*
 * Enumerates the compensation run states, each stored as a one-character code string, and maps a
 * stored code back to its constant.
 */
package kd.ssc.exception.enums;

public enum CompensateStatusEnum {
    //执行成功
    SUCCESS("1"),
    //执行失败
    FAILURE("0"),
    //手动标过
    MARKPASS("2"),
    //停止
    STOP("3");

    private String value;

    CompensateStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Compares each constant's code ignoring case and returns the first match, or null for an
     * unknown or null value.
     */
    public static CompensateStatusEnum getCompenStatusEnumByValue(String value) {
        for (CompensateStatusEnum c : CompensateStatusEnum.values()) {
            if (c.getValue().equalsIgnoreCase(value)) {
                return c;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
