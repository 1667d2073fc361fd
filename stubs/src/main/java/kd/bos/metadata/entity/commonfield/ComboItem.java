/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private int seq;
    private LocaleString caption;
    private String value;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }
}
