/*
 * String codes for auto-processing without rules, with rules that fire, or with rules that do not
 * fire.
 */
package kd.ssc.task.common;

public class AutoProcessEnum {
    /**
     * 无规则自动处理
     */
    public final static String NO = "0";
    /**
     * 有规则自动处理，且触发规则。
     */
    public final static String YES = "1";
    /**
     * 有规则自动处理，但不触发规则。
     */
    public final static String YESANDNO = "2";
}
