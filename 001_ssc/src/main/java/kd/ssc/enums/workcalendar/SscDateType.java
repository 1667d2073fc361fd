/*
 * Classifies calendar days as workdays, half workdays (plain, AM or PM variant), holidays or rest
 * days, using string codes "1" to "6".
 */
package kd.ssc.enums.workcalendar;

public enum SscDateType {
    WORKDATE("1"), HALFWORKDATE("2"), HOLIDAY("3"), RESTDATE("4"), HALFWORKDATEAM("5"), HALFWORKDATEPM("6");

    private String intValue;

    SscDateType(String value) {
        intValue = value;
    }

    public String getValue() {
        return intValue;
    }

    /**
     * Matches the exact code; null or unknown codes return null.
     */
    public static SscDateType getSscDateType(String intValue) {
        for (SscDateType type : SscDateType.values()) {
            if (type.intValue.equals(intValue)) {
                return type;
            }
        }
        return null;
    }
}
