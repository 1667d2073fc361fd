/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.api;

/** The answer of a platform API call: ok or not, its data, and its message. */
public class ApiResult {
    private boolean ok;
    private Object data;
    private String message;
    private String errorCode;

    public ApiResult() {
    }

    public ApiResult(boolean ok, Object data, String message) {
        this.ok = ok;
        this.data = data;
        this.message = message;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, data, null);
    }

    public static ApiResult fail(String message) {
        return new ApiResult(false, null, message);
    }

    public boolean isOk() {
        return ok;
    }

    public boolean getSuccess() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
