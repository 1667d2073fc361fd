/*
 * Recomputes, for one day, each user's on-duty, overtime and leave hours from shared-center work
 * calendars and saves them as ssc_userondutytime rows; it also holds helpers for recalculation
 * failure records, permission-filtered org combo items, month lists, code-rule checks,
 * selected-row ids and target lookups. In saveUserTime, centers that have a center-level calendar
 * entry on the day are expanded through getGroups and getUsers into group-user pairs. For each
 * pair, getDatas fetches employee, group and center rows, getWorkSet builds the normal work
 * minutes, and getUserWorkTime adjusts them using setTimeHashSetValue and isBelongOverWork. Time
 * is modelled as sets of per-minute strings, so hours come from set sizes via
 * AchieveDateUtil.getHours. buildPojo and buildDny turn the results into entities that are saved
 * in batches.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.achieve.AchieveDateUtil;
import kd.ssc.achieve.BitSetUtil;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.formplugin.achieve.AchieveSchemeFormPlugin;
import kd.ssc.task.formplugin.pojo.achieve.AchieveExpEnum;
import kd.ssc.task.formplugin.pojo.achieve.AchieveExpInfo;
import kd.ssc.task.formplugin.pojo.achieve.PersonalInfo;
import kd.ssc.task.formplugin.pojo.achieve.UserOnDutyTime;

/**
 * Stateless static helpers; the logger is the only shared field.
 */
public class AchieveUtil {

    private static final Log log = LogFactory.getLog(AchieveUtil.class);

