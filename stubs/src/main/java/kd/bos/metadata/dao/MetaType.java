/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.dao;

public enum MetaType {
    Form("1"), Entity("2");

    private final String value;

    MetaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
