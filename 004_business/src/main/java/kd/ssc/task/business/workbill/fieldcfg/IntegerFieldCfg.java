/*
 * Integer field settings whose overridden default-value accessors use their own field, starting at
 * BigDecimal.ZERO instead of the decimal parent's null.
 */
package kd.ssc.task.business.workbill.fieldcfg;

import java.math.BigDecimal;

/**
 * 整数字段配置
 *
 */
public class IntegerFieldCfg extends DecimalFieldCfg {

    /**
     * 默认值
     */
    private BigDecimal defValue = BigDecimal.ZERO;

    @Override
    public BigDecimal getDefValue() {
        return defValue;
    }

    @Override
    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }
}
