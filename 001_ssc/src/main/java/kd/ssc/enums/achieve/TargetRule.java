/*
 * Holds one rule for manual scoring of an indicator: an expression, an exprTran string and a
 * multilingual description, each exposed through a plain getter and setter.
 */
package kd.ssc.enums.achieve;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 指标人工评分规则说明
 *
 */
public class TargetRule {
    private String expression;
    private String exprTran;
    /**
     * Starts as a LocaleString with an empty zh_CN entry, so getDescription returns a non-null
     * value until setDescription is given null.
     */
    private LocaleString description = new LocaleString("zh_CN", "");

    public String getExpression() {
        return this.expression;
    }

    public void setExpression(String e) {
        this.expression = e;
    }

    public String getExprTran() {
        return this.exprTran;
    }

    public void setExprTran(String e){
        this.exprTran = e;
    }

    public LocaleString getDescription() {
        return this.description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
