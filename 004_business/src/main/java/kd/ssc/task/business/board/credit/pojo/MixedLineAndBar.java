/*
 * Serializable chart bean that pairs one list of x-axis labels with any number of
 * MLABSeriesDataItem series; each series' value at index i belongs to label i.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 折线柱状混合图
 */
public class MixedLineAndBar implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * x轴数据
     */
    private List<String> xAxisData;
    /**
     * 系列数据
     */
    private List<MLABSeriesDataItem> seriesData;

    public List<String> getxAxisData() {
        return xAxisData;
    }

    public void setxAxisData(List<String> xAxisData) {
        this.xAxisData = xAxisData;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<MLABSeriesDataItem> getSeriesData() {
        return seriesData;
    }

    public void setSeriesData(List<MLABSeriesDataItem> seriesData) {
        this.seriesData = seriesData;
    }
}
