/*
 * Amount field settings that add two values to the decimal options: the id of the field supplying
 * the currency, and a precision-type code that starts at 0.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 金额字段配置
 *
 */
public class AmountFieldCfg extends DecimalFieldCfg {

    /**
     * 关联币别
     */
    private String currencyFieldId;

    private int amountPrecisionType = 0;

    public String getCurrencyFieldId() {
        return currencyFieldId;
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }

    public int getAmountPrecisionType() {
        return amountPrecisionType;
    }

    public void setAmountPrecisionType(int amountPrecisionType) {
        this.amountPrecisionType = amountPrecisionType;
    }
}
