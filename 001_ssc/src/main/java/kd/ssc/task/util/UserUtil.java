package kd.ssc.task.util;

import kd.bos.context.RequestContext;

/**
 * The user of the current request.
 */
public class UserUtil {

    private UserUtil() {
    }

    /**
     * Id of the current user, as the creator of records written for this request.
     */
    public static Object getUserID() {
        return RequestContext.get().getCurrUserId();
    }
}
