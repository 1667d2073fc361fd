/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis extends ChartPart {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys == null ? new ArrayList<String>() : categorys;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setInterval(Number interval) {
        setPropValue("interval", interval);
    }

    public void setMax(Number max) {
        setPropValue("max", max);
    }

    public void setMin(Number min) {
        setPropValue("min", min);
    }

    public void setPosition(Position position) {
        setPropValue("position", position == null ? null : position.name());
    }
}
