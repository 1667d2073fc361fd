package kd.ssc.task.common;

/**
 * 凭证单据状态
 */
public class VoucherBillState {

    /**
     * 暂存
     */
    public static final String TEMPORARY = "A";

    /**
     * 审核中
     */
    public static final String SUBMITED = "B";

    /**
     * 已审核
     */
    public static final String AUDITED = "C";

    /**
     * 已作废
     */
    public static final String CANCELED = "D";

}
