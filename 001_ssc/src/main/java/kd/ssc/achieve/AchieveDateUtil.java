package kd.ssc.achieve;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Date helpers for performance evaluation: assessment periods, day counts, and the minute-of-day
 * time points ("HH:mm") that working, overtime and leave times are counted in.
 */
public class AchieveDateUtil {

    private static final String TIME_PATTERN = "HH:mm";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AchieveDateUtil() {
    }

    /**
     * Minutes as hours rounded to two decimals, e.g. 90 gives 1.5.
     */
    public static float getHours(int minutes) {
        return getHoursBigDecimal(minutes).floatValue();
    }

    /**
     * Minutes as hours, rounded half up to two decimals.
     */
    public static BigDecimal getHoursBigDecimal(int minutes) {
        return BigDecimal.valueOf(minutes).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
    }

    /**
     * The time of day "HH:mm" as a date on 1 January 1970; a text that is no such time throws.
     */
    public static Date timeStringToDate(String time) {
        try {
            return new SimpleDateFormat(TIME_PATTERN).parse(time);
        } catch (ParseException | NullPointerException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("时间格式不正确：%s", "AchieveDateUtil_0", "ssc-task-common", new Object[0]), time));
        }
    }

    /**
     * A calendar set to the time of day "HH:mm".
     */
    public static Calendar getCalendarByTimeStr(String time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeStringToDate(time));
        return calendar;
    }

    /**
     * The calendar's time of day as "HH:mm".
     */
    public static String getTimeStrByCalendar(Calendar calendar) {
        return new SimpleDateFormat(TIME_PATTERN).format(calendar.getTime());
    }

    /**
     * The first day (00:00:00.000) or the last day (23:59:59.999) of the month; month is 1 to 12.
     */
    public static Date getDateByYearMonth(int year, int month, boolean first) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        if (!first) {
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTime();
    }

    /**
     * Whole days from the start day to the end day, counted on calendar days (times of day are
     * ignored); negative when the end is before the start.
     */
    public static long between(Date start, Date end) {
        long startDay = dayStart(start).getTimeInMillis();
        long endDay = dayStart(end).getTimeInMillis();
        return Math.round((endDay - startDay) / (double) DAY_MILLIS);
    }

    /**
     * Yesterday at 00:00:00.000.
     */
    public static Date getBeforeDay() {
        Calendar calendar = dayStart(new Date());
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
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
}
