/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

public class PieSeries extends Series {
    public PieSeries(String name) {
        super(name);
        setType(ChartType.pie);
    }

    public void setCenter(String x, String y) {
        setPropValue("center", new String[] {x, y});
    }

    public void setRadius(String radius) {
        setPropValue("radius", radius);
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", new String[] {inner, outer});
    }
}
