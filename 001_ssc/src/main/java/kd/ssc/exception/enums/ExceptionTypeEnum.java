package kd.ssc.exception.enums;

/**
 * Kinds of compensatable exceptions kept in the exception record table ("exceptiontype"); each
 * kind has its own compensate handler (see CompensateCreateFactory).
 */
public enum ExceptionTypeEnum {
    //工作流生成任务失败
    EXCEPTION_TYPE_TASK_WF("1"),
    //单据操作按规则生成任务失败
    EXCEPTION_TYPE_TASK_RULE("2"),
    //工作流状态同步失败
    EXCEPTION_TYPE_WF_SYN_STAS("3"),
    //任务生成方式不匹配（工作流节点配置的生成方式与任务规则不一致）
    EXCEPTION_TYPE_TASK_CREATEMETHOD("4");

    private final String code;

    ExceptionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for an unknown or null code.
     */
    public static ExceptionTypeEnum getExceptionTypeByCode(String code) {
        for (ExceptionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
