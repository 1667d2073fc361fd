package kd.ssc.smartcs.enums;

/**
 * @description: 智能客服平台接口标识枚举
 */
public enum  OperationEnum {

    //1.接口调用权限
    //获取Token
    GET_TOKEN("GET_TOKEN"),

    //2.机器人列表
    //查询车企下机器人列表
    GET_ROBOT("GET_ROBOT"),

    //3.技能列表
    //车企下新增技能
    ADD_FAQSKILL ("ADD_FAQSKILL"),

    //查询机器人下的技能列表
    GET_ROBOT_SKILL_LIST("GET_ROBOT_SKILL_LIST"),

    //机器人关联技能
    ADD_SKILL2ROBOT("ADD_SKILL2ROBOT"),

    //4.领域分类
    //新增领域
    ADD_DOMAIN("ADD_DOMAIN"),

    //查询租户领域列表
    GET_DOMAIN_LIST("GET_DOMAIN_LIST"),

    //编辑领域
    EDIT_DOMAIN("EDIT_DOMAIN"),

    //删除领域
    DEL_DOMAIN("DEL_DOMAIN"),

    //添加子类
    ADD_CATEGORY("ADD_CATEGORY"),

    //编辑子类
    EDIT_CATEGORY("EDIT_CATEGORY"),

    //删除子类
    DEL_CATEGORY("DEL_CATEGORY"),

    //5.问题组
    //创建问题组
    ADD_QUESTIONGROUP("ADD_QUESTIONGROUP"),

    //编辑问题组
    EDIT_QUESTIONGROUP("EDIT_QUESTIONGROUP"),

    //删除问题组
    DEL_QUESTIONGROUP("DEL_QUESTIONGROUP"),

    //6.QA设置
    //搜索标准问
    GET_KEYWORD("GET_KEYWORD"),

    //编辑生成的答案：
    ADD_KEYWORD("ADD_KEYWORD"),

    //7.引导管理
    //上传引导
    ADD_SKILLGUIDE("ADD_SKILLGUIDE"),

    //删除引导
    DEL_SKILLGUIDE("DEL_SKILLGUIDE"),

    //搜索引导
    GET_SKILLGUIDE_LIST("GET_SKILLGUIDE_LIST"),

    //7.反馈内容
    GET_SKILLLOG("GET_SKILLLOG");

    private String operation;

    /**
     * Returns the operation code of the platform interface. Each code equals its constant's name,
     * so renaming a constant without changing its code keeps calls working.
     */
    public String getOperate() {
        return operation;
    }

    /**
     * New operations must add a code the platform recognizes. The code is used as the call's
     * identifier, not the enum name.
     */
    OperationEnum(String operation) {
        this.operation = operation;
    }

}
