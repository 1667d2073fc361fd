/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObject[] queryValues;
    private boolean customOrder;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues == null ? new DynamicObject[0] : queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }

    public void setQueryValues(DynamicObject[] queryValues) {
        this.queryValues = queryValues == null ? new DynamicObject[0] : queryValues;
    }

    public boolean isCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(boolean customOrder) {
        this.customOrder = customOrder;
    }
}
