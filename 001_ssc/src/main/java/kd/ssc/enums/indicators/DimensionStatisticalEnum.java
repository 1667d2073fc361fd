/*
 * Dimensions for statistics (user, user group or SSC), coded "1" to "3"; no reverse lookup is
 * provided.
 */
package kd.ssc.enums.indicators;

/**
 * Description:
 * @see 按维度统计类型
 */
public enum DimensionStatisticalEnum {
    USER("1"),
    USER_GROUP("2"),
    SSC("3");
    private String value;

    public String getValue() {
        return this.value;
    }

    private DimensionStatisticalEnum(String value) {
        this.value = value;
    }
}
