/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Show parameter of a base-data / bill form: adds the primary key of the object shown. */
public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public java.util.Map<String, Object> describe() {
        java.util.Map<String, Object> m = super.describe();
        if (pkId != null) {
            m.put("pkId", pkId);
        }
        return m;
    }
}
