/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String number;

    public AppInfo() {
    }

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
