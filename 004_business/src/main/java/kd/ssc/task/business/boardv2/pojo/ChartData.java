/*
 * Chart payload made of a title, x-axis labels and one or more series. The add methods create
 * their lists on first use. newEmpty builds a chart with a default value already in place for
 * every x-axis slot.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 描述了图表数据
 */
public class ChartData {
    /**
     * 图表标题
     */
    private String title;

    /**
     * x轴数据
     */
    private List<String> xAxis;

    /**
     * 系列数据
     */
    private List<MulSeriesData> series;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getxAxis() {
        return xAxis;
    }

    public void setxAxis(List<String> xAxis) {
        this.xAxis = xAxis;
    }

    public void addxAxis(String xAxis) {
        this.xAxis = this.xAxis == null ? new ArrayList<>() : this.xAxis;
        this.xAxis.add(xAxis);
    }

    public List<MulSeriesData> getSeries() {
        return series;
    }

    public void setSeries(List<MulSeriesData> series) {
        this.series = series;
    }

    public void addSeries(MulSeriesData series) {
        this.series = this.series == null ? new ArrayList<>() : this.series;
        this.series.add(series);
    }


    /**
     * A blank title becomes an empty string, and a null or empty x list becomes a new empty list;
     * a non-empty x list is stored as the caller's own list, not copied. Each series gets one
     * default value per x label: three labels, names a and b and default 0 give two series of [0,
     * 0, 0]. With no names, a single unnamed series is made.
     */
    public static ChartData newEmpty(String title, List<String> xList, List<String> seriesName, Object defaultSeriesValue) {
        ChartData chartData = new ChartData();
        if (StringUtils.isBlank(title)) {
            chartData.setTitle("");
        } else {
            chartData.setTitle(title);
        }

        if (xList != null && !xList.isEmpty()) {
            chartData.setxAxis(xList);
        } else {
            chartData.setxAxis(new ArrayList<>());
        }
        final int dataSize = chartData.getxAxis().size();

        if (seriesName != null && !seriesName.isEmpty()) {
            // 多个类别数据
            chartData.setSeries(new ArrayList<>(seriesName.size()));
            for (String s : seriesName) {
                MulSeriesData mulSeriesData = new MulSeriesData();
                mulSeriesData.setName(s);
                for (int i = 0; i < dataSize; i++) {
                    mulSeriesData.addData(defaultSeriesValue);
                }
                chartData.addSeries(mulSeriesData);
            }
        } else {
            // 一个类别数据
            MulSeriesData mulSeriesData = new MulSeriesData();
            for (int i = 0; i < dataSize; i++) {
                mulSeriesData.addData(defaultSeriesValue);
            }
            // With no x labels the loop adds nothing, so the data list is set explicitly to leave
            // the single series with an empty list.
            if (dataSize == 0) {
                mulSeriesData.setData(new ArrayList<>());
            }
            chartData.addSeries(mulSeriesData);
        }

        return chartData;
    }
}
