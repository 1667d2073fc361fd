/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;
    private String elementId;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public ErrorInfo() {
    }

    public ErrorInfo(String elementId, String error) {
        this.elementId = elementId;
        this.error = error;
    }
}
