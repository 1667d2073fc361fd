/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
