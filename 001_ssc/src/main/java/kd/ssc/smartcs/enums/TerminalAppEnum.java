package kd.ssc.smartcs.enums;

/**
 * @description: 智能客服终端类型枚举
 */
public enum  TerminalAppEnum {

    //智能音箱
    SMART_SPEAKER("0"),

    //APP聊天
    APP_CHATBOT("1"),

    //PC聊天
    PC_CHATBOT("2"),

    //原生聊天
    NATIVE_CHATBOT("3"),

    //云之家聊天
    YZJ_CHATBOT("7"),

    //第三方验证接口聊天
    VALIDATION_CHATBOT("4"),

    //车企自定义接入
    SELF_CHATBOT("5"),

    //API接入
    API_CHATBOT("6"),

    //微信接入
    WX_CHATBOT("8"),

    /**
     * Highest code in use. A new terminal needs a code that is not taken yet.
     */
    CQ_CHATBOT("9");


    private String appId;

    public String getAppId() {
        return appId;
    }

    TerminalAppEnum(String appId) {
        this.appId = appId;
    }

}
