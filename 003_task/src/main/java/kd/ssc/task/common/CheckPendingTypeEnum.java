/*
 * String codes "1" to "3" for ledger items pending handling, rectification or review.
 */
package kd.ssc.task.common;

public class CheckPendingTypeEnum {
    //台账-待处理
    public final static String QUALITYPENDING_HANDING="1";
    //待整改
    public final static String QUALITYPENDING_RECTIFY="2";
    //待复核
    public final static String QUALITYPENDING_REVIEW="3";
}
