/*
 * Decides whether the members of a work group are working at this moment, from work calendar
 * settings stored at three levels: the service center, the group and the individual member.
 * isPersonsWork reads today's rows for each level through getData. A member's own time entries
 * decide for that member; other members fall back through fillWorkMap and isWorkToGroupkOrSsc to
 * the group rows, or to the center rows when the group has none. getIsWork and belongTime compare
 * the current hour and minute against morning and afternoon ranges, and getPersonWorkList copies
 * the resulting flags onto the group's member list. queryUserOnWork answers a similar question
 * from a separate monthly table of serialized daily work periods.
 */
package kd.ssc.task.common.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.DailyWorkPeriod;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 提供是否工作判断API.
 */
public class SscWorkCalendarApi {
    private static final Log log = LogFactory.getLog(SscWorkCalendarApi.class);

    /**
     *
     * @param orgId  体系主键
     * @param groupId  班组主键
     * @return 班组成员列表，包括成员是否工作
     */
    public static List<PersonInfo> getPersonWorkList(String orgId, String groupId) {
        // The list comes straight from the load service and is returned as it is, so it may be
        // null.
        List<PersonInfo> list = SscWorkCalendarLoadService.getUserListByGroupId(groupId);

        //key is uid
        Map<Long,Boolean> map = isPersonsWork(orgId, groupId);
        // When the map is null or empty, every member keeps whatever workStatus PersonInfo already
        // holds. Members missing from a non-empty map also stay unchanged, which happens when no
        // level has any configuration for today.
        if (list != null && list.size() > 0 && map != null && map.size() > 0) {
            for (PersonInfo p : list) {
                Boolean workStatus = map.get(p.getUid());
                if (workStatus != null) {
                    p.setWorkStatus(workStatus);
                }
            }
        }
        return list;
    }

