/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A data series of a chart: its name, data and display properties. */
public class Series extends ChartPart {
    private final String name;
    private List<Object> data = new ArrayList<>();
    private final Label label = new Label();
    private ChartType type;

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(Object[] values) {
        this.data = values == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(values));
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        if (label != null) {
            this.label.getProps().putAll(label.getProps());
        }
    }

    public void setColor(String color) {
        setPropValue("color", color);
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public ChartType getType() {
        return type;
    }

    public void addFuncPath(List<Object> path) {
        setPropValue("funcPath", path);
    }
}
