/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryAp extends ContainerAp<Object> {
    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