    /**
     * 获取班组成员的工作情况
     * @param orgId  体系主键
     * @param groupId  班组主键
     * @return 成员工作状态，key是uid，值是boolean
     */
    public static Map<Long,Boolean> isPersonsWork(String orgId, String groupId) {
        // The formatters are built per call rather than shared, because SimpleDateFormat keeps
        // mutable parse state. Every time parsed with the HH:mm pattern lands on the same default
        // day, so comparing these Dates compares time of day only.
        SimpleDateFormat SDFTIME = new SimpleDateFormat("HH:mm");
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        Date nowDate = null;
        Date nowTime = null;

        // The map stays null when the group has no users, or when the user lookup throws before
        // the map is created, so callers must allow a null result.
        Map<Long,Boolean> map = null;
        List<Long> userIdList = null;
        try {
            userIdList = SscWorkCalendarLoadService.getUserIdList(groupId);
            if (userIdList == null || userIdList.size() == 0) {
                return map;
            }

            map = new HashMap<>(16);
            // Formatting and then parsing with yyyy-MM-dd drops the time part and gives today's
            // midnight, which the dateentry.date equality filter in getData needs to match.
            nowDate = SDF.parse(SDF.format(new Date()));
            // Only hour and minute are passed; for example 14:35 gives 14*3600+35*60 = 52380
            // seconds. Because seconds are dropped, a range ending at 14:35 still covers the whole
            // of that minute.
            nowTime = SDFTIME.parse(SscWorkCalendarUtil.getTimeShow(hour*60*60+minute*60));

            //先获取ssc
            DynamicObjectCollection sscCols = getData(orgId, null, nowDate, null);

            //再获取组是否工作日
            DynamicObjectCollection groupCols = getData(orgId, groupId, nowDate, null);

            //再获取组员是否工作日
            DynamicObjectCollection userCols = getData(orgId, groupId, nowDate, userIdList);

            //组员是否工作日
            if (userCols != null && userCols.size() > 0) {
                //容纳所有人员
                Map<Long,List<DynamicObject>> tempMap = new HashMap<>(16);
                // Rows are grouped by user, so a user with several time entries or several group
                // configurations gets all of them under one key.
                List<DynamicObject> sublist = null;

                //放在map是为了解决一个人有两条班组配置的情况
                for (DynamicObject obj : userCols) {
                    Long userid = obj.getLong("dateentry.user");
                    if (tempMap.get(userid) != null) {
                        tempMap.get(userid).add(obj);
                    } else {
                        sublist = new ArrayList<>(16);
                        sublist.add(obj);
                        tempMap.put(userid, sublist);
                    }
                }

                //遍历每个人
                for (Map.Entry<Long,List<DynamicObject>> entry : tempMap.entrySet()) {
                    Long userid = entry.getKey();
                    List<DynamicObject> list = entry.getValue();

                    //按时间明细id排序
                    Collections.sort(list, new Comparator<DynamicObject>() {
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return Long.compare(o1.getLong("dateentry.timeentry.id") , o2.getLong("dateentry.timeentry.id")) == 1 ? -1 : 0;
                        }
                    });

                    // isWork starts false and each row may overwrite it, so the last row in list
                    // order decides. The exception is an off-time or overtime row whose range
                    // holds now: it sets belong, and the scan stops before the next row.
                    boolean isWork = false;
                    boolean belong = false;
                    for (DynamicObject obj : list) {
                        if (belong) {
                            //已命中休点或加班时段，直接结束
                            break;
                        }

                        //先进行组和ssc判断
                        int status = isWorkToGroupkOrSsc(nowTime, sscCols, groupCols);
                        // status is the same for every row because its inputs never change inside
                        // the loop. A working result here only switches isWork on, and a later
                        // work-time row can switch it off again. Example: the group says working,
                        // the member's row covers 09:00-12:00 and 13:00-18:00, and at 12:30 the
                        // result is false.
                        if (status == 1) {
                            isWork = true;
                        }

                        //在进行班次判断
                        String timeType = obj.getString("dateentry.timeentry.timetype");
                        //班次
                        if (SscTimeType.WORKTIME.getValue().equals(timeType)) {
                            //上午开始
                            Date amStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimeam"));
                            //上午结束
                            Date amEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimeam"));
                            //下午开始
                            Date pmStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimepm"));
                            //下午结束
                            Date pmEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimepm"));

                            //上午
                            boolean amf = belongTime(amStart, amEnd, nowTime);

                            //下午
                            boolean pmf = belongTime(pmStart,pmEnd,nowTime);

                            //是否工作时段
                            if (amf || pmf) {
                                isWork = true;
                            } else {
                                isWork = false;
                            }
                        } else if (SscTimeType.OFFTIME.getValue().equals(timeType)) {
                            //休点
                            Date offtimeStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimeam"));
                            // Off-time and overtime rows keep their single range in the morning
                            // fields; the afternoon fields are never read for them.
                            Date offtimeEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimeam"));

                            // An off-time range that holds now forces not working and ends the
                            // scan. One that does not hold now leaves isWork as earlier rows set
                            // it.
                            belong = belongTime(offtimeStart, offtimeEnd, nowTime);
                            if (belong) {
                                isWork = false;
                            }
                        } else if (SscTimeType.OVERTIME.getValue().equals(timeType)) {
                            //加班
                            Date overTimeStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimeam"));
                            Date overTimeEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimeam"));

                            // Overtime mirrors off-time: a matching range forces working and ends
                            // the scan.
                            belong = belongTime(overTimeStart, overTimeEnd, nowTime);
                            if (belong) {
                                isWork = true;
                            }
                        }
                    }

                    //将当前成员计算是否工作的结果放到map里
                    map.put(userid, isWork);
                }

                //此时需要判断是否完全覆盖，若没有，则直接按照班组或ssc处理
                if (tempMap.size() < userIdList.size()) {
                    //代表有些没配置人员需要处理，此时依然使用ssc和组配置
                    //先过滤出还没处理过的人
                    List<Long> groupInit = new ArrayList<>(16);
                    // By this point map holds one entry per user found in userCols, so this
                    // collects the members who have no own configuration today.
                    if (map.size() > 0) {
                        for (Long user : userIdList) {
                            if (!map.containsKey(user)) {
                                groupInit.add(user);
                            }
                        }
                    }

                    //再根据ssc和班组，分别处理
                    fillWorkMap(nowTime,map, groupInit, sscCols, groupCols);
                }
            } else {
                //该班组没有成员相关时间配置,都按照班组和ssc来算.
                fillWorkMap(nowTime,map, userIdList, sscCols, groupCols);
            }
        } catch (Exception e) {
            // Any failure, including a ParseException from a malformed time string, is logged and
            // recorded. Whatever was put into the map before the failure is still returned.
            log.error("Error on call isPersonsWork({}, {})", new Object[]{orgId, groupId, e});
            ExceptionPlatformUtil.saveErrorInfo(SscWorkCalendarApi.class.getName(), "isPersonsWork", String.format("orgId: %s, groupId: %s", orgId, groupId), e);
        }
        return map;
    }

    /**
     * 根据group和ssc信息填充map数据.
     * 至于时间段的先后问题，只能由后面取用判断代码进行处理，因为此时没必要再进行时间段处理了.
     */
    public static void fillWorkMap(Date nowTime, Map<Long,Boolean> map, List<Long> userIdList, DynamicObjectCollection sscCols, DynamicObjectCollection groupCols) throws ParseException {
        int status = isWorkToGroupkOrSsc(nowTime, sscCols, groupCols);
        // A status of -1 leaves these users out of the map entirely instead of setting false, so
        // callers see null for them.
        if (status == -1) {
            //没配置
            return;
        } else {
            //1 代表处于工作时间
            boolean isWork = false;
            if (status == 1) {
                isWork = true;
            }

            //直接填充即可
            for (Long uid : userIdList) {
                map.put(uid, isWork);
            }
        }
    }

    /**
     * 根据groups和ssc信息，返回对应的比较结果，-1表示均未配置
     */
    public static int isWorkToGroupkOrSsc(Date nowTime, DynamicObjectCollection sscCols, DynamicObjectCollection groupCols) throws ParseException {
        //其实此时成员、班组、组织体系有优先级，优先级低的忽略即可
        if (groupCols != null && groupCols.size() > 0) {
            // Group rows take precedence over center rows. Member rows never reach this method and
            // are handled by the caller.
            return getIsWork(nowTime, groupCols);
        } else if (sscCols != null && sscCols.size() > 0) {
            return getIsWork(nowTime, sscCols);
        } else {
            // -1 is returned only when both collections are null or empty.
            return -1;
        }
    }

    /**
     * 通过当前时间和每日工作集合，判断是否处于工作时间范围，1表示处于工作时间范围，否则返回0
     */
    private static int getIsWork(Date nowTime, DynamicObjectCollection cols) throws ParseException {
        int isWork = 0; //默认不在工作时间
        // The day type is read from the first row only and then applied to whichever row the loop
        // examines.
        String datetype = ((DynamicObject)cols.get(0)).getString("dateentry.datetype");
        SimpleDateFormat SDFTIME = new SimpleDateFormat("HH:mm");
        // For the three working day types, the loop evaluates the first row and breaks, so later
        // rows are ignored. Any other day type matches no branch: the loop passes over every row
        // doing nothing and the result stays 0.
        for (DynamicObject obj : cols) {
            if (SscDateType.WORKDATE.getValue().equals(datetype)) {
                //上午开始
                Date amStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimeam"));
                //上午结束
                Date amEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimeam"));
                //下午开始
                Date pmStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimepm"));
                //下午结束
                Date pmEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimepm"));

                //上午
                boolean amf = belongTime(amStart, amEnd, nowTime);

                //下午
                boolean pmf = belongTime(pmStart,pmEnd,nowTime);

                //是否工作时段
                if (amf || pmf) {
                    isWork = 1;
                }
                break;
            } else if (SscDateType.HALFWORKDATEAM.getValue().equals(datetype)) {
                //上午开始
                Date amStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimeam"));
                //上午结束
                Date amEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimeam"));

                //上午
                boolean amf = belongTime(amStart, amEnd, nowTime);

                if (amf) {
                    isWork = 1;
                }
                break;
            } else if (SscDateType.HALFWORKDATEPM.getValue().equals(datetype)) {
                //下午开始
                Date pmStart = SDFTIME.parse(obj.getString("dateentry.timeentry.begintimepm"));
                //下午结束
                Date pmEnd = SDFTIME.parse(obj.getString("dateentry.timeentry.endtimepm"));

                //下午
                boolean pmf = belongTime(pmStart,pmEnd,nowTime);

                if (pmf) {
                    isWork = 1;
                }
                break;
            }
        }
        return isWork;
    }

    /**
     * Both ends are inclusive, and Calendar.compareTo compares the underlying instants. With
     * 09:00-12:00, both 09:00 and 12:00 count but 12:01 does not. A range whose start is after its
     * end, such as 22:00-06:00, matches no time at all.
     */
    public static boolean belongTime(Date beginTime, Date endTime, Date nowTime) {
        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(beginTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        if (date.compareTo(begin) >= 0 && date.compareTo(end) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询指定日期的工作日历配置.<br>
     * 未传班组时查询ssc中心级配置；传入班组且用户列表为空时查询班组级配置；传入班组和用户列表时查询成员级配置.
     *
     * @param orgId 体系id，无法解析时按-1处理
     * @param groupId 班组id
     * @param nowDate 日期
     * @param userIdList 用户id列表
     */
    public static DynamicObjectCollection getData(String orgId, String groupId, Date nowDate, List<Long> userIdList) {
        // If orgId cannot be parsed as a number, -1 is used as the filter value.
        QFilter filters = new QFilter("ssccenter", "=", NumberUtils.toLong(orgId, -1));

        // The level is chosen as follows. A null groupId selects center-level rows whatever
        // userIdList holds. A groupId with no users selects group-level rows. A groupId with users
        // selects employee-level rows limited to those users.
        if (groupId != null && (userIdList == null || userIdList.size() == 0)) {
            filters.and(new QFilter("dateentry.usergroup", "=", NumberUtils.toLong(groupId, -1)));
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        } else if (groupId != null && userIdList != null && userIdList.size() > 0) {
            //指定人员才需要指定id
            filters.and(new QFilter("dateentry.user", "in", userIdList));
            filters.and(new QFilter("dateentry.usergroup", "=", NumberUtils.toLong(groupId, -1)));
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        } else {
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        }
        // This is an equality match on the date, so nowDate must equal the stored day value;
        // isPersonsWork passes today's midnight.
        filters.and(new QFilter("dateentry.date", "=", nowDate));

        // Callers read each returned row as one time entry, together with its parent date entry's
        // level, date type and user.
        DynamicObjectCollection cols = QueryServiceHelper.query("ssc_workcalendarsetting",
                "id,"
                        + "dateentry.id,"
                        + "dateentry.level,"
                        + "dateentry.ssc,"
                        + "dateentry.usergroup,"
                        + "dateentry.datetype,"
                        + "dateentry.user,"
                        + "dateentry.timeentry.*",
                new QFilter[]{filters});

        return cols;

    }

    /**
     * 获取指定班组当前时刻处于工作状态的成员.<br>
     * 依据用户当月的工作时段配置判断.
     * @param userGroupIds 班组id
     * @return 键为班组id，值为处于工作状态中的用户id，如果没有用户处于工作状态，该班组在返回结果中不体现
     */
    public static Map<Long, Set<Long>> queryUserOnWork(Set<Long> userGroupIds) {
        // The empty map returned here is immutable, so callers must not add to it.
        if (CollectionUtils.isEmpty(userGroupIds)) {
            log.info("params exception: userGroupIds is empty.");
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> resultMap = new HashMap<>(userGroupIds.size());
        // The arithmetic below treats the key as year, month and day digits and the value as hour,
        // minute and second digits. The last two digits of the key are the day, and the rest is
        // the year-month.
        Map.Entry<Integer, Integer> dateEntryMap = DateUtil.convertInteger(new Date());
        int yyyyMM = dateEntryMap.getKey() / 100;
        int dd = dateEntryMap.getKey() % 100;
        // For example, a value of 143005 gives hhMM 1430, which is then compared with period
        // bounds in the same hour-minute form, such as 900 and 1800.
        int hhMM = dateEntryMap.getValue() / 100;

        QFilter ugidFilter = new QFilter("usergroup", "in", userGroupIds);
        // Rows whose user is not positive are excluded, so only rows tied to an actual user id are
        // read.
        QFilter uidFilter = new QFilter("user", ">", 0);
        // Only rows for the current month are read, and each one carries the whole month's daily
        // periods.
        QFilter dateFilter = new QFilter("monthofyear", "=", yyyyMM);

        DynamicObjectCollection monthlyWorkPeriods = QueryServiceHelper.query("ssc_userworkperiod",
                "id,usergroup,user,monthlyworkperiod_tag",
                new QFilter[]{ugidFilter, uidFilter, dateFilter});

        for (DynamicObject monthlyPeriod : monthlyWorkPeriods) {
            Long ugid = monthlyPeriod.getLong("usergroup");
            Long uid = monthlyPeriod.getLong("user");
            // The tag holds a JSON list of daily entries. Only the first entry whose day equals
            // today is used, and a user with no entry for today is skipped.
            List<DailyWorkPeriod> dailyWorkPeriods = SerializationUtils.fromJsonStringToList(
                    monthlyPeriod.getString("monthlyworkperiod_tag"), DailyWorkPeriod.class);
            Optional<DailyWorkPeriod> optionalDwp = dailyWorkPeriods.stream()
                    .filter(p -> dd == p.getDay())
                    .findFirst();

            if (optionalDwp.isPresent()) {
                List<Map<String, Integer>> oneDayWorkPeriods = optionalDwp.get().getWorkPeriods();
                // Both bounds are inclusive, and the first matching period is enough to count the
                // user as working.
                Optional<Map<String, Integer>> optionalMap = oneDayWorkPeriods.stream()
                        .filter(m -> m.get("start") <= hhMM && hhMM <= m.get("end"))
                        .findFirst();
                if (optionalMap.isPresent()) {
                    // The HashSet keeps a user once per group even when several rows match. Groups
                    // with nobody working never get a key.
                    resultMap.computeIfAbsent(ugid, p -> new HashSet<>()).add(uid);
                }
            }
        }

        return resultMap;
    }
}
