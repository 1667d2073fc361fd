/*
 * Gives integer response codes: 200 for success, 400 when task creation fails, 500 for an
 * unexplained error, 600 when voucher creation fails and 700 when submitting for approval fails.
 */
package kd.ssc.enums;

/**
 * @description 响应码标识
 */
public enum RespCodeEnum {
    /**
     * 成功
     */
    ok(200),
    /**
     * 创建任务失败
     */
    create_task_error(400),
    /**
     * 意外失败错误，不明原因
     */
    error(500),
    /**
     * 创建凭证失败
     */
    voucher_error(600),
    /**
     * 提交审批失败
     */
    approval_error(700);

    private int value;

    private RespCodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
