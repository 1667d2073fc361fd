/*
 * Static helpers that read work calendar settings ("ssc_workcalendarsetting") and user groups
 * ("task_usergroup") through the platform query and load services. Calendar lookups combine an org
 * id with a date range or a single date, plus a level condition, into one QFilter. Group lookups
 * read the group's entry rows, keep active rows that carry a user, and return them as a map, a
 * sorted list or bare ids. The date-range helpers share getqFilter, which always restricts to
 * center-level rows; the only shared state is the logger.
 */
package kd.ssc.task.formplugin.util;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.PersonInfo;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description: 工作日历相关的数据取值
 */
public class SscWorkCalendarLoadService {
    /**
     * Written to only when a date string fails to parse; the calling method then returns null.
     */
    private static Log logger = LogFactory.getLog(SscWorkCalendarLoadService.class);

    /**
     * 通过日历查询条件（组织/用户组/年）获取工作日历查询结果
     *
     * @param params 传入参数  ssc:科财组织  usergroup:用户组  year:工作日历查询年份
     * @return workCalendarqueryresult
     */
    public static DynamicObjectCollection loadWorkCalendar(Map<String, String> params) {
        // 构造该年年初与年末日期
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        // For parsing, SimpleDateFormat reads a three-letter year pattern literally, so year
        // "2024" gives bounds of midnight on 2024-01-01 and on 2024-12-31, and both bounds are
        // inclusive.
        Date dateFrom;
        Date dateTo;
        try {
            dateFrom = SDF.parse(params.get("year") + "-01-01");
            dateTo = SDF.parse(params.get("year") + "-12-31");
        } catch (ParseException e) {
            logger.error("日期格式转换异常！" + e);
            // Callers get null, not an empty collection. A missing "year" also ends here, because
            // "null-01-01" cannot be parsed.
            return null;
        }
        // sql通过科财org 日期段 用户组查询工作日历设置的内容
        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(params.get("ssc")));
        // Only the date parsing is caught. A missing or non-numeric "ssc" throws
        // NumberFormatException from Long.parseLong.
        filters.and(new QFilter("dateentry.date", ">=", dateFrom));
        filters.and(new QFilter("dateentry.date", "<=", dateTo));

