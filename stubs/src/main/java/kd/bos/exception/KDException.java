/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

/** Host exception: an error code whose message is formatted with the given arguments. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.biz", message);
        this.args = new Object[0];
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause != null ? cause : firstThrowable(args));
        this.errorCode = code;
        this.args = args == null ? new Object[0] : args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getStackTraceMessage() {
        StringWriter w = new StringWriter();
        printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    private static Throwable firstThrowable(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    static String format(ErrorCode code, Object[] args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null) {
            return code.getCode();
        }
        if (args != null && args.length > 0) {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Throwable ? ((Throwable) args[i]).getMessage() : args[i];
            }
            String text = msg;
            for (int i = 0; i < shown.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(shown[i]));
            }
            try {
                return String.format(text, shown);
            } catch (IllegalFormatException e) {
                return text;
            }
        }
        return msg.equals("%s") ? code.getCode() : msg;
    }
}
