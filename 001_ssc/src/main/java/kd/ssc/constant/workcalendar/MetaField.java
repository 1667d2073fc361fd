/*
 * Lists the control, field and entity keys that the work-calendar forms look up, so form code
 * refers to each key through one constant. Calendars exist at three levels, shared center, group
 * and employee, and each level has its own calendar entity and settings form key. Fields inside
 * the date entry and its nested time entry appear both as bare names and as dotted paths such as
 * dateentry.timeentry.begintimeam, which reach a field through its entry entities. A few keys hold
 * the same value under two names, for example timeam and amtime.
 */
package kd.ssc.constant.workcalendar;

/**
 * 工作日历字段清单
 */
public class MetaField {
    /**
     * 取消
     */
    public static final String cancel = "btncancel";
    /**
     * 保存
     */
    public static final String save = "btnsave";
    /**
     * 确认
     */
    public static final String ok = "btnok";
    /**
     * 工作时间设置
     */
    public static final String batchset = "bar_batchset";
    /**
     * 日志管理
     */
    public static final String logedit = "bar_logedit";
    /**
     * 关闭
     */
    public static final String close = "bar_close";
    /**
     * 前一年
     */
    public static final String preyear = "preyear";
    /**
     * 后一年
     */
    public static final String nextyear = "nextyear";
    /**
     * 保存
     */
    public static final String save_ = "btn_save";
    /**
     * 统一组内用户
     */
    public static final String SYNC_OTHER_GROUP = "syncothergroup";
    /**
     * 初始化
     */
    public static final String init = "bar_init";
    /**
     * 刷新
     */
    public static final String refresh = "bar_refresh";
    /**
     * 复用工作时间
     */
    public static final String MULTIPLEX = "multiplex";
    /**
     * 编辑组工作日历、编辑人工作日历视图下配置工作日历
     */
    public static final String groupsetting = "group_workcalendarsetting";
    /**
     * sscsetting and usersetting are the center and employee counterparts of groupsetting; the
     * three form keys differ only in their prefix.
     */
    public static final String sscsetting = "ssc_workcalendarsetting";
    public static final String usersetting = "user_workcalendarsetting";
    /**
     * 共享中心层面工作日历
     */
    public static final String ssccalendar = "ssc_workcalendar_center";
    /**
     * 组工作日历
     */
    public static final String groupcalendar = "ssc_workcalendar_group";
    /**
     * 人工作日历
     */
    public static final String usercalendar = "ssc_workcalendar_employee";
    /**
     * 时间分录
     */
    public static final String dateentry = "dateentry";
    /**
     * 时间分录-时间
     */
    public static final String timeentry = "timeentry";
    /**
     * 保存时切换复用状态
     */
    public static final String workcalendarinit = "ssc_workcalendar_init";
    /**
     * 复用工作时间
     */
    public static final String SSC_WORK_CALENDAR_MULTIPLEX="ssc_calendar_multiplex";
    /**
     * 复用有效期
     */
    public static final String validdate = "validdate";
    /**
     * 工作时间-开始日期
     */
    public static final String startworkdate = "startworkdate";
    /**
     * 工作时间-结束日期
     */
    public static final String endworkdate = "endworkdate";
    /**
     * 工作时间-上午
     */
    public static final String halfworkdateam = "halfworkdateam";
    /**
     * 工作时间-下午
     */
    public static final String halfworkdatepm = "halfworkdatepm";
    /**
     * 有效期-全永久、局部永久
     */
    public static final String datetyperadio = "datetyperadio";
    /**
     * 有效期-{年}-{月}-{日}
     */
    public static final String expiringyearfrom = "expiringyearfrom";
    /**
     * The validity range is kept as separate from/to fields for year, month and day rather than as
     * two dates, so a full bound needs all three fields read together.
     */
    public static final String expiringyearto = "expiringyearto";
    public static final String expiringmonthfrom = "expiringmonthfrom";
    public static final String expiringmonthto = "expiringmonthto";
    public static final String expiringdayfrom = "expiringdayfrom";
    public static final String expiringdayto = "expiringdayto";
    /**
     * set
     */
    public static final String date = "dateentry.date";
    /**
     * These dotted keys reach fields inside the dateentry entry entity. usergroup_, user_ and ssc_
     * end with an underscore because bare usergroup, user and ssc constants with unprefixed values
     * are declared further down.
     */
    public static final String datetype = "dateentry.datetype";
    public static final String level = "dateentry.level";
    public static final String usergroup_ = "dateentry.usergroup";
    public static final String user_ = "dateentry.user";
    public static final String ssc_ = "dateentry.ssc";
    /**
     * The bare time keys use the same leaf names as the d_t_ keys after them; use the d_t_ form
     * where the full dateentry.timeentry path is needed.
     */
    public static final String begintimeam = "begintimeam";
    public static final String endtimeam = "endtimeam";
    public static final String begintimepm = "begintimepm";
    public static final String endtimepm = "endtimepm";
    public static final String d_t_begintimeam = "dateentry.timeentry.begintimeam";
    public static final String d_t_endtimeam = "dateentry.timeentry.endtimeam";
    public static final String d_t_begintimepm = "dateentry.timeentry.begintimepm";
    public static final String d_t_endtimepm = "dateentry.timeentry.endtimepm";
    public static final String d_t_timetype = "dateentry.timeentry.timetype";

