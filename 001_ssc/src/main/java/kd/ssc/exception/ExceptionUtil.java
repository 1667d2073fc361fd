/*
 * Turns a Throwable into text: a header "Exception:", then the message and one tab-indented line
 * per stack frame. An overload caps the result at a given length, and getExcetionMsg returns only
 * the message. A null throwable yields just the header.
 */
package kd.ssc.exception;

/**
 * 异常工具类
 */
public class ExceptionUtil {

    /**
     * A default cap that callers can pass to the two-argument getStackTrace.
     */
    public static final int DEFAULT_STACK_TRACE_LEN = 1000;

    public static String getStackTrace(Throwable throwable) {
        StringBuilder stringBuilder = new StringBuilder("Exception:");
        if (throwable != null) {
            stringBuilder.append(throwable.getMessage()).append('\n');
            StackTraceElement[] elements = throwable.getStackTrace();
            for (StackTraceElement e : elements) {
                stringBuilder.append('\t').append(e).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    public static String getStackTrace(Throwable throwable, int len) {
        String r = getStackTrace(throwable);
        // A result shorter than len is returned whole; one of exactly len characters is also whole
        // after substring, so len 1000 on a 1000-character trace changes nothing.
        if (r.length() < len) {
            return r;
        }
        return r.substring(0, len);
    }

    /**
     * 返回异常信息
     *
     * @param throwable
     * @return
     */
    public static String getExcetionMsg(Throwable throwable) {
        String exceptionMsg = throwable.getMessage();
        return exceptionMsg;
    }
}
