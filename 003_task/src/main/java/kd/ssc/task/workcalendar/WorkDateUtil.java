/*
 * Builds, for one shared-service center and date range, ordered lists of dates whose mornings and
 * afternoons are working time, together with the daily working-hours window, and uses them to
 * measure working time elapsed between two instants. The constructor loads the center's work
 * calendar; when none is returned it falls back to weekday-only lists and fixed hours. calWorkTime
 * turns both instants into positions in those lists, multiplies whole half-days by the half-day
 * lengths, corrects for the partial first and last days, and scales the milliseconds to the
 * requested unit. Only initialization writes the lists, so each instance reflects the calendar as
 * loaded when it was created.
 */
package kd.ssc.task.workcalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.task.workcalendar.pojo.TimeIgnoretDate;
import kd.ssc.task.workcalendar.pojo.WorkTime;

public class WorkDateUtil {

    private Log log = LogFactory.getLog("kd.ssc.task.workcalendar.WorkDateUtil");
    private List<String> morning_workDateList = null;// 上午工作的日期列表（下标即工作日序号）
    /**
     * Dates whose afternoon is working time, in the same order convention as the morning list; a
     * date here is always also in the morning list, because initialization never adds an afternoon
     * alone.
     */
    private List<String> afternoon_workDateList = null;
    /**
     * Morning and afternoon boundaries, taken from the calendar or the defaults;
     * calWorkedTimeInDay reads its timestamps and half-day lengths.
     */
    private WorkTime workTimeInfo;

    /**
     * Each call constructs a fresh instance and reloads the calendar; the lock only serializes
     * callers, nothing is cached or shared between the returned objects.
     */
    public synchronized static WorkDateUtil getInstance(long shareCenterId, Date startDate, Date endDate) {

        return new WorkDateUtil(shareCenterId, startDate, endDate);
    }

    public WorkDateUtil(long shareCenterId, Date startDate, Date endDate) {

        iniCanledar(shareCenterId, startDate, endDate);
    }

