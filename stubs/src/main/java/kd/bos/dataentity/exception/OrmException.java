/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(message);
    }

    public OrmException(String message, Throwable cause) {
        super(message, cause);
    }
}
