/*
 * Builds period keys and half-open time ranges for board statistics from the current clock, in the
 * JVM default time zone. Text values come from a new SimpleDateFormat on each call. Ranges come
 * from a Calendar cut back to midnight by startOfDay before any field is changed, and each range
 * method returns a two-element array of start and end.
 */
package kd.ssc.task.business.boardv2.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 看板统计的日期工具：统计记录的键为 共享中心id + 期间文本（日 yyyy-MM-dd，月 yyyy-MM，年 yyyy）；
 * 区间为[开始, 结束)。
 */
public class DateHelper {

    private static final String DAY_PATTERN = "yyyy-MM-dd";
    private static final String MONTH_PATTERN = "yyyy-MM";
    private static final String YEAR_PATTERN = "yyyy";

    private DateHelper() {
    }

    private static String format(Date date, String pattern) {
        // SimpleDateFormat keeps mutable state, so each call makes a new instance instead of
        // sharing one static formatter.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 当天，如 2024-03-15
     */
    public static String getCurDay() {
        return format(new Date(), DAY_PATTERN);
    }

    /**
     * 当月，如 2024-03
     */
    public static String getCurMonth() {
        return format(new Date(), MONTH_PATTERN);
    }

    /**
     * 当年，如 2024
     */
    public static String getCurYear() {
        return format(new Date(), YEAR_PATTERN);
    }

    /**
     * 去年，如 2023
     */
    public static String getLastYear() {
        Calendar calendar = Calendar.getInstance();
        // Steps back one year from now, so a current year Y gives Y-1.
        calendar.add(Calendar.YEAR, -1);
        return format(calendar.getTime(), YEAR_PATTERN);
    }

    /**
     * 共享中心某月统计记录的键：共享中心id + date所在月（yyyy-MM）
     */
    public static String getMonthFilter(long sscId, Date date) {
        // No separator is inserted: sscId 100 with a date in month MM of year YYYY gives
        // 100YYYY-MM.
        return sscId + format(date, MONTH_PATTERN);
    }

    /**
     * 去年1月1日0点
     */
    public static Date getFirstDayOfLastYear() {
        // Cut to midnight first, then moved back a year, then set to January 1, giving last year's
        // January 1 at 00:00:00.000.
        Calendar calendar = startOfDay(Calendar.getInstance());
        calendar.add(Calendar.YEAR, -1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 当天：[今天0点, 明天0点)
     */
    public static Date[] getCurDayRange() {
        Calendar calendar = startOfDay(Calendar.getInstance());
        Date start = calendar.getTime();
        // add rolls over month and year ends, so the last day of a month ends at the first of the
        // next month.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new Date[] { start, calendar.getTime() };
    }

    /**
     * 当月：[本月1日0点, 下月1日0点)
     */
    public static Date[] getCurMonthRange() {
        Calendar calendar = startOfDay(Calendar.getInstance());
        // Day 1 exists in every month, so adding one month after this always lands on the next
        // month's first day, even after a short month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        return new Date[] { start, calendar.getTime() };
    }

    /**
     * 当年：[今年1月1日0点, 明年1月1日0点)
     */
    public static Date[] getCurYearRange() {
        Calendar calendar = startOfDay(Calendar.getInstance());
        // Month and day are set after the time is cut, so the start is exactly January 1 at 00:00
        // and adding a year gives next January 1.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date start = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        return new Date[] { start, calendar.getTime() };
    }

    /**
     * Changes the given Calendar in place and returns it, so calls can chain; the date fields are
     * left as they were.
     */
    private static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
