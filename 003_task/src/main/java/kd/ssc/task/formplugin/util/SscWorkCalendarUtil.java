/*
 * Converts work-calendar times between seconds of the day and hour-minute text, and does day-level
 * date arithmetic: comparing, counting and listing days. Every day-level method first truncates
 * its dates to midnight with dayStart in the JVM default time zone, so the time of day never
 * affects the result. The methods keep no state and do not call each other except through
 * changeTime and dayStart; callers combine them, for example findDates to walk a range and
 * getTimeShow to convert entry times.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作日历的时间与日期换算。
 * <p>时间有两种写法：界面上的时间字段是当天的秒数（如 32400），日历分录里存的是 "HH:mm" 文本
 * （如 "09:00"）。getTimeShow 在两者之间互换。</p>
 */
public class SscWorkCalendarUtil {

    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = 3600;
    /**
     * Length of a nominal day, used by daysBetween to turn a millisecond difference into days.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private SscWorkCalendarUtil() {
    }

    /**
     * 秒数转 "HH:mm"，如 32400 → "09:00"、63000 → "17:30"；不足一分钟的秒数舍去。
     */
    public static String getTimeShow(int seconds) {
        // Hours are not wrapped at 24: 90000 seconds gives hour 25 and the text "25:00".
        int hour = seconds / SECONDS_PER_HOUR;
        int minute = (seconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;
        return changeTime(hour, minute);
    }

    /**
     * "HH:mm"（或 "HH:mm:ss"）转当天秒数，如 "09:00" → 32400。
     * 不含冒号的文本按已是秒数处理（时间字段的值转成文本后就是这种形式），如 "32400" → 32400。
     * 空文本为 0。
     */
    public static int getTimeShow(String time) {
        // Blank text and the literal word null both count as midnight, 0.
        if (time == null || time.trim().isEmpty() || "null".equals(time.trim())) {
            return 0;
        }
        String text = time.trim();
        if (text.indexOf(':') < 0) {
            // Parsed as a double so text like "32400.0" is accepted; the cast cuts off any
            // fraction rather than rounding, and non-numeric text throws NumberFormatException.
            return (int) Double.parseDouble(text);
        }
        String[] parts = text.split(":");
        // Each part must be an integer or NumberFormatException is thrown; minutes and seconds are
        // not range-checked, so "09:75" gives 32400 + 4500 = 36900.
        int seconds = Integer.parseInt(parts[0].trim()) * SECONDS_PER_HOUR;
        if (parts.length > 1) {
            seconds += Integer.parseInt(parts[1].trim()) * SECONDS_PER_MINUTE;
        }
        if (parts.length > 2) {
            seconds += Integer.parseInt(parts[2].trim());
        }
        return seconds;
    }

    /**
     * 时、分拼成 "HH:mm"，两位补零，如 (9, 5) → "09:05"。
     */
    public static String changeTime(int hour, int minute) {
        // Values of 100 or more are printed in full, e.g. (125, 0) gives "125:00".
        return (hour < 10 ? "0" + hour : String.valueOf(hour)) + ':' + (minute < 10 ? "0" + minute : String.valueOf(minute));
    }

    /**
     * 开始时刻是否早于结束时刻（严格早于；相等视为不合法）。
     */
    public static boolean compareHourAndMinute(int beginHour, int beginMinute, int endHour, int endMinute) {
        // Both times are reduced to minutes since midnight, e.g. 9:30 gives 570 and 17:00 gives
        // 1020, so 570 < 1020 is true.
        return beginHour * 60 + beginMinute < endHour * 60 + endMinute;
    }

    /**
     * 按日比较（忽略时分秒）：first 不早于 second 时为 true。
     */
    public static boolean compareDate(Calendar first, Calendar second) {
        return dayStart(first.getTime()).compareTo(dayStart(second.getTime())) >= 0;
    }

    /**
     * 两日期之间的天数，首尾两天都算，如 1 月 1 日到 1 月 3 日为 3；to 早于 from 时为 0 或负数。
     */
    public static int daysBetween(Calendar from, Calendar to) {
        // Both ends are cut to midnight first, e.g. Jan 1 10:00 to Jan 3 08:00 gives a two-day
        // difference, plus 1 for the first day, which makes 3.
        long diff = dayStart(to.getTime()).getTime() - dayStart(from.getTime()).getTime();
        // 夏令时切换的日子不足 24 小时，四舍五入到整天
        return (int) Math.round((double) diff / MILLIS_PER_DAY) + 1;
    }

    /**
     * 某年某月（月份从 1 起）的最后一天，格式 "yyyy-MM-dd"，如 (2024, 2) → "2024-02-29"。
     */
    public static String getLastDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields, so only year, month and day of month decide the
        // result.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        // Calendar months start at 0, hence month - 1.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // getActualMaximum gives 28, 29, 30 or 31 for the month that was set, which takes leap
        // years into account.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return String.format("%04d-%02d-%02d", year, month, lastDay);
    }

    /**
     * 起止日期之间（含首尾）的每一天，都取当天零点；起日晚于止日时为空列表。
     */
    public static List<Date> findDates(Date beginDate, Date endDate) {
        List<Date> dates = new ArrayList<>(32);
        // A null bound returns an empty list instead of throwing.
        if (beginDate == null || endDate == null) {
            return dates;
        }
        Calendar cursor = Calendar.getInstance();
        cursor.setTime(dayStart(beginDate));
        Date end = dayStart(endDate);
        // The end day is included; adding one calendar day rather than 24 hours keeps each element
        // at midnight across daylight-saving changes.
        while (!cursor.getTime().after(end)) {
            dates.add(cursor.getTime());
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    /**
     * Returns a new Date at midnight of the same day in the default time zone; the argument is
     * left unchanged.
     */
    private static Date dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
