/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values of new entry rows, by field and row, for batchCreateNewEntryRow. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            for (String f : fields) {
                addField(f);
            }
        }
    }

    public void addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /** A field with its values, one per row. */
    public void addField(String field, Object... values) {
        addField(field);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                set(field, values[i], i);
            }
        }
    }

    /** A row with values in the order the fields were added. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; values != null && i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        addField(field);
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public Object get(String field, int row) {
        return row < rows.size() ? rows.get(row).get(field) : null;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }

    public void clear() {
        fields.clear();
        rows.clear();
    }
}