    private void iniCanledar(long centerId, Date startDate, Date endDate) {
        // The deprecated Date constructor keeps only year, month and day, giving local midnight,
        // so the calendar lookup and the log line use whole-day bounds.
        Date startDateCopy = new Date(startDate.getYear(), startDate.getMonth(), startDate.getDate());
        Date endDateCopy = new Date(endDate.getYear(), endDate.getMonth(), endDate.getDate());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        BaseDataServiceHelper dbService = new BaseDataServiceHelper();
        // A null result means no calendar covers this center and range, which selects the weekday
        // default branch below.
        DynamicObject calendar = dbService.getWorkCalendar(centerId, startDateCopy, endDateCopy);
        workTimeInfo = new WorkTime();
        if (calendar != null) {

            workTimeInfo.setId(calendar.getLong("id"));
            workTimeInfo.setHourofbegintimeam(calendar.getInt("hourofbegintimeam"));
            workTimeInfo.setMinofbegintimeam(calendar.getInt("minofbegintimeam"));
            workTimeInfo.setHourofendtimeam(calendar.getInt("hourofendtimeam"));
            workTimeInfo.setMinofendtimeam(calendar.getInt("minofendtimeam"));
            workTimeInfo.setHourofbegintimepm(calendar.getInt("hourofbegintimepm"));
            workTimeInfo.setMinofbegintimepm(calendar.getInt("minofbegintimepm"));
            workTimeInfo.setHourofendtimepm(calendar.getInt("hourofendtimepm"));
            workTimeInfo.setMinofendtimepm(calendar.getInt("minofendtimepm"));

            DynamicObjectCollection calendarEntry = calendar.getDynamicObjectCollection("dateentry");

            int days = calendarEntry.size();

            // Capacity is the entry count; lists can end up shorter because half days and rest
            // days are not added to both.
            morning_workDateList = new ArrayList<String>(days);
            afternoon_workDateList = new ArrayList<String>(days);

            // Iteration order sets each date's list index, and the index lookups treat the first
            // and last entries as the earliest and latest dates, so entries are expected in
            // ascending date order. Date types other than "1" and "2" land in neither list and
            // count as non-working.
            for (DynamicObject obj : calendarEntry) {

                String datetype = obj.getString("datetype");
                String date_str = dateFormat.format(obj.getDate("workdate"));
                // 根据日期类型分别添加上、下午工作日期列表
                if ("1".equals(datetype)) {// 全天工作日
                    morning_workDateList.add(date_str);
                    afternoon_workDateList.add(date_str);
                } else if ("2".equals(datetype)) {// 下午休
                    morning_workDateList.add(date_str);
                }

            }
            // Logs center, range and the resulting morning, afternoon and raw entry counts, which
            // shows how many entries were dropped as rest days.
            String logStr = String.format(
                    ResManager.loadKDString("初始化共享中心：%1$s的工作日历（%2$s，%3$s），上午工作数量：%4$s，下午工作数量：%5$s，工作日历分录dataentry：%6$s", "WorkDateUtil_0",
                            "ssc-task-formplugin"), centerId, startDateCopy, endDateCopy,
                    morning_workDateList.size(), afternoon_workDateList.size(), days);
            log.info(logStr);

        } else {
            // 默认 9:00-12:00,12:00-17:00 周一-周五
            workTimeInfo.setHourofbegintimeam(9);
            workTimeInfo.setMinofbegintimeam(0);
            workTimeInfo.setHourofendtimeam(12);
            workTimeInfo.setMinofendtimeam(0);
            workTimeInfo.setHourofbegintimepm(12);
            workTimeInfo.setMinofbegintimepm(0);
            workTimeInfo.setHourofendtimepm(17);
            workTimeInfo.setMinofendtimepm(0);
            // On construction the lists are still unset, so this block fills them with every
            // weekday in the range.
            if (morning_workDateList == null) {

                int days = 0;

                Date start_date = null;
                Date end_date = null;
                try {

                    // Formatting then parsing drops the time of day, so days counts whole calendar
                    // days; a start on Monday 15:00 and end on Wednesday 09:00 give days = 2.
                    start_date = dateFormat.parse(dateFormat.format(startDate));
                    end_date = dateFormat.parse(dateFormat.format(endDate));
                    days = (int)(((end_date.getTime() - start_date.getTime()) / 1000) / 3600 / 24);

                } catch (ParseException e) {

                    log.error("format date error!!" + e.getMessage(), e);
                    // A parse failure is logged and rethrown as KDException, so construction fails
                    // instead of leaving the lists unset.
                    throw new KDException("format date error!!" + e.getMessage());
                }
                // 初始化 morning_workDateList 数组,减去周六、周日
                morning_workDateList = new ArrayList<String>(days);
                afternoon_workDateList = new ArrayList<String>(days);

                Date temp = start_date;
                String date_str = dateFormat.format(temp);
                // The bound is inclusive so both the start and end days are examined; Monday to
                // Wednesday runs three iterations.
                for (int i = 0; i <= days; i++) {

                    if (isNotWeekend(temp)) {
                        // ArrayList.add returns true, so every weekday enters both lists and
                        // counts as a full working day.
                        if (morning_workDateList.add(date_str)) {
                            afternoon_workDateList.add(date_str);
                        }
                    }
                    // Steps forward by exactly 24 hours of milliseconds before formatting the next
                    // date string.
                    temp = new Date(temp.getTime() + (1000 * 60 * 60 * 24));
                    date_str = dateFormat.format(temp);
                }
            }

        }
    }

