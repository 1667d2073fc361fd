/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.devportal;

public class AppMetadata {
    private String id;
    private String number;
    private AppElement appElement = new AppElement();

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

    public AppElement getAppElement() {
        return appElement;
    }

    public void setAppElement(AppElement appElement) {
        this.appElement = appElement;
    }
}
