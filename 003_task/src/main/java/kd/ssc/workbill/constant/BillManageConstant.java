package kd.ssc.workbill.constant;

/**
 * 工单设计用的常量。
 */
public class BillManageConstant {

    /**
     * 文本字段的可设属性：每项为 {属性键, 显示名}。属性键同时是属性弹窗上的字段标识和属性 JSON 中的键，
     * 弹窗按此表从 JSON 回填、再写回 JSON。
     */
    public static final String[][] FIELD_PROPERTIES = {
            {"maxLength", "长度"}
    };

    private BillManageConstant() {
    }
}
