/*
 * Applies a leave, overtime or cancellation to one user's working hours in shared-center work
 * calendars, and looks up user groups. updateUserWorkTime runs saveDb first. saveDb loads the
 * calendars that hold center-level days in the date range and sorts their date entries into
 * center, group and employee maps. For each center-level day it then either appends an
 * employee-level entry or rewrites that entry's time rows, and saves. sendMq publishes a message
 * for that user and range only when saveDb reports a save. Time ranges are merged by turning
 * "HH:mm-HH:mm" strings into minute pairs, painting them onto a 0/1 per-minute array and reading
 * runs of ones back as ranges.
 */
package kd.ssc.task.common.workcalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;

public class WorkCalendarServiceHelper {

    private static final Log log = LogFactory.getLog(WorkCalendarServiceHelper.class);

    /**
     *desc: 跟新人员工作时间
     * 保存数据库后发送 mq 消息
     * @param sscid 共享中心id
     * @param userGroupId 用户组id
     * @param userId 人员信息
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param timeOp 时间类型
     */
    public static void updateUserWorkTime(Long sscid, Long userGroupId, Long userId, Date startDate,
                                           Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        // saveDb returns true only when no center-level day of this center was found, so nothing
        // was saved and no message is sent.
        if(saveDb(sscid, userGroupId, userId, startDate, endDate, timeOp, timeIntervals)) return;
        // 发送数据到同步消息队列
        sendMq(sscid, userGroupId, userId, startDate, endDate);
    }

    /**
     * desc: 更新人员的工作日历并保存数据库
     * @param sscid
     * @param userGroupId
     * @param userId
     * @param startDate
     * @param endDate
     * @param timeOp
     * @param timeIntervals
     * @return boolean true-没有共享中心日期数据, 未保存; false-已保存数据库, 需发送Mq
     */
    public static boolean saveDb(Long sscid, Long userGroupId, Long userId, Date startDate,
                                          Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        // 1、查询库 ssc_workcalendarsetting
        DynamicObject[] workCalenObjs = loadWorkCalendarDynObjs(sscid, startDate, endDate);
        // 2、按照共享中心、用户组、人员分组 日期信息
        Map<Date, DynamicObject> sscDateEntries = new HashMap<>(8);
        Map<Date, DynamicObject> groupDateEntries = new HashMap<>(8);
        Map<Date, DynamicObject> userDateEntries = new HashMap<>(8);
        // 3、按照共享中心、用户组、人员维度分组
        groupByLevel(workCalenObjs, sscDateEntries, groupDateEntries,
                userDateEntries, sscid, userGroupId, userId);
        // Without center-level days there is no row to copy a date type from, so the method logs
        // the three map sizes and reports that nothing was saved.
        if(sscDateEntries.isEmpty()) {
            log.info(String.format("sscDateEntries.size = %s, groupDateEntries.size = %s, userDateEntries.size = %s",
                    sscDateEntries.size(), groupDateEntries.size(), userDateEntries.size()));
            return true;
        }
        // 4、遍历共享中心级别的日期信息
        for (DynamicObject workCalenObj : workCalenObjs) {
            DynamicObjectCollection dateEntries = workCalenObj.getDynamicObjectCollection("dateentry");
            // size is read once before the loop, so the scan is bounded by the entries present
            // when it starts, not by those addNewDateEntry adds.
            int size = dateEntries.size();
            for(int i = 0; i < size; i++) {
                DynamicObject dateEntry = (DynamicObject) dateEntries.get(i);
                // Only center-level rows drive the walk; group and employee rows are reached
                // through the maps built by groupByLevel.
                if(!SscLevelType.SSCCENTER.getValue().equals(dateEntry.getString("level"))) continue;
                Date day = dateEntry.getDate("date");
                // 跳过规则日期不在要处理的日期范围内
                if(day.before(startDate) || day.after(endDate))  continue;
                // 取出人员的日期, 决定新增一条日期记录还是更新时间段
                DynamicObject userDateEntry = userDateEntries.get(day);
                // A missing employee row for the day means the user has no hours of their own yet,
                // so one is created; otherwise the existing row is merged.
                if(null == userDateEntry) {
                    // 取消请假或取消加班没有原始数据情况, 直接跳过
                    if(SscTimeOp.CANCLELEAVE == timeOp || SscTimeOp.CANCLEOVERTIME == timeOp) {
                        // Cancelling leave or overtime on a day without an employee row leaves
                        // nothing to subtract from, so the day is logged and skipped.
                        log.info("\u65e5\u671f\uff1a" + day + "\uff0c\u8be5\u7528\u6237\u6ca1\u6709\u8bf7\u5047\u6216\u52a0\u73ed\u6570\u636e\uff0c\u6240\u4ee5\u65e0\u9700\u9500\u5047\u6216\u53d6\u6d88\u52a0\u73ed");
                        continue;
                    }
                    // 日期类型优先取用户组的, 否则取共享中心的
                    String dateType = dateEntry.getString("datetype");
                    // For example, a day with one date type at center level but a different one in
                    // the user's group takes the group's date type.
                    if(null != groupDateEntries.get(day)) {
                        dateType = groupDateEntries.get(day).getString("datetype");
                    }
                    userDateEntry = addNewDateEntry(dateEntries, sscid, userGroupId, userId, dateType,
                            day, timeOp.getTimeType(), timeIntervals);
                    // Registering the new row means a second center-level row for the same day,
                    // e.g. from another loaded calendar, updates it instead of adding a duplicate.
                    userDateEntries.put(day, userDateEntry);
                } else {
                    //　人员范围有日期信息, 以人员为粒度更新某天时间段
                    updateDateEntry(userDateEntry, timeOp, timeIntervals);
                }
            }
        }
        // Saves all loaded calendars, including unchanged ones, and returns false even when every
        // day was skipped, so the caller still sends the message.
        SaveServiceHelper.save(workCalenObjs);
        return false;
    }

