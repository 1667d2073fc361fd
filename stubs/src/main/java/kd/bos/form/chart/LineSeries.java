/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

public class LineSeries extends Series {
    public LineSeries(String name) {
        super(name);
        setType(ChartType.line);
    }

    public void setSmooth(boolean smooth) {
        setPropValue("smooth", smooth);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }

    public void setAreaColor(String color) {
        setPropValue("areaColor", color);
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setLineColor(String color) {
        setPropValue("lineColor", color);
    }

    public void setYAxisIndex(int index) {
        setPropValue("yAxisIndex", index);
    }
}
