/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** Raised before an F7 selection list opens; source is the field edit. */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private Object originalValue;
    private String sourceMethod = "click";
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
    }

    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
