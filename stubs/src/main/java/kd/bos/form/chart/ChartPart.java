/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/** A part of a chart (axis, series, label) as a map of its properties. */
public class ChartPart {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public Object getPropValue(String name) {
        return props.get(name);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