    public static void sendMq(Long sscid, Long userGroupId, Long userId, Date startDate, Date endDate) {
        // The publisher is created on each call and closed in finally, whether publishing
        // succeeded or not.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(
                "ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            // The message carries the center and group ids as strings, a one-element user list and
            // the type "user".
            pub.publish(new WorkCalendarTaskMessage(String.valueOf(sscid), String.valueOf(userGroupId),
                    Collections.singletonList(userId), startDate, endDate, "user"));
        } catch (Exception e) {
            log.error("send mq info error.", e);
            // The error is logged and rethrown so the caller sees the failure, although the
            // database save has already happened by then.
            throw e;
        } finally {
            pub.close();
        }
    }

    /**
     * desc: 查询日期范围内含有该共享中心级别日期的工作日历[ssc_workcalendarsetting]
     * @param sscid 共享中心id
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] loadWorkCalendarDynObjs(Long sscid, Date startDate, Date endDate) {
        // The filters select calendars through their date entries. The loaded objects carry all
        // their entries, including other levels and dates outside the range, which is why saveDb
        // checks level and date again.
        QFilter[] filters = new QFilter[] { new QFilter("dateentry.ssc", "=", sscid),
                new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()),
                new QFilter("dateentry.date", ">=", startDate),
                new QFilter("dateentry.date", "<=", endDate)
        };
        List<Object> workCalendarIds = QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting", filters, null, -1);
        // Full objects are loaded rather than query rows, because saveDb edits their entry
        // collections and saves them back.
        return BusinessDataServiceHelper.load(workCalendarIds.toArray(),
                EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
    }

    /**
     * desc: 按照共享中心、用户组、人员分组
     * @param workCalenObjs 工作日历数据
     * @param sscDateEntries 输出, 共享中心级别日期
     * @param userGroupDateEntries
     * @param userDateEntries
     * @param sscid
     * @param userGroupId
     * @param userId
     */
    private static void groupByLevel(DynamicObject[] workCalenObjs, Map<Date, DynamicObject> sscDateEntries,
                                     Map<Date, DynamicObject> userGroupDateEntries,
                                     Map<Date, DynamicObject> userDateEntries, Long sscid,
                                     Long userGroupId, Long userId) {
        for (DynamicObject workCalenObj : workCalenObjs) {
            DynamicObjectCollection dateEntries = workCalenObj.getDynamicObjectCollection("dateentry");
            for (DynamicObject dateEntry : dateEntries) {
                String level = dateEntry.getString("level");
                SscLevelType levelType = SscLevelType.getSscLevelType(level);
                switch (levelType) {
                    case SSCCENTER:
                        // Comparing the Long parameter with the primitive long unboxes it, so ids
                        // are compared by value; center rows of other centers are ignored.
                        if(sscid == dateEntry.getLong("ssc.id")) {
                            sscDateEntries.put(dateEntry.getDate("date"), dateEntry);
                        }
                        break;
                    case GROUP:
                        // Group rows are kept only for the user's own group; in every map a later
                        // row with the same date replaces an earlier one.
                        if(userGroupId == dateEntry.getLong("usergroup.id")) {
                            userGroupDateEntries.put(dateEntry.getDate("date"), dateEntry);
                        }
                        break;
                    case EMPLOYEE:
                        // Employee rows must match both the group and the user.
                        if(userGroupId == dateEntry.getLong("usergroup.id")
                                && userId == dateEntry.getLong("user.id")) {
                            userDateEntries.put(dateEntry.getDate("date"), dateEntry);
                        }
                    default:
                        break;
                }
            }
        }
    }

    private static DynamicObject addNewDateEntry(DynamicObjectCollection dateEntries, Long sscid, Long userGroupId,
                                                 Long userId, String dateType, Date day, String timeType,
                                                 List<String> timeIntervals) {
        // The new employee-level row goes into the same calendar collection as the center row it
        // mirrors, with the center, group, user and day passed in.
        DynamicObject newDateEntry = dateEntries.addNew();
        newDateEntry.set("ssc", sscid);
        newDateEntry.set("usergroup", userGroupId);
        newDateEntry.set("user", userId);
        newDateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
        newDateEntry.set("date", day);
        newDateEntry.set("datetype", dateType);

        List<Integer> minutes = getMinutes(timeIntervals);
        // 合并重叠的时间段
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = convertArray01(minutes);
        List<String> newTimeIntervals = buildNewTimeIntervals(array01, min);

        DynamicObjectCollection timeEnties = newDateEntry.getDynamicObjectCollection("timeentry");
        addNewTimeEntry(timeEnties, timeType, newTimeIntervals);
        return newDateEntry;
    }

    private static void addNewTimeEntry(DynamicObjectCollection timeEnties, String timeType, List<String> timeIntervals) {
        for (String timeInterval : timeIntervals) {
            DynamicObject newTimeEntry = timeEnties.addNew();
            newTimeEntry.set("timetype", timeType);
            // Each interval must have the form "begin-end"; the two halves are stored in
            // begintimeam and endtimeam as given.
            String[] timeArr = timeInterval.split("-");
            newTimeEntry.set("begintimeam", timeArr[0]);
            newTimeEntry.set("endtimeam", timeArr[1]);
        }
    }

    /**
     * desc: 将已有同类型的时间段与本次操作的时间段合并, 替换原有时间段
     *
     * @param dateEntry
     * @param timeOpType
     * @param timeIntervals
     */
    private static void updateDateEntry(DynamicObject dateEntry, SscTimeOp timeOpType, List<String> timeIntervals) {
        // update time
        DynamicObjectCollection timeEnties = dateEntry.getDynamicObjectCollection("timeentry");
        // Only rows of the operation's time type are merged and replaced; rows of other time types
        // stay as they are.
        List<DynamicObject> oldData = timeEnties.stream().filter(p -> timeOpType.getTimeType().equals(p.getString("timetype")))
                .collect(Collectors.toList());
        // Old rows come first and the new intervals last, so in convertArray01 the new ranges
        // paint over the old ones.
        List<Integer> minutes = getMinutes(oldData, timeOpType, timeIntervals);
        // 合并后值为负数的时间段去掉
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = convertArray01(minutes);
        List<String> newTimeIntervals = buildNewTimeIntervals(array01, min);
        // The old rows are removed only after the merged ranges are computed from them.
        timeEnties.removeAll(oldData);
        addNewTimeEntry(timeEnties, timeOpType.getTimeType(), newTimeIntervals);
    }

    private static List<Integer> getMinutes(List<String> timeIntervals) {
        // 将每个时间段的开始、结束时间转换为分钟数, 如 10:00-12:00 -> 600, 720
        List<Integer> minutes = new ArrayList<>(timeIntervals.size() * 2);
        for (String timeInterval : timeIntervals) {
            String[] timeArr = timeInterval.split("-");
            String[] beginArr_ = timeArr[0].split(":");
            String[] endArr_ = timeArr[1].split(":");
            // Hours and minutes go through Integer.parseInt, so a part without a colon or with
            // non-digit text throws.
            minutes.add(Integer.parseInt(beginArr_[0]) * 60 + Integer.parseInt(beginArr_[1]));
            minutes.add(Integer.parseInt(endArr_[0]) * 60 + Integer.parseInt(endArr_[1]));
        }
        return minutes;
    }

    /**
     * 描述：已有数据转换为正的分钟数, 本次操作的时间段乘以sign(请假、加班为1, 其他为-1)
     * 600, 1080,         10:00-18:00
     * -720, -840,          12:00-14:00
     * @param oldData
     * @param timeOpType
     * @param timeIntervals
     * @return
     */
    private static List<Integer> getMinutes(List<DynamicObject> oldData, SscTimeOp timeOpType, List<String> timeIntervals) {
        // 将每个时间段的开始、结束时间转换为分钟数
        List<Integer> minutes = new ArrayList<>(oldData.size() * 2 + timeIntervals.size() * 2);
        for(DynamicObject data: oldData) {
            String[] beginArr = data.getString("begintimeam").split(":");
            String[] endArr = data.getString("endtimeam").split(":");
            minutes.add(Integer.parseInt(beginArr[0]) * 60 + Integer.parseInt(beginArr[1]));
            minutes.add(Integer.parseInt(endArr[0]) * 60 + Integer.parseInt(endArr[1]));
        }
        // Leave and overtime add their ranges (sign 1). Every other operation, including both
        // cancellations, makes its ranges negative so that they are cleared.
        int sign = (SscTimeOp.ASKFORLEAVE == timeOpType || SscTimeOp.OVERTIME == timeOpType)? 1: -1;
        for (String timeInterval : timeIntervals) {
            String[] timeArr = timeInterval.split("-");
            String[] beginArr_ = timeArr[0].split(":");
            String[] endArr_ = timeArr[1].split(":");
            minutes.add((Integer.parseInt(beginArr_[0]) * 60 + Integer.parseInt(beginArr_[1]))  * sign);
            minutes.add((Integer.parseInt(endArr_[0]) * 60 + Integer.parseInt(endArr_[1])) * sign);
        }
        return minutes;
    }

    /**
     * 将分钟区间转换为0/1数组, 正值区间填1, 负值区间填0
     * @param minutes
     * @return
     */
    private static int[] convertArray01(List<Integer> minutes) {
        // min and max are chosen by absolute value, so negative cancellation minutes count by
        // their clock time; the array holds one slot per minute from min to max inclusive.
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int max = Math.abs(minutes.stream().max(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = new int[max - min + 1];
        int size = minutes.size();
        for(int i = 0; i < size; i += 2) {
            int begin = minutes.get(i);
            int end = minutes.get(i + 1);
            // A pair paints ones only when both ends are non-negative. For example, old
            // 10:00-18:00 gives 600,1080 and cancelling 12:00-14:00 gives -720,-840: with min 600
            // and max 1080, slots 0..480 become 1, then slots 120..240 become 0.
            int flag = (begin >=0 && end >=0)? 1: 0;
            // Arrays.fill excludes its upper bound, hence the +1 that includes the end minute;
            // pairs are painted in list order, so later pairs win.
            Arrays.fill(array01, Math.abs(begin) - min, Math.abs(end) - min + 1, flag);
        }
        return array01;
    }

    /**
     * 将0/1数组中连续的1转换为时间段
     */
    private static List<String> buildNewTimeIntervals(int[] array01, int min) {
        List<String> newTimeIntervals = new ArrayList<>(8);
        int fromIndex = -1;
        int toIndex = -1;
        int len = array01.length;
        // Continuing the example, runs 0..119 and 241..480 give minute ranges 600-719 and
        // 841-1080, so the minutes at both ends of the cancelled range are removed as well.
        for(int i = 0; i < len; i++) {
            // An interval is written when a zero follows a run whose start and end indices are
            // both set.
            if(array01[i] < 1) {
                if(fromIndex > -1 && toIndex > -1) {
                    // Index plus min restores the minute of the day, which is multiplied by 60
                    // before being passed to getTimeShow.
                    String beginTime = SscWorkCalendarUtil.getTimeShow((fromIndex + min) * 60);
                    String endTime = SscWorkCalendarUtil.getTimeShow((toIndex + min) * 60);
                    newTimeIntervals.add(beginTime + '-' + endTime);
                    fromIndex = -1;
                    toIndex = -1;
                }
            } else {
                // 连续1的起点
                if(fromIndex < 0) {
                    fromIndex = i;
                } else {
                    // 后面连续的1
                    toIndex = i;
                }
            }
        }
        // A run that reaches the last slot has no zero after it, so it is written here.
        if(fromIndex > -1 && toIndex > -1) {
            String beginTime = SscWorkCalendarUtil.getTimeShow((fromIndex + min) * 60);
            String endTime = SscWorkCalendarUtil.getTimeShow((toIndex + min) * 60);
            newTimeIntervals.add(beginTime + '-' + endTime);
        }
        return newTimeIntervals;
    }

    /**
     * desc: 通过用户id查询用户组id, 排除指定的用户组
     * @param userId 用户id
     * @param sscId  共享中心id
     * @param userGroupId 需要排除的用户组id
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> queryUserGroupIdByUseId(String userId, String sscId, String userGroupId) {
        String selectFields = "id";
        // All three ids arrive as strings and are parsed with Long.parseLong, which throws on null
        // or non-numeric text.
        QFilter idFilter = new QFilter("id", "!=", Long.parseLong(userGroupId));
        QFilter sscIdFilter = new QFilter("orgfield", "=", Long.parseLong(sscId));
        // enable is compared with the character '1'.
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter userFilter = new QFilter("entryentity.userfield", "=", Long.parseLong(userId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("task_usergroup", selectFields,
                new QFilter[]{sscIdFilter, enableFilter, userFilter, idFilter});
        // A null or empty result gives a new empty list.
        if(null == dynamicObjects || dynamicObjects.isEmpty())  return new ArrayList<>();
        return dynamicObjects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * desc: 通过用户id数组, 查询用户所在的用户组
     * @param userIds 用户id
     * @param sscId  共享中心id
     * @return java.util.Map<java.lang.Long,java.util.List<java.lang.Long>>
     */
    public static Map<Long, List<Long>> batchQueryUserGroupIdByUseId(List<Long> userIds, Long sscId) {
        String selectFields = "entryentity.userfield,id";
        QFilter sscIdFilter = new QFilter("orgfield", "=", sscId);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        // userIds feeds an "in" filter; each returned row pairs a user entry with the id of its
        // group.
        QFilter userFilter = new QFilter("entryentity.userfield", "in", userIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("task_usergroup", selectFields,
                new QFilter[]{sscIdFilter, enableFilter, userFilter});
        if(null == dynamicObjects || dynamicObjects.isEmpty())  return new HashMap<>();

        Map<Long, List<Long>> userIdMap = new HashMap<>();
        for (DynamicObject dynObj : dynamicObjects) {
            long userId = dynObj.getLong("entryentity.userfield");
            long userGroupId = dynObj.getLong("id");
            // Groups are collected per user; a user found in no enabled group of the center gets
            // no key in the map.
            userIdMap.computeIfAbsent(userId, p -> new ArrayList<>(8)).add(userGroupId);
        }
        return userIdMap;
    }


    /**
     *desc: 通过用户组ID查询用户组
     * @param userGroupIds 用户组Id
     * @return java.util.Map<java.lang.Long,kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<Long, DynamicObject> batchQueryUserGroupInfoByGroupId(List<Long> userGroupIds) {
        // Groups are loaded as full objects and keyed by their id; ids that load nothing are
        // absent from the map.
        DynamicObject[] userGroupDyns = BusinessDataServiceHelper.load(userGroupIds.toArray(),
                EntityMetadataCache.getDataEntityType("task_usergroup"));
        Map<Long, DynamicObject> userGroupMap = new HashMap<>(8);
        for (DynamicObject dynObj : userGroupDyns) {
            long userGroupId = dynObj.getLong("id");
            userGroupMap.put(userGroupId, dynObj);
        }
        return userGroupMap;
    }
}