    /**
     * 获取所有共享中心
     *
     * @return List<Long>
     */
    public static List<Long> getSscCenters() {
        // Starts as an empty list, so the caller gets an empty list rather than null when no org
        // has fisscc set.
        List<Long> ids = new ArrayList<Long>(16);
        String selectFields = "id";
        QFilter filter = new QFilter("fisscc", "=", Boolean.TRUE);
        DynamicObjectCollection orgs = QueryServiceHelper
                .query("bos_org", selectFields, new QFilter[]{filter});
        if (orgs != null && !orgs.isEmpty()) {
            ids = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        return ids;
    }

    /**
     * 获取用户组
     *
     * @param sscId 共享中心id
     * @return List<Long>
     */
    public static List<Long> getGroups(Long sscId) {
        // Ids pass through a HashSet, so duplicate rows collapse, and the returned order follows
        // set iteration rather than query order.
        List<Long> ids = new ArrayList<Long>(16);
        // 获取用户组
        QFilter gfilter = new QFilter("createorg", "=", sscId);
        String selectFields = "id,createorg";
        DynamicObjectCollection groups = QueryServiceHelper
                .query("task_usergroup", selectFields, new QFilter[]{gfilter});
        Set<Long> groupIds = new HashSet<Long>(16);
        if (null != groups && !groups.isEmpty()) {
            groupIds = groups.stream().map(g -> g.getLong("id")).collect(Collectors.toSet());
        }
        ids.addAll(groupIds);
        return ids;
    }

    /**
     * 获取用户列表
     *
     * @param sscId   共享中心id
     * @param groupId 用户组id
     * @return List<Long>
     */
    public static List<Long> getUsers(Long sscId, Long groupId) {
        List<Long> ids = new ArrayList<Long>(16);
        Set<Long> uIds = new HashSet<Long>(16);
        // 获取用户组
        QFilter gfilter = new QFilter("createorg", "=", sscId);
        // Both conditions must hold, so a group id that belongs to a different center yields no
        // users.
        gfilter.and("id", "=", groupId);
        // Selecting the entry field returns one row per user entry of the group; the set below
        // keeps each user once even if it is listed twice.
        String selectFields = "id,createorg,entryentity.userfield";
        DynamicObjectCollection userIds = QueryServiceHelper
                .query("task_usergroup", selectFields, new QFilter[]{gfilter});
        if (null != userIds && !userIds.isEmpty()) {
            uIds = userIds.stream().map(g -> g.getLong("entryentity.userfield"))
                    .collect(Collectors.toSet());
        }
        ids.addAll(uIds);
        return ids;
    }

    /**
     * 筛选工作日历设置了的共享中心
     *
     * @param orgIds  组织id列表
     * @param nowDate 校验的日期
     * @return 含有工作日历的组织
     */
    public static List<Long> getExistWorkCalendarSsc(List<Long> orgIds, Date nowDate) {
        List<Long> ids = new ArrayList<Long>(16);
        // Only center-level entries dated exactly nowDate qualify, so a center whose calendar
        // covers the day only at group or employee level is not returned.
        QFilter filters = new QFilter("ssccenter", "in", orgIds);
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        filters.and(new QFilter("dateentry.date", "=", nowDate));
        DynamicObjectCollection orgs = QueryServiceHelper
                .query("ssc_workcalendarsetting", "id,ssccenter", new QFilter[]{filters});
        if (null != orgs && !orgs.isEmpty()) {
            // Several setting rows can point at the same center; collecting into a set keeps each
            // center id once.
            Set<Long> idSets = orgs.stream().map(o -> o.getLong("ssccenter"))
                    .collect(Collectors.toSet());
            ids.addAll(idSets);
        }
        return ids;
    }

    /**
     * 查询工作日历设置中是否存在指定日期中含有数据的数据集合
     *
     * @param orgIds    共享中心id集合
     * @param groupIds  用户组id集合
     * @param nowDate   校验日期
     * @param userIdList 用户Id
     * @return 查询出来的动态对象
     */
    public static DynamicObjectCollection getDatas(List<Long> orgIds, List<Long> groupIds, Date nowDate, List<Long> userIdList) {
        // 用户组id查询
        QFilter filters = new QFilter("ssccenter", "in", orgIds);
        // The calendar level is picked from the arguments. With groups and no users the filter is
        // group level, with groups and users it is employee level, and with null groups it is
        // center level, where userIdList is ignored. saveUserTime uses all three:
        // (ssc,[g],day,[u]), (ssc,[g],day,null) and (ssc,null,day,null).
        if (groupIds != null && (userIdList == null || userIdList.size() == 0)) {
            filters.and(new QFilter("dateentry.usergroup", "in", groupIds));
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        } else if (groupIds != null) {
            filters.and(new QFilter("dateentry.user", "in", userIdList));
            filters.and(new QFilter("dateentry.usergroup", "in", groupIds));
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        } else {
            filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        }
        filters.and(new QFilter("dateentry.date", "=", nowDate));
        // Selecting dateentry.timeentry.* yields one row per time entry, so a single date entry
        // can produce several rows, each carrying its own timetype and am/pm bounds.
        String selectFields = "id,dateentry.id,dateentry.level,dateentry.ssc,dateentry.usergroup,dateentry.datetype"
                + ",dateentry.user,dateentry.timeentry.*";
        return QueryServiceHelper.query("ssc_workcalendarsetting", selectFields, new QFilter[]{filters});
    }

    /**
     * 工作日历计算到岗时长
     *
     * @param beforeDay 重算的日期
     * @param sscIds    需要重算的共享中心列表
     * @return 错误信息
     */
    public static String saveUserTime(Date beforeDay, List<Long> sscIds) {
        // Stays an empty string on success; on any exception it becomes the exception message, so
        // callers can test it for emptiness.
        String result = "";
        Map<Long, List<Long>> ssc_groupMap = new HashMap<Long, List<Long>>(16);
        List<Long> existSscId = null;
        try {
            // 共享中心id集合
            if (null != sscIds && !sscIds.isEmpty()) {
                // 存在工作日历的共享中心(根据当前校验的日期)
                existSscId = getExistWorkCalendarSsc(sscIds, beforeDay);
            } else {
                // A null or empty sscIds means every shared center is considered.
                existSscId = getExistWorkCalendarSsc(getSscCenters(), beforeDay);
            }
            // existSscId is never null here because getExistWorkCalendarSsc always returns a list.
            log.info("需要重算的共享中心：" + existSscId.toString());

            for (Long sid : existSscId) {
                List<Long> groups = getGroups(sid);
                // Centers with no user groups are dropped, so their users get no rows for the day.
                if (!groups.isEmpty()) {
                    ssc_groupMap.put(sid, groups);
                }
            }

            // 人员为单位
            List<PersonalInfo> personalInfos = new ArrayList<PersonalInfo>(16);
            for (Map.Entry<Long, List<Long>> entry : ssc_groupMap.entrySet()) {
                Long sscid = entry.getKey();
                List<Long> groupIds = entry.getValue();
                // users is reassigned for each group, so a user in two groups of the same center
                // produces two PersonalInfo entries and therefore two saved rows, one per group
                // id.
                List<Long> users = new ArrayList<Long>(16);
                log.info("共享中心：" + sscid + "，包含用户组：" + groupIds.toString());

                for (Long gid : groupIds) {
                    users = getUsers(sscid, gid);

                    if (!users.isEmpty()) {
                        PersonalInfo personalInfo = new PersonalInfo();
                        personalInfo.setSscId(sscid);
                        personalInfo.setGroupId(gid);
                        personalInfo.setUserIds(users);
                        personalInfos.add(personalInfo);
                    }
                }

            }

            // 处理集合
            List<UserOnDutyTime> time_infos = new ArrayList<UserOnDutyTime>(16);
            for (PersonalInfo p : personalInfos) {
                Long sscId = p.getSscId();
                Long groupId = p.getGroupId();
                List<Long> userIds = p.getUserIds();

                // Each user triggers three queries. The group and center queries do not depend on
                // uid, but they are repeated for every user.
                for (Long uid : userIds) {
                    // 工作时间
                    float u_dutytime = 0.00F;
                    // 加班时间
                    float u_overtime = 0.00F;
                    // 休假时间
                    float u_leavetime = 0.00F;

                    // 用户数据
                    DynamicObjectCollection udatas = getDatas(Collections.singletonList(sscId),
                            Arrays.asList(groupId), beforeDay, Arrays.asList(uid));
                    // 用户组数据
                    DynamicObjectCollection gdatas = getDatas(Collections.singletonList(sscId),
                            Arrays.asList(groupId), beforeDay, null);
                    // 共享中心数据
                    DynamicObjectCollection sdatas = getDatas(Collections.singletonList(sscId), null,
                            beforeDay, null);
                    String workDayStatus;
                    log.info(String.format("udatas:" + udatas.size(), ";getDatas:" + gdatas.size(),
                            ";sdatas:" + sdatas.size()));
                    Set<String> workSet = new HashSet<String>(8);
                    // Group-level calendar rows take precedence over center rows for both the day
                    // status and the normal work minutes. The center fallback relies on sdatas
                    // being non-empty; that usually holds because the center passed the same
                    // center-level date filter in getExistWorkCalendarSsc. If it is empty, get(0)
                    // throws and the catch returns the message.
                    if (!gdatas.isEmpty()) {
                        // 当前数据的工作时间
                        workDayStatus = getWorkDayStatus(
                                gdatas.get(0).getString("dateentry.datetype"));
                        workSet = getWorkSet(gdatas);
                    } else {
                        // 当前数据的工作时间
                        workDayStatus = getWorkDayStatus(
                                sdatas.get(0).getString("dateentry.datetype"));
                        workSet = getWorkSet(sdatas);
                    }
                    // 如果用户数据存在，则找到该用户的值
                    if (!udatas.isEmpty()) {
                        // getUserWorkTime also mutates workSet by adding overtime minutes and
                        // removing leave minutes. Because of that, the bitset built from workSet
                        // on the next lines encodes the user's actual on-duty minutes rather than
                        // the group's normal minutes.
                        Map<String, Float> times = getUserWorkTime(udatas, workSet);
                        // All three keys are always put by getUserWorkTime, so unboxing here does
                        // not meet a null.
                        u_dutytime = times.get("onDuTime");
                        u_leavetime = times.get("leaveTime");
                        u_overtime = times.get("overWorkTime");
                        // 最后数据
                        UserOnDutyTime u_info = buildPojo(sscId, groupId, uid, beforeDay, workDayStatus,
                                u_dutytime, u_overtime, u_leavetime, BitSetUtil.hashSetToBitSetStr(workSet));
                        time_infos.add(u_info);
                    } else {
                        // 无该人员，存到共享中心中,计算时间
                        UserOnDutyTime u_info = buildPojo(sscId, groupId, uid, beforeDay, workDayStatus,
                                AchieveDateUtil.getHours(workSet.size()), u_overtime, u_leavetime, BitSetUtil.hashSetToBitSetStr(workSet));
                        time_infos.add(u_info);
                    }

                }
            }

            // 集合存入数据库
            List<DynamicObject> list = new ArrayList<DynamicObject>(16);
            // tag counts the rows in the current batch. A full batch of 500 is saved and cleared,
            // and the remainder is saved after the loop; for example, 1203 rows are saved as 500,
            // 500 and then 203.
            int tag = 0;
            for (UserOnDutyTime info : time_infos) {
                // Rows without a user id are not turned into entities and are not counted toward
                // the batch.
                if (info.getUserId() != null) {
                    list.add(buildDny(info));
                    if (++tag == 500) {
                        // At this point the list holds exactly 500 items, so the 500-element array
                        // is filled completely.
                        SaveServiceHelper.save(list.toArray(new DynamicObject[500]));
                        tag = 0;
                        list.clear();
                    }
                }
            }
            if (!list.isEmpty()) {
                SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
            }
        } catch (Exception e) {
            result = e.getMessage();
            log.error("在岗时长重算失败：", e);
        }
        return result;
    }

    /**
     * 把在岗时长重算的失败数据落库
     *
     * @param existSscId 需要重算的共享中心列表
     * @param type       类型
     * @param beforeDay  重算的那一天
     * @param logStr     日志
     * @param status     状态
     * @param excepId    如果存在就更新，否则就新增
     */
    public static void saveAchieveException(List<Long> existSscId, String type, Date beforeDay, String logStr, String status, Long excepId) {
        List<AchieveExpInfo> infos = new ArrayList<AchieveExpInfo>(16);
        Set<DynamicObject> set = new HashSet<DynamicObject>(16);
        // With an existing exception id, that record is updated: recalculation is incremented and
        // status and modifydate are refreshed. The log detail is replaced only when logStr is
        // non-null. existSscId and type are not read on this path.
        if (excepId != null) {
            QFilter filter = new QFilter("id", "=", excepId);
            DynamicObject[] querySscid = BusinessDataServiceHelper.load("ssc_achieveexception"
                    , "id,sscid,achievebasedata,recalstatus,recalculation,logdetail_tag,createdate,modifydate", new QFilter[]{filter});
            for (DynamicObject obj : querySscid) {
                int count = obj.getInt("recalculation") + 1;
                String detail = (logStr == null) ? obj.getString("logdetail_tag") : logStr;
                obj.set("modifydate", new Date());
                obj.set("recalstatus", status);
                obj.set("recalculation", count);
                obj.set("logdetail_tag", detail);
                set.add(obj);
            }
            SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
        } else {
            // Without an id, one new record is created per center with count 0 and both dates set
            // to beforeDay; the basedata type is always SSC_USERONDUTYTIME.
            for (Long sid : existSscId) {
                // 构造异常表实体对象
                AchieveExpInfo achieveExpInfo = buildAchieveExp(sid,
                        AchieveExpEnum.SSC_USERONDUTYTIME.getValue(), status, 0, logStr, beforeDay,
                        beforeDay);
                infos.add(achieveExpInfo);
            }
            saveAchieveExp(infos);
        }
    }

    /**
     * 建造Pojo对象
     *
     * @param sscId       共享中心
     * @param groupId     用户组
     * @param userId      用户
     * @param date        日期
     * @param workDay     是否为工作日
     * @param dutytime    工作时间
     * @param overtime    加班时间
     * @param leavetime   休息时间
     * @param dutytimeBitSet 在岗时长时间位图
     * @return UserOnDutyTime对象
     */
    public static UserOnDutyTime buildPojo(Long sscId, Long groupId, Long userId, Date date,
            String workDay, float dutytime, float overtime, float leavetime, String dutytimeBitSet) {
        // Copies the arguments unchanged into a UserOnDutyTime; no values are derived here.
        UserOnDutyTime userOnDutyTime = new UserOnDutyTime();
        userOnDutyTime.setSscId(sscId);
        userOnDutyTime.setGroupId(groupId);
        userOnDutyTime.setUserId(userId);
        userOnDutyTime.setDate(date);
        userOnDutyTime.setWorkDay(workDay);
        userOnDutyTime.setDutytime(dutytime);
        userOnDutyTime.setOvertime(overtime);
        userOnDutyTime.setLeavetime(leavetime);
        userOnDutyTime.setDutytimeBitSet(dutytimeBitSet);
        return userOnDutyTime;
    }

    /**
     * 存入实体对象
     *
     * @param userCalendar 实体
     * @return DynamicObject 动态实体
     */
    public static DynamicObject buildDny(UserOnDutyTime userCalendar) {
        // Builds an unsaved ssc_userondutytime entity field by field; saveUserTime collects these
        // and saves them in batches.
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .newDynamicObject("ssc_userondutytime");
        dynamicObject.set("sscid", userCalendar.getSscId());
        dynamicObject.set("groupid", userCalendar.getGroupId());
        dynamicObject.set("userid", userCalendar.getUserId());
        dynamicObject.set("daten", userCalendar.getDate());
        dynamicObject.set("iswork", userCalendar.getWorkDay());
        dynamicObject.set("ondutytime", userCalendar.getDutytime());
        dynamicObject.set("overtime", userCalendar.getOvertime());
        dynamicObject.set("leavetime", userCalendar.getLeavetime());
        dynamicObject.set("dutytimebitset", userCalendar.getDutytimeBitSet());
        return dynamicObject;
    }

    /***
     * 根据时间类型返回工作状态
     * @param dateType 时间类型
     * @return 字符串 1:正常工作， 2:非工作日  （至于对应的就是在岗意味着有工作，不在岗意味着是休息）
     */
    public static String getWorkDayStatus(String dateType) {
        // Date types "3" and "4" map to "2", meaning not a working day. Every other value,
        // including null, maps to "1"; for example, "1" gives "1" and "4" gives "2".
        String type = "1";
        if ("3".equals(dateType) || "4".equals(dateType)) {
            type = "2";
        }
        return type;
    }

    /**
     * 删除这天的数据
     *
     * @param dates  要删除的这些天的数据
     * @param sscIds 共享中心id集合
     */
    public static void deleteDate(List<Date> dates, List<Long> sscIds) {
        QFilter filter = new QFilter("daten", "in", dates);
        // A null or empty sscIds leaves the filter on dates only, so the rows for those dates are
        // deleted for every center.
        if (sscIds != null && !sscIds.isEmpty()) {
            filter.and("sscid", "in", sscIds);
        }
        DeleteServiceHelper.delete("ssc_userondutytime", new QFilter[]{filter});
    }

    /**
     * 获取所有有权限的共享中心
     *
     * @param userId     用户
     * @param entityName 实体名称
     * @return List<ComboItem> 返回前端的下拉框对象
     */
    public static List<ComboItem> getAllPermSSC(Long userId, String entityName) {
        List<ComboItem> sscList = new ArrayList<ComboItem>(16);
        // Each org id the user has permission on for the entity is then looked up in bos_org to
        // get its name.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper
                .getAllPermOrgs(userId, "12", "som", entityName, "47150e89000000ac", true);
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        // The algo key is built from the Class object's string form plus the method name, and the
        // same string prefixes the log line before the item count.
        String algoKey = AchieveUtil.class + ".getAllPermSSC()";
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "in", hasPermOrgs);
        // try-with-resources closes the DataSet even if building an item throws. Each item's value
        // is the org id as a string, and its caption is the org name.
        try (DataSet orgDataSet = QueryServiceHelper
                .queryDataSet(algoKey, "bos_org", "id,name", filters, null)) {
            for (Row row : orgDataSet) {
                ComboItem combobox = new ComboItem();
                combobox.setValue(row.getString(0));
                combobox.setCaption(new LocaleString(row.getString(1)));
                sscList.add(combobox);
            }
        }
        log.info(algoKey + sscList.size());
        return sscList;
    }

