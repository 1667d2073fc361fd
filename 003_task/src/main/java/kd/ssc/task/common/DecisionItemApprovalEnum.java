package kd.ssc.task.common;

/**
 * <p>Title:DecisionItemApprovalEnum</p>
 * <p>Description: 决策项审核结果枚举</p>
 */
public class DecisionItemApprovalEnum {
    public static final String APPROVAL_FAIL="0";  //不通过
    public static final String APPROVAL_PASS="1";  //通过
    public static final String APPROVAL_REBACK="2";  //退回
}
