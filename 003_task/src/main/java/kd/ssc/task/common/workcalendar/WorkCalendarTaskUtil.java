/*
 * Rebuilds a shared service center's stored monthly work periods (ssc_userworkperiod) from its
 * work calendar settings (ssc_workcalendarsetting). The sync first widens the requested dates to
 * whole months and builds one empty per-day UserWorkInfo array for every user and month, keyed
 * ssc-group-user-yyyyMM. It then layers three queries onto those arrays in a fixed order: center
 * days first, then group days that replace their periods, then each user's leave and overtime
 * entries. For each key, the day slots become JSON lists of day periods for the center, the group
 * and the user, with a minute-by-minute array merging the user's changes into the base periods.
 * The old records for the touched months are deleted and the new ones saved, and times travel as
 * HHmm integers such as 830 or 1800.
 */
package kd.ssc.task.common.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.workcalendar.DailyWorkPeriod;
import kd.ssc.task.formplugin.pojo.workcalendar.UserWorkInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.DateUtil;

public class WorkCalendarTaskUtil {
    private static final Log logger = LogFactory.getLog(WorkCalendarTaskUtil.class);

    /**
     * 定时更新个人工作日历对应的数据
     */
    public static void saveUserDailyWorkPeriod(WorkCalendarTaskMessage message) {
        // Passes the message on unchanged; the whole sync is done by saveUserDailyWorkPeriod2.
        saveUserDailyWorkPeriod2(message);
    }

