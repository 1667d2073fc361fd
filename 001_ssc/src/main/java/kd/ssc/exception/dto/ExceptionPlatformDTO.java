/*
 * A mutable holder for seven text values describing one error: the class and method names, the
 * message, the stack trace and three further texts, each with a getter and a setter. Nothing is
 * checked or trimmed, and every field stays null until its setter is called.
 */
package kd.ssc.exception.dto;

/**
 * One error to be kept in the exception platform (task_exceptionplatform), see ExceptionPlatformUtil.saveErrorInfo.
 */
public class ExceptionPlatformDTO {

    private String className;
    private String methodName;
    private String exceptionInfo;
    private String stackTrace;
    private String stackTraceTag;
    private String keyInfo;
    private String type;

    /**
     * Leaves every field null, so callers fill the record through the setters before handing it
     * on.
     */
    public ExceptionPlatformDTO() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * The stack trace is kept exactly as passed; no length limit is applied here.
     */
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getStackTraceTag() {
        return stackTraceTag;
    }

    public void setStackTraceTag(String stackTraceTag) {
        this.stackTraceTag = stackTraceTag;
    }

    public String getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(String keyInfo) {
        this.keyInfo = keyInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