    /**
     * 获得开始到结束之间的月份
     *
     * @param startDate 开始日期
     * @param enDate    结束日期
     * @return list 所有的月份列表
     */
    public static List<Long> getMonthOfYear(Object startDate, Object enDate) {
        ArrayList<Long> monthOfYears = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTime((Date) startDate);
        // The start is moved to the first of its month and the end to the second of its month,
        // keeping the time of day. Because the first of the end month is always before the second,
        // the end month is included.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
        end.setTime((Date) enDate);
        end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), 2);
        Calendar curr = start;
        // Adds one yyyyMM number per month while the cursor is before the anchored end. A start in
        // one month and an end two months later yields three values, and a start after the end
        // yields an empty list.
        while (curr.before(end)) {
            monthOfYears
                    .add(Long.parseLong(DateUtil.format(curr.getTime(), "yyyyMM")));
            curr.add(Calendar.MONTH, 1);
        }
        return monthOfYears;
    }

    /**
     * 编码规则设置
     *
     * @param entityName 实体名称
     * @return 是否存在启用的编码规则
     */
    public static boolean codeRule(String entityName) {
        QFilter filter = new QFilter("bizobjectid", "=", entityName);
        filter.and("enable", "=", EnableStatusEnum.Enable.getValue());
        DynamicObject codeRule = QueryServiceHelper
                .queryOne("bos_coderule", "id,enable", new QFilter[]{filter});
        // Returns true when at least one enabled code rule exists for the entity.
        if (codeRule == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取选中行的Id集合
     *
     * @param view 界面
     * @return List<Long> 主键值集合
     */
    public static List<Long> getSelectedRowIds(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        List<Long> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            // The primary key is stringified and parsed, so numeric keys of any boxed or string
            // type convert; a non-numeric key throws NumberFormatException.
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * 获取该用户的工作时间，去掉休假和加班时间
     *
     * @param udatas      用户工作日历
     * @param workTimeSet 正常工作时间的集合
     * @return 返回map，这三个字段  onDuTime, overWorkTime, leaveTime
     */
    public static Map<String, Float> getUserWorkTime(DynamicObjectCollection udatas,
            Set<String> workTimeSet) {
        Map<String, Float> result = new HashMap<String, Float>(3);
        // 加班和请假时间，最后工作时间,去掉休假和加班时间
        // 值
        String timeType = null;
        String begintimeam = null;
        String endtimeam = null;
        String begintimepm = null;
        String endtimepm = null;
        // Each set holds one string per minute, so a set's size is a minute count.
        Set<String> overWorkTimeSet = new HashSet<String>(60);
        Set<String> leaveTimeSet = new HashSet<String>(60);
        // 找出该用户的加班和请假时间
        for (DynamicObject u : udatas) {
            timeType = u.getString("dateentry.timeentry.timetype");
            begintimeam = u.getString("dateentry.timeentry.begintimeam");
            endtimeam = u.getString("dateentry.timeentry.endtimeam");
            begintimepm = u.getString("dateentry.timeentry.begintimepm");
            endtimepm = u.getString("dateentry.timeentry.endtimepm");
            // Timetype "2" entries are gathered as leave and "3" entries as overtime; any other
            // timetype is ignored here.
            switch (timeType) {
                case "2":
                    setTimeHashSetValue(begintimeam, endtimeam, leaveTimeSet);
                    setTimeHashSetValue(begintimepm, endtimepm, leaveTimeSet);
                    break;
                case "3":
                    setTimeHashSetValue(begintimeam, endtimeam, overWorkTimeSet);
                    setTimeHashSetValue(begintimepm, endtimepm, overWorkTimeSet);
                    break;
                default:
                    break;
            }
        }
        // 加班时间中有加班时间和请假时间的交集
        Set<String> overWorkAndLeave = new HashSet<String>(8);
        overWorkAndLeave.addAll(overWorkTimeSet);
        // 交集
        overWorkAndLeave.retainAll(leaveTimeSet);
        for (String time : overWorkAndLeave) {
            // 判断时间是属于加班还是属于休假
            boolean isBelong = isBelongOverWork(udatas, AchieveDateUtil.timeStringToDate(time));
            if (isBelong) {
                // 如果属于加班，休假时间需要去掉
                leaveTimeSet.remove(time);
            } else {
                overWorkTimeSet.remove(time);
            }
        }
        // 去掉正常工作时间内的部分，只有正常时间段之外才算加班时间
        overWorkTimeSet.removeAll(workTimeSet);
        // 加班时间
        int overWorkMin = overWorkTimeSet.size();
        result.put("overWorkTime", AchieveDateUtil.getHours(overWorkMin));
        // 去掉在正常工作之外的时间，只在正常时间段才算休假时间
        leaveTimeSet.retainAll(workTimeSet);
        // 休假时间
        int leaveMin = leaveTimeSet.size();
        result.put("leaveTime", AchieveDateUtil.getHours(leaveMin));
        // 到岗时长要加上加班时间,减去请假时间
        int onDuTimeMin = workTimeSet.size() + overWorkMin - leaveMin;
        // 到岗时长
        result.put("onDuTime", AchieveDateUtil.getHours(onDuTimeMin));
        // 加上加班时间，去除休假时间
        workTimeSet.addAll(overWorkTimeSet);
        workTimeSet.removeAll(leaveTimeSet);
        return result;
    }

    /**
     * 给set里面写每个时间点
     *
     * @param beginTime   起始时间
     * @param endTime     结束时间
     * @param timeHashSet 存放时间的集合
     */
    public static void setTimeHashSetValue(String beginTime, String endTime,
            Set<String> timeHashSet) {
        // If either bound is empty, nothing is added.
        if (kd.bos.util.StringUtils.isEmpty(beginTime) || kd.bos.util.StringUtils.isEmpty(endTime)) {
            return;
        }
        Calendar beginCalendar = AchieveDateUtil.getCalendarByTimeStr(beginTime);
        Calendar endCalendar = AchieveDateUtil.getCalendarByTimeStr(endTime);
        // 计算这个时间段的每个时间点
        while (!AchieveDateUtil.getTimeStrByCalendar(beginCalendar)
                .equals(AchieveDateUtil.getTimeStrByCalendar(endCalendar))) {
            timeHashSet.add(AchieveDateUtil.getTimeStrByCalendar(beginCalendar));
            beginCalendar.add(Calendar.MINUTE, 1);
        }
    }

    /**
     * 获得所有时间集合合并后的大小
     *
     * @param sets Set对象
     * @return int 合并后的元素个数
     */
    public static int getIntersectionSetSize(Set<String>... sets) {
        // Returns the size of the union of all sets, not their overlap; for {a,b} and {b,c} it
        // returns 3.
        Set<String> intersectionSet = new HashSet<String>(8);
        for (Set<String> set : sets) {
            intersectionSet.addAll(set);
        }
        return intersectionSet.size();
    }

    /**
     * 返回用户组或共享中心的正常工作时间
     *
     * @param datas 工作时间数据
     * @return set对象，存放每一分钟这个格式的数据
     */
    public static Set<String> getWorkSet(DynamicObjectCollection datas) {
        Set<String> workTimeSet = new HashSet<String>(60);
        // 值
        String timeType = null;
        String dateType = null;
        String begintimeam = null;
        String endtimeam = null;
        String begintimepm = null;
        String endtimepm = null;
        for (DynamicObject g : datas) {
            timeType = g.getString("dateentry.timeentry.timetype");
            dateType = g.getString("dateentry.datetype");
            begintimeam = g.getString("dateentry.timeentry.begintimeam");
            endtimeam = g.getString("dateentry.timeentry.endtimeam");
            begintimepm = g.getString("dateentry.timeentry.begintimepm");
            endtimepm = g.getString("dateentry.timeentry.endtimepm");
            // Only timetype "1" rows describe normal working hours; leave and overtime rows are
            // skipped.
            if (!timeType.equals("1")) {
                continue;
            }
            SscDateType dateTypeEn = SscDateType.getSscDateType(dateType);
            if (dateTypeEn == null) {
                continue;
            }
            // A full working day takes both the morning and afternoon ranges, a half day takes
            // only its half, and other recognised date types contribute no minutes.
            switch (dateTypeEn) {
                case WORKDATE:
                    setTimeHashSetValue(begintimeam, endtimeam, workTimeSet);
                    setTimeHashSetValue(begintimepm, endtimepm, workTimeSet);
                    break;
                case HALFWORKDATEAM:
                    setTimeHashSetValue(begintimeam, endtimeam, workTimeSet);
                    break;
                case HALFWORKDATEPM:
                    setTimeHashSetValue(begintimepm, endtimepm, workTimeSet);
                    break;
                default:
                    break;
            }
            // The loop stops at the first timetype "1" row with a recognised date type, so only
            // one row defines the work minutes, even if that row contributes none.
            break;
        }
        return workTimeSet;
    }

    /**
     * 判断时间点是否属于加班时间
     *
     * @param udatas 用户动态对象
     * @param time   时间点
     * @return true or false
     */
    public static boolean isBelongOverWork(DynamicObjectCollection udatas, Date time) {
        boolean findTime = false;
        // 默认不是加班
        boolean isOverWork = false;
        // 按时间明细id倒序排列
        udatas.sort(new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return Long.compare(o2.getLong("dateentry.timeentry.id"),
                        o1.getLong("dateentry.timeentry.id"));
            }
        });
        // 值
        String timeType = null;
        Date begintimeam = null;
        Date endtimeam = null;
        for (DynamicObject data : udatas) {
            if (findTime) {
                break;
            }
            // Only the morning begin and end fields are checked, so a minute covered only by an
            // entry's afternoon range is not matched here.
            timeType = data.getString("dateentry.timeentry.timetype");
            begintimeam = AchieveDateUtil
                    .timeStringToDate(data.getString("dateentry.timeentry.begintimeam"));
            endtimeam = AchieveDateUtil
                    .timeStringToDate(data.getString("dateentry.timeentry.endtimeam"));

            // The first leave or overtime entry whose range contains the time ends the search, and
            // the result is true only when that entry is overtime. For example, with leave id 10
            // and overtime id 12 both covering 10:00, id 12 is checked first and true is returned.
            switch (timeType) {
                case "2":
                    findTime = SscWorkCalendarApi.belongTime(begintimeam, endtimeam, time);
                    break;
                case "3":
                    findTime = SscWorkCalendarApi.belongTime(begintimeam, endtimeam, time);
                    if (findTime) {
                        isOverWork = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return isOverWork;
    }

    /**
     * 保存重算异常记录到数据库
     *
     * @param infos 记录存放列表
     */
    public static void saveAchieveExp(List<AchieveExpInfo> infos) {
        Set<DynamicObject> sets = new HashSet<DynamicObject>(16);
        // With null or empty infos, save is still called, with an empty array.
        if (infos != null && !infos.isEmpty()) {
            for (AchieveExpInfo info : infos) {
                DynamicObject exp = BusinessDataServiceHelper.newDynamicObject("ssc_achieveexception");
                exp.set("sscid", info.getSscId());
                exp.set("achievebasedata", info.getBasedataType());
                exp.set("recalstatus", info.getStatus());
                exp.set("recalculation", info.getCount());
                exp.set("logdetail", info.getLogDetail());
                exp.set("createdate", info.getCreateDate());
                exp.set("modifydate", info.getModifyDate());
                sets.add(exp);
            }
        }
        SaveServiceHelper.save(sets.toArray(new DynamicObject[0]));
    }

    /**
     * 构造成AchieveExpInfo对象
     *
     * @param sscId      共享中心id
     * @param type       基础数据类型
     * @param status     状态
     * @param count      重算次数
     * @param log        日志
     * @param createDate 创建日期
     * @param modifyDate 修改日期
     * @return AchieveExpInfo 对象
     */
    public static AchieveExpInfo buildAchieveExp(Long sscId, String type, String status, int count,
            String log, Date createDate, Date modifyDate) {
        // Copies the arguments unchanged; count is the recalculation counter that
        // saveAchieveException later increments.
        AchieveExpInfo info = new AchieveExpInfo();
        info.setSscId(sscId);
        info.setBasedataType(type);
        info.setStatus(status);
        info.setCount(count);
        info.setLogDetail(log);
        info.setCreateDate(createDate);
        info.setModifyDate(modifyDate);
        return info;
    }

    /**
     * 根据主数据id获取共享中心的目标id，查不到时返回主数据id
     *
     * @param sscId          共享中心
     * @param targetMasterId 目标的主数据 id
     * @return Long
     */
    public static Long getTargetIdByMasterId(Long sscId, Long targetMasterId) {
        QFilter filter = new QFilter("createorg", "=", sscId);
        filter.and(new QFilter("masterid", "=", targetMasterId));
        // Looks for a target under this center with the given master id and falls back to the
        // master id itself when none is found.
        DynamicObject dyo = QueryServiceHelper
                .queryOne("ssc_achievetarget", "id", filter.toArray());
        if (null != dyo) {
            return dyo.getLong("id");
        }
        return targetMasterId;
    }

    /**
     * 查询是否存在子目标
     *
     * @param sscId    共享中心id
     * @param targetId 目标id
     *
     * @return 是否存在
     */
    public static boolean isExistChildTarget(Long sscId, Long targetId) {
        // The ids are concatenated into the SQL. The query finds rows whose parent is targetId and
        // whose id is among the data ids linked to sscId in the use-org table.
        String sql = "select 1 from t_tk_achievetarget where fid in( select fdataid from t_tk_achievetarget_U where fuseorgid = "
                + sscId + " ) and fparentid=" + targetId;
        String algoKey = AchieveSchemeFormPlugin.class + "isExistChildTarget()";
        DataSet re = DB.queryDataSet(algoKey, DBRoute.of("ssc"), sql);
        // An empty result means there is no child target, so the negated flag is returned.
        boolean isExist = re.isEmpty();
        //释放资源
        re.close();
        return !isExist;
    }
}