    /**
     * 定时更新个人工作日历对应的数据
     */
    public static void saveUserDailyWorkPeriod2(WorkCalendarTaskMessage message) {

        // ssc and groupId are parsed with Long.parseLong in the queries and deletes below, so both
        // must be numeric strings.
        String ssc = message.getSscId();
        String groupId = message.getUserGroupId();
        List<Long> userIds = message.getUserIds();

        Object startDate = message.getStartDate();
        Object endDate = message.getEndDate();

        // With no start date the sync begins at local midnight today; the Date constructor used
        // takes only year, month and day, which drops the time of day.
        if (startDate == null) {
            Date now = new Date();
            startDate = new Date(now.getYear(), now.getMonth(), now.getDate());
        }

        /**
         * 未传结束时间时，取共享中心工作日历中最后一天作为结束时间，没有则与开始时间相同
         */
        if (endDate == null) {
            // Takes the newest date entry of the center at any level, because the filter has no
            // level condition and the query is sorted descending with a limit of one.
            DynamicObjectCollection sscWorkCalenderDates = QueryServiceHelper.query(
                "ssc_workcalendarsetting", "id,dateentry.id,dateentry.date",
                new QFilter[] {new QFilter("ssccenter", "=", Long.parseLong(ssc)), QFilter.isNotNull("dateentry.date")},
                "dateentry.date desc", 1);
            if (sscWorkCalenderDates.size() > 0) {
                endDate = sscWorkCalenderDates.get(0).getDate("dateentry.date");
            } else {
                endDate = startDate;
            }
        }

        boolean isLog = isPrintLog();
        // Widens the range to whole months; for example, 2024-03-15 to 2024-05-10 becomes
        // 2024-03-01 to 2024-05-31, so each month array built next is covered from its first day
        // to its last.
        Map<String, Object> dates = getStartAndEndDate(startDate, endDate);
        if (isLog) {
            logger.info("工作日历数据同步：同步时间范围：" + SerializationUtils.toJsonString(dates));
        }
        startDate = dates.get("startDate");
        endDate = dates.get("endDate");

        /**
         * 获取自然月的工作日数组
         */
        Map<String, UserWorkInfo[]> userWorkPeriods = getUserWorkPeriods(ssc, groupId, userIds, startDate, endDate);

        // The map is empty when userIds is empty or no month could be parsed; in that case nothing
        // is deleted or saved.
        if (userWorkPeriods.isEmpty()) {
            if (isLog) {
                logger.info("工作日历数据同步：自然月的工作日数组初始化为空");
            }
            return;
        }

        //保存的时候不管个人还是组的，都先获取组织效力范围内的数据
        DynamicObjectCollection sscData = getData(ssc, null, new ArrayList<>(), startDate, endDate);

        /**
         * 如果查不到数据，说明当前效力范围内的数据都删除了，需要删除用户工作日历里面的数据
         */
        if (sscData.isEmpty()) {
            // With no center-level data in the range, this group's and these users' records for
            // the touched months are removed and nothing is saved; the filter names the group and
            // the users, so it does not reach rows stored without them.
            QFilter qFilter = new QFilter("sscid", "=", Long.parseLong(ssc)).and(new QFilter("usergroup", "=", Long.parseLong(groupId))).and(new QFilter("user", "in", userIds))
                .and(new QFilter("monthofyear", "in", getMonthOfYear(startDate, endDate)));
            DeleteServiceHelper.delete("ssc_userworkperiod", new QFilter[] {qFilter});

            if (isLog) {
                logger.info("工作日历数据同步：共享中心无工作日历数据：" + ssc);
            }
            return;
        }
        if (isLog) {
            logger.info("工作日历数据同步：共享中心工作日历：" + SerializationUtils.toJsonString(sscData));
        }
        /**
         * 获取共享效力范围内工作日历
         */
        getSscData(sscData, userWorkPeriods);

        if (isLog) {
            logger.info("工作日历数据同步：自然月的工作日数组ssc：" + SerializationUtils.toJsonString(userWorkPeriods));
        }

        /**
         * 获取用户组工作日历
         */
        DynamicObjectCollection groupData = getData(ssc, groupId, new ArrayList<>(), startDate, endDate);
        // Group days must come after getSscData and before getUserData: getDayInfo overwrites
        // timeMin and timeMax and clears the work period, while getUserData only widens those
        // bounds and appends, so the reverse order would lose the user's widening.
        if (!groupData.isEmpty()) {
            getGroupData(groupData, userWorkPeriods);

            if (isLog) {
                logger.info("工作日历数据同步：自然月的工作日数组group：" + SerializationUtils.toJsonString(userWorkPeriods));
            }
        }

        /**
         * 获取个人工作日历
         */
        DynamicObjectCollection userDatas = getData(ssc, groupId, userIds, startDate, endDate);
        // Employee-level rows for the given users in this group; each row is one time entry of a
        // date, applied on top of the base periods.
        if (!userDatas.isEmpty()) {
            getUserData(userDatas, userWorkPeriods);

            if (isLog) {
                logger.info("工作日历数据同步：自然月的工作日数组user：" + SerializationUtils.toJsonString(userWorkPeriods));
            }
        }

        /**
         * userWorkPeriods的key格式：ssc-userGroup-user-monthOfYear
         */
        List<DynamicObject> userWorkPeriodList = new ArrayList<>(10); //保存数据
        List<String> monthOfYearOfGroup = new ArrayList<>(10);
        List<String> monthOfYearOfSsc = new ArrayList<>(10);

        // Every key was built by getUserWorkPeriods as ssc-group-user-yyyyMM, so the split yields
        // those four parts in that order.
        for (Entry<String, UserWorkInfo[]> userWorkInfo : userWorkPeriods.entrySet()) {
            String[] key = userWorkInfo.getKey().split("-");
            UserWorkInfo[] userWorkDailyInfos = userWorkInfo.getValue();
            String sscId = key[0];
            String group = key[1];
            String userId = key[2];
            String monthOfYear = key[3];

            // Splits the month's day slots into three lists: the center's own periods, the base
            // periods (the group's, or the center's on days without a group entry), and the user's
            // merged periods.
            Map<String, List<DailyWorkPeriod>> dailyWorkPeriods = getPeriodOfDay(userWorkDailyInfos);

            List<DailyWorkPeriod> sscDailyWorkPeriods = dailyWorkPeriods.get("ssc");
            List<DailyWorkPeriod> userGroupDailyWorkPeriods = dailyWorkPeriods.get("userGroup");
            List<DailyWorkPeriod> userDailyWorkPeriods = dailyWorkPeriods.get("user");
            // Every key of one month carries the same center days, so monthOfYearOfSsc keeps a
            // single center record per month; that record is written only for message type ssc and
            // sets neither usergroup nor user.
            if (!monthOfYearOfSsc.contains(monthOfYear) && sscDailyWorkPeriods.size() > 0
                && message.getType().equals("ssc")) {
                DynamicObject sscWorkPeriod = BusinessDataServiceHelper.newDynamicObject("ssc_userworkperiod");
                sscWorkPeriod.set("sscid", sscId);
                sscWorkPeriod.set("monthofyear", monthOfYear);
                sscWorkPeriod.set("monthlyworkperiod_tag", JSONObject.toJSONString(sscDailyWorkPeriods));
                userWorkPeriodList.add(sscWorkPeriod);
                monthOfYearOfSsc.add(monthOfYear);
            }

            // Likewise one group record per month, written for type ssc or usergroup; its list
            // holds the base periods, which fall back to the center's periods on days without a
            // group entry.
            if (!monthOfYearOfGroup.contains(monthOfYear) && userGroupDailyWorkPeriods.size() > 0
                && (message.getType().equals("ssc") || message.getType().equals("usergroup"))) {
                DynamicObject userGroupWorkPeriod = BusinessDataServiceHelper.newDynamicObject("ssc_userworkperiod");
                userGroupWorkPeriod.set("sscid", sscId);
                userGroupWorkPeriod.set("usergroup", group);
                userGroupWorkPeriod.set("monthofyear", monthOfYear);
                userGroupWorkPeriod.set("monthlyworkperiod_tag", JSONObject.toJSONString(userGroupDailyWorkPeriods));
                userWorkPeriodList.add(userGroupWorkPeriod);
                monthOfYearOfGroup.add(monthOfYear);
            }

            // A user record is written for every key that has at least one worked day after
            // merging, whatever the message type.
            if (userDailyWorkPeriods.size() > 0) {
                DynamicObject userWorkPeriod = BusinessDataServiceHelper.newDynamicObject("ssc_userworkperiod");
                userWorkPeriod.set("sscid", sscId);
                userWorkPeriod.set("usergroup", group);
                userWorkPeriod.set("user", userId);
                userWorkPeriod.set("monthofyear", monthOfYear);
                userWorkPeriod.set("monthlyworkperiod_tag", JSONObject.toJSONString(userDailyWorkPeriods));
                userWorkPeriodList.add(userWorkPeriod);
            }
        }

        // Deletion happens only when something will be saved, so if no record was built the
        // earlier rows for the range stay; deleting before saving keeps the new rows out of the
        // delete.
        if (userWorkPeriodList.size() > 0) {
            QFilter userFilter = new QFilter("user", "in", userIds);
            QFilter userGroupFilter = new QFilter("usergroup", "=", Long.parseLong(groupId));
            // For type ssc the delete also reaches rows with usergroup 0, matching the center
            // records that are rewritten only for that type.
            if (message.getType().equals("ssc")) {
                userGroupFilter.or(new QFilter("usergroup", "=", 0));
            }

            // For types ssc and usergroup the delete also reaches rows with user 0, matching the
            // group and center records written for those types.
            if (message.getType().equals("ssc") || message.getType().equals("usergroup")) {
                userFilter.or(new QFilter("user", "=", 0));
            }

            // Combined filter: this center, the group (plus usergroup 0 for ssc), the users (plus
            // user 0 for ssc and usergroup), and only the months of the widened range.
            QFilter qFilter = new QFilter("sscid", "=", Long.parseLong(ssc)).and(userGroupFilter).and(userFilter)
                .and(new QFilter("monthofyear", "in", getMonthOfYear(startDate, endDate)));

            if (isLog) {
                logger.info("工作日历数据同步：删除自然月的工作时段数组：" + SerializationUtils.toJsonString(qFilter));
            }

            DeleteServiceHelper.delete("ssc_userworkperiod", new QFilter[] {qFilter});

            if (isLog) {
                logger.info("工作日历数据同步：保存自然月的工作时段数组：" + SerializationUtils.toJsonString(userWorkPeriodList));
            }
            SaveServiceHelper.save(userWorkPeriodList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 将日工作时间信息按照ssc、组、个人进行分组
     */
    private static Map<String, List<DailyWorkPeriod>> getPeriodOfDay(UserWorkInfo[] userWorkDailyInfos) {

        // All three lists are put up front, so the caller's get calls never return null.
        Map<String, List<DailyWorkPeriod>> dailyWorkPeriodsMap = new HashMap<>(16);
        dailyWorkPeriodsMap.put("ssc", new ArrayList<DailyWorkPeriod>(10));
        dailyWorkPeriodsMap.put("userGroup", new ArrayList<DailyWorkPeriod>(10));
        dailyWorkPeriodsMap.put("user", new ArrayList<DailyWorkPeriod>(10));

        // day is the zero-based slot index; slots left null by getSscData are dates without a
        // center entry and produce nothing.
        for (int day = 0; day < userWorkDailyInfos.length; day++) {
            UserWorkInfo data = userWorkDailyInfos[day];

            if (data == null) {
                continue;
            }

            /**
             * 获取组的数据
             */
            List<String> groupData = data.getWorkPeriod();
            /**
             * 获取个人的数据
             */
            List<String> userData = data.getUserData();
            /**
             * 获取共享的数据
             */
            List<String> sscData = data.getSscData();
            /**
             * 从共享中心设置数据
             */
            setSscOrGroupWorkPeriodData(sscData, day, dailyWorkPeriodsMap, "ssc");
            // The work period list holds the center periods, or the group periods where
            // getGroupData replaced them; a day is skipped only when it has neither base periods
            // nor user entries, such as a rest day without overtime, and its center periods were
            // already recorded above.
            if (groupData.isEmpty() && userData.isEmpty()) {
                if (isPrintLog()) {
                    logger.info("工作日历数据同步：这天休息无工作日历：" + day);
                }
                continue;
            } else {
                // Records the base periods as the group list unchanged, even when they came from
                // the center.
                setSscOrGroupWorkPeriodData(groupData, day, dailyWorkPeriodsMap, "userGroup");
            }

            int timeMin = data.getTimeMin();
            int timeMax = data.getTimeMax();
            // The array covers timeMin to timeMax inclusive, one cell per minute; for example,
            // timeMin 900 and timeMax 1800 give 540 + 1 = 541 cells, with cell 0 standing for
            // 9:00.
            int minToMax = getMinutes(timeMin + "", timeMax + "") + 1;
            // A timeMax earlier than timeMin gives a size below one, and the day then gets no user
            // entry.
            if (minToMax < 1) {
                continue;
            }
            int[] timeArray = new int[minToMax]; // 以分钟为单位计算次数组的时间

            /**
             * 第一步作为基础数据的层叠，先将组的数据放到数组中
             */
            for (String time : groupData) {
                if (StringUtils.isBlank(time)) {
                    continue;
                }
                String beginTime = time.split("-")[0];
                String endTime = time.split("-")[1];
                // A base period of 900-1200 with timeMin 900 maps to indices 0 and 180; fill stops
                // before 180, so cells 0 to 179 mark 9:00 to 11:59 as worked.
                int beginIndex = getMinutes(timeMin + "", beginTime);
                int endIndex = getMinutes(timeMin + "", endTime);
                Arrays.fill(timeArray, beginIndex, endIndex, 1);
            }
            /**
             * 第二步基础数据上，添加个人用户的数据：请假置为非工作，加班置为工作
             */
            for (String timeData : userData) {

                if (StringUtils.isBlank(timeData)) {
                    continue;
                }

                // Entries come from getUserData as type:begin-end; for example, a leave entry from
                // 1000 to 1100 clears cells 60 to 119 in the example above.
                String[] timeDataArray = timeData.split(":");
                String timeType = timeDataArray[0];
                String beginTime = timeDataArray[1].split("-")[0];
                String endTime = timeDataArray[1].split("-")[1];
                int beginIndex = getMinutes(timeMin + "", beginTime);
                int endIndex = getMinutes(timeMin + "", endTime);
                // Types other than leave and overtime change nothing; entries are applied in query
                // order (time entry id ascending), so a later overlapping entry wins.
                if (timeType.equals(SscTimeType.OFFTIME.getValue())) {
                    Arrays.fill(timeArray, beginIndex, endIndex, 0);
                } else if (timeType.equals(SscTimeType.OVERTIME.getValue())) {
                    Arrays.fill(timeArray, beginIndex, endIndex, 1);
                }
            }

            /**
             * 从时间数据中获取工作日信息
             */
            List<Map<String, Integer>> periodsOfDay = getPeriodsOfDay(timeMin, timeArray);
            // Only days with at least one worked minute get a user entry, stored under the
            // one-based day of the month.
            if (periodsOfDay.size() > 0) {
                dailyWorkPeriodsMap.get("user").add(new DailyWorkPeriod(day + 1, periodsOfDay));
            }
        }

        return dailyWorkPeriodsMap;
    }

    /**
     * 从共享中心或组的数据生成工作日信息
     */
    private static void setSscOrGroupWorkPeriodData(List<String> data, int day,
        Map<String, List<DailyWorkPeriod>> dailyWorkPeriodsMap, String type) {
        // Each begin-end string becomes a map of start and end kept as HHmm integers; for example,
        // 830-1200 gives start 830 and end 1200. Blank strings are skipped, and a day with no
        // period adds nothing to the list of the given type.
        List<Map<String, Integer>> periodsOfDay = new ArrayList<>(10);
        for (String time : data) {
            if (StringUtils.isBlank(time)) {
                continue;
            }
            Map<String, Integer> period = new HashMap<>(2);
            int beginTime = Integer.parseInt(time.split("-")[0]);
            int endTime = Integer.parseInt(time.split("-")[1]);
            period.put("start", beginTime);
            period.put("end", endTime);
            periodsOfDay.add(period);
        }
        if (periodsOfDay.size() > 0) {
            dailyWorkPeriodsMap.get(type).add(new DailyWorkPeriod(day + 1, periodsOfDay));
        }
    }

    /**
     * 通过时间数据获取每天的工作日的信息
     */
    private static List<Map<String, Integer>> getPeriodsOfDay(int timeMin, int[] timeArray) {
        // Arrays.toString yields text such as [0, 1, 1, 0]; removing the brackets and separators
        // leaves one character per minute, 0110, so each string index equals a minute offset from
        // timeMin.
        String timeString =
            Arrays.toString(timeArray).trim().replaceAll("\\[|\\]|\\, ", ""); // 格式化后数组内容 例如0011100

        /**
         * 从时间数组中找到第一个工作的时间
         */
        int index = timeString.indexOf(49);
        // 49 and 48 are the char codes of '1' and '0'. Each pass turns one run of ones into a
        // period: the start is the run's first offset, and the end is the first zero after it, so
        // the end is exclusive. For example, ones at cells 0 to 179 with timeMin 900 give 900 to
        // 1200.
        List<Map<String, Integer>> periodsOfDay = new ArrayList<>(10);
        while (index != -1) {
            Map<String, Integer> period = new HashMap<>(2);
            period.put("start", getTimes(timeMin + "", index, "up"));

            int endIndex = timeString.indexOf(48, index);
            // When the run lasts to the end of the string, the loop stops and the last index is
            // used as the end.
            if (endIndex == -1) {
                index = endIndex;
                endIndex = timeString.length() - 1;
            } else {
                index = timeString.indexOf(49, endIndex);
            }
            period.put("end", getTimes(timeMin + "", endIndex, "up"));
            periodsOfDay.add(period);
        }
        return periodsOfDay;
    }

    /**
     * 处理个人工作日历数据
     */
    private static void getUserData(DynamicObjectCollection userData,
        Map<String, UserWorkInfo[]> userWorkPeriods) {
        // One builder serves both for the map key and for the entry text, so it is reset after
        // each use.
        StringBuilder sBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();

        for (DynamicObject dym : userData) {
            calendar.setTime(dym.getDate("dateentry.date"));
            String monthOfYear = DateUtil.format(calendar.getTime(), "yyyyMM");

            Object timeType = dym.get("dateentry.timeentry.timetype");
            Object begintimeamObj = dym.get("dateentry.timeentry.begintimeam");
            Object endtimeamObj = dym.get("dateentry.timeentry.endtimeam");

            // Rows missing the type or either morning time are skipped; for user entries only the
            // morning time fields are read.
            if (StringUtils.isBlank(timeType) || StringUtils.isBlank(begintimeamObj)
                || StringUtils.isBlank(endtimeamObj)) {
                continue;
            }

            // day is one-based, matching slot day - 1 of the month array.
            int day = calendar.get(Calendar.DATE);
            String ssc = dym.getString("dateentry.ssc");
            String groupId = dym.getString("dateentry.usergroup");
            String userId = dym.getString("dateentry.user");

            sBuilder.append(ssc).append('-').append(groupId).append('-').append(userId).append('-')
                .append(monthOfYear);
            UserWorkInfo[] userWorkInfos = userWorkPeriods.get(sBuilder.toString());
            sBuilder.setLength(0);

            // A value such as 08:30 becomes 830, the HHmm integer form used by getMinutes.
            int begintimeam = Integer.parseInt((begintimeamObj + "").replace(":", ""));
            int endtimeam = Integer.parseInt((endtimeamObj + "").replace(":", ""));

            // The key must exist in userWorkPeriods. A day slot not filled by getSscData is
            // skipped, as in getGroupData.
            UserWorkInfo userWorkInfo = userWorkInfos[day - 1];
            if (userWorkInfo == null) {
                continue;
            }
            // The day's bounds only widen here, so the minute array in getPeriodOfDay also covers
            // overtime outside the base hours; for example, overtime from 1800 to 2000 on a
            // 900-1800 day raises timeMax to 2000.
            if (userWorkInfo.getTimeMin() > begintimeam) {
                userWorkInfo.setTimeMin(begintimeam);
            }

            if (userWorkInfo.getTimeMax() < endtimeam) {
                userWorkInfo.setTimeMax(endtimeam);
            }
            // Stored as type:begin-end, the format that getPeriodOfDay splits apart.
            sBuilder.append(timeType).append(':').append(begintimeam).append('-').append(endtimeam);
            userWorkInfo.getUserData().add(sBuilder.toString());
            sBuilder.setLength(0);
        }
    }

    /**
     * 获取组的工作日历
     */
    private static void getGroupData(DynamicObjectCollection groupData,
        Map<String, UserWorkInfo[]> userWorkPeriods) {
        Calendar calendar = Calendar.getInstance();

        if (!groupData.isEmpty()) {
            // Every key is checked against every group row, so the work grows with keys times
            // rows; a row applies only to keys with the same center, group and month.
            for (Entry<String, UserWorkInfo[]> info : userWorkPeriods.entrySet()) {
                String sscid = info.getKey().split("-")[0];
                String groupid = info.getKey().split("-")[1];
                String monthofyear = info.getKey().split("-")[3];
                for (DynamicObject dym : groupData) {
                    calendar.setTime(dym.getDate("dateentry.date"));
                    int day = calendar.get(Calendar.DATE);
                    String monthOfYear = DateUtil.format(calendar.getTime(), "yyyyMM");
                    String ssc = dym.getString("dateentry.ssc");
                    String groupId = dym.getString("dateentry.usergroup");
                    if (ssc.equals(sscid) && groupId.equals(groupid) && monthofyear.equals(monthOfYear)) {
                        UserWorkInfo workInfo = info.getValue()[day - 1];
                        /**
                         * 如果没有获取到共享中心设置的某一天，说明共享中心设置的时间超出时间范围，就不保存这一天的数据
                         */
                        if (workInfo != null) {
                            // getDayInfo clears and refills workInfo's own work period, resets
                            // timeMin and timeMax to the group times, and returns workInfo itself,
                            // so the setter puts back the same list; the center periods kept in
                            // sscData are untouched.
                            workInfo.setWorkPeriod(getDayInfo(dym, "group", workInfo).getWorkPeriod());
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取每天的详细的工作时间数据
     */
    private static UserWorkInfo getDayInfo(DynamicObject dym, String type, UserWorkInfo info) {
        // Times are read as HH:mm text and stripped of the colon to HHmm digits.
        StringBuilder sBuilder = new StringBuilder();
        String begintimepm = dym.getString("dateentry.timeentry.begintimepm").replace(":", "");
        String endtimepm = dym.getString("dateentry.timeentry.endtimepm").replace(":", "");
        String begintimeam = dym.getString("dateentry.timeentry.begintimeam").replace(":", "");
        String endtimeam = dym.getString("dateentry.timeentry.endtimeam").replace(":", "");

        // A null info means a fresh day object is built, which is how getSscData calls this for
        // each center row.
        if (info == null) {
            info = new UserWorkInfo();
        }

        // For group rows the base periods are cleared first, so the group's times replace the
        // center's instead of adding to them.
        if (type.equals("group")) {
            info.getWorkPeriod().clear();
        }

        // For example, a morning of 08:30-12:00 and an afternoon of 13:30-18:00 give periods
        // 830-1200 and 1330-1800, with timeMin 830 and timeMax 1800; with only an afternoon,
        // timeMin comes from its start.
        if (StringUtils.isNotBlank(begintimeam)) {
            info.setTimeMax(Integer.parseInt(endtimeam));
            info.setTimeMin(Integer.parseInt(begintimeam));
            sBuilder.append(begintimeam).append('-').append(endtimeam);
            // Center rows put each period into both sscData and the work period, so the center's
            // periods stay available after a group row replaces the work period.
            if (type.equals("ssc")) {
                info.getSscData().add(sBuilder.toString());
                info.getWorkPeriod().add(sBuilder.toString());
            } else {
                info.getWorkPeriod().add(sBuilder.toString());
            }
            sBuilder.setLength(0);
        }

        if (StringUtils.isNotBlank(begintimepm)) {
            sBuilder.append(begintimepm).append('-').append(endtimepm);
            info.setTimeMax(Integer.parseInt(endtimepm));
            if (StringUtils.isBlank(begintimeam)) {
                info.setTimeMin(Integer.parseInt(begintimepm));
            }
            if (type.equals("ssc")) {
                info.getSscData().add(sBuilder.toString());
                info.getWorkPeriod().add(sBuilder.toString());
            } else {
                info.getWorkPeriod().add(sBuilder.toString());
            }
            sBuilder.setLength(0);
        }

        return info;
    }

    /**
     * 处理共享中心设置的工作日历数据
     */
    private static void getSscData(DynamicObjectCollection sscData,
        Map<String, UserWorkInfo[]> userWorkPeriods) {
        Calendar calendar = Calendar.getInstance();

        // Each key gets its own UserWorkInfo for every center row, so users never share a day
        // object and getUserData's changes stay per user.
        for (Entry<String, UserWorkInfo[]> info : userWorkPeriods.entrySet()) {
            String monthofyear = info.getKey().split("-")[3];

            /**
             * 按日期类型调整共享中心的时间：休息日、节假日上下班时间置空；上午半天工作日，下午上下班时间置空；下午半天工作日，上午上下班时间置空
             */
            for (DynamicObject dym : sscData) {
                // Each row's times are blanked in place by date type, so a rest day or holiday
                // still fills its slot, with empty lists, while a half day keeps one half;
                // repeating this for every key gives the same result each time.
                String dateType = dym.getString("dateentry.datetype");
                switch (SscDateType.getSscDateType(dateType)) {
                    case RESTDATE:
                    case HOLIDAY:
                        dym.set("dateentry.timeentry.begintimepm", "");
                        dym.set("dateentry.timeentry.endtimepm", "");
                        dym.set("dateentry.timeentry.begintimeam", "");
                        dym.set("dateentry.timeentry.endtimeam", "");
                        break;
                    case HALFWORKDATEAM:
                        dym.set("dateentry.timeentry.begintimepm", "");
                        dym.set("dateentry.timeentry.endtimepm", "");
                        break;
                    case HALFWORKDATEPM:
                        dym.set("dateentry.timeentry.begintimeam", "");
                        dym.set("dateentry.timeentry.endtimeam", "");
                        break;
                    default:
                        break;
                }

                calendar.setTime(dym.getDate("dateentry.date"));
                String monthOfYear = DateUtil.format(calendar.getTime(), "yyyyMM");
                int day = calendar.get(Calendar.DATE);
                UserWorkInfo dayInfo = getDayInfo(dym, "ssc", null);
                // Only rows from the key's month are stored; if a date has several time entry
                // rows, the last one processed replaces the earlier ones.
                if (monthofyear.equals(monthOfYear)) {
                    info.getValue()[day - 1] = dayInfo;
                }
            }
        }
    }

    /**
     * 获取数据
     */
    private static DynamicObjectCollection getData(String orgId, String groupId, List userIds, Object startDate,
        Object endDate) {
        // Picks the level: a blank group id selects center rows, a group with no users selects
        // that group's rows, and a group with users selects those employees' rows within the
        // group. Both date bounds are inclusive, and rows come one per time entry, ordered by time
        // entry id.
        QFilter filters = new QFilter("ssccenter", "=", Long.parseLong(orgId));
        if (StringUtils.isBlank(groupId)) {
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        } else {
            if (userIds.isEmpty()) {
                filters.and(new QFilter("dateentry.usergroup", "=", Long.parseLong(groupId)));
                filters.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
            } else {
                filters.and(new QFilter("dateentry.user", "in", userIds));
                filters.and(new QFilter("dateentry.usergroup", "=", Long.parseLong(groupId)));
                filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
            }
        }
        filters.and(new QFilter("dateentry.date", ">=", startDate));
        filters.and(new QFilter("dateentry.date", "<=", endDate));
        DynamicObjectCollection queryData = QueryServiceHelper.query("ssc_workcalendarsetting",
            "id,dateentry.ssc,dateentry.usergroup,dateentry.user,dateentry.id,dateentry.datetype,dateentry.date,dateentry.timeentry.*",
            new QFilter[] {filters}, "dateentry.timeentry.id asc");
        return queryData;
    }

    /**
     * 获取月份中每一天的工作时间数据
     */
    private static Map<String, UserWorkInfo[]> getUserWorkPeriods(String ssc, String groupId, List userIds,
        Object startDate, Object enDate) {

        // Each user and month gets an array sized to that month's days (202402 gives 29 slots);
        // every slot starts null and only getSscData fills them, and a month that fails to parse
        // is logged and left out.
        List<Long> monthOfYears = getMonthOfYear(startDate, enDate);
        Map<String, UserWorkInfo[]> data = new HashMap<>(10);
        StringBuilder sBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();

        userIds.forEach(userId -> {
            for (Long monthOfYear : monthOfYears) {
                Date date = null;
                try {
                    date = DateUtil.parse(monthOfYear + "", "yyyyMM");
                } catch (ParseException e) {
                    logger.error("日期类型转换异常:" + e.getMessage(), e);
                    continue;
                }
                calendar.setTime(date);
                int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // The key must match the ones built in getUserData and split in getGroupData and
                // the save loop.
                sBuilder.append(ssc).append('-').append(groupId).append('-').append(userId).append('-')
                    .append(monthOfYear);
                data.put(sBuilder.toString(), new UserWorkInfo[dayCount]);
                sBuilder.setLength(0);
            }
        });

        return data;
    }

    /**
     * 计算两个时间的差值（分钟）
     */
    public static int getMinutes(String beginTime, String endTime) {
        // Times are HHmm integers given as text, left-padded to four digits so 830 reads as 08:30;
        // for example, 830 to 1200 gives 720 - 510 = 210 minutes, and the result is negative when
        // the end comes first.
        while (beginTime.length() < 4) {
            beginTime = "0" + beginTime;
        }
        while (endTime.length() < 4) {
            endTime = "0" + endTime;
        }
        int beginHour = Integer.parseInt(beginTime.substring(0, 2));
        int beginMinute = Integer.parseInt(beginTime.substring(2, 4));
        int endHour = Integer.parseInt(endTime.substring(0, 2));
        int endMinute = Integer.parseInt(endTime.substring(2, 4));

        return (endHour * 60 + endMinute) - (beginHour * 60 + beginMinute);
    }

    /**
     * 获取时间数组坐标对应的时间
     */
    public static Integer getTimes(String time, int difMinute, String type) {
        while (time.length() < 4) {
            time = "0" + time;
        }
        int totalMinute = 0;
        StringBuilder sBuilder = new StringBuilder();
        int hour = Integer.parseInt(sBuilder.append(time.charAt(0)).append(time.charAt(1)).toString());
        sBuilder.setLength(0);
        int minute = Integer.parseInt(sBuilder.append(time.charAt(2)).append(time.charAt(3)).toString());
        sBuilder.setLength(0);
        // up adds the minutes and down subtracts them; any other type leaves the total at 0, which
        // returns 0.
        if (type.equals("up")) {
            totalMinute = hour * 60 + minute + difMinute;
        } else if (type.equals("down")) {
            totalMinute = hour * 60 + minute - difMinute;
        }
        // Rebuilds HHmm from the total: 900 plus 180 minutes gives 720, read as 12 and 00 and
        // returned as 1200. Hours are not wrapped at 24.
        sBuilder.append(totalMinute / 60);
        minute = totalMinute % 60;
        if (minute < 10) {
            sBuilder.append('0');
        }
        return Integer.parseInt(sBuilder.append(minute).toString());
    }

    /**
     * 获取开始时间和结束时间
     */
    private static Map<String, Object> getStartAndEndDate(Object startDate, Object endDate) {
        Map<String, Object> dates = new HashMap<String, Object>(2);
        Calendar calendar = Calendar.getInstance();
        // Both values are cast to Date, and the time of day is kept; only the day of the month
        // changes.
        calendar.setTime((Date)startDate);
        // Adding 0 months leaves the date as it is, so only the day-of-month set on the next
        // line changes it.
        calendar.add(Calendar.MONTH , 0);
        calendar.set(Calendar.DATE, 1);
        dates.put("startDate", calendar.getTime());

        calendar.setTime((Date)endDate);
        calendar.add(Calendar.MONTH , 0);
        // getActualMaximum gives the month's length (29 for February 2024), so the end moves to
        // the month's last day.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        dates.put("endDate", calendar.getTime());

        return dates;
    }

    /**
     * 获取涉及到的自然月
     */
    public static List<Long> getMonthOfYear(Object startDate, Object enDate) {
        List<Long> monthOfYears = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTime((Date)startDate);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
        end.setTime((Date)enDate);
        // The end moves to day 2 of its month so that the end month's first day still passes the
        // before check; for example, 2024-03-15 to 2024-05-10 gives 202403, 202404 and 202405, and
        // an end month before the start month gives an empty list.
        end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), 2);
        Calendar curr = start;
        while (curr.before(end)) {
            monthOfYears.add(Long.parseLong(DateUtil.format(curr.getTime(), "yyyyMM")));
            curr.add(Calendar.MONTH, 1);
        }
        return monthOfYears;
    }

    /**
     * 是否打印日志
     */
    private static boolean isPrintLog() {
        // Logging is on only when the task_paramcontrol record numbered workCalendarSynLog exists
        // with paramvalue true; each call reads that record again, including once per skipped day
        // in getPeriodOfDay.
        boolean result = false;

        QFilter printLogFlter = new QFilter("number", "=", "workCalendarSynLog");
        DynamicObject logParam = BusinessDataServiceHelper.loadSingle("task_paramcontrol", "number,paramvalue", new QFilter[]{printLogFlter});
        result = logParam == null ? false : "true".equals(logParam.getString("paramvalue"));

        return result;
    }
}
