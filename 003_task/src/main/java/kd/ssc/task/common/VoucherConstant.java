package kd.ssc.task.common;

/**
 * 凭证常量类
 */
public class VoucherConstant {

    /**
     * 凭证操作状态标识
     */
    public static final String VOUCHEROPERATION = "voucheroperation";

    /**
     * 生成凭证控制方式属性
     */
    public static final String VOUCHERSTATCTRL = "voucherstatctrl";

    /**
     * 无凭证控制方式
     */
    public static final String NOVOUCHERCTRL = "1";

    /**
     * 弱凭证控制方式
     */
    public static final String WEAKVOUCHERCTRL = "2";

    /**
     * 强凭证控制方式
     */
    public static final String STRONGVOUCHERCTRL = "3";

    /**
     * 无操作
     */
    public static final String NOHANDLEVOUCHER = "1";

    /**
     * 生成凭证
     */
    public static final String CREATEVOUCHER = "2";

    /**
     * 提交凭证
     */
    public static final String SUBMITVOUCHER = "3";

    /**
     * 审核凭证
     */
    public static final String AUDITVOUCHER = "4";
}
