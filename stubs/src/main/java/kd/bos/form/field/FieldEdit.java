/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** Edit control of a model field (the field key is the control key unless set). */
public class FieldEdit extends Control {
    private String fieldKey;
    private String entryKey;

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataEntityProperty getProperty() {
        IDataModel m = getModel();
        return m instanceof AbstractFormDataModel ? ((AbstractFormDataModel) m).propertyOf(getFieldKey()) : null;
    }

    public void setMustInput(boolean mustInput) {
        putState("mustInput", mustInput);
    }

    public void setMustInput(Boolean mustInput) {
        putState("mustInput", mustInput);
    }

    public void setEnable(String key, boolean enable, int row) {
        putState(row < 0 ? "enable" : "enable[" + row + "]", enable);
    }

    public void setVisible(String key, boolean visible) {
        putState("visible", visible);
    }
}
