/*
 * Time categories (work, off and overtime), coded "1" to "3" and referenced by SscTimeOp.
 */
package kd.ssc.enums.workcalendar;

public enum SscTimeType {
    WORKTIME("1"), OFFTIME("2"), OVERTIME("3");

    private String intValue;

    SscTimeType(String value) {
        this.intValue = value;
    }

    public String getValue() {
        return this.intValue;
    }

}
