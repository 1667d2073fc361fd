/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
