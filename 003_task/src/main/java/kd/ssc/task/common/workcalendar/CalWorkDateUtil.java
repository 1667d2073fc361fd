/*
 * Loads the monthly work calendars of one share center once, at construction, and answers three
 * questions from them: how many working minutes lie between two instants, how many working minutes
 * the first few calendar days from a start time hold, and when a wait of a given number of working
 * minutes ends. Loading keeps only the row with the largest id for each center, group, user and
 * month, then flattens those rows into per-key lists of daily periods whose day is rewritten as a
 * yyyyMMdd-style integer. Callers get a list through getDailyWorkPeriods and pass it to the
 * calculation methods. Those methods clone each day's periods before trimming them, so the cached
 * calendar stays unchanged between calls. Days are compared as yyyyMMdd integers and clock times
 * as HHmm integers, both taken from DateUtil.format.
 */
package kd.ssc.task.common.workcalendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.DailyWorkPeriod;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.ObjectCloneUtil;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

/**
 * 通过工作日历计算工作时间
 */
public class CalWorkDateUtil {

    private static final Log log = LogFactory.getLog(CalWorkDateUtil.class);
    /**
     * Key is the center id, followed by "-group" and "-user" only when those ids are positive. The
     * value holds the daily periods of every loaded month for that key. It is filled only by
     * iniCalendar and read by getDailyWorkPeriods.
     */
    private Map<String, List<DailyWorkPeriod>> userDailyWorkPeriodMap;

    /**
     * 通过本月起始日期和云规则ID获取CalWorkDateUtil实例，亦需加载工作日历
     *
     * @param shareCenterId 云规则id
     * @param startDate     本月1号
     * @param endDate       本月最后一天
     * @param type type of calendar（ssc、group、user）
     * @return CalWorkDateUtil
     */
    public static CalWorkDateUtil getInstance(long shareCenterId, Date startDate, Date endDate,String type) {
        return new CalWorkDateUtil(shareCenterId, startDate, endDate,type);
    }

    /**
     * 根据起始月初日期、云id获取工作日历，并初始化月日期到天的映射关系
     *
     * @param shareCenterId 云ID
     * @param startDate     月初日期
     */
    public CalWorkDateUtil(long shareCenterId, Date startDate, Date endDate, String type) {
        // The database query runs here, so every instance carries a snapshot of the calendar taken
        // when it was built.
        iniCalendar(shareCenterId, startDate, endDate,type);

    }

