/*
 * Lists five date ranges, each with an int code from 0 to 4 that getValue returns.
 */
package kd.ssc.task.common;

public enum DateRangeEnum {
    TODAY(0),
    THIS_WEEK(1),
    LAST_MONTH(2),
    THIS_MONTH(3),
    LAST_THREE_MONTH(4);

    private int value;

    private DateRangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
