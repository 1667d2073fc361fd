/*
 * Extends the ChartData payload with one jump link per x-axis item, held in a list that matches by
 * index.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.List;

/**
 * 带跳转地址的图表数据：url与x轴逐项对应
 */
public class ChartDataURL extends ChartData {

    /**
     * 各x轴项的跳转地址
     */
    private List<String> url;

    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }
}
