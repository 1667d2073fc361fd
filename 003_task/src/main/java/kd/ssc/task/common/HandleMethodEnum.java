package kd.ssc.task.common;

/**
 * <p>Title:HandleMethodEnum</p>
 * <p>Description: 处理方法 枚举</p>
 */
public class HandleMethodEnum {
    /**
     * Values are stored as strings.
     */
    public static final String RECTIFYCOMPLETE="1";  //整改完成
    public static final String APPEAL="2";  //申诉
}
