/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private String defaultPageSetting;

    public String getDefaultPageSetting() {
        return defaultPageSetting;
    }

    public void setDefaultPageSetting(String defaultPageSetting) {
        this.defaultPageSetting = defaultPageSetting;
    }
}
