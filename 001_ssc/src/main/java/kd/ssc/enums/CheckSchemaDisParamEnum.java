/*
 * Lists three check-scheme dispatch parameters with the string codes "0", "1" and "2", read
 * through getCode.
 */
package kd.ssc.enums;

public enum  CheckSchemaDisParamEnum {
    QUALITYRULE("0"),SOURCEBILLRULE("1"),INTELLIGENT("2");
    public String getCode() {
        return code;
    }

    CheckSchemaDisParamEnum(String code) {
        this.code = code;
    }

    private String code;
}
