/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ControlAp;

public class CardEntryFieldAp extends ControlAp<Object> {
    private String fieldId;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
