/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ADMINISTRATIVE("01", "fisadministrative"),
    IS_ACCOUNTING("10", "fisaccounting"),
    IS_SCC("12", "fisscc");

    private final String viewType;
    private final String fieldKey;

    OrgViewTypeEnum(String viewType, String fieldKey) {
        this.viewType = viewType;
        this.fieldKey = fieldKey;
    }

    public String getViewType() {
        return viewType;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
