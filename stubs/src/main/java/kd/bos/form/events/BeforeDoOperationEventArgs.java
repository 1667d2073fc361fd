/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Raised before a view runs an operation; source is the operation (kd.bos.form.operate.FormOperate). */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    public boolean cancel;
    private final ListSelectedRowCollection listSelectedData;
    private final Map<String, Object> varMap = new LinkedHashMap<>();

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
