/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * A chart: axes, series, legend/title properties. refresh() and bindData() put what the chart shows
 * (its series with their data and the x categories) into the control state, so the runner records it.
 */
public class Chart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final Map<String, Object> options = new LinkedHashMap<>();

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    protected <S extends Series> S add(S s) {
        series.add(s);
        return s;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    public PieSeries createPieSeries(String name) {
        return add(new PieSeries(name));
    }

    public List<Series> getSeries() {
        return series;
    }

    public void addTooltip(String key, Object value) {
        options.put("tooltip." + key, value);
    }

    public void setShowTooltip(boolean show) {
        options.put("showTooltip", show);
    }

    public void setShowLegend(boolean show) {
        options.put("showLegend", show);
    }

    public void setShowTitle(boolean show) {
        options.put("showTitle", show);
    }

    public void setLegendPropValue(String key, Object value) {
        options.put("legend." + key, value);
    }

    public void setTitlePropValue(String key, Object value) {
        options.put("title." + key, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        options.put("legendAlign", x + "," + y);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        options.put("titleAlign", x + "," + y);
    }

    public void setMargin(Position position, String value) {
        options.put("margin." + position, value);
    }

    public void setMerge(boolean merge) {
        options.put("merge", merge);
    }

    public void setName(LocaleString name) {
        options.put("name", name == null ? null : name.toString());
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    public void clearGraphic() {
        options.remove("graphic");
    }

    /** What the chart shows: x categories and each series with its data. */
    public Map<String, Object> snapshot() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> cats = new ArrayList<>();
        for (Axis a : xAxes) {
            cats.addAll(a.getCategorys());
        }
        if (!cats.isEmpty()) {
            m.put("categories", cats);
        }
        List<Map<String, Object>> ss = new ArrayList<>();
        for (Series s : series) {
            Map<String, Object> sm = new LinkedHashMap<>();
            sm.put("name", s.getName());
            sm.put("type", s.getType() == null ? null : s.getType().name());
            List<Object> data = new ArrayList<>();
            for (Object o : s.getData()) {
                data.add(o instanceof ItemValue ? ((ItemValue) o).getName() + "=" + ((ItemValue) o).getValue() : o);
            }
            sm.put("data", data);
            ss.add(sm);
        }
        m.put("series", ss);
        return m;
    }

    public void refresh() {
        putState("chart", snapshot());
    }

    /**
     * The argument is ignored here. Like refresh, this stub only rebuilds the snapshot of x
     * categories and series data and records it as the "chart" control state, so nothing is sent
     * to a client to be drawn, as the platform's chart would be.
     */
    public void bindData(Object data) {
        putState("chart", snapshot());
    }
}
