/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.util;

import java.util.Date;

/** The user's time zone is the system's, so no shift is needed. */
public class DateTimeServiceHelper {
    public static Date addUserTimeZoneDateTime(Date date, int offset, boolean toUserZone) {
        return date == null ? null : new Date(date.getTime());
    }

    public static Date now() {
        return new Date();
    }
}
