/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a built filter as one expression over field values ("billno = 'T1' and (amount > 3 or
 * org.id in (1, 2))"), for the formula engine to evaluate on a map of field values.
 */
public class FilterScriptBuilder {
    public String[] buildFilterScript(FilterObject obj) {
        StringBuilder sb = new StringBuilder();
        List<FilterRow> rows = obj.getFilterRows();
        for (int i = 0; i < rows.size(); i++) {
            FilterRow r = rows.get(i);
            sb.append(r.getLeftBracket()).append(condition(r)).append(r.getRightBracket());
            if (i < rows.size() - 1) {
                sb.append("1".equals(r.getLogic()) ? " or " : " and ");
            }
        }
        return new String[] {sb.length() == 0 ? "true" : sb.toString()};
    }

    private static String condition(FilterRow r) {
        String field = r.getFilterField().getFieldName();
        if (r.getFilterField().getRefEntityId() != null && !field.contains(".")) {
            field = field + ".id";
        }
        CompareTypeEnum c = r.getCompareType();
        List<String> lits = new ArrayList<>();
        for (Object v : r.getValue()) {
            lits.add(literal(FilterBuilder.typed(v)));
        }
        String first = lits.isEmpty() ? "null" : lits.get(0);
        switch (c) {
            case ISNULL:
            case ISNOTNULL:
                return field + " " + c.getOperator();
            case IN:
            case NOTIN:
                return field + " " + c.getOperator() + " (" + String.join(", ", lits) + ")";
            case LIKE:
            case NOTLIKE: {
                String v = r.getValue().isEmpty() ? "" : String.valueOf(r.getValue().get(0));
                return field + " " + c.getOperator() + " " + literal(v.contains("%") ? v : "%" + v + "%");
            }
            case TODAY:
            case THISMONTH:
            case THISYEAR: {
                java.util.Date[] range = FilterBuilder.range(c, new java.util.Date());
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "(" + field + " >= '" + f.format(range[0]) + "' and " + field + " < '" + f.format(range[1]) + "')";
            }
            default:
                return field + " " + c.getOperator() + " " + first;
        }
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }
}
