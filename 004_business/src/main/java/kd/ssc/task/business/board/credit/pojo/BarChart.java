/*
 * Serializable bean for a bar chart, holding bar values and x-axis labels that pair up by index.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 柱状图
 */
public class BarChart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 柱值
     */
    private List<Integer> data;
    /**
     * x轴数据
     */
    private List<String> xAxisData;

    /**
     * Returns the stored list itself, so changes the caller makes show up in this chart.
     */
    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }

    public List<String> getxAxisData() {
        return xAxisData;
    }

    public void setxAxisData(List<String> xAxisData) {
        this.xAxisData = xAxisData;
    }
}
