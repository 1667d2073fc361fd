/*
 * Serializable bean for one named series of a MixedLineAndBar chart; its values line up by index
 * with that chart's x-axis labels.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 折线柱状混合图的一个系列
 */
public class MLABSeriesDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 系列名称
     */
    private String name;
    /**
     * 系列数据，与x轴逐项对应
     */
    private List<Integer> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }
}
