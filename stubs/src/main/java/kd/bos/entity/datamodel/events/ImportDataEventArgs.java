/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
