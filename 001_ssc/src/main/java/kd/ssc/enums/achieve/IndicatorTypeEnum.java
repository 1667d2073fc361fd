/*
 * Separates computed indicators (code "0") from subjective ones (code "1"), and converts a stored
 * code back to its constant.
 */
package kd.ssc.enums.achieve;

/**
 * Description: 指标类型
 */
public enum IndicatorTypeEnum {
    COMPUTABILITY_INDICATOR("0"),
    SUBJECTIVITY_INDICATOR("1");

    private final String value;

    IndicatorTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }


    /**
     * Case-sensitive match; any other code, or null, yields null.
     */
    public static IndicatorTypeEnum getIndicatorTypeByValue(String value) {
        for(IndicatorTypeEnum type: values()) {
            if(type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
