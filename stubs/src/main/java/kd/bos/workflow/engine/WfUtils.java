/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;

public class WfUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(ILocaleString s) {
        return s == null || isEmpty(String.valueOf(s));
    }

    public static String getExceptionStacktrace(Throwable t) {
        return kd.bos.util.ExceptionUtils.getExceptionStackTraceMessage(t);
    }
}
