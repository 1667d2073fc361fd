/*
 * Date range choices (today, last thirty days or custom) with string type codes "1" to "3".
 */
package kd.ssc.enums.indicators;

public enum DateRangeEnum {
    /**
     * default date range
     */
    TODAY("1"), LAST_THIRTY_DAY("2"), CUSTOM("3");
    private String type;

    public String getType() {
        return this.type;
    }

	private DateRangeEnum(String type) {
        this.type = type;
    }
}
