/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

/** A grid bound to an entry of the model (its key, or the entry key set on it). */
public class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();
    private String entryKey;

    public void addRowClickListener(RowClickEventListener listener) {
        addListener("rowClick", listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState.setSelectedRows(new int[0]);
        entryState.setFocusRow(-1);
    }

    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
        if (getModel() != null && focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
        putState("selectedRows", rows == null ? null : java.util.Arrays.toString(rows));
    }
}
