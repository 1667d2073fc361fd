/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
    private String entryId;
    private EntryEntity entry;
    private boolean showSeq;
    private boolean showSelChexkbox;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public EntryEntity getEntry() {
        return entry;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }
}