    /**
     * Returns 0 when either instant is null or the receive time is after now; type selects the
     * unit (0 ms, 1 s, 2 min, 3 h).
     */
    public long calWorkTime(Date receiveTime, Date now, int type) {

        if (receiveTime == null || now == null) {
            return 0;

        } else if (receiveTime.after(now)) {
            return 0;// receiveTime after now
        }

        // 通过完整天数计算工作时间，再扣除第一天并加上最后一天的工作量
        BigDecimal b1000 = new BigDecimal(1000);
        BigDecimal b60 = new BigDecimal(60);

        long workTimes = calWorkTimeBetweenDay(receiveTime, now);// 返回工作时间
        BigDecimal temp = null;

        switch (type) {
            case 0:// 时间格式：毫秒
                // Divisions keep two decimals rounded half-up, but longValue below drops the
                // fraction: 5,400,000 ms gives 90 with type 2, and 1.50 becomes 1 with type 3.
                temp = new BigDecimal(workTimes).setScale(2);
                break;
            case 1:// 时间格式：秒
                temp = new BigDecimal(workTimes).divide(b1000, 2, RoundingMode.HALF_UP);
                break;
            case 2:// 时间格式：分钟
                temp = new BigDecimal(workTimes).divide(b1000.multiply(b60), 2, RoundingMode.HALF_UP);
                break;
            case 3:// 时间格式：小时
                temp = new BigDecimal(workTimes).divide(b1000.multiply(b60).multiply(b60), 2, RoundingMode.HALF_UP);
                break;
        }
        // Any type outside 0 to 3 leaves temp null and yields 0.
        if (temp != null) {
            return temp.longValue();
        } else {
            return 0;
        }
    }

    private long calWorkTimeBetweenDay(Date receiveTime, Date now) {

        long result = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String d1 = dateFormat.format(receiveTime);
        String d2 = dateFormat.format(now);

        // A listed date maps to its index; an unlisted one maps to the next listed date's index
        // minus 0.5, a date before the list to -0.5, one after it to size minus 0.5, and a failed
        // lookup to -1.
        float f1_morning = getIndexFromList_morning(d1);
        float f2_morning = getIndexFromList_morning(d2);
        float f1_afternoon = getIndexFromList_afternoon(d1);
        float f2_afternoon = getIndexFromList_afternoon(d2);

        // 两个下标各自向上取整后相减即完整的工作天数
        int morning_days =
                BigDecimal.valueOf(f2_morning).setScale(0, RoundingMode.CEILING)
                        .subtract(BigDecimal.valueOf(f1_morning).setScale(0, RoundingMode.CEILING)).intValue();
        // Ceiling turns half positions into the next work day, so the difference counts work dates
        // from d1 inclusive to d2 exclusive. With mornings Mon(0), Tue(1), Thu(2), receive on Mon
        // and now on Wed (1.5, ceiling 2) give 2 full mornings, Mon and Tue.
        long morningWorkTime = morning_days * workTimeInfo.getMorningWorkTimeMilSec();
        int afternoon_days =
                BigDecimal.valueOf(f2_afternoon).setScale(0, RoundingMode.CEILING)
                        .subtract(BigDecimal.valueOf(f1_afternoon).setScale(0, RoundingMode.CEILING)).intValue();

        // The afternoon half length is taken as the full-day length minus the morning length.
        long afternoonWorkTime =
                afternoon_days * (workTimeInfo.getOneDayWorkTimeMilSec() - workTimeInfo.getMorningWorkTimeMilSec());

        result = morningWorkTime + afternoonWorkTime;// 所有工作时间

        // 计算第一天，最后一天工作时间
        result -= calWorkedTimeInDay(receiveTime);// 减去第一天产生的工作时间
        result += calWorkedTimeInDay(now);// 加上最后一天产生的工作时间

        return result;
    }

    /**
     * Divides the elapsed milliseconds by 86,400,000, rounds to two decimals half-up, then
     * truncates: 36 hours gives 1.50 and returns 1, and an end before the start gives a negative
     * count.
     */
    public long calDaysBetweenDates(Date startTime, Date endTime) {
        long days = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        long startTimeLong = cal.getTimeInMillis();
        cal.setTime(endTime);
        long endTimeLong = cal.getTimeInMillis();

        long spanTime = (endTimeLong - startTimeLong);

        BigDecimal b1000 = new BigDecimal(1000);
        BigDecimal b60 = new BigDecimal(60);
        BigDecimal b24 = new BigDecimal(24);
        BigDecimal daysBg = new BigDecimal(spanTime).divide(b1000.multiply(b60).multiply(b60).multiply(b24), 2,
                RoundingMode.HALF_UP);
        days = daysBg.longValue();

        return days;

    }

