/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlContext;

/** A common filter of a list's filter panel: a choice among combo items with default values. */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean canRemove = true;
    private boolean multi = true;
    private boolean mustInput;
    private String defValue;
    private final ControlContext context = new ControlContext();

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public boolean isCanRemove() {
        return canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
        setDefaultValue(defValue);
    }

    public ControlContext getContext() {
        return context;
    }

    /** The default filter as the panel applies it: field name and values. */
    public Map<String, List<Object>> getDefaultFilter() {
        Map<String, List<Object>> m = new LinkedHashMap<>();
        if (!getDefaultValues().isEmpty()) {
            List<Object> field = new ArrayList<>();
            field.add(getFieldName());
            m.put("FieldName", field);
            m.put("Value", new ArrayList<>(getDefaultValues()));
        }
        return m;
    }
}
