/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private boolean fromDatabase;
    private final BitSet changed = new BitSet();
    private boolean bizChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean value) {
        changed.set(ordinal, value);
    }

    public void setBizChanged(boolean value) {
        bizChanged = value;
        if (!value) {
            changed.clear();
        }
    }

    public boolean isBizChanged() {
        return bizChanged || !changed.isEmpty();
    }

    public boolean isBizChanged(int ordinal) {
        return changed.get(ordinal);
    }

    public void setDirty(boolean value) {
        setBizChanged(value);
    }

    public boolean isDirty() {
        return isBizChanged();
    }
}