    /**
     * 筛选除周末外的日期
     */
    public boolean isNotWeekend(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar numbers Sunday as 1 and Saturday as 7, so only those two return false.
        return cal.get(Calendar.DAY_OF_WEEK) == 1 || cal.get(Calendar.DAY_OF_WEEK) == 7 ? false : true;
    }

    /**
     * 获取非工作中的日期
     * 
     * @return true：不在工作日内 false：在工作日内
     */
    private boolean isNotWorkDay(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date_str = dateFormat.format(date);
        // A date counts as non-working only when it appears in neither list.
        return !morning_workDateList.contains(date_str) && !afternoon_workDateList.contains(date_str);
    }

    /**
     * 是否下午休息
     */
    private boolean isHalfDay_AfternoonRest(Date date) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date_str = dateFormat.format(date);
        // Matches the dates added with datetype "2", which work in the morning only.
        return (morning_workDateList.contains(date_str) && !afternoon_workDateList.contains(date_str));
    }

    /**
     * 当天截至该时刻已产生的工作时间
     */
    private long calWorkedTimeInDay(Date date) {
        long workTime = 0;
        TimeIgnoretDate dateTime = new TimeIgnoretDate(date);

        // Non-working days come first so their time of day is ignored entirely.
        if (isNotWorkDay(date)) {
            // 非工作日，工作时间为0
            return 0;
        } else if (isHalfDay_AfternoonRest(date)) {// 下午休息

            // On a morning-only day the value is 0 before the morning start, the elapsed time
            // during the morning, and is capped at the full morning afterwards, whatever the
            // afternoon window says.
            if (dateTime.before(workTimeInfo.getStartTimestampAM())) {
                workTime = 0;
            } else if (dateTime.before(workTimeInfo.getEndTimestampAM())) {
                // The compareTo result against the morning start is used directly as milliseconds
                // worked so far, the same way the afternoon branch adds it to the morning length.
                workTime = dateTime.compareTo(workTimeInfo.getStartTimestampAM());
            } else {// 大于上班时间，截止时间默认使用上午
                workTime = workTimeInfo.getMorningWorkTimeMilSec();
            }

        } else {

            if (dateTime.before(workTimeInfo.getStartTimestampAM())) {
                workTime = 0;
            } else if (dateTime.before(workTimeInfo.getEndTimestampAM())) {
                workTime = dateTime.compareTo(workTimeInfo.getStartTimestampAM());
            } else if (dateTime.before(workTimeInfo.getStartTimestampPM())) {
                workTime = workTimeInfo.getMorningWorkTimeMilSec();
            } else if (dateTime.before(workTimeInfo.getEndTimestampPM())) {
                // Inside the afternoon the value is the elapsed afternoon time plus the whole
                // morning.
                workTime = dateTime.compareTo(workTimeInfo.getStartTimestampPM()) + workTimeInfo.getMorningWorkTimeMilSec();
            } else {// 大于下班时间，默认使用全天时间
                workTime = workTimeInfo.getOneDayWorkTimeMilSec();
            }

        }

        return workTime;
    }

    /**
     * 日期在上午工作列表中的下标
     */
    public float getIndexFromList_morning(String date) {

        // Returns the morning list position used by calWorkTimeBetweenDay, as a float so unlisted
        // dates can sit halfway between work days.
        float result = -1;
        int index = morning_workDateList.indexOf(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 不在列表中时，取其后第一个工作日的下标减0.5
        if (index == -1) {
            // An empty list makes get(0) throw, which the catch turns into -1.
            try {

                Calendar now = strToCalendar(date);// 当前遍历时间
                Calendar startDate = strToCalendar(morning_workDateList.get(0));
                Calendar endDate = strToCalendar(morning_workDateList.get(morning_workDateList.size() - 1));// 结束时间

                // Dates outside the list clamp to its ends: -0.5 rounds up to 0 and size minus 0.5
                // rounds up to size, so out-of-range instants count from the first or to past the
                // last work day.
                if (now.before(startDate)) {

                    result = -0.5f;

                    return result;

                } else if (now.after(endDate)) {

                    result = morning_workDateList.size() - 0.5f;

                    return result;

                }

                // The date lies strictly between the first and last entries here, so walking
                // forward a day at a time reaches a listed date no later than the last entry.
                now.add(Calendar.DATE, 1);

                String temp = dateFormat.format(now.getTime());

                index = morning_workDateList.indexOf(temp);

                do {
                    if (index != -1) {
                        // For example, an unlisted Wednesday followed by Thursday at index 2 gives
                        // 1.5.
                        result = index - 0.5f;
                        break;
                    }
                    now.add(Calendar.DATE, 1);
                    temp = dateFormat.format(now.getTime());
                    index = morning_workDateList.indexOf(temp);
                } while (!now.after(endDate));

                if (index == -1) {

                    log.info("寻找日期下标失败，当前时间：" + now.getTime() + ",endDate:" + endDate.getTime());
                    result = -1;
                }

            } catch (Exception e) {

                log.error("WorkDateUtil.getIndexFromList_morning解析异常:" + e.getMessage(), e);

                result = -1;
                return result;

            }
        } else {

            result = index;

            return result;

        }

        return result;
    }

    /**
     * Same positioning as the morning method but over the afternoon list, where morning-only days
     * are also unlisted and so fall between entries.
     */
    public float getIndexFromList_afternoon(String date) {

        float result = -1;
        int index = afternoon_workDateList.indexOf(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 不在列表中时，取其后第一个工作日的下标减0.5
        if (index == -1) {
            try {

                Calendar now = strToCalendar(date);// 当前遍历时间
                Calendar startDate = strToCalendar(afternoon_workDateList.get(0));
                Calendar endDate = strToCalendar(afternoon_workDateList.get(afternoon_workDateList.size() - 1));// 结束时间

                if (now.before(startDate)) {

                    result = -0.5f;

                    return result;

                } else if (now.after(endDate)) {

                    result = afternoon_workDateList.size() - 0.5f;

                    return result;

                }

                now.add(Calendar.DATE, 1);

                String temp = dateFormat.format(now.getTime());

                index = afternoon_workDateList.indexOf(temp);

                do {
                    if (index != -1) {
                        result = index - 0.5f;
                        break;
                    }
                    now.add(Calendar.DATE, 1);
                    temp = dateFormat.format(now.getTime());
                    index = afternoon_workDateList.indexOf(temp);
                } while (!now.after(endDate));

                if (index == -1) {

                    log.info("寻找日期下标失败，当前时间：" + now.getTime() + ",endDate:" + endDate.getTime());
                    result = -1;
                }

            } catch (Exception e) {

                log.error("WorkDateUtil.getIndexFromList_afternoon解析异常:" + e.getMessage(), e);

                result = -1;
                return result;

            }
        } else {

            result = index;

            return result;

        }

        return result;
    }

    /**
     * Parses yyyy-MM-dd by fixed positions: characters 0–3 give the year, 5–6 the month (Calendar
     * months start at 0, hence the minus one), 8 onward the day; malformed text throws
     * NumberFormatException or StringIndexOutOfBoundsException.
     */
    public Date strToDate(String date) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
        cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
        cal.set(Calendar.DATE, Integer.parseInt(date.substring(8)));
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    /**
     * Same parsing as strToDate but returns the Calendar, so the index methods can step it by days
     * and compare it with before and after.
     */
    public Calendar strToCalendar(String date) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
        cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
        cal.set(Calendar.DATE, Integer.parseInt(date.substring(8)));
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    /**
     * Returns the same WorkTime object this instance uses, not a copy, so changes to it affect
     * later calculations.
     */
    public WorkTime getWorkTimeInfo() {
        return workTimeInfo;
    }

}
