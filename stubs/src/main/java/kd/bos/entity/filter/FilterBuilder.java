/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Builds a filter condition on an entity: resolves each row's field, then joins the rows' QFilters
 * with their and/or logic and brackets (and binds tighter than or).
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this(entityType, condition);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean checkPermission) {
        FilterObject obj = new FilterObject();
        if (condition != null) {
            for (SimpleFilterRow r : condition.getFilterRow()) {
                FilterField field = FilterField.create(entityType, r.getFieldName());
                List<Object> values = new ArrayList<>();
                for (FilterValue v : r.getValue()) {
                    values.add(v == null ? null : v.getValue());
                }
                obj.getFilterRows().add(new FilterRow(field, CompareTypeEnum.fromId(r.getCompareType()), values,
                        r.getLogic(), r.getLeftBracket(), r.getRightBracket()));
                obj.getAllFilterFields().put(field.getFieldName(), field);
            }
        }
        QFilter q = obj.getFilterRows().isEmpty() ? null : parse(obj.getFilterRows());
        obj.setQFilter(q);
        obj.setFilter(q == null ? "" : q.toString());
        this.filterObject = obj;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public QFilter getQFilter() {
        return filterObject == null ? null : filterObject.getQFilter();
    }

    public List<QFilter> getQFilters() {
        List<QFilter> l = new ArrayList<>();
        if (getQFilter() != null) {
            l.add(getQFilter());
        }
        return l;
    }

    // ---- rows -> QFilter: tokens "(", row, ")", and/or; and binds tighter than or ----
    private List<Object> tokens;
    private int pos;

    private QFilter parse(List<FilterRow> rows) {
        tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            FilterRow r = rows.get(i);
            for (int k = count(r.getLeftBracket(), '('); k > 0; k--) {
                tokens.add("(");
            }
            tokens.add(r);
            for (int k = count(r.getRightBracket(), ')'); k > 0; k--) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(r.getLogic()) ? "or" : "and");
            }
        }
        pos = 0;
        return or();
    }

    private QFilter or() {
        QFilter left = and();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            left = left.or(and());
        }
        return left;
    }

    private QFilter and() {
        QFilter left = factor();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            left = left.and(factor());
        }
        return left;
    }

    private QFilter factor() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter inner = or();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            return inner;
        }
        return single((FilterRow) t);
    }

    private static int count(String s, char c) {
        int n = 0;
        if (s != null) {
            for (char x : s.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The QFilter of one row. */
    static QFilter single(FilterRow r) {
        FilterField f = r.getFilterField();
        String field = f.getFieldName();
        if (f.getRefEntityId() != null && !field.contains(".")) {
            field = field + ".id";
        }
        CompareTypeEnum c = r.getCompareType();
        List<Object> values = new ArrayList<>();
        for (Object v : r.getValue()) {
            values.add(typed(v));
        }
        switch (c) {
            case ISNULL:
            case ISNOTNULL:
                return new QFilter(field, c.getOperator(), null);
            case IN:
            case NOTIN:
                return new QFilter(field, c.getOperator(), values);
            case LIKE:
            case NOTLIKE: {
                String v = String.valueOf(values.isEmpty() ? "" : values.get(0));
                return new QFilter(field, c.getOperator(), v.contains("%") ? v : "%" + v + "%");
            }
            case TODAY:
            case THISMONTH:
            case THISYEAR: {
                Date[] range = range(c, new Date());
                return new QFilter(field, ">=", range[0]).and(new QFilter(field, "<", range[1]));
            }
            default:
                return new QFilter(field, c.getOperator(), values.isEmpty() ? null : values.get(0));
        }
    }

    /** Start (inclusive) and end (exclusive) of the day, month or year around now. */
    static Date[] range(CompareTypeEnum c, Date now) {
        Calendar start = Calendar.getInstance();
        start.setTime(now);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        if (c == CompareTypeEnum.TODAY) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        } else if (c == CompareTypeEnum.THISMONTH) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
        } else {
            start.set(Calendar.DAY_OF_YEAR, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
        }
        return new Date[] {start.getTime(), end.getTime()};
    }

    /** Stored filter values are text; whole numbers become longs, decimals BigDecimal. */
    static Object typed(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.valueOf(s);
            }
            if (s.matches("-?\\d+\\.\\d+")) {
                return new BigDecimal(s);
            }
        }
        return v;
    }
}
