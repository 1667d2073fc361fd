/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fircm.enums;

public enum WorkFlowAuditTypeEnum {
    APPROVE("approve"), REJECT("reject");

    private final String code;

    WorkFlowAuditTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
