/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.list.column;

/** Describes one column of a list's data: its key and caption. */
public class ColumnDesc {
    private String key;
    private String caption;

    public ColumnDesc() {
    }

    public ColumnDesc(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }
}
