/*
 * Converts between named reporting periods (today, this week, last month, this month, the last
 * three months) and concrete start and end dates, in both directions. Both public methods first
 * call initialization, which recomputes the shared static boundary fields from the current date.
 * Every range is end-exclusive: its end is the day after the last day it covers.
 */
package kd.ssc.task.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.util.DateUtil;

public class DateRangeUtil {

	private static final Log log = LogFactory.getLog(DateRangeUtil.class);

	/**
	 * Rewritten by every initialization call. They hold null until the first call succeeds.
	 */
	private static Date today;//今日
	private static Date firstDayOfWeek;// 本周起始时间
	private static Date lastDayOfWeek;// 本周终止时间
	private static Date firstDayOfMonth;//本月起始时间
	private static Date lastDayOfMonth;//本月终止时间，即下月起始时间
	private static Date firstDayOfLastMonth;//上月起始时间
	private static Date lastDayOfLastMonth;//上月终止时间，即本月起始时间
	private static Date firstDayOfLast3Month;//三个月前的今天
	private static Date lastDayOfLast3Month;//近三个月终止时间，即明天零时


	/**
	 * Returns null for a null argument or when no period matches. The checks run in order, so the
	 * first match wins. Example: the month starts on Sunday the 1st and today is Tuesday the 3rd.
	 * Then begin 1st and end 4th match THIS_WEEK, so THIS_MONTH is never returned.
	 */
	public static DateRangeEnum getDateRangeEnum(Date beginDate, Date endDate) {
		if (beginDate == null || endDate == null) {
			return null;
		}
		initialization();
		if (isSameDay(beginDate, today)
				&& isSameDay(DateUtil.addDay(beginDate, 1), endDate)) {
			return DateRangeEnum.TODAY;
		}else if (isSameDay(beginDate, firstDayOfWeek)
				&& (isSameDay(endDate, lastDayOfWeek) || isSameDay(endDate, DateUtil.addDay(today, 1)))) {
			return DateRangeEnum.THIS_WEEK;
		}
		else if (isSameDay(beginDate, firstDayOfLastMonth)
				&& isSameDay(endDate, lastDayOfLastMonth)) {
			return DateRangeEnum.LAST_MONTH;
		}
		else if (isSameDay(beginDate, firstDayOfMonth)
				&& (isSameDay(endDate, lastDayOfMonth) || isSameDay(endDate, DateUtil.addDay(today, 1)))) {
			return DateRangeEnum.THIS_MONTH;
		}
		else if (isSameDay(beginDate, firstDayOfLast3Month)
				&& isSameDay(endDate, lastDayOfLast3Month)) {
			return DateRangeEnum.LAST_THREE_MONTH;
		}
		else return null;
	}

	/**
	 * Compares only the yyyyMMdd text in the default time zone, so time of day is ignored.
	 */
	private static boolean isSameDay(Date oneDay, Date otherDay) {
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(oneDay).equals(df.format(otherDay));
	}

	/**
	 * dateRangeType must not be null. For an unmatched value, the returned DateRange keeps its
	 * dates unset.
	 */
	public static DateRange getDateRange(DateRangeEnum dateRangeType) {
		DateRange dateRange = new DateRange();
		initialization();
		// 转为int类型方便后续判断
		int type = dateRangeType.getValue();
		Date tomorrow = DateUtil.addDay(today, 1);
		if (type == DateRangeEnum.TODAY.getValue()) {
			dateRange.setStartDate(today);
			dateRange.setEndDate(tomorrow);
		} else if (type == DateRangeEnum.THIS_WEEK.getValue()) {
			dateRange.setStartDate(firstDayOfWeek);
			// THIS_WEEK, THIS_MONTH and LAST_THREE_MONTH end at tomorrow (up to today), not at the
			// end of the period. getDateRangeEnum accepts either tomorrow or the full-week and full-month ends.
			dateRange.setEndDate(tomorrow);
		} else if (type == DateRangeEnum.LAST_MONTH.getValue()) {
			dateRange.setStartDate(firstDayOfLastMonth);
			dateRange.setEndDate(firstDayOfMonth);
		}else if (type == DateRangeEnum.THIS_MONTH.getValue()) {
			dateRange.setStartDate(firstDayOfMonth);
			dateRange.setEndDate(tomorrow);
		}else if (type == DateRangeEnum.LAST_THREE_MONTH.getValue()) {
			dateRange.setStartDate(firstDayOfLast3Month);
			dateRange.setEndDate(tomorrow);
		}

		return dateRange;
	}

	/**
	 * With Sunday as the first day of the week, setting DAY_OF_WEEK gives that week's Sunday and
	 * Saturday. Example: for Wednesday the 10th, the week is Sunday the 7th up to the exclusive
	 * end, Sunday the 14th.
	 */
	private static void initialization(){
		try {
			today = DateUtil.getCurDateForm(new Date(), true);
			// 本周起始时间
			Calendar calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			calendar.setTime(today);
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			firstDayOfWeek = calendar.getTime();
			// 本周终止时间
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
			calendar.add(Calendar.DATE, 1);
			lastDayOfWeek = calendar.getTime();

			//本月第一天
			calendar.setTime(today);
			calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
			firstDayOfMonth = calendar.getTime();
			// 下个月第一天
			lastDayOfLastMonth=firstDayOfMonth;
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
			lastDayOfMonth = calendar.getTime();

			//上月第一天
			calendar.setTime(today);
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
			firstDayOfLastMonth = calendar.getTime();

			//三个月前的今天
			calendar.setTime(today);
			// Subtracting months clamps to the shorter month, so 31 May becomes 28 or 29 February.
			calendar.add(Calendar.MONTH, -3);
			firstDayOfLast3Month = calendar.getTime();
			// 明天
			lastDayOfLast3Month = DateUtil.addDay(today, 1);
			
		} catch (ParseException e) {
			// The fields keep their earlier values, and callers continue with them.
			log.error("DateRangeUtil.initialization 日期初始化发生错误", e);
		}
	}
}
