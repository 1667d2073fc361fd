/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.api.client;

public class ApiResult {
    private final int status;
    private final String data;

    public ApiResult(int status, String data) {
        this.status = status;
        this.data = data;
    }

    public boolean isOk() {
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
