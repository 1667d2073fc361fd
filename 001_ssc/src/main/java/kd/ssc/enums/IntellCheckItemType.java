/*
 * Lists the kinds of intelligent check items, each carrying its stored type string, such as
 * "linkup_bill" for LINKUP_BILL or "general_ledger" for GENERALLEDGER.
 */
package kd.ssc.enums;

/**
 * @description 智能式验证类型
 */
public enum IntellCheckItemType {
    /**
     * 疑似重复报账
     */
    LINKUP_BILL("linkup_bill"),
    /**
     * 谣言验证
     */
    NEWS("news"),
    /**
     * 异常报警验证
     */
    ALARM("alarm"),
    /**
     * 智能总账查询验证
     */
    GENERALLEDGER("general_ledger"),
    /**
     * 未来预测验证
     */
    FUTURE("future"),
    /**
     * 客户关键词检查
     */
    KEYWORD("keyword"),
    /**
     * 虚假报账验证
     */
    INVOICE("invoice"),
    /**
     * 实时预算管控
     */
     BUDGET("budget");

    private String type;

    private IntellCheckItemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