        // 用户组参数不为空则查询组级别的数据 否则查询共享中心的数据
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(params.get("usergroup"))) {
            // The group branch requires both the group id and the GROUP level, and the other
            // branch requires the center level, so one result never mixes center rows with group
            // rows.
            filters.and(new QFilter("dateentry.usergroup", "=", Long.valueOf(Long.parseLong(params.get("usergroup")))));
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        } else {
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        }
        // Selecting "dateentry.*" flattens the result to one row per matching date entry, with
        // fields named like "dateentry.date".
        String workCalendarQueryColums = "id,dateentry.*";
        return QueryServiceHelper.query("ssc_workcalendarsetting", workCalendarQueryColums, new QFilter[]{filters});
    }

    /**
     * 根据日期+科财组织，查询该日期上的上班时间
     * @param params date 日期  ssc科财组织
     * @return 该日期上的上班时间，按用户组排序
     */

    public static DynamicObjectCollection getCalendarTimeOfWorkTime(Map<String, String> params) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        Date date;
        try {
            // The date is parsed to midnight, so the equality filter below matches entries stored
            // for that exact day value.
            date = SDF.parse(params.get("date"));
        } catch (ParseException e) {
            logger.error("日期格式转换异常！" + e);
            // Returns null on an unparsable or missing "date", as loadWorkCalendar does.
            return null;
        }
        // sql组装
        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(params.get("ssc")));
        filters.and(new QFilter("dateentry.date", "=", date));
        // Filtering on the nested time entry makes each result row one work-time entry, so a date
        // with two work periods yields two rows.
        filters.and(new QFilter("dateentry.timeentry.timetype", "=", SscTimeType.WORKTIME.getValue()));

        // Level and usergroup are selected so that callers can tell center rows from group rows in
        // the result, which is sorted by usergroup in ascending order.
        String select = "id,dateentry.id,dateentry.level,dateentry.ssc,dateentry.usergroup,dateentry.datetype,dateentry.timeentry.*";
        //根据用户组排序
        return QueryServiceHelper.query("ssc_workcalendarsetting", select, new QFilter[]{filters},"dateentry.usergroup asc");
    }


    /**
     * 根据用户组获取用户集合
     * @param groupId
     * @return
     */
    public static Map<Long, List<String>> getUserByGroupId(String groupId) {
        // The map is keyed by user id, so a user listed twice in the group keeps only the last
        // active entry's name and phone.
        Map<Long, List<String>> map = new HashMap<>(16);
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
        DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
        //遍历用户
        for (DynamicObject groupUser : groupUsers) {
            List<String> subList = new ArrayList<>(3);
            DynamicObject user = (DynamicObject) groupUser.get("userfield");
            boolean status = groupUser.getBoolean("usestatus");
            // Entries without a user and inactive members are skipped. Each value holds the name first and the phone second.
            if (user != null && status) {
                subList.add(user.getString("name"));
                subList.add(user.getString("phone"));
                map.put(user.getLong("id"), subList);
            }
        }
        return map;
    }

    /**
     * 根据用户组获取用户集合
     *
     * @param groupId
     * @return
     */
    public static List<PersonInfo> getUserListByGroupId(String groupId) {
        // Unlike getUserByGroupId, this keeps duplicate entries and returns them sorted by name
        // instead of keyed by id.
        List<PersonInfo> userList = new ArrayList<>(16);
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
        DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
        //遍历用户
        for (DynamicObject groupUser : groupUsers) {
            Object userO = groupUser.get("userfield");
            boolean status = groupUser.getBoolean("usestatus");
            if (userO != null && status) {
                DynamicObject user = (DynamicObject) userO;
                PersonInfo personInfo = new PersonInfo();
                personInfo.setUid(user.getLong("id"));
                personInfo.setUserName(user.getString("name"));
                String phone = user.getString("phone");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(phone)) {
                    // Keeps the first three and last two digits and puts four asterisks in place
                    // of the digits between them, e.g. "13812345678" becomes "138****78". A phone
                    // with fewer than five consecutive digits has no match and is left unchanged.
                    phone = phone.replaceAll("(\\d{3})\\d*(\\d{2})", "$1****$2");
                }
                personInfo.setPhone(phone);
                userList.add(personInfo);
            }
        }
        Collections.sort(userList, new Comparator<PersonInfo>() {
            @Override
            public int compare(PersonInfo o1, PersonInfo o2) {
                // Names are ordered with the Chinese-locale collator, not by raw char order. A new
                // collator is fetched for each comparison.
                return Collator.getInstance(Locale.CHINA).compare(o1.getUserName(), o2.getUserName());
            }
        });
        return userList;
    }

    /**
     * 根据用户组获取用户ID集合
     *
     * @param groupId
     * @return
     */
    public static List<Long> getUserIdList(String groupId) {
        // A null or unparsable groupId becomes -1, which produces an id filter with no matching
        // group, so the result is an empty list.
        QFilter qfilters = new QFilter("id", "=", NumberUtils.toLong(groupId, -1L));
        DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup", "entryentity.userfield", new QFilter[]{qfilters});
        // A single row whose user field reads "0" is a group row with no user in it, so it is
        // dropped and the method returns an empty list instead of [0].
        if(users.size() == 1 && users.get(0).getString("entryentity.userfield").equals("0")){
            users.remove(0);
        }
        // The active flag is not checked here, so this list can include users that the two methods
        // above skip.
        return users.stream().mapToLong(user -> user.getLong("entryentity.userfield")).boxed().collect(Collectors.toList());
    }

    /**
     * 填写起始时间和终止时间时检验是否存在已经存在的日历
     *
     * @param sscid         科财组织id
     * @param startworkdate 起始时间
     * @param endworkdate   终止时间
     * @return
     */
    public static Set<Date> validateDateCalendar(String sscid, Date startworkdate, Date endworkdate) {
        // Uses the shared filter, so only center-level entries of this org in the inclusive range
        // are counted as existing.
        QFilter filters = getqFilter(startworkdate, endworkdate, sscid);
        DynamicObjectCollection dateEntrys = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.date", new QFilter[]{filters});
        Set<Date> dates = dateEntrys.stream().map(entry -> entry.getDate("dateentry.date")).collect(Collectors.toSet());
        Set<Date> selectDates = new HashSet<>(SscWorkCalendarUtil.findDates(startworkdate, endworkdate));
        // The result is the set of dates in the range that have no calendar entry yet. For the
        // range 1–5 Jan with entries on 2 and 3 Jan, it returns {1, 4, 5 Jan}.
        selectDates.removeAll(dates);
        return selectDates;
    }

    /**
     * 取dynamicobject代表类型
     *
     * @param datestart
     * @param dateend
     */
    public static Map<String, Object> getDynamicObjectType(Object datestart, Object dateend, String sscId) {
        // Holds three keys: "dateEntryType", "timeEntryType" and "workCalendars".
        Map<String, Object> dynamicObjectTypes = new HashMap<>(3);
        QFilter filters = getqFilter(datestart, dateend, sscId);
        List<Object> workCalendarIds = QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting", new QFilter[]{filters}, null, -1);
        // Returns null in three cases: no calendar matches, the load returns nothing, or the first
        // calendar has no date entries. Callers must check for null before reading the map.
        if (workCalendarIds == null || workCalendarIds.size() == 0) {
            return null;
        } else {
            DynamicObject[] workCalendars = BusinessDataServiceHelper.load(workCalendarIds.toArray(),EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
            if (workCalendars == null || workCalendars.length == 0) {
                return null;
            }
            // Both entry types are read from the first calendar's first date entry, while
            // "workCalendars" holds every loaded calendar.
            DynamicObjectCollection dateentrys = workCalendars[0].getDynamicObjectCollection("dateentry");
            if (dateentrys == null || dateentrys.size() == 0) {
                return null;
            }
            dynamicObjectTypes.put("dateEntryType", dateentrys.getDynamicObjectType());
            DynamicObjectCollection timeentrys = dateentrys.get(0).getDynamicObjectCollection("timeentry");
            dynamicObjectTypes.put("timeEntryType", timeentrys.getDynamicObjectType());
            dynamicObjectTypes.put("workCalendars", workCalendars);
        }
        return dynamicObjectTypes;
    }

    /**
     * 根据组织id获取用户组集合
     *
     * @param orgId
     * @return
     */
    public static List<String> getGroup(Object orgId) {
        // The id is turned into a string and then parsed, so Long or numeric String ids are
        // accepted. A null id becomes "null" and throws NumberFormatException.
        QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(orgId + ""));
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id", new QFilter[]{qFilter});
        // Ids are returned as strings, matching the String groupId parameter of the group methods
        // above.
        return groups.stream().map(group -> group.getString("id")).collect(Collectors.toList());
    }

    /**
     * 查询过滤条件
     *
     * @param datestart
     * @param dateend
     * @param sscId
     * @return
     */
    private static QFilter getqFilter(Object datestart, Object dateend, String sscId) {
        // Always filters on the center level, with both date bounds inclusive. The bounds are
        // passed to QFilter as given, so callers can supply Date objects or other values the
        // filter accepts.
        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(sscId));
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        filters.and(new QFilter("dateentry.date", ">=", datestart));
        filters.and(new QFilter("dateentry.date", "<=", dateend));
        return filters;
    }
}
