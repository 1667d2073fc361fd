/*
 * User feedback kinds (none, like and dislike), each holding the string code "0", "1" or "2"
 * returned by getValue.
 */
package kd.ssc.smartcs.enums;

/**
 * @description: 智能客服反馈类型枚举
 */
public enum  UserFeedbackEnum {


    //用户无反馈
    NOTHING("0"),
    //点赞
    SUPPORT("1"),

    //踩
    OPPOSE("2");


    private String value;

    public String getValue() {
        return value;
    }

    UserFeedbackEnum(String value) {
        this.value = value;
    }

}
