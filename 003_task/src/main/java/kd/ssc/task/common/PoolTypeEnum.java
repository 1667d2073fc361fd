/*
 * Deprecated string codes for task pool states; the codes go 0 to 3 and then 6, leaving out 4 and
 * 5.
 */
package kd.ssc.task.common;

/**
 * 任务数据池类型
 * 待完工、执行中、已完工、待上传影像、未抽检
 * */
@Deprecated
public class PoolTypeEnum {
    public static final String TODO = "0";
    public static final String PROCESSING = "1";
    public static final String COMPLET = "2";
    public static final String TOUPLOADIMAGE = "3";
    public static final String TOBEAPPROVED = "6";
}
