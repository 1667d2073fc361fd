/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private String formId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId, String formId) {
        super(source);
        this.pkId = pkId;
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
