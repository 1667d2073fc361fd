/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a grid shows. */
public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys == null ? new DynamicObject[0] : dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
