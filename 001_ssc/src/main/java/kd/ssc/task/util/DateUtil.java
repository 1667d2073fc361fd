package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Date arithmetic and formatting used by the task statistics. A new formatter is created per call
 * because SimpleDateFormat is not thread-safe.
 */
public class DateUtil {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /**
     * The start (00:00:00.000) or the end (23:59:59.999) of the day that holds the date.
     */
    public static Date getCurDateForm(Date date, boolean isStart) throws ParseException {
        String day = new SimpleDateFormat(DAY_PATTERN).format(date);
        Date dayStart = new SimpleDateFormat(DAY_PATTERN).parse(day);
        if (isStart) {
            return dayStart;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayStart);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * Midnight on the first day of the current month.
     */
    public static Date getCurMonthStartTime() {
        return getFirstDayOfMonth(new Date());
    }

    /**
     * Midnight on the first day of the month that holds the date.
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Same as getFirstDayOfMonth.
     */
    public static Date getFirstDateOfMonth(Date date) {
        return getFirstDayOfMonth(date);
    }

    /**
     * Midnight on the first of January of the date's year.
     */
    public static Date getFirstDayOfYear(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * The date (a Date, or any value whose text is printed as is) in the given pattern; null gives
     * null.
     */
    public static String format(Object date, String pattern) {
        if (date == null) {
            return null;
        }
        if (date instanceof Date) {
            return TaskDateUtil.dateConvertFormatString((Date) date, pattern);
        }
        return date.toString();
    }

    /** Not TaskDateUtil's: its callers fall back on the ParseException, which that one does not raise. */
    public static Date parse(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

    /**
     * The day as an integer yyyyMMdd, e.g. 2015-01-31 10:00 gives 20150131.
     */
    public static int convertIntFormate(Date date) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(date));
    }

    /**
     * The date split in two integers: key yyyyMMdd, value HHmmss (e.g. 14:30:05 gives 143005).
     */
    public static Map.Entry<Integer, Integer> convertInteger(Date date) {
        int day = convertIntFormate(date);
        int time = Integer.parseInt(new SimpleDateFormat("HHmmss").format(date));
        return new AbstractMap.SimpleImmutableEntry<>(day, time);
    }

    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
