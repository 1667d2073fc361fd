/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.list.option;

/** A user's options of a list. */
public class ListUserOption {
    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
