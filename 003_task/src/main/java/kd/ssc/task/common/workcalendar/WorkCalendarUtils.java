/*
 * Builds the data behind the work-calendar setup screens: combo-box items listing the share
 * centers and user groups the current user may pick, a check whether a center already has calendar
 * entries in a year, and per-day views of calendar rows. Loaded org and group rows pass through
 * getComboItems to become id/name items. For one employee's time entries, setSingleDaySetOfUser
 * and getSingleDaySetOfUser keep only employee-level rows for the given user id. The first writes
 * those rows into the off-time and overtime grids of a form model after clearing both grids; the
 * second returns them grouped by time type.
 */
package kd.ssc.task.common.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;

/**
 * 工作日历设置用户所看到数据使用的公共工具类
 */
public class WorkCalendarUtils {

    private static Log logger = LogFactory.getLog(WorkCalendarUtils.class);

    /**
     * 获取当前用户有权限的共享中心,存在下拉框数据中
     */
    public static List<ComboItem> setShareCenter(String entityName) {
        // The request's user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Permitted share-center orgs for this user and entity under the ssc app; the result is
        // read only in the non-super-user branch.
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, OrgViewTypeEnum.IS_SCC.getViewType(), "ssc", entityName, "47150e89000000ac");
        QFilter qFilter;
        // Super users are not limited by permission: every org whose share-center flag field
        // equals "1" is loaded.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            qFilter = new QFilter(OrgViewTypeEnum.IS_SCC.getFieldKey(), QCP.equals, "1");
        } else {
            // Other users see only orgs whose id is in their permitted list.
            List<Long> orgIDs = hasPermOrgs.getHasPermOrgs();
            qFilter = new QFilter("id", QCP.in, orgIDs);
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] {qFilter});
        return getComboItems(orgs);
    }

    /**
     * 获取当前用户可以设置的用户组信息，存在下拉框数据中
     */
    public static List<ComboItem> setGroup(Object orgid, Long userId) {
        // orgid may be any object; it is printed to a string and parsed, so it must print as a
        // whole number.
        QFilter qFilter = new QFilter("createorg", QCP.equals,
                Long.parseLong(orgid + ""));
        // 非系统管理员，只加载其所在的组
        boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRole(String.valueOf(orgid), userId, "HXLFBW8ZGNH");
        // When the user is not an admin with full rights for this org, only groups whose member
        // entry holds this user are kept, and when team leaders are switched on for the org, the
        // member entry's team-leader flag must also be true.
        if (!isSysAdminAndAllRight) {
            qFilter.and("entryentity.userfield", QCP.equals, userId);
            if (TeamLeaderApi.isOpenTeamleader(String.valueOf(orgid))) {
                qFilter.and("entryentity.teamleader", QCP.equals, Boolean.TRUE);
            }
        }
        // Only enabled groups are loaded, whatever the user's role.
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup", "id,name",
                new QFilter[]{qFilter, enableFilter});
        return getComboItems(groups);
    }

    /**
     * 判断该年是否已经设置工作日历
     */
    public static boolean isExistCalendar(String currentOrg, int year) {
        // A new formatter is created on each call, because SimpleDateFormat keeps parse state and
        // is not thread-safe.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Date dateFrom;
        Date dateTo;
        try {
            // For year Y the range runs from Y-01-01 to Y-12-31, and both ends are parsed as
            // midnight in the default time zone.
            dateFrom = SDF.parse(year + "-01-01");
            dateTo = SDF.parse(year + "-12-31");
        } catch (ParseException e) {
            logger.error("日期格式转换异常！" + e);
            // A parse failure is logged and reported as no calendar existing.
            return false;
        }
        // currentOrg must be a numeric id string; the query only asks whether any calendar date
        // row for that center falls in the range, and loads nothing.
        QFilter filters = new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(currentOrg));
        filters.and(new QFilter("dateentry.date", QCP.large_equals, dateFrom));
        filters.and(new QFilter("dateentry.date", QCP.less_equals, dateTo));
        return QueryServiceHelper.exists("ssc_workcalendarsetting", new QFilter[] {filters});
    }

    /**
     * Turns rows carrying id and name into combo items: the caption is the name text, the value is
     * the id as a string, and the items keep the order of the rows.
     */
    private static List<ComboItem> getComboItems(DynamicObject[] items) {
        List<ComboItem> list = new ArrayList<>(10);
        for (DynamicObject item : items) {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item.get("name") + ""));
            citem.setValue(item.get("id") + "");
            list.add(citem);
        }
        return list;
    }

    /**
     * 处理工作日历数据
     */
    public static List<Map<String, String>> parseWorkCalendarData(DynamicObjectCollection workCalendars) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        // Keyed by the formatted date, so when several rows share a date, the row read last
        // replaces the earlier ones and each date appears once.
        Map<String, Map<String, String>> datas = new HashMap<>(16);

        for (DynamicObject calendar : workCalendars) {
            Map<String, String> data = new HashMap<>();
            data.put("workDate", SDF.format(calendar.get("dateentry.date")));
            String dateType = calendar.getString("dateentry.datetype");
            // Morning-only and afternoon-only half days are both reported as the plain half-day
            // type, and other types pass through unchanged; datetype must not be null here, since
            // equals is called on it.
            if (dateType.equals(SscDateType.HALFWORKDATEAM.getValue()) || dateType.equals(SscDateType.HALFWORKDATEPM.getValue())) {
                data.put("dateType", SscDateType.HALFWORKDATE.getValue());
            } else {
                data.put("dateType", calendar.getString("dateentry.datetype"));
            }
            datas.put(SDF.format(calendar.get("dateentry.date")), data);
        }
        // The list follows HashMap iteration order, not date order.
        return new ArrayList<>(datas.values());
    }

    /**
     * 设置某一天的休息时间工时
     */
    public static void setSingleDaySetOfUser(DynamicObjectCollection timeDatas, String date, String userGroup, String uid, IDataModel model) {
        List<DynamicObject> validDatas = new ArrayList<>(16);
        for (DynamicObject obj : timeDatas) {
            // Only employee-level rows that belong to uid are kept; rows for other levels or other
            // users are ignored.
            if (SscLevelType.EMPLOYEE.getValue().equals(obj.getString("dateentry.level"))
                    && uid.equals(obj.getString("dateentry.user"))) {
                validDatas.add(obj);
            }
        }
        // When no row matches, the form's entry grids are left as they are and are not cleared.
        if (validDatas != null && validDatas.size() > 0) {
            initDateTime(validDatas, model);
        }
    }

    /**
     * 获取指定日期的工作时间，返回的格式为Map键为时间段类型（休息时间or加班时间），值为对应的时间段列表
     */
    public static Map<String, List<String>> getSingleDaySetOfUser(String orgId, String groupId, Date nowDate, String uid) {
        // uid must be numeric; it is passed as a one-element user list to the calendar query for
        // the org, group and date.
        long userId = Long.parseLong(uid);
        Map<String, List<String>> timeMap = new HashMap<>(16);
        DynamicObjectCollection timeDatas = SscWorkCalendarApi.getData(orgId, groupId, nowDate, Collections.singletonList(userId));
        // No data, or no matching employee rows, gives an empty map, never null.
        if (timeDatas == null || timeDatas.isEmpty()) {
            return timeMap;
        }

        List<DynamicObject> validDatas = new ArrayList<>(16);
        for (DynamicObject obj : timeDatas) {
            if (SscLevelType.EMPLOYEE.getValue().equals(obj.getString("dateentry.level"))
                    && uid.equals(obj.getString("dateentry.user"))) {
                validDatas.add(obj);
            }
        }

        if (validDatas.isEmpty()) {
            return timeMap;
        }

        // Each row is one time entry: an off-time row adds its start, a hyphen and its end, joined
        // in that order, to the list under the off-time key, and an overtime row does the same
        // under the overtime key. A key appears only when at least one row of that type exists,
        // and rows of other types add nothing.
        for (DynamicObject obj : validDatas) {
            if (SscTimeType.OFFTIME.getValue().equals(obj.getString("dateentry.timeentry.timetype"))) {
                String offTimeStart = obj.getString("dateentry.timeentry.begintimeam");
                String offTimeEnd = obj.getString("dateentry.timeentry.endtimeam");
                timeMap.computeIfAbsent(SscTimeType.OFFTIME.getValue(), key -> new ArrayList<>()).add(StringUtils.join(new String[] {offTimeStart, "-", offTimeEnd}));
            }

            //加班时间段
            if (SscTimeType.OVERTIME.getValue().equals(obj.getString("dateentry.timeentry.timetype"))) {
                String overTimeStart = obj.getString("dateentry.timeentry.begintimeam");
                String overTimeEnd = obj.getString("dateentry.timeentry.endtimeam");
                timeMap.computeIfAbsent(SscTimeType.OVERTIME.getValue(), key -> new ArrayList<>()).add(StringUtils.join(new String[] {overTimeStart, "-", overTimeEnd}));
            }
        }
        return timeMap;
    }

    /**
     * Rebuilds the off-time and overtime grids of the model from the given rows. Both grids are
     * cleared first, so a second call leaves no rows from an earlier day. Each off-time row
     * becomes a new row in offtimeentryentity, each overtime row a new row in overtimeentryentity,
     * and other types are skipped.
     */
    private static void initDateTime(List<DynamicObject> validDatas, IDataModel model) {
        // 清除实体
        cleanEntryEntity(model);
        int offRowIndex;
        int overRowIndex;
        for (DynamicObject obj : validDatas) {
            if (SscTimeType.OFFTIME.getValue().equals(obj.getString("dateentry.timeentry.timetype"))) {
                offRowIndex = model.createNewEntryRow("offtimeentryentity");
                // The stored time is converted for display by getTimeShow and then parsed as an
                // Integer, so the display value must be numeric.
                model.setValue("offtimestart",
                        Integer.valueOf(SscWorkCalendarUtil.getTimeShow(obj.getString("dateentry.timeentry.begintimeam"))), offRowIndex);
                model.setValue("offtimeend",
                        Integer.valueOf(SscWorkCalendarUtil.getTimeShow(obj.getString("dateentry.timeentry.endtimeam"))), offRowIndex);
            } else if (SscTimeType.OVERTIME.getValue().equals(obj.getString("dateentry.timeentry.timetype"))) {
                overRowIndex = model.createNewEntryRow("overtimeentryentity");
                model.setValue("overtimestart",
                        Integer.valueOf(SscWorkCalendarUtil.getTimeShow(obj.getString("dateentry.timeentry.begintimeam"))), overRowIndex);
                model.setValue("overtimeend",
                        Integer.valueOf(SscWorkCalendarUtil.getTimeShow(obj.getString("dateentry.timeentry.endtimeam"))), overRowIndex);
            }
        }
    }

    /**
     * 清空实体内数据，避免重复添加。
     */
    public static void cleanEntryEntity(IDataModel model) {
        model.deleteEntryData("overtimeentryentity");
        model.deleteEntryData("offtimeentryentity");
    }
}
