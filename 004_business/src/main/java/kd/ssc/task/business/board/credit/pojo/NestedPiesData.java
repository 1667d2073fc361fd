/*
 * Serializable bean for one inner-ring slice: code, label, percentage share and the outer-ring
 * slices that break it down. It links NestedPies to NestedPiesChildData.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 嵌套饼图内环数据
 */
public class NestedPiesData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 占比（百分数）
     */
    private BigDecimal value;
    /**
     * 外环数据
     */
    private List<NestedPiesChildData> child;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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
        this.value = value;
    }

    public List<NestedPiesChildData> getChild() {
        return child;
    }

    /**
     * The child list stays null until set; a slice with no breakdown can leave it unset.
     */
    public void setChild(List<NestedPiesChildData> child) {
        this.child = child;
    }
}