    /**
     * 加载工作日历
     *
     * @param centerId 云ID
     * @param startDate 月初日期
     */
    private void iniCalendar(long centerId, Date startDate, Date endDate, String type) {
        /* 获取工作日历 */
        QFilter filter = new QFilter("monthofyear", "in", WorkCalendarTaskUtil.getMonthOfYear(startDate, endDate));
        filter.and(new QFilter("sscId", "=", centerId));
        // type must not be null. "user" needs both ids positive, "group" needs a group but no
        // user, and "ssc" needs neither. Any other value adds no restriction, so rows of all three
        // kinds are loaded.
        if(type.equals("user")){
            filter.and(new QFilter("user", ">", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        }else if(type.equals("group")){
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        }else if(type.equals("ssc")){
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", "=", 0));
        }
        //查询云规则、用户、月日期对应的日历
        DynamicObjectCollection monthlyWorkPeriods = QueryServiceHelper.query("ssc_userworkperiod",
                "id,sscid,usergroup,user,monthofyear,monthlyworkperiod_tag",
                filter.toArray(), "monthofyear asc");

        //按照sscid、组、人和月日期分组，保留版本大的，每个分组最终得到最大版本日历
        final Map<String, DynamicObject> distinctWorkPeriodMap = monthlyWorkPeriods.stream()
                .collect(Collectors.toMap(k -> k.getString("sscid") + "-" + k.getLong("usergroup") + "-"
                                + k.getLong("user") + "-" + k.getLong("monthofyear"),
                        v -> v,(e1, e2) -> (e1.getLong("id") > e2.getLong("id") ? e1 : e2)));

        /*按照月份排序（升序）*/
        final Collection<DynamicObject> sortedDistinctWorkPeriods = distinctWorkPeriodMap.values().stream()
                .sorted(Comparator.comparingLong(a -> a.getLong("monthofyear")))
                .collect(Collectors.toList());

        /*初始化日历缓存，key为云-组-人，value为每天的上班开始结束时间*/
        userDailyWorkPeriodMap = new HashMap<>(16);
        // One builder is reused for both the map key and each day number. It must be emptied after
        // each use, or the next value would be appended to the old text.
        final StringBuilder sBuilder = new StringBuilder();
        // The rows are iterated in ascending month order, so each key's list grows month by month.
        // Within a month, days keep the order they have in the stored JSON.
        sortedDistinctWorkPeriods.forEach(monthlyPeriod -> {
            long sscId = monthlyPeriod.getLong("sscid");
            long userGroup = monthlyPeriod.getLong("usergroup");
            long userId = monthlyPeriod.getLong("user");
            Long monthOfYear = monthlyPeriod.getLong("monthofyear");
            List<DailyWorkPeriod> monthlyWorkPeriod = SerializationUtils.fromJsonStringToList(monthlyPeriod.getString("monthlyworkperiod_tag"),
                    DailyWorkPeriod.class);

            // The key rule must match getDailyWorkPeriods exactly, or lookups will find nothing.
            sBuilder.append(sscId);
            if(userGroup > 0){
                sBuilder.append('-').append(userGroup);
            }
            if (userId > 0) {
                sBuilder.append('-').append(userId);
            }

            String mapKey = sBuilder.toString();
            sBuilder.setLength(0);

            // Several months share one key, so the list is created only on the first month and
            // later months append to it.
            if (!userDailyWorkPeriodMap.containsKey(mapKey)) {
                userDailyWorkPeriodMap.put(mapKey, new ArrayList<>(10));
            }

            monthlyWorkPeriod.forEach(dailyPeriod -> {
                final int day = dailyPeriod.getDay();
                // The day number is joined to monthofyear with zero padding. For example,
                // monthofyear 202403 and day 5 give "20240305", which becomes 20240305. That
                // matches the yyyyMMdd integers that callers compare against when monthofyear
                // holds yyyyMM.
                sBuilder.append(monthOfYear);
                if (dailyPeriod.getDay() < 10) {
                    sBuilder.append('0');
                }
                sBuilder.append(day);
                int dayOfMonth = Integer.parseInt(sBuilder.toString());
                // The deserialized object is changed in place. From here on, getDay returns the
                // full date integer, not the day of the month.
                dailyPeriod.setDay(dayOfMonth);
                userDailyWorkPeriodMap.get(mapKey).add(dailyPeriod);
                sBuilder.setLength(0);
            });
        });
    }

    /**
     * 计算任务的工作时长
     *
     * @param simpleJob   任务基础信息
     * @param receiveTime 接收时间
     * @param now         完成时间
     * @return 工作时长，单位分钟
     */
    public long calWorkTime(SimpleJob simpleJob, Date receiveTime, Date now) {
        // A null time, or a start after the end, gives 0 minutes instead of an exception. Only an
        // error is logged.
        if (receiveTime == null || now == null || receiveTime.after(now)) {
            log.error("时间不符合");
            return 0;
        }

        // If there is no calendar for the job's center, group and user key, the result is also 0.
        List<DailyWorkPeriod> dailyWorkPeriods = getDailyWorkPeriods(simpleJob);
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            log.info("没有取到工作日历");
            return 0;
        }

        // For example, 09:05 on 2024-03-05 gives "20240305 0905", so startDay is 20240305 and
        // startTime is 905.
        String startDate = DateUtil.format(receiveTime, "yyyyMMdd HHmm");
        int startDay = Integer.parseInt(startDate.split(" ")[0]);
        int startTime = Integer.parseInt(startDate.split(" ")[1]);

        String endDate = DateUtil.format(now, "yyyyMMdd HHmm");
        int endDay = Integer.parseInt(endDate.split(" ")[0]);
        int endTime = Integer.parseInt(endDate.split(" ")[1]);

        long totalWorkMinutes = 0;

        //逐天计算工作时间
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            // Entries outside [startDay, endDay] are skipped. The loop therefore does not rely on
            // the list being sorted.
            int day = dailyWorkPeriod.getDay();

            //只处理接单日到完成日之间的日期
            if (startDay > day || day > endDay) {
                continue;
            }

            // Trimming changes the maps, so it works on copies to keep the cached calendar intact.
            List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }

            //如果是接单当天处理此天之前的时间
            if (day == startDay) {
                // A null result means the job arrived after the day's last period ended. That day
                // then adds nothing, and the end-day trimming is skipped.
                workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
            }

            //如果是完成当天处理此天之后的时间
            if (workPeriodsBak != null && day == endDay) {
                // When start and end fall on the same day, both trims apply to the same list,
                // leaving only the overlap between the two times.
                workPeriodsBak = getEndDayWorkPeriod(endTime, workPeriodsBak);
            }

            if (workPeriodsBak != null) {
                // Each remaining period adds the minutes that WorkCalendarTaskUtil.getMinutes
                // computes between its start and end.
                long workTimePerDay = workPeriodsBak.stream()
                        .mapToInt(period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();

                totalWorkMinutes += workTimePerDay;
            }
        }
        return totalWorkMinutes;
    }

