/*
 * Records caught exceptions as rows of the "task_exceptionplatform" entity. The two shorter
 * Throwable overloads delegate to the five-argument form, filling keyInfo with "" and type with
 * "0" when they are omitted. A separate overload builds the row from a prepared
 * ExceptionPlatformDTO instead. Both builders cut the message to 500 characters and the stack
 * trace to 200, keep an uncut trace in stacktrace_tag, and stamp the trace id, current user and
 * time from the request context. Every row is written through saveExceptionInfo, where a failed
 * save is logged and not rethrown.
 */
package kd.ssc.exception;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.exception.dto.ExceptionPlatformDTO;

/**
 * 捕获异常并落表
 */
public class ExceptionPlatformUtil {

    private static final Log log = LogFactory.getLog(ExceptionPlatformUtil.class);

    /**
     * Upper bound, in characters, for the stored exception message.
     */
    private static final int DEAULT_MAX_LENGTH = 500;

    /**
     * Upper bound, in characters, for the short "stacktrace" field; the full text goes to
     * "stacktrace_tag".
     */
    private static final int STACK_TRACE_MAX_LENGTH = 200;


    /**
     * 保存异常信息
     *
     * @param className
     * @param methodName
     * @param e
     */
    public static void saveErrorInfo(String className, String methodName, Throwable e) {
        saveErrorInfo(className, methodName, "", "0", e);
    }


    /**
     * 保存异常信息
     *
     * @param className
     * @param methodName
     * @param e
     * @param keyInfo
     */
    public static void saveErrorInfo(String className, String methodName, String keyInfo, Throwable e) {
        saveErrorInfo(className, methodName, keyInfo, "0", e);
    }

    /**
     * 保存异常信息
     *
     * @param className
     * @param methodName
     * @param e
     * @param keyInfo
     * @param type       通过type来区分异常，细化地区来源于那个地方
     */
    public static void saveErrorInfo(String className, String methodName, String keyInfo, String type, Throwable e) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_exceptionplatform");
        dynamicObject.set("classname", className);
        dynamicObject.set("methodname", methodName);
        // e must not be null, because its message is read directly; a null message passes through
        // subStrByStr unchanged.
        dynamicObject.set("exceptioninfo", subStrByStr(e.getMessage(), DEAULT_MAX_LENGTH));
        // The trace text is built by ExceptionUtil and starts with "Exception:" plus the message,
        // so a short trace may be mostly that header; an 850-character trace is stored as its
        // first 200 characters.
        dynamicObject.set("stacktrace", subStrByStr(ExceptionUtil.getStackTrace(e), STACK_TRACE_MAX_LENGTH));
        dynamicObject.set("stacktrace_tag", ExceptionUtil.getStackTrace(e));
        dynamicObject.set("traceid", RequestContext.get().getTraceId());
        dynamicObject.set("userid", RequestContext.get().getCurrUserId());
        dynamicObject.set("keyinfo", keyInfo);
        dynamicObject.set("type", type);
        dynamicObject.set("time", new Date());
        saveExceptionInfo(dynamicObject);
    }


    /**
     * 根据DTO中的异常信息保存
     *
     * @param dto
     */

    public static void saveErrorInfo(ExceptionPlatformDTO dto) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_exceptionplatform");
        dynamicObject.set("classname", dto.getClassName());
        dynamicObject.set("methodname", dto.getMethodName());
        // Unlike the Throwable path, the full trace here comes from the DTO's own tag field, so
        // the two trace fields may not match.
        dynamicObject.set("exceptioninfo", subStrByStr(dto.getExceptionInfo(), DEAULT_MAX_LENGTH));
        dynamicObject.set("stacktrace", subStrByStr(dto.getStackTrace(), STACK_TRACE_MAX_LENGTH));
        dynamicObject.set("stacktrace_tag", dto.getStackTraceTag());
        dynamicObject.set("traceid", RequestContext.get().getTraceId());
        dynamicObject.set("userid", RequestContext.get().getCurrUserId());
        dynamicObject.set("keyinfo", dto.getKeyInfo());
        dynamicObject.set("type", dto.getType());
        dynamicObject.set("time", new Date());
        saveExceptionInfo(dynamicObject);
    }


    /**
     * 截取字符串
     *
     * @param str
     * @return
     */
    private static String subStrByStr(String str, int length) {

        // Null and empty strings are returned as they are, so a null message is stored as null.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        if (str.length() <= length) {
            return str;
        }
        // Counts UTF-16 chars, not bytes; for example, a 520-character message keeps characters 0
        // to 499.
        return str.substring(0, length);
    }

    /**
     * 异常信息落表
     *
     * @param dynamicObject
     */
    private static void saveExceptionInfo(DynamicObject dynamicObject) {
        // Any save error is caught here, so a failure to record one exception never raises another
        // into the caller.
        try {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception exception) {
            log.error("异常信息保存失败：", exception);
        }
    }


}
