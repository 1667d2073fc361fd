/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * A search of a filter container: the values picked per common filter field, and the filter
 * parameter made of them (field in values). getCurrentCommonFilter answers them the way callers
 * read it: {"FieldName": [field...], "Value": [value...]}, one value per field in the same order
 * (several picked values of one field are joined with commas).
 */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    /** field -> picked values. */
    private final Map<String, List<Object>> picked;
    private final Map<String, List<Object>> currentCommonFilter = new LinkedHashMap<>();
    private final FilterParameter filterParameter = new FilterParameter();

    public SearchClickEvent(Object source, Map<String, List<Object>> picked) {
        super(source);
        this.picked = picked == null ? new LinkedHashMap<String, List<Object>>() : picked;
        List<Object> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : this.picked.entrySet()) {
            QFilter f = getQFilter(e.getKey());
            if (f != null) {
                filterParameter.getQFilters().add(f);
            }
            names.add(e.getKey());
            List<Object> v = e.getValue() == null ? new ArrayList<Object>() : e.getValue();
            if (v.size() == 1) {
                values.add(v.get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                for (Object x : v) {
                    sb.append(sb.length() == 0 ? "" : ",").append(x);
                }
                values.add(sb.toString());
            }
        }
        if (!names.isEmpty()) {
            currentCommonFilter.put("FieldName", names);
            currentCommonFilter.put("Value", values);
        }
    }

    /** {"FieldName": [field...], "Value": [value...]}, or an empty map when nothing was picked. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** {"customfilter": [{"FieldName": [field], "Value": [values...]}, ...]} */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : picked.entrySet()) {
            Map<String, List<Object>> m = new LinkedHashMap<>();
            List<Object> name = new ArrayList<>();
            name.add(e.getKey());
            m.put("FieldName", name);
            m.put("Value", e.getValue() == null ? new ArrayList<Object>() : new ArrayList<Object>(e.getValue()));
            custom.add(m);
        }
        Map<String, List<Map<String, List<Object>>>> out = new LinkedHashMap<>();
        out.put("customfilter", custom);
        return out;
    }

    /** field in (values) for one common filter field, or null when nothing is picked for it. */
    public QFilter getQFilter(String fieldName) {
        List<Object> values = picked.get(fieldName);
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<Object> nonBlank = new ArrayList<>();
        for (Object v : values) {
            if (v != null && !"".equals(v)) {
                nonBlank.add(v);
            }
        }
        if (nonBlank.isEmpty()) {
            return null;
        }
        return new QFilter(fieldName, QCP.in, nonBlank);
    }
}
