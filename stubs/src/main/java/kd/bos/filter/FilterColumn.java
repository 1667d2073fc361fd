/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;

/** One field of a filter panel: its field, default values, and the entity it filters. */
public class FilterColumn extends Control {
    private String fieldName;
    private String entryEntity;
    private List<Object> defaultValues = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private FilterField filterField;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        setKey(fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values == null ? new ArrayList<>() : values;
    }

    public void setDefaultValues(Object[] values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /** One default value (null or empty clears them). */
    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    /** The columns nested under this one. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public FilterField getFilterField() {
        if (filterField == null && fieldName != null) {
            filterField = FilterField.create(null, fieldName);
        }
        return filterField;
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }
}
