/*
 * Error states for recorded exceptions, each holding a string code from "0" to "3" that getValue
 * returns.
 */
package kd.ssc.smartcs.enums;

/**
 * @description: 异常类型枚举
 */
public enum  ExcpStateEnum {

    SynAuthorOrg("0"),

    //调用智能客服SAAS平台错误
    CallTPAPIErr("1"),

    //参数错误
    IllegalArgument("2"),

    //数据不匹配
    DataOutOfSync("3");

    private String value;

    ExcpStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
