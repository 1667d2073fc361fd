/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import java.util.Date;

import stubhost.expr.Values;

/** One filter condition of a report: property name, value, compare type ("=", ">=", "in"...). */
public class FilterItemInfo {
    private String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Date getDate() {
        return Values.toDate(value);
    }

    public String getString() {
        return Values.toStr(value);
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
