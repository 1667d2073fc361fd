/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name);
        setType(ChartType.bar);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }
}
