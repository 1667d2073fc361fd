/*
 * Enumerates the factor kinds (entity, plugin, BOS) keyed by string codes "1" to "3", and maps a
 * stored code back to its constant.
 */
package kd.ssc.enums.achieve;

/**
 * Description: 因子类型
 */
public enum FactorTypeEnum {
    ENTITY_FACTOR("1"),
    PLUGIN_FACTOR("2"),
    BOS_FACTOR("3");

    private final String value;

    FactorTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Exact match only; any other code, or null, returns null.
     */
    public static FactorTypeEnum getFactorTypeByValue(String value) {
        for(FactorTypeEnum type: values()) {
            if(type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
