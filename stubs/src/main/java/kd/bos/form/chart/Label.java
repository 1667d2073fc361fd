/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

public class Label extends ChartPart {
    public void setShow(boolean show) {
        setPropValue("show", show);
    }

    public void setFormatter(String formatter) {
        setPropValue("formatter", formatter);
    }

    public void setPosition(Position position) {
        setPropValue("position", position == null ? null : position.name());
    }
}
