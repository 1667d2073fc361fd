package kd.ssc.task.common;

/**
 * 复核方式
 */
public class ReviewMethodEnum {
    // 复核方式：整改通过
    public static final String RECTIFYPASS = "1";
    // 复核方式：申诉通过
    public static final String APPEALPASS = "2";
    // 复核方式：整改退回
    public static final String RECTIFYREBACK = "3";
    // 复核方式：复核不通过
    public static final String REVIEWNOPASS = "4";
}
