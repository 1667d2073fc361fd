/*
 * String codes "0" to "10" for task states: pause, pending, rescan, awaiting audit and expired for
 * ordinary tasks, then awaiting rectification, rectifying, awaiting review, deadline passed,
 * review done and paused for quality-check tasks.
 */
package kd.ssc.task.common;

/**
 * Only holds constants; callers compare state strings against these values.
 */
public class MyStayDealtEnum {
    /**
     * 暂停中
     */
    public final static String PAUSE = "0";
    /**
     * 待处理
     */
    public final static String TO_HANDLE = "1";
    /**
     * 重扫中
     */
    public final static String RESCAN = "2";
    /**
     * 待审核
     */
    public final static String COMPLET = "3";
    /**
     * 已过期
     */
    public final static String EXPIRESTATE = "4";

    /**
     * 待整改
     */
    public final static String QUACHECK_TO_HANDLE = "5";
    /**
     * 整改中
     */
    public final static String QUACHECK_RECTIFYING = "6";
    /**
     * 待复核
     */
    public final static String QUACHECK_REVIEW = "7";
    /**
     * 整改期限已过
     */
    public final static String QUACHECK_EXPIRESTATE = "8";
    /**
     * 完成复核
     */
    public final static String QUACHECK_COMPLET = "9";
    /**
     * 暂停中
     */
    public final static String QUACHECK_PAUSE = "10";
}
