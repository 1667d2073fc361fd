/*
 * Names the ways a score can be computed (linear interpolation, ratio, direct or custom), each
 * stored as a short lowercase string code.
 */
package kd.ssc.enums.achieve;

/**
 * Description: 分数计算类型
 */
public enum ScoreComputeTypeEnum {
    LINEAR_INTERPOLATION("line"),
    RATIO("ratio"),
    DIRECT("direct"),
    CUSTOM("custom");

    private final String value;

    ScoreComputeTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Exact match on the code, so "Line", "LINE" or null all return null.
     */
    public static ScoreComputeTypeEnum getScoreComputeTypeByValue(String value) {
        for(ScoreComputeTypeEnum type: values()) {
            if(type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
