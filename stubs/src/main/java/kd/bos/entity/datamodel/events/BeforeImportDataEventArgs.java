/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private boolean cancel;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private final java.util.List<String> cancelMessages = new java.util.ArrayList<>();

    /** A reason the row is not imported (row and column of the import file). */
    public void addCancelMessage(int row, int col, String message) {
        cancelMessages.add(row + ":" + col + ":" + message);
    }

    public java.util.List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
