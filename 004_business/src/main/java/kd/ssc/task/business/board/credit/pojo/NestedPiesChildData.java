/*
 * Serializable bean for one outer-ring slice of a NestedPiesData item: a label plus a BigDecimal
 * percentage, so decimal shares keep their precision.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 嵌套饼图外环数据
 */
public class NestedPiesChildData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 名称
     */
    private String name;
    /**
     * 占比（百分数）
     */
    private BigDecimal value;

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
        this.value = value;
    }
}
