/*
 * Serializable bean for a two-ring pie chart; only the inner ring is held here, and each inner
 * item carries its own outer-ring slices.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 嵌套饼图
 */
public class NestedPies implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 内环数据
     */
    private List<NestedPiesData> inner;

    public List<NestedPiesData> getInner() {
        return inner;
    }

    public void setInner(List<NestedPiesData> inner) {
        this.inner = inner;
    }
}
