/*
 * String codes "0" to "2" for the quality-check, original and smart-bill task types.
 */
package kd.ssc.task.common;

public class CheckDisRuleEnum {
    /**
     * 质检任务类型
     */
    public final static String QUALITYCHECKTASKTYPE = "0";

    /**
     * 原始请任务类型
     */
    public final static String ORIGINALTASKTYPE= "1";

    /**
     * 智能单据任务类型
     */
    public final static String SMARTTASKTYPE= "2";
}
