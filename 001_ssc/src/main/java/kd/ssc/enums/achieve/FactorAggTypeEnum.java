/*
 * Lists the factor aggregation functions. Each pairs a lookup value with a format pattern that
 * wraps a column or expression in the matching aggregate call.
 */
package kd.ssc.enums.achieve;

/**
 * Description: 因子聚合类型
 */
public enum FactorAggTypeEnum {
    SUM("sum", "sum(%s)") ,
    COUNT("count", "count(%s)"),
    AVG("avg", "avg(%s)"),
    MIN("min", "min(%s)"),
    MAX("max", "max(%s)");

    private final String value;
    private final String functionPlaceholder;

    FactorAggTypeEnum(String value, String functionPlaceholder) {
        this.value = value;
        this.functionPlaceholder = functionPlaceholder;
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Linear, case-sensitive search by value; unknown or null input returns null, so callers must
     * check.
     */
    public static FactorAggTypeEnum getFactorAggTypeByValue(String value) {
        for(FactorAggTypeEnum type: values()) {
            if(type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Substitutes param into the pattern, e.g. AVG with "score" gives "avg(score)".
     */
    public String getFunction(String param) {
        return String.format(functionPlaceholder, param);
    }
}
