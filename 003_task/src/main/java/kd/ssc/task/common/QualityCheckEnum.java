/*
 * String codes for quality-check status, 0 to 6. Codes 2, 3 and 6 are deprecated; undistributed,
 * handling, completed and closed are not.
 */
package kd.ssc.task.common;

/**
 * 任务--质检--状态
 * 0-未分配
 * 1-处理中
 * 2-整改中
 * 3-复核中
 * 4-已完成
 * 5-已关闭
 * 6-暂停中
 */
public class QualityCheckEnum {
    public static final String UNDISTRIBUTED_VALUE = "0";
    public static final String HANDLING_VALUE = "1";
    @Deprecated
    public static final String RECTIFYING_VALUE = "2";
    @Deprecated
    public static final String REVIEW_VALUE = "3";
    public static final String COMPLETED_VALUE = "4";
    public static final String CLOSED_VALUE = "5";
    @Deprecated
    public static final String PAUSE_VALUE = "6";
}
