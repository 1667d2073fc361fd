/*
 * Gives the enable flag codes as strings: "0" for Diable and "1" for Enable.
 */
package kd.ssc.enums;

/**
 * @description 启用状态
 */
public enum EnableStatusEnum {
    Diable("0"),
    Enable("1");

    private String strValue;

    EnableStatusEnum(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return strValue;
    }
}
