package kd.ssc.smartApproval.enums;

/**
 * Whether an approval prediction succeeded ("predictsuccess" of task_approval_result).
 */
public enum IsSuccessEnum {
    success("1"),
    failure("0");

    private final String code;

    IsSuccessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for an unknown or null code.
     */
    public static IsSuccessEnum getEnumByCode(String code) {
        for (IsSuccessEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