    /**
     * 根据任务基础信息，取出对应的工作日历（key为云-组-人）
     */
    public List<DailyWorkPeriod> getDailyWorkPeriods(SimpleJob simpleJob) {
        //组织日历信息
        final StringBuilder sBuilder = new StringBuilder();
        // Builds the same center[-group][-user] key as iniCalendar. It returns null when nothing
        // was loaded for that key.
        long sscId = simpleJob.getShareCenterId();
        long userGroup = simpleJob.getUserGroupId();
        long userId = simpleJob.getPersonId();

        sBuilder.append(sscId);
        if(userGroup > 0){
            sBuilder.append('-').append(userGroup);
        }
        if (userId > 0) {
            sBuilder.append('-').append(userId);
        }
        //获取对应的日历
        return userDailyWorkPeriodMap.get(sBuilder.toString());
    }


    /**
     * Sorts the list it is given in place and changes its maps, so callers pass a clone. The list
     * must not be empty. Example: with 900-1200 and 1330-1800, a startTime of 1000 gives 1000-1200
     * and 1330-1800, while 1300 drops the first period and leaves 1330-1800.
     */
    public List<Map<String, Integer>> getStartDayWorkPeriod(int startTime, List<Map<String, Integer>> workPeriods) {
        //按照开始时间排序
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            @Override
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                return o1.get("start").compareTo(o2.get("start"));
            }
        });
        final Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        final Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        // If startTime is after the last end, no working time remains that day.
        if (startTime > lastPeriodsOfDay.get("end")){
            return null;
        }
        // If startTime is before the first start, the whole day counts and the list comes back
        // sorted but untrimmed.
        if (startTime >=firstPeriodsOfDay.get("start")) {
            int start;
            int end;
            int len = workPeriods.size();
            for (int i = 0; i < len; i++) {
                Map<String, Integer> period = workPeriods.get(i);
                start = period.get("start");
                end = period.get("end");
                // Stepping i back after a removal keeps the loop on the element that shifted into
                // this slot. Resetting len keeps it within bounds. A period whose end equals
                // startTime is kept, with zero length.
                if (startTime > end) {//如果小于开始时间，直接删除
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                } else if(startTime >= start){//需要修正的
                    // Only the period containing startTime has its start raised. Later periods
                    // start after startTime and are left unchanged.
                    workPeriods.get(i).put("start", startTime);
                }
            }
        }
        return workPeriods;
    }

    /**
     * 计算结束时间当天的任务时间
     */

    private List<Map<String, Integer>> getEndDayWorkPeriod(int endTime, List<Map<String, Integer>> workPeriods) {
        //按开始时间排序
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            @Override
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                return o1.get("start").compareTo(o2.get("start"));
            }
        });

        // This mirrors getStartDayWorkPeriod for the completion day. Example: with 900-1200 and
        // 1330-1800, an endTime of 1500 gives 900-1200 and 1330-1500, while 1230 keeps 900-1200
        // whole and drops 1330-1800. Like its counterpart, it needs a non-empty list.
        final Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        final Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);

        // If the end comes before the day's first period, that day contributes nothing.
        if(endTime < firstPeriodsOfDay.get("start"))
            return null;

        // An endTime at or after the last end leaves the day whole.
        if (endTime <= lastPeriodsOfDay.get("end")) {
            int start;
            int end;
            int len = workPeriods.size();
            for (int i = 0; i < len; i++) {
                Map<String, Integer> period = workPeriods.get(i);
                start = period.get("start");
                end = period.get("end");
                if (endTime < start) {//如果终止时间小于开始时间，直接删除
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                } else if (endTime <= end) {//需要修正的
                    workPeriods.get(i).put("end", endTime);
                }
            }
        }
        return workPeriods;
    }


    /**
     * 获取接单后若干天的工作时间（分钟）
     * @param dailyWorkPeriods 日历
     * @param startTime 接单时间
     * @param dayNum 天数
     * @return 工作时间(分钟)
     */
    public int getWorkMinutesOfSomeDay(List<DailyWorkPeriod> dailyWorkPeriods, Date startTime, int dayNum) {
        // A null or empty calendar gives 0.
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            return 0;
        }

        int totalWorkMinutes = 0;

        String startDate = DateUtil.format(startTime, "yyyyMMdd HHmm");
        int day = Integer.parseInt(startDate.split(" ")[0]);
        int time = Integer.parseInt(startDate.split(" ")[1]);

        int size = dailyWorkPeriods.size();
        // The day budget is min(list size, dayNum). A dayNum of zero or less therefore counts no
        // days and returns 0.
        if (size > dayNum) {//天数限制
            size = dayNum;
        }
        //逐天计算工作时间
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            int theDay = dailyWorkPeriod.getDay();
            // Entries before the start day are skipped without using up the budget. Once the
            // budget reaches 0, every later entry is skipped.
            if (day > theDay || size < 1) {
                continue;
            }
            // The budget is spent per calendar entry, before checking for working time. Entries
            // with no periods, and a start day with nothing left after the start time, still count
            // as one of the dayNum days.
            size--;

            List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }

            //起始天需要另外处理
            if (day == theDay) {
                // Only the start day is trimmed. The following days are counted in full.
                workPeriodsBak = getStartDayWorkPeriod(time, workPeriodsBak);
            }

            if(workPeriodsBak == null){
                continue;
            }

            //加上
            long workTimePerDay = workPeriodsBak.stream()
                    .mapToInt(period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();

            totalWorkMinutes += workTimePerDay;
        }
        return totalWorkMinutes;
    }

    /**
     * 根据接单开始时间获取等待时间的结束时间
     * @param dailyWorkPeriods 日历
     * @param startDate 接单开始时间
     * @param waitMin 时长（分钟）
     * @return 结束时间
     */
    public Date getNextWorkTime(List<DailyWorkPeriod> dailyWorkPeriods, Date startDate, int waitMin) {
        // Without a calendar, the wait ends at the start time itself.
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            return startDate;
        }

        int totalWorkMinutes = 0;
        String date = DateUtil.format(startDate, "yyyyMMdd HHmm");
        int startDay = Integer.parseInt(date.split(" ")[0]);
        int startTime = Integer.parseInt(date.split(" ")[1]);
        String theDay = "";
        Map<String, Integer> thePeriod = new HashMap<>(2);

        // Cleared once the period where the wait runs out is found. This stops the day loop as
        // well as the inner period loop.
        boolean flag = true;
        //逐天计算工作时间
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            if(!flag){
                break;
            }

            int day = dailyWorkPeriod.getDay();
            if (day < startDay) {
                continue;
            }

            List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }

            //如果是接单当天处理此天之前的时间
            if (day == startDay) {
                workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
            }

            if (workPeriodsBak == null) {
                continue;
            }

            for (Map<String, Integer> period : workPeriodsBak) {
                totalWorkMinutes += WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "");
                // The comparison is strict, so a total exactly equal to waitMin does not stop
                // here. The search moves on to the next period, or ends with no result.
                if (totalWorkMinutes > waitMin) {
                    theDay = day + "";
                    thePeriod = period;
                    flag = false;
                    break;
                }
            }
        }


        if (StringUtils.isNotBlank(theDay)) {
            // overMin is how far the running total passed waitMin within the found period. That
            // excess and the period end go to WorkCalendarTaskUtil.getTimes with "down", and the
            // result is read as an HHmm time.
            int overMin = totalWorkMinutes - waitMin;
            String time = WorkCalendarTaskUtil.getTimes(thePeriod.get("end") + "", overMin, "down") + "";
            // HHmm values below 1000 lose their leading zeros as integers, so they are padded
            // back. For example, 905 becomes "0905" and the text parses as yyyyMMddHHmm.
            while (time.length() < 4) {
                time = "0" + time;
            }
            theDay += time;
            try {
                return DateUtil.parse(theDay, "yyyyMMddHHmm");
            } catch (ParseException e) {
                log.error("kd.ssc.task.common.workcalendar.CalWorkDateUtil.getNextWorkTime,时间格式转换异常", e);
                return startDate;
            }
        } else {
            // If the loaded calendar holds fewer working minutes than waitMin after the start,
            // startDate is returned unchanged.
            return startDate;
        }
    }


    /**
     * Copies each period map through ObjectCloneUtil.cloneObject, so that start and end changes
     * made by the trimming helpers stay out of the calendar held in userDailyWorkPeriodMap.
     */
    private List<Map<String, Integer>> clonePeriod(List<Map<String, Integer>> workPeriods) {

        List<Map<String, Integer>> workPeriodsBak = new ArrayList<>(10);
        //-----克隆，因为需要修改start和end的值
        workPeriods.forEach(period -> workPeriodsBak.add((Map<String, Integer>) ObjectCloneUtil.cloneObject(period)));
        return workPeriodsBak;
    }

}
