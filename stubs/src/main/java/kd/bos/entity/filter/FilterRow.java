/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter row resolved on an entity: its field, compare type and plain values. */
public class FilterRow {
    private final FilterField filterField;
    private final CompareTypeEnum compareType;
    private final List<Object> value;
    private final String logic;
    private final String leftBracket;
    private final String rightBracket;

    public FilterRow(FilterField filterField, CompareTypeEnum compareType, List<Object> value, String logic,
            String leftBracket, String rightBracket) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value == null ? new ArrayList<>() : value;
        this.logic = logic;
        this.leftBracket = leftBracket == null ? "" : leftBracket;
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareTypeEnum getCompareType() {
        return compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public String getLogic() {
        return logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }
}
