/*
 * Identifies a work-calendar level (center, group or employee) by string codes "1" to "3".
 */
package kd.ssc.enums.workcalendar;

public enum SscLevelType {
    SSCCENTER("1"), GROUP("2"), EMPLOYEE("3");

    private String intValue;

    SscLevelType(String value) {
        intValue = value;
    }

    public String getValue() {
        return intValue;
    }

    /**
     * Exact code match; anything else, including null, returns null.
     */
    public static SscLevelType getSscLevelType(String intValue) {
        for (SscLevelType type : SscLevelType.values()) {
            if (type.intValue.equals(intValue)) {
                return type;
            }
        }
        return null;
    }
}
