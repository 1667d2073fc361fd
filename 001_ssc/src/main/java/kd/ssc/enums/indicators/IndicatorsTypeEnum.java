/*
 * Maps indicator type codes "1" to "3" (base, composite, manual) to fixed Chinese display names.
 */
package kd.ssc.enums.indicators;

/**
 * Description:  指标类型
 */
public enum IndicatorsTypeEnum {
    BASE("1", "基础指标"),
    COMPOSITE("2", "复合指标"),
    MANUAL("3", "手工指标");

    private String type;
    private String value;

    /**
     * In this enum, value holds the display name and type holds the code.
     */
    public String getValue() {
        return this.value;
    }

    public String getType(){
        return this.type;
    }

    private IndicatorsTypeEnum(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Returns the hard-coded Chinese name for a code, not a multilingual one; unknown or null
     * codes return null.
     */
    public static String getValueByType(String type){
        IndicatorsTypeEnum[] indicatorsTypeEnums = IndicatorsTypeEnum.values();
        for (IndicatorsTypeEnum indicatorsTypeEnum : indicatorsTypeEnums) {
            if (indicatorsTypeEnum.getType().equals(type)){
                return indicatorsTypeEnum.getValue();
            }
        }
        return null;
    }
}
