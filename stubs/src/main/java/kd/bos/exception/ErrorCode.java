/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.exception;

import java.io.Serializable;
import java.util.Objects;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
