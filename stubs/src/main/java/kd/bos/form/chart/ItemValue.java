/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.chart;

/** One data point: name, value and optional colour. */
public class ItemValue {
    private String name;
    private Object value;
    private String color;

    public ItemValue(Object name, Object value) {
        this(name, value, null);
    }

    public ItemValue(Object name, Object value, Object color) {
        this.name = name == null ? null : name.toString();
        this.value = value;
        this.color = color == null ? null : color.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Number getValue() {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new java.math.BigDecimal(s);
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
