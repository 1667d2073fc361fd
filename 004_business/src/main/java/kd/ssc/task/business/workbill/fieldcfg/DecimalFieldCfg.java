/*
 * Numeric field settings inherited by the integer, amount and quantity configurations. Precision
 * defaults to 23 and decimal places to 10. The class also holds zero display, a default value, a
 * data range kept as text, and flags for hiding trailing zeros and allowing empty values.
 */
package kd.ssc.task.business.workbill.fieldcfg;

import java.math.BigDecimal;

/**
 * 数字字段配置
 *
 */
public class DecimalFieldCfg extends FieldApCfg {

    /**
     * 精度
     */
    private int precision = 23;
    /**
     * 小数点位数
     */
    private int scale = 10;

    /**
     * 显示零值
     */
    private boolean zeroShow;
    /**
     * 默认值
     */
    private BigDecimal defValue;

    // 数据范围
    private String dataScope;

    // 不显示小数点后多余0
    private boolean noDisplayScaleZero;

    // 允许空
    private boolean enableNull;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /**
     * Null by default here, whereas IntegerFieldCfg overrides these accessors to start at zero.
     */
    public BigDecimal getDefValue() {
        return defValue;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }

    public String getDataScope() {
        return dataScope;
    }

    /**
     * Stored as free text; no parsing or validation happens in this class.
     */
    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    /**
     * @return the enableNull
     */
    public boolean isEnableNull() {
        // False unless set, as are zeroShow and noDisplayScaleZero.
        return enableNull;
    }

    /**
     * @param enableNull the enableNull to set
     */
    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }
}
