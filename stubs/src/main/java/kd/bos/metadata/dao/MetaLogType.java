/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.dao;

public enum MetaLogType {
    Save("save"), PageImport("pageimport"), Delete("delete");

    private final String value;

    MetaLogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