    /**
     * Flexible time off and overtime keep their start and end as separate date fields and time
     * fields, so one bound needs both a date key and a time key.
     */
    public static final String offstartdate = "offstartdate";
    public static final String offenddate = "offenddate";
    public static final String overworkstartdate = "overworkstartdate";
    public static final String overworkenddate = "overworkenddate";
    public static final String overworktimestart = "overworktimestart";
    public static final String overworktimeend = "overworktimeend";
    public static final String offstarttime = "offstarttime";
    public static final String offendtime = "offendtime";
    /**
     * 同步共享中心
     */
    public static final String sharecenter = "sharecenter";
    /**
     * 时间分录-工作日历明细数据ID
     */
    public static final String dateentryid = "dateentry.id";

    /**
     * The underscored morning and afternoon keys hold values different from begintimeam and its
     * siblings above, so the two sets name different fields.
     */
    public static final String morningstarttime = "morning_starttime";
    public static final String morningendtime = "morning_endtime";
    public static final String afternoonstarttime = "afternoon_starttime";
    public static final String afternoonendtime = "afternoon_endtime";
    public static final String amtime = "am_time";
    public static final String pmtime = "pm_time";

    /**
     * timetype is the bare leaf of the d_t_timetype path above.
     */
    public static final String timetype = "timetype";
    public static final String restdate = "restdate";
    public static final String holiday = "holiday";
    public static final String workdate = "workdate";
    public static final String halfworkdate = "halfworkdate";
    /**
     * timeam and timepm repeat the values of amtime and pmtime above; changing one constant
     * without its twin makes them point at different fields.
     */
    public static final String timeam = "am_time";
    public static final String timepm = "pm_time";
    public static final String worktimepanel = "worktimepanel";
    public static final String halfworkdaypanel = "halfworkdaypanel";
    /**
     * 选中日期
     */
    public static final String datelabel = "datelabel";
    /**
     * 选中-上午
     */
    public static final String morning = "morning";
    /**
     * 选中-下午
     */
    public static final String afternoon = "afternoon";
    /**
     * 组
     */
    public static final String bosuser = "bos_usergroup_user";

    /**
     * Time-off and overtime keys come in parallel sets (flex field, show and hide, start and end,
     * button) that differ only in off versus over, so a new key in one set has a matching key in
     * the other.
     */
    public static final String flexofftime = "flexofftime";
    public static final String flexovertime = "flexovertime";
    public static final String offtime_show = "offtime_show";
    public static final String offtime_hide = "offtime_hide";
    public static final String overtime_show = "overtime_show";
    public static final String overtime_hide = "overtime_hide";
    public static final String offtimestart = "offtimestart";
    public static final String offtimeend = "offtimeend";
    public static final String overtimestart = "overtimestart";
    public static final String overtimeend = "overtimeend";
    public static final String flexofftimebtn = "flexofftimebtn";
    public static final String flexovertimebtn = "flexovertimebtn";
    /**
     * The three codes after isduty are strings "0" to "2", so compare them with equals and not as
     * numbers.
     */
    public static final String isduty = "isduty";
    public static final String allduty = "0";
    public static final String onduty = "1";
    public static final String offduty = "2";

    /**
     * 弹性休假、加班设置明细实体
     */
    public static final String offtimeentryentity = "offtimeentryentity";
    public static final String overtimeentryentity = "overtimeentryentity";
    /**
     * 刷卡记录分录
     */
    public static final String cardentry = "cardentry";
    /**
     * 配置弹休弹加
     */
    public static final String flexofftimeset = "flexofftimeset";
    public static final String flexovertimeset = "flexovertimeset";
    /**
     * 共享中心层面工作日历视图
     */
    public static final String ssccenter = "ssccenter";
    /**
     * 共享中心层面工作日历视图-共享日历年
     */
    public static final String year = "year";
    /**
     * 共享中心层面工作日历视图-共享日历组
     */
    public static final String usergroup = "usergroup";
    /**
     * 共享中心层面工作日历视图-共享日历年显示
     */
    public static final String yearshow = "yearshow";
    /**
     * 共享中心层面工作日历视图-共享日历人显示与隐藏
     */
    public static final String ssc = "ssc";
    /**
     * 共享中心层面工作日历视图-共享日历人
     */
    public static final String user = "user";
    public static final String workcalendarap="workcalendarap";
    public static final String toolbarap = "toolbarap";
    /**
     * 实体编码
     */
    public static final String bosorg = "bos_org";
    /**
     * appid holds the app number "ssc", not an entity key. The taskusergroup key below holds the
     * same value as TeamleaderConstant.TASK_USERGROUP.
     */
    public static final String appid = "ssc";

    /**
     * 任务调度分组
     */
    public static final String taskusergroup = "task_usergroup";

    /**
     * 任务面板-日面板checkbox
     */
    public static final String singledayset = "singledayset";
}
