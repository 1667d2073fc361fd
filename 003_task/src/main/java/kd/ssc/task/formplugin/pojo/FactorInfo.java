package kd.ssc.task.formplugin.pojo;

import java.math.BigDecimal;

/**
 * One factor that influenced an approval prediction: the source field code (factor, e.g.
 * "fmoney"), its display label (field), the display text of its value (name), and its weight as a
 * rounded percentage (value). Lists of factors are sorted on value, largest first.
 */
public class FactorInfo {

    private String factor;
    private String field;
    private String name;
    /**
     * Zero until set, so sorting never meets a null weight.
     */
    private BigDecimal value = BigDecimal.ZERO;

    public FactorInfo() {
    }

    public FactorInfo(String factor, String field, String name, BigDecimal value) {
        this.factor = factor;
        this.field = field;
        this.name = name;
        setValue(value);
    }

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public String toString() {
        return field + " = " + name + " (" + value + "%)";
    }
}
