/*
 * Formats and parses dates with SimpleDateFormat and builds start and end bounds for named time
 * ranges. getQueryTimeParams moves one Calendar and calls getFirstTime and getLastTime, which set
 * the time of day on that same Calendar and return its instant, so each range case relies on the
 * order of its moves and calls. A new formatter is created on each call, so no formatter state is
 * shared between calls.
 */
package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 时间工具类，格式化，转换等操作.
 *
 */

public class TaskDateUtil {
    private static final Log log = LogFactory.getLog(TaskDateUtil.class);

    /**
     * @param currentDate 日期可以为空.
     * @param pattern 格式化模式，可以为空.
     * @return String
     * @description: 将日期按照指定模式转换为字符串.
     */
    public static String dateConvertFormatString(Date currentDate, String pattern) {
        // A null date gives an empty string and an empty pattern falls back to Date.toString(), so
        // only a non-empty pattern reaches SimpleDateFormat.
        if (currentDate == null) {
            return "";
        }
        if (StringUtils.isEmpty(pattern)) {
            return currentDate.toString();
        }
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(currentDate);
    }

    /**
     * 将字符串按照指定模式转换为日期.
     *
     * @param dateString 字符串日期，为空时返回null.
     * @param pattern 格式化模式.
     * @return Date.
     */
    public static Date stringConvertFormatDate(String dateString, String pattern) {
        if (StringUtils.isEmpty(dateString)) {
            return null;
        }
        // Any failure, including an invalid or null pattern or unparseable text, is logged and
        // rethrown as a KDException with the system error code.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            return formatter.parse(dateString);
        } catch (Exception e) {
            log.error("字符串日期格式日期化出错", e);
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     *
     *
     * @param date
     * @param pattern
     * @return Date
     * @description: 格式化时间.
     */
    public static Date formatDate(Date date, String pattern) {
        // Formatting and reparsing with the same pattern drops every field the pattern omits; with
        // "yyyy-MM-dd" the result is midnight of the same day.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        String formatDate = dateFormat.format(date);
        try {
            return dateFormat.parse(formatDate);
        } catch (ParseException e) {
            log.error("格式化时间异常", e);
            return null;
        }
    }

    /**
     * 封装查询时间.
     *
     * @param timeRangeType
     * @param toStartTime
     * @param toEndTime
     * @return Map<String, Date>
     */
    public static Map<String, Date> getQueryTimeParams(String timeRangeType, Date toStartTime, Date toEndTime) {
        Map<String, Date> map = new HashMap<String, Date>();
        Date beginDate = null;
        Date endDate = null;
        Calendar calendar = Calendar.getInstance();
        // Codes "0" to "9" pick the range; any other code leaves both dates null in the map.
        switch (timeRangeType) {
            case "0": // 昨天
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                break;
            case "1": // 截至昨天的近三天
                // The end is fixed before stepping back: on the 10th, the end is the 9th at
                // 23:59:59, and two more days back gives a start of the 7th at 00:00:00, covering
                // the 7th to the 9th.
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                calendar.add(Calendar.DATE, -2);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                break;
            case "2": // 截至昨天的近四天
                // Same as case "1" but three days back, so on the 10th the range is the 6th to the
                // 9th.
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                calendar.add(Calendar.DATE, -3);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                break;
            case "3": // 本周
                // Monday is made the first day of the week so that setting SUNDAY below lands on
                // the end of the current week rather than its start.
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                endDate = TaskDateUtil.getLastTime(calendar);
                break;
            case "4": // 上周
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // From this week's Monday, one day back is last Sunday, which becomes the end, and
                // six more days back is last Monday, which becomes the start.
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                calendar.add(Calendar.DATE, -6);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                break;
            case "5": // 本月
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                // From the 1st, adding a month and going back one day gives the last day of the
                // current month, such as the 30th in a 30-day month.
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                break;
            case "6": // 上月
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // The 1st minus one day is the last day of the previous month; setting day 1
                // afterwards moves to the first day of that month.
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                break;
            case "7": // 本年
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                // From January 1, one year forward and one day back gives December 31 of the
                // current year.
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                break;
            case "8": // 上年
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                // January 1 minus one day is December 31 of last year; one year back and one day
                // forward then gives January 1 of last year.
                calendar.add(Calendar.DATE, -1);
                endDate = TaskDateUtil.getLastTime(calendar);
                calendar.add(Calendar.YEAR, -1);
                calendar.add(Calendar.DATE, 1);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                break;
            case "9": // 自定义时间段
                // The custom range uses the caller's start and end dates, widened to the start of
                // the first day and the end of the last day.
                calendar.setTime((Date) toStartTime);
                beginDate = TaskDateUtil.getFirstTime(calendar);
                calendar.setTime((Date) toEndTime);
                endDate = TaskDateUtil.getLastTime(calendar);
                break;
            default:
                break;
        }
        map.put("startdate", beginDate);
        map.put("enddate", endDate);
        return map;
    }

    /**
     * 设置时间为当天 00:00:00.
     *
     * @param calendar
     * @return Date
     */
    public static Date getFirstTime(Calendar calendar) {
        // Only hour, minute and second are set; the millisecond field keeps its previous value,
        // and the passed calendar is changed in place.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * 设置时间为当天 23:59:59.
     *
     * @param calendar
     * @return Date
     */
    public static Date getLastTime(Calendar calendar) {
        // Changes the calendar in place like getFirstTime, setting 23:59:59 and leaving
        // milliseconds as they were.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }
}
