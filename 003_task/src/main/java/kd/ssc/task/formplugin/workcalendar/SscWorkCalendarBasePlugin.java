/*
 * Drives a form that edits a shared-service work calendar at one of three levels, chosen by the
 * bound entity name: a whole center, one user group of that center, or individual employees of a
 * group. Most form events (binding, toolbar refresh, year buttons, calendar clicks, field changes)
 * feed into loadBaseWorkCalendar for the year view and markWorkCalendar for the selected day,
 * which reads stored setting records and mirrors the day's type and times onto the panel fields.
 * The page cache carries state between events: the selected date, the selected user id, the ids of
 * the loaded calendar header and date entry, and a flag that suppresses recursive field-change
 * handling. Saving reads the panel back through getPanelData, updates or inserts records depending
 * on which cached ids are present, and publishes a queue message per affected group or user.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * 工作日历基础插件
 */
public class SscWorkCalendarBasePlugin extends AbstractFormPlugin {
    /**
     * Receives date-parse failures at info level and queue publishing failures at error level.
     */
    private static final Log log = LogFactory.getLog(SscWorkCalendarBasePlugin.class);
    /**
     * Key of a custom form parameter; when it is present its value replaces the sscId parameter
     * that selectSscID uses to preselect the center.
     */
    private static final String IMICDIMENSION_BOS_ORG = "imicdimension_bos_org";

    /**
     * 初始化参数
     */
    @Override
    public void initialize() {
        super.initialize();
        // Clicks on the two year buttons reach click, and toolbar items reach itemClick; both
        // dispatch on the control or item key.
        addClickListeners(new String[]{"preyear", "nextyear"});
        // The calendar control also reports to click, under the key workcalendarap, where the
        // first selected date becomes the marked day.
        WorkCalendar workCalendar = getView().getControl("workcalendarap");
        workCalendar.addClickListener(this);
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 注册控件事件
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens to the save button so its clicks are delivered to this plugin.
        Button btn = this.getView().getControl("btn_save");
        btn.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e); 
        // A null filter asks whether any administrative organization record exists at all; if none
        // does, opening is cancelled with a localized message before any data is bound.
        boolean exists = QueryServiceHelper.exists("bos_org", null);  
        if (!exists) {
        	e.setCancelMessage(ResManager.loadKDString("\u5f53\u524d\u65e0\u884c\u653f\u7ec4\u7ec7\uff0c\u8bf7\u5148\u5728\u57fa\u7840\u670d\u52a1\u521b\u5efa\u884c\u653f\u7ec4\u7ec7\u3002", "SscWorkCalendarBasePlugin_15", "ssc-task-formplugin", new Object[0])); 
        	e.setCancel(true);
        }
           
    }
    /**
     * 界面数据绑定后触发事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化年份
        if (StringUtils.isEmpty(getModel().getDataEntity().get("year") + "")) {
            // The year field drives every calendar load; when it has no value it starts at the
            // current year, and setCurrentYear also writes the yearshow label.
            setCurrentYear(Calendar.getInstance().get(Calendar.YEAR));
        }
        // 设置共享中心下拉框
        setShareCenter();
        // 加载基础工作日历
        String orgId = getCurrentOrgId();

        // Without a selected center the save button, calendar panel and sync group are hidden and
        // nothing is loaded; with one they are made visible again so a hidden state from an
        // earlier bind does not persist.
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_0", "ssc-task-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "btn_save", "workcalendpanel", "syncothergroup");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "btn_save", "workcalendpanel", "syncothergroup");
        }

        // The entity name decides what is loaded. The center page needs only the calendar. The
        // group page fills the group combo first, because loadBaseWorkCalendar and
        // markWorkCalendar read the selected group, and gates editing on whether that group is
        // enabled. The employee page also builds the user grid before the calendar, so a user id
        // is cached when today is marked.
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_center":
                // 加载基础工作日历
                loadBaseWorkCalendar(getCurrentYear());
                // 根据当前日期初始化面板数据
                initSingleSet(true);
                break;
            case "ssc_workcalendar_group":
                // 设置用户组下拉框
                boolean enable = enableUserGroup(setGroup(orgId));
                // 加载基础工作日历
                loadBaseWorkCalendar(getCurrentYear());
                // 根据当前日期初始化面板数据
                initSingleSet(enable);
                break;
            case "ssc_workcalendar_employee":
                // 设置用户组下拉框
                boolean flag = enableUserGroup(setGroup(orgId));
                // 设置用户列表和按钮
                setUserList();
                // 加载基础工作日历
                loadBaseWorkCalendar(getCurrentYear()
                );
                // 根据当前日期初始化面板数据
                initSingleSet(flag);
                break;
            // Any other entity gets only the center combo filled; no calendar or day panel is
            // loaded.
            default:
                break;
        }
    }


    /**
     * toolbar按钮点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Refresh rebuilds the group combo, and on the employee page the user grid, before
        // re-reading the calendar. On the center page userGroup stays empty, so enableUserGroup
        // just re-enables the buttons and returns true.
        if (evt.getItemKey().equals("bar_refresh")) {
            String userGroup = "";
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_group":
                    userGroup = setGroup(getCurrentOrgId());
                    break;
                case "ssc_workcalendar_employee":
                    userGroup = setGroup(getCurrentOrgId());
                    resetUser();
                    break;
                default:
                    break;
            }
            // The enable result of the reselected group is what initSingleSet uses to lock or
            // unlock the group page editors.
            boolean enable = enableUserGroup(userGroup);
            loadBaseWorkCalendar(getCurrentYear());
            initSingleSet(enable);
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        int year = getCurrentYear();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Forward navigation is capped relative to the real current year from the system clock,
        // not the displayed year: for a current year Y the last reachable year is Y+10, and
        // pressing next while Y+10 is shown only displays a tip. Backward navigation has no lower
        // bound.
        int maxYear = thisYear + 10;
        switch (control.getKey()) {
            case "preyear":
                // A year change updates the year field and label, then reloads the year view; the
                // selected day and its panel are left as they were.
                setCurrentYear(year - 1);
                loadBaseWorkCalendar(year - 1);
                break;
            case "nextyear":
                // 最多设置10年后的工作日历
                int nextYear = year + 1;
                if (maxYear < nextYear) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6700\u591a\u53ea\u80fd\u8bbe\u7f6e10\u5e74\u540e\u7684\u5de5\u4f5c\u65e5\u5386\u3002", "SscWorkCalendarBasePlugin_18", "ssc-task-formplugin", new Object[0]));
                } else {
                    setCurrentYear(year + 1);
                    loadBaseWorkCalendar(year + 1);
                }
                break;
            case "workcalendarap":
                // On the employee page a day click is refused with a tip while the user grid has
                // no rows, so the panel keeps the previously marked day.
                if (getCurrentEntityName().equals("ssc_workcalendar_employee") && getModel().getEntryEntity("cardentry").isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u7528\u6237\u5217\u8868\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5207\u6362\u65e5\u671f\u3002", "SscWorkCalendarBasePlugin_20", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                // 标记日期类型
                List<String> dateList = ((WorkCalendar) getControl("workcalendarap")).getDateList();
                // Only the first selected date is used and an empty selection changes nothing.
                // Resetting before marking clears the previous day's flags and times, so fields
                // the new day does not set come up empty.
                if (dateList.size() > 0) {
                    // 获取选择日期
                    String selectDate = dateList.get(0);
                    // 重置标记类型
                    resetMarkType();
                    // 标记选择日期
                    markWorkCalendar(selectDate);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 控件值改变事件
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // dateTypeChange holds 1 while this plugin itself writes the mark fields; field changes
        // arriving during that window are ignored below, so programmatic writes do not re-run the
        // mark handlers.
        Object dateTypeChange = getPageCache().get("dateTypeChange");
        Object orgId = getCurrentOrgId();

        switch (propName) {
            case "ssccenter":
                // Keeps orgfield in step with the chosen center, then refreshes the group combo;
                // the reload of user grid, calendar and day panel is skipped only when the newly
                // selected group is disabled.
                getModel().setValue("orgfield", orgId);
                // 刷新用户组列表
                if (enableUserGroup(setGroup(orgId))) {
                    // 重置选择的用户
                    resetUser();
                    // 加载工作日历
                    loadBaseWorkCalendar(getCurrentYear());
                    // 初始化标记信息
                    initSingleSet(true);
                }
                break;
            case "usergroup":
                String userGroup = getCurrentGroup();
                if (StringUtils.isNotEmpty(userGroup)) {
                    // If the selected group no longer has a task_usergroup record, the combo is
                    // rebuilt from the center and its first group becomes the selection. The group
                    // value must be numeric text for Long.parseLong.
                    boolean exists = QueryServiceHelper.exists("task_usergroup", new QFilter[]{new QFilter("id", "=", Long.parseLong(userGroup))});
                    if (!exists) {
                        setGroup(orgId);
                        userGroup = setGroup(orgId);
                    }
                }
                // A disabled group still has its calendar loaded, but initSingleSet then disables
                // the editors on the group page.
                boolean enable = enableUserGroup(userGroup);
                // 重置选择的用户
                resetUser();
                loadBaseWorkCalendar(getCurrentYear());
                // 初始化标记信息
                initSingleSet(enable);
                break;
            // The four day-type checkboxes act like a radio group: the flag is raised, the chosen
            // type is applied (which clears the other three), and the flag is cleared so the next
            // user click is handled.
            case "restdate":
            case "holiday":
            case "workdate":
            case "halfworkdate":
                // 1为日期类型要变
                if (dateTypeChange != null && dateTypeChange.equals("1")) {
                    // This early return stops recursion, since the handlers below reset and set
                    // these same fields while the flag is raised.
                    return;
                }

                // 记录日期要改变
                putDateTypeChangeCache();
                // 设置日期类型
                dateTypeChange(propName);
                // 删除标记日期改变缓存
                removeDateTypeChangeCache();

                break;
            // Ticking morning or afternoon turns the day into a half working day for that half,
            // under the same flag guard as the day types.
            case "am_time":
            case "pm_time":
                // 1为日期类型要变
                if (dateTypeChange != null && dateTypeChange.equals("1")) {
                    return;
                }

                // 记录日期要改变
                putDateTypeChangeCache();
                // 设置日期类型
                timeTypeChange(propName);
                // 删除标记日期改变缓存
                removeDateTypeChangeCache();

                break;
            case "isduty":
                // Changing the duty filter rebuilds the user list before the calendar is reloaded.
                // setUserList picks the first user of the filtered list, because it clears the
                // cached uid, so the marks are loaded for that user.
                setUserList();
                loadBaseWorkCalendar(getCurrentYear());
                initSingleSet(enableUserGroup(getCurrentGroup()));
                break;
            default:
                break;
        }
    }

    /**
     * 加载当前工作组织工作日历
     */
    boolean loadBaseWorkCalendar(int year) {
        // Returns false and hides only the calendar panel when no center is selected; in that case
        // the control keeps whatever it showed before.
        String orgId = getCurrentOrgId();
        // 若工作中心为空，则不显示日历面板
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_0", "ssc-task-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "workcalendpanel");
            return false;
        } else {
            this.getView().setVisible(Boolean.TRUE, "workcalendpanel");
        }

        // 加载当前工作组织数据
        Map<String, String> params = new HashMap<>(16);
        params.put("ssc", orgId);
        params.put("year", year + "");

        // Center-level records for the requested year are always loaded; group and employee pages
        // append the group's records, so both levels reach parseWorkCalendarData in one
        // collection. This method does not itself resolve days that appear at both levels.
        DynamicObjectCollection workCalendars = SscWorkCalendarLoadService.loadWorkCalendar(params);
        // 用户组及用户页面追加加载用户组的工作日历
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_group":
            case "ssc_workcalendar_employee":
                String userGroup = getCurrentGroup();
                if (StringUtils.isNotEmpty(userGroup)) {
                    // The same map is reused, so the group query carries the ssc and year keys
                    // plus usergroup.
                    params.put("usergroup", userGroup);
                    DynamicObjectCollection calendars = SscWorkCalendarLoadService.loadWorkCalendar(params);
                    workCalendars.addAll(calendars);
                }
                break;
            default:
                break;
        }

        List<Map<String, String>> datas = WorkCalendarUtils.parseWorkCalendarData(workCalendars);
        WorkCalendar workCalendar = this.getView().getControl("workcalendarap");
        // Year and parsed day data are assigned to the control, and setData is called last, after
        // both are in place.
        workCalendar.setYear(year);
        workCalendar.setWorkDataList(datas);
        workCalendar.setData();

        return true;
    }

    /**
     * 初始化工作日历信息
     */
    void initSingleSet(boolean enableGroup) {
        // Today's date is formatted as yyyy-MM-dd, the same form markWorkCalendar parses and
        // caches as the selected date.
        final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        String today = SDF.format(new Date());
        // 设置选择日期
        markWorkCalendar(today);
        // The singledayset panel is refreshed on the center and group pages only.
        if (!getCurrentEntityName().equals("ssc_workcalendar_employee")) {
            this.getView().updateView("singledayset");
        }

        // This runs after markWorkCalendar, so on the group page it overrides the date-based
        // enable state of the listed fields: a disabled group locks them, an enabled group unlocks
        // them.
        if (getCurrentEntityName().equals("ssc_workcalendar_group")) {
            if (enableGroup) {
                this.getView().setEnable(Boolean.TRUE, "restdate", "am_time", "pm_time", "workdate", "halfworkdate", "morning", "afternoon");
            } else {
                this.getView().setEnable(Boolean.FALSE, "restdate", "am_time", "pm_time", "workdate", "halfworkdate", "morning", "afternoon");
            }
        }
    }

    /**
     * 日期类型改变引发的变化
     */
    void dateTypeChange(String propName) {
        // 只有添加标记触发属性值改变
        if (!(boolean) getModel().getValue(propName)) {
            return;
        }
        switch (propName) {
            case "restdate":
                // 标记为休息日
                toRestDate();
                break;
            case "holiday":
                // 标记为节假日
                toHoliday();
                break;
            case "workdate":
                // 标记为工作日
                toWorkDate();
                break;
            case "halfworkdate":
                // 标记为半天工作日
                toHalfWorkDate();
                break;
            default:
                break;
        }
    }

    /**
     * 时间类型改变引发的变化
     */
    void timeTypeChange(String propName) {
        // Each half resets every mark, re-ticks the chosen half, hides the other half's time
        // inputs and ticks the half-day type; the flag raised by the caller keeps these setValue
        // calls from re-entering the handlers.
        switch (propName) {
            case "am_time":
                resetMarkType();
                getModel().setValue("am_time", true);
                getView().setVisible(Boolean.FALSE, "afternoon");
                getModel().setValue("halfworkdate", true);
                break;
            case "pm_time":
                resetMarkType();
                getModel().setValue("pm_time", true);
                getView().setVisible(Boolean.FALSE, "morning");
                getModel().setValue("halfworkdate", true);
                break;
            default:
                break;
        }
    }

    /**
     * 设置共享中心
     */
    void setShareCenter() {
        // 设置共享中心
        String entityName = getCurrentEntityName();
        // Center choices come from WorkCalendarUtils for this entity. With items, selectSscID
        // picks the preselected one; with none, the center is blanked and the combo emptied, which
        // makes the empty-center checks in afterBindData and the load methods stop further work.
        List<ComboItem> comboItems = WorkCalendarUtils.setShareCenter(entityName);
        ComboEdit combo = this.getControl("ssccenter");

        if (comboItems.size() > 0) {
            combo.setComboItems(comboItems);
            // 设置默认值
            getModel().setValue("ssccenter", selectSscID(comboItems));
            this.getView().updateView("ssccenter");
        } else {
            getModel().setValue("ssccenter", "");
            combo.setComboItems(null);
        }
        // orgfield mirrors the center value after either branch.
        getModel().setValue("orgfield", getCurrentOrgId());
        this.getView().updateView("orgfield");
    }

    /**
     * Picks the center to preselect. An imicdimension_bos_org parameter, if set, is first copied
     * into sscId; sscId is used only when it equals one of the item values, otherwise the first
     * item wins. The caller passes a non-empty list.
     */
    private String selectSscID(List<ComboItem> comboItems) {

        String imicOrgId = (String) this.getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
        if (StringUtils.isNotEmpty(imicOrgId)) {
            this.getView().getFormShowParameter().setCustomParam("sscId", imicOrgId);
        }

        String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
        if (sscId == null) {
            // With no sscId the first item is chosen; for items A and B, sscId B yields B, while
            // an unknown sscId C falls back to A.
            return comboItems.get(0).getValue();
        } else {
            for (ComboItem comboItem : comboItems) {
                if (sscId.equals(comboItem.getValue())) {
                    return sscId;
                }
            }
            return comboItems.get(0).getValue();
        }
    }

    /**
     * 设置用户组
     */
    String setGroup(Object orgId) {
        // Returns the id of the group it selected, or an empty string on the center page or when
        // no group is offered; the offered groups depend on the center and the current user's id,
        // which must be numeric text.
        String userGroup = "";
        if (getCurrentEntityName().equals("ssc_workcalendar_group") || getCurrentEntityName().equals("ssc_workcalendar_employee")) {
            Long userId = Long.parseLong(getCurrentUserId());
            List<ComboItem> comboItems = WorkCalendarUtils.setGroup(orgId, userId);
            ComboEdit combo = this.getControl("usergroup");
            if (comboItems.size() > 0) {
                // 默认选择第一项
                userGroup = comboItems.get(0).getValue();
                // The first group becomes both the model value and the return value, so callers
                // continue with the same id the combo shows.
                combo.setComboItems(comboItems);
                getModel().setValue("usergroup", userGroup);
                this.getView().updateView("usergroup");
            } else {
                getModel().setValue("usergroup", userGroup);
                combo.setComboItems(null);
            }
        }
        return userGroup;
    }

    /**
     * 设置用户列表，用于界面显示已选择用户
     */
    void setUserList() {
        String orgId = getCurrentOrgId();
        String groupId = getCurrentGroup();

        IDataModel model = getModel();
        this.getView().setVisible(Boolean.TRUE, "btn_save", "syncothergroup");

        // The cached user is reset before the grid is rebuilt; the branches below cache a new uid
        // only when none is cached.
        getPageCache().put("uid", null);
        if (groupId == null || "".equals(groupId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u7528\u6237\u7ec4\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_1", "ssc-task-formplugin", new Object[0]));
            model.deleteEntryData("cardentry");
            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");

        } else {

            // isduty holds a text code: 1 lists people whose work status is true, 2 lists the
            // others, and any other value lists everyone.
            String duty = (String) getModel().getValue("isduty");
            List<PersonInfo> personlist = SscWorkCalendarApi.getPersonWorkList(orgId, groupId);
            // With no people the grid is cleared, save and leave or overtime buttons are hidden
            // and all marks reset, so nothing can be saved for a group without members.
            if (personlist == null || personlist.size() == 0) {
                model.deleteEntryData("cardentry");
                this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                // 用户列表为空不显示加班/请假按钮
                userOffAndOverTimeBtn(Boolean.FALSE);
                // 重置标记
                resetMarkType();
                WorkCalendarUtils.cleanEntryEntity(model);
                return;
            }

            if (personlist != null && personlist.size() > 0) {
                List<PersonInfo> work = new ArrayList<>();
                List<PersonInfo> unWork = new ArrayList<>();
                for (PersonInfo person : personlist) {
                    boolean value = person.getWorkStatus();
                    if (value) {
                        work.add(person);
                    } else {
                        unWork.add(person);
                    }
                }

                // Each branch caches the first person of the list it shows as the selected user,
                // then builds the grid from that list.
                switch (duty) {
                    case "1":
                        if (getUidFromCache() == null && work.size() > 0) {
                            putUidToCache(work.get(0).getUid());
                        }
                        this.buildUserList(work);
                        break;
                    case "2":
                        if (getUidFromCache() == null && unWork.size() > 0) {
                            putUidToCache(unWork.get(0).getUid());
                        }
                        this.buildUserList(unWork);
                        break;
                    default:
                        if (getUidFromCache() == null && personlist.size() > 0) {
                            putUidToCache(personlist.get(0).getUid());
                        }
                        this.buildUserList(personlist);
                        break;
                }

            }
        }
    }

    /**
     * 构建用户列表
     */
    void buildUserList(List<PersonInfo> personlist) {
        // Replaces the grid in one batch: old rows are deleted, then beginInit and endInit wrap
        // batchCreateNewEntryRow. Each row's values follow the addField order: uid, phone, work
        // status.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData("cardentry");
        if (personlist.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
            // 用户列表为空不显示加班/请假按钮
            userOffAndOverTimeBtn(Boolean.FALSE);
            // 重置标记
            resetMarkType();
            WorkCalendarUtils.cleanEntryEntity(model);
            return;
        } else {
            model.beginInit();
            TableValueSetter vs1 = new TableValueSetter(new String[0]);
            vs1.addField("userfield", new Object[0]);
            vs1.addField("phone", new Object[0]);
            vs1.addField("workflag", new Object[0]);
            for (PersonInfo info : personlist) {
                vs1.addRow(new Object[]{info.getUid(), info.getPhone(), info.getWorkStatus()});
            }

            model.batchCreateNewEntryRow("cardentry", vs1);
            model.endInit();
            this.getView().updateView("cardentry");
            AbstractGrid cardentry = this.getControl("cardentry");
            // Selects the first row, which is the person setUserList cached when no user was
            // cached before.
            cardentry.selectRows(0);
        }
    }

    /**
     * 记录当前日历年份
     *
     * @param year 年份
     */
    void setCurrentYear(int year) {
        // 设置当前日历年份
        getModel().setValue("year", year);
        // The label shows the year as plain text; the model field is what getCurrentYear reads
        // back.
        Label label = getControl("yearshow");
        label.setText(year + "");
    }

    /**
     * 标记工作日历
     *
     * @param date 标记日期
     */
    void markWorkCalendar(String date) {
        // Shows one day on the panel. It caches the date, clears the ids of the previous day, and
        // loads the stored setting for the page's level. Afterwards it enables or disables editing
        // by comparing the date with today. The finally block clears the mark flag raised by the
        // resetMarkType calls inside.
        String orgId = getCurrentOrgId();
        // 若工作中心为空，则不显示日历面板
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_0", "ssc-task-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "workcalendpanel");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "workcalendpanel");
        }

        final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and reparsing the clock time drops the time of day, so dates compare by
            // day alone and a selected date equal to today counts as not past.
            Date today = SDF.parse(SDF.format(new Date()));
            Date selectDate = SDF.parse(date);
            IDataModel model = getModel();
            Map<String, String> params = new HashMap<>(16);
            params.put("ssc", orgId);
            params.put("date", date);
            // Ids from the previous day are dropped here, and the branches below cache new ones
            // only when they find a record; a missing id later makes the save insert instead of
            // update.
            putSelectDateCache(date);
            removeWorkCalendarId();
            removeWorkDateEntryId();
            // 显示标签日期
            Label label = getView().getControl("datelabel");
            label.setText(date);
            getModel().setValue("selecteddate", date);
            // Shown by default; failure branches below hide them again.
            getView().setVisible(Boolean.TRUE, "btn_save", "syncothergroup");
            // 获取工作时间列表
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_group":
                    // 获取用户组信息，若用户组为空，则不显示用户列表
                    String userGroup = getCurrentGroup();
                    if (StringUtils.isEmpty(userGroup)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u7528\u6237\u7ec4\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_1", "ssc-task-formplugin", new Object[0]));
                        resetMarkType();
                        this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                        return;
                    }
                    // The group page reads the setting records of the center for the date and
                    // prefers the group's own entry among them.
                    DynamicObjectCollection timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
                    if (timeDatas != null && timeDatas.size() > 0) {
                        // 当前组织的工作日历
                        this.setSingleDaySetOfGroup(timeDatas, userGroup);
                    } else {
                        // 没有保存工作日历之前不能编辑
                        resetMarkType();
                        // With no record at all, today or a later day is blocked until the center
                        // calendar exists; a past day keeps empty marks and falls through to the
                        // read-only handling below.
                        if (selectDate.getTime() >= today.getTime()) {
                            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u62e9\u7684\u65e5\u671f\u8bf7\u5148\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u5b8c\u6210\u5171\u4eab\u4e2d\u5fc3\u5de5\u4f5c\u65e5\u5386\u8bbe\u7f6e\u3002", "SscWorkCalendarBasePlugin_2", "ssc-task-formplugin", new Object[0]));
                            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                            return;
                        }
                    }
                    break;
                case "ssc_workcalendar_center":
                    // The center page accepts an empty result: marks are reset and no ids are
                    // cached, so a save creates a new header for that day.
                    timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
                    this.setSingleDaySetOfSSC(timeDatas);
                    break;
                case "ssc_workcalendar_employee":
                    // 切换日期清空用户列表
                    WorkCalendarUtils.cleanEntryEntity(model);
                    // 获取用户组信息，若用户组为空，则不显示用户列表
                    userGroup = getCurrentGroup();
                    if (StringUtils.isEmpty(userGroup)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u7528\u6237\u7ec4\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_1", "ssc-task-formplugin", new Object[0]));
                        resetMarkType();
                        this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                        userOffAndOverTimeBtn(Boolean.FALSE);
                        return;
                    }

                    params.put("usergroup", userGroup);

                    // The group must contain at least one user; otherwise save and leave or
                    // overtime buttons are hidden and marks reset.
                    List<Long> userIdList = SscWorkCalendarLoadService.getUserIdList(userGroup);
                    if (userIdList.size() <= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u7528\u6237\uff0c\u8bf7\u68c0\u67e5\u7528\u6237\u7ec4\u8bbe\u7f6e\u3002", "SscWorkCalendarBasePlugin_3", "ssc-task-formplugin", new Object[0]));
                        this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                        userOffAndOverTimeBtn(Boolean.FALSE);
                        resetMarkType();
                        return;
                    }
                    // Resolution order on the employee page: the group's setting for the day if
                    // one exists, else the center's; editing is blocked only when neither exists.
                    // The ids cached by the chosen branch are the ones saveWorkCalenderUser later
                    // requires.
                    DynamicObjectCollection groupCols = SscWorkCalendarApi.getData(orgId, userGroup, selectDate, null);
                    if (groupCols.size() <= 0) {
                        DynamicObjectCollection sscCols = SscWorkCalendarApi.getData(orgId, null, selectDate, null);
                        if (sscCols.size() <= 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u62e9\u7684\u65e5\u671f\u8bf7\u5148\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u5b8c\u6210\u5171\u4eab\u4e2d\u5fc3\u5de5\u4f5c\u65e5\u5386\u8bbe\u7f6e\u3002", "SscWorkCalendarBasePlugin_4", "ssc-task-formplugin", new Object[0]));
                            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                            userOffAndOverTimeBtn(Boolean.FALSE);
                            resetMarkType();
                            return;
                        }
                        setSingleDaySetOfSSC(sscCols);
                    } else {
                        // 当前组织的工作日历
                        this.setSingleDaySetOfGroup(groupCols, userGroup);
                    }

                    // The cached user's own entries for the day are layered over the group or
                    // center values through setSingleDaySetOfUser; without a cached uid only the
                    // group or center values are shown.
                    String uid = this.getUidFromCache();
                    if (StringUtils.isNotBlank(uid)) {
                        List<Long> list = new ArrayList<>(1);
                        list.add(Long.valueOf(uid));
                        DynamicObjectCollection userCols = SscWorkCalendarApi.getData(orgId, userGroup, selectDate, list);
                        if (userCols != null && userCols.size() > 0) {
                            WorkCalendarUtils.setSingleDaySetOfUser(userCols, date, userGroup, uid, model);
                        }
                    }

                    break;
                default:
                    break;
            }
            // 根据时间进行控制
            if (selectDate.getTime() < today.getTime()) {
                // 不允许修改、隐藏保存按钮
                this.getView().setVisible(Boolean.FALSE, "savepanel");
                // Past days hide the save panel and the leave and overtime buttons and disable
                // every mark editor; today and later days get them back.
                userOffAndOverTimeBtn(Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, "restdate", "holiday", "workdate", "halfworkdate", "am_time", "pm_time", "morning", "afternoon");
            } else {
                // 显示保存按钮
                this.getView().setVisible(Boolean.TRUE, "savepanel");
                userOffAndOverTimeBtn(Boolean.TRUE);
                this.getView().setEnable(Boolean.TRUE, "restdate", "holiday", "workdate", "halfworkdate", "am_time", "pm_time", "morning", "afternoon");
            }
        } catch (ParseException e) {
            // An unparsable date is only logged; the finally block still clears the mark flag so
            // later user edits are handled.
            log.info(e.getMessage());
        } finally {
            // 删除日期改变标记
            removeDateTypeChangeCache();
        }
    }

    /**
     * Among a day's records it prefers the one whose date entry has group 0, the center-level
     * entry; otherwise the first record is used. Both the header id and the entry id are cached so
     * a center save updates that entry. An empty or null collection only resets the marks.
     */
    void setSingleDaySetOfSSC(DynamicObjectCollection timeDatas) {
        if (timeDatas != null && timeDatas.size() > 0) {
            DynamicObject validData = timeDatas.get(0);
            for (DynamicObject timeData : timeDatas) {
                // For example, records with groups 12, 0 and 15 resolve to the second one; records
                // with groups 12 and 15 resolve to the first.
                if (timeData.getString("dateentry.usergroup").equals("0")) {
                    validData = timeData;
                    break;
                }
            }
            putWorkCalendarId(validData.getString("id"));
            putDateEntryId(validData.getString("dateentry.id"));

            this.markDataTime(validData);

        } else {
            resetMarkType();
        }
    }

    /**
     * 设置用户组单日工作日历信息
     *
     * @param timeDatas 带设置的日历集合
     * @param userGroup 用户组
     */
    void setSingleDaySetOfGroup(DynamicObjectCollection timeDatas, String userGroup) {
        // 默认取第一条，优先使用当前用户组的记录
        DynamicObject validData = timeDatas.get(0);
        // The entry id is cached only when the group's own entry is found. If only other levels
        // exist, the header id is still cached but the entry id stays cleared, so
        // saveWorkCalenderGroup adds a new entry for this group to that header instead of
        // overwriting another level's entry.
        for (DynamicObject timeData : timeDatas) {
            if (timeData.getString("dateentry.usergroup").equals(userGroup)) {
                validData = timeData;
                putDateEntryId(validData.getString("dateentry.id"));
                break;
            }
        }
        putWorkCalendarId(validData.getString("id"));

        this.markDataTime(validData);
    }

    /**
     * Turns the stored day type into panel state: resets everything, ticks one type flag, hides
     * the panels that type does not use and fills the times. On the employee page the flexible
     * leave settings are shown only for working and half working days.
     */
    private void markDataTime(DynamicObject validData) {
        // 重置标记
        resetMarkType();
        String dateType = validData.getString("dateentry.datetype");

        // 不同日期类型显示的内容
        switch (SscDateType.getSscDateType(dateType)) {
            case WORKDATE:
                getModel().setValue("workdate", true);
                this.getView().setVisible(Boolean.FALSE, "halfworkdaypanel");
                if ("ssc_workcalendar_employee".equals(getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.TRUE, "flexofftimeset");
                }
                // An empty time type makes markWorkTime fill both the morning and the afternoon
                // fields.
                markWorkTime(validData, "");
                break;
            case RESTDATE:
                getModel().setValue("restdate", true);
                this.getView().setVisible(Boolean.FALSE, "worktimepanel");
                if ("ssc_workcalendar_employee".equals(getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.FALSE, "flexofftimeset");
                }
                break;
            case HOLIDAY:
                getModel().setValue("holiday", true);
                this.getView().setVisible(Boolean.FALSE, "worktimepanel");
                if ("ssc_workcalendar_employee".equals(getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.FALSE, "flexofftimeset");
                }
                break;
            case HALFWORKDATEAM:
                getModel().setValue("halfworkdate", true);
                getModel().setValue("am_time", true);
                this.getView().setVisible(Boolean.FALSE, "afternoon");
                if ("ssc_workcalendar_employee".equals(getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.TRUE, "flexofftimeset");
                }
                markWorkTime(validData, "am");
                break;
            case HALFWORKDATEPM:
                getModel().setValue("halfworkdate", true);
                getModel().setValue("pm_time", true);
                this.getView().setVisible(Boolean.FALSE, "morning");
                if ("ssc_workcalendar_employee".equals(getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.TRUE, "flexofftimeset");
                }
                markWorkTime(validData, "pm");
                break;
            default:
                break;
        }
    }

    /**
     * Copies stored time text into the time fields through getTimeShow, half by half according to
     * the type; empty values are skipped, so that field keeps the null resetMarkType left in it.
     */
    private void markWorkTime(DynamicObject validData, String timeType) {
        if (validData == null) {
            return;
        }

        switch (timeType) {
            case "am":
                String begintimeam = validData.getString("dateentry.timeentry.begintimeam");
                String endtimeam = validData.getString("dateentry.timeentry.endtimeam");

                if (StringUtils.isNotEmpty(begintimeam)) {
                    getModel().setValue("morning_starttime", SscWorkCalendarUtil.getTimeShow(begintimeam));
                }

                if (StringUtils.isNotEmpty(endtimeam)) {
                    getModel().setValue("morning_endtime", SscWorkCalendarUtil.getTimeShow(endtimeam));
                }
                break;
            case "pm":
                String begintimepm = validData.getString("dateentry.timeentry.begintimepm");
                String endtimepm = validData.getString("dateentry.timeentry.endtimepm");

                if (StringUtils.isNotEmpty(begintimepm)) {
                    getModel().setValue("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(begintimepm));
                }

                if (StringUtils.isNotEmpty(endtimepm)) {
                    getModel().setValue("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(endtimepm));
                }
                break;
            default:
                begintimeam = validData.getString("dateentry.timeentry.begintimeam");
                endtimeam = validData.getString("dateentry.timeentry.endtimeam");

                if (StringUtils.isNotEmpty(begintimeam)) {
                    getModel().setValue("morning_starttime", SscWorkCalendarUtil.getTimeShow(begintimeam));
                }

                if (StringUtils.isNotEmpty(endtimeam)) {
                    getModel().setValue("morning_endtime", SscWorkCalendarUtil.getTimeShow(endtimeam));
                }

                begintimepm = validData.getString("dateentry.timeentry.begintimepm");
                endtimepm = validData.getString("dateentry.timeentry.endtimepm");


                if (StringUtils.isNotEmpty(begintimepm)) {
                    getModel().setValue("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(begintimepm));
                }

                if (StringUtils.isNotEmpty(endtimepm)) {
                    getModel().setValue("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(endtimepm));
                }
                break;
        }
    }


    /**
     * 重置所有日历标记、清空标记时间
     */
    void resetMarkType() {
        // Raises the mark flag but never clears it; the caller clears it (markWorkCalendar in its
        // finally block, propertyChanged right after dispatch). Until then user changes to the
        // type and half fields are ignored.
        putDateTypeChangeCache();
        // 重置标记
        IDataModel model = getModel();
        model.setValue("restdate", null);
        model.setValue("workdate", null);
        model.setValue("halfworkdate", null);
        model.setValue("holiday", null);
        model.setValue("am_time", null);
        model.setValue("pm_time", null);
        model.setValue("morning_starttime", null);
        model.setValue("morning_endtime", null);
        model.setValue("afternoon_starttime", null);
        model.setValue("afternoon_endtime", null);
        // Every time panel is shown again; the mark methods hide the ones their type does not use.
        this.getView().setVisible(Boolean.TRUE, "morning", "afternoon", "worktimepanel", "halfworkdaypanel");
    }

    /**
     * 获取当前用户id
     *
     * @return 用户id
     */
    String getCurrentUserId() {
        return RequestContext.get().getUserId();
    }

    /**
     * 保存个性化设置
     */
    void savePersonalizedData() {
        // A null panel means validation failed and a tip has already been shown, so nothing is
        // saved or published.
        Map<String, String> panelData = getPanelData();
        if (panelData == null) {
            return;
        }
        // The day to save is the one last cached by markWorkCalendar, not the calendar control's
        // current selection.
        panelData.put("date", getPageCache().get("selectDate"));
        Date date;
        try {
            date = DateUtil.parse(getPageCache().get("selectDate"), "yyyy-MM-dd");
        } catch (ParseException e) {
            log.info(e.getMessage());
            return;
        }
        // One publisher serves the whole save and is closed in finally whether saving succeeded,
        // returned false or threw; exceptions are logged and rethrown.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_center":
                    // A center save is announced once per group of the center, each message
                    // carrying that group's user ids and the saved day as both start and end.
                    if (saveWorkCalenderSsc(panelData)) {
                        List<String> groups = SscWorkCalendarLoadService.getGroup(getCurrentOrgId());
                        groups.forEach(group -> pub.publish(new WorkCalendarTaskMessage(getCurrentOrgId(), group, SscWorkCalendarLoadService.getUserIdList(group), date, date, "ssc")));
                    }
                    break;
                case "ssc_workcalendar_group":
                    if (saveWorkCalenderGroup(panelData)) {
                        pub.publish(new WorkCalendarTaskMessage(getCurrentOrgId(), getCurrentGroup(), SscWorkCalendarLoadService.getUserIdList(getCurrentGroup()), date, date, "usergroup"));
                    }
                    break;
                case "ssc_workcalendar_employee":
                    // The uid is read before saving because updateWorkCalendarUser rebuilds the
                    // user list, which resets the cached uid; the message must name the user whose
                    // entries were saved.
                    String uidStr = getUidFromCache();
                    if (saveWorkCalenderUser(panelData)) {
                        pub.publish(new WorkCalendarTaskMessage(getCurrentOrgId(), getCurrentGroup(), Collections.singletonList(Long.parseLong(uidStr)), date, date, "user"));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            throw e;
        } finally {
            pub.close();
        }
    }

    /**
     * 保存共享中心工作日历
     *
     * @param panelData 工作日历信息集合
     * @return true或false
     */
    boolean saveWorkCalenderSsc(Map<String, String> panelData) {
        // With a cached header the day is updated in place through the cached entry id; without
        // one a new header with one entry is created.
        String workCalendarId = getWorkCalendarId();
        if (StringUtils.isNotEmpty(workCalendarId)) {
            return updateWorkCalendar(workCalendarId, getDateEntryId(), panelData);
        } else {
            // 新增逻辑
            return newWorkCalendar(null, panelData);
        }
    }

    /**
     * 保存用户组工作日历
     *
     * @param panelData 工作日历信息集合
     * @return true或false
     */
    boolean saveWorkCalenderGroup(Map<String, String> panelData) {
        // Requires a header for the day, cached from the data markWorkCalendar found. An entry id
        // means the group already has its own entry to update; no entry id means a group entry is
        // added to that header. No header at all is refused with a localized message.
        String workCalendarId = getWorkCalendarId();
        String dateEntryId = getDateEntryId();
        if (StringUtils.isNotEmpty(workCalendarId)) {
            if (StringUtils.isNotEmpty(dateEntryId)) {
                return updateWorkCalendar(workCalendarId, dateEntryId, panelData);
            } else {
                return newWorkCalendar(workCalendarId, panelData);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u6743\u9650\u4e0d\u8db3\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u6dfb\u52a0\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_5", "ssc-task-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * 保存用户工作日历
     *
     * @param panelData 工作日历信息集合
     * @return true或false
     */
    boolean saveWorkCalenderUser(Map<String, String> panelData) {
        // 未在页面选择用户
        if (getUidFromCache() == null) {
            // Without a selected user nothing is saved and no message is published.
            return false;
        }
        String workCalendarId = getWorkCalendarId();
        String dateEntryId = getDateEntryId();
        // Both ids exist only when markWorkCalendar found a group or center setting for the day.
        // Leave rows are checked before overtime rows, and a failure in either stops the save
        // after that check's tip.
        if (StringUtils.isNotEmpty(workCalendarId) && StringUtils.isNotEmpty(dateEntryId)) {
            boolean off = isvalidOffTime();
            boolean over = isvalidOverTime();
            if (off && over) {
                return updateWorkCalendarUser(workCalendarId, dateEntryId, panelData);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断请假时间是否有效
     */
    boolean isvalidOffTime() {
        // Every leave row must lie entirely inside one working half: on a full working day either
        // the morning or the afternoon, on a half day the half that is ticked. With 9:00 to 12:00
        // and 13:00 to 18:00, a 10:00 to 11:00 row passes and 11:00 to 14:00, which spans the
        // break, fails. Rest days and holidays skip the check.
        IDataModel model = getModel();
        boolean flag = true;
        boolean workdate = (boolean) model.getValue("workdate");
        boolean halfworkdate = (boolean) model.getValue("halfworkdate");
        String amStart = null;
        String amEnd = null;
        String pmStart = null;
        String pmEnd = null;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("offtimeentryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                int currentOffBeginTime = (int) model.getValue("offtimestart", rowIndex);
                int currentOffEndTime = (int) model.getValue("offtimeend", rowIndex);
                if (workdate) {
                    // Panel times are turned into text by getTimeShow and back by its other
                    // overload before being compared with the row's numeric start and end.
                    amStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_starttime"));
                    amEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_endtime"));
                    pmStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_starttime"));
                    pmEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_endtime"));
                    if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amEnd)) {
                        flag = true;
                    } else if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                        flag = true;
                    } else {
                        flag = false;
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5047\u65f6\u95f4\u5fc5\u987b\u5728\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_6", "ssc-task-formplugin", new Object[0]));
                        // The loop stops at the first row that fails, after one tip.
                        return flag;
                    }
                } else if (halfworkdate) {
                    boolean am = (boolean) model.getValue("am_time");
                    boolean pm = (boolean) model.getValue("pm_time");
                    if (am) {
                        amStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_starttime"));
                        amEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_endtime"));
                        if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5047\u65f6\u95f4\u5fc5\u987b\u5728\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_6", "ssc-task-formplugin", new Object[0]));
                            return flag;
                        }
                    } else if (pm) {
                        pmStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_starttime"));
                        pmEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_endtime"));
                        if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5047\u65f6\u95f4\u5fc5\u987b\u5728\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_6", "ssc-task-formplugin", new Object[0]));
                            return flag;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * 判断加班时间是否有效
     */
    boolean isvalidOverTime() {
        // Overtime rows must avoid working time. On a full day a row must end by the morning
        // start, start at or after the afternoon end, or fit inside the break between the halves;
        // on a half day it must lie before or after the ticked half. With 9:00 to 12:00 and 13:00
        // to 18:00, 12:00 to 13:00 and 18:00 to 20:00 pass, while 17:00 to 19:00 fails.
        IDataModel model = getModel();
        boolean flag = true;
        boolean workdate = (boolean) model.getValue("workdate");
        boolean halfworkdate = (boolean) model.getValue("halfworkdate");
        String amStart = null;
        String amEnd = null;
        String pmStart = null;
        String pmEnd = null;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("overtimeentryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                int currentOffBeginTime = (int) model.getValue("overtimestart", rowIndex);
                int currentOffEndTime = (int) model.getValue("overtimeend", rowIndex);
                if (workdate) {
                    amStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_starttime"));
                    amEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_endtime"));
                    pmStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_starttime"));
                    pmEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_endtime"));
                    // The first test accepts rows entirely before or after the working day, the
                    // second rows within the break; touching a boundary exactly still passes.
                    if (currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                        flag = true;
                    } else if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amEnd) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmStart)) {
                        flag = true;
                    } else {
                        flag = false;
                        this.getView().showTipNotification(ResManager.loadKDString("\u52a0\u73ed\u65f6\u95f4\u5fc5\u987b\u5728\u975e\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185", "SscWorkCalendarUserEditPlugin_8", "ssc-task-formplugin", new Object[0]));
                        return flag;
                    }
                } else if (halfworkdate) {
                    boolean am = (boolean) model.getValue("am_time");
                    boolean pm = (boolean) model.getValue("pm_time");
                    if (am) {
                        amStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_starttime"));
                        amEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_endtime"));
                        if (currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u52a0\u73ed\u65f6\u95f4\u5fc5\u987b\u5728\u975e\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185", "SscWorkCalendarUserEditPlugin_8", "ssc-task-formplugin", new Object[0]));
                            return flag;
                        }
                    } else if (pm) {
                        pmStart = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_starttime"));
                        pmEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("afternoon_endtime"));
                        if (currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u52a0\u73ed\u65f6\u95f4\u5fc5\u987b\u5728\u975e\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185", "SscWorkCalendarUserEditPlugin_8", "ssc-task-formplugin", new Object[0]));
                            return flag;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * 新增工作日历
     *
     * @param panelData 面板信息集合
     */
    boolean newWorkCalendar(String workCalendarId, Map<String, String> panelData) {
        // Adds one date entry holding one work-time entry, either to a brand new header when no id
        // is given or to the stored header with that id, and saves the whole header.
        final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // 日期
            Date date = SDF.parse(panelData.get("date"));
            DynamicObject workCalendar;
            // 判断是否要新增工作日历主记录
            if (StringUtils.isEmpty(workCalendarId)) {
                workCalendar = newWorkCalendar(panelData, date);
            } else {
                // A header id that no longer loads ends the save with false and no tip.
                workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId, "ssc_workcalendarsetting");
                if (workCalendar == null) {
                    return false;
                }
            }

            // 设置分录
            DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
            DynamicObject dateEntry = setDateEntry(panelData, date, new DynamicObject(dateEntrys.getDynamicObjectType()));
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
            DynamicObject timeEntry = setTimeEntry(panelData, new DynamicObject(timeEntrys.getDynamicObjectType()));
            timeEntrys.add(timeEntry);

            dateEntrys.add(dateEntry);

            // After saving, the returned header's id is cached, and its entries are scanned for
            // the one of this date and level so that id is cached too; a second save on the same
            // day then updates instead of adding again.
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{workCalendar});
            if (result != null && result.length > 0) {
                DynamicObject dyn = (DynamicObject) result[0];
                // 记录ID
                putWorkCalendarId(dyn.getString("id"));
                // Matching compares the entry's stored group or center as text with the current
                // selection; the employee page caches no entry id here.
                for (DynamicObject entry : (DynamicObjectCollection) dyn.get("dateentry")) {
                    switch (getCurrentEntityName()) {
                        case "ssc_workcalendar_group":
                            if (date.equals(entry.getDate("date")) && getCurrentGroup().equals(entry.getString("usergroup"))) {
                                putDateEntryId(entry.getString("id"));
                            }
                            break;
                        case "ssc_workcalendar_center":
                            if (date.equals(entry.getDate("date")) && getCurrentOrgId().equals(entry.getString("ssc"))) {
                                putDateEntryId(entry.getString("id"));
                            }
                            break;
                        default:
                            break;
                    }

                }

                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin", new Object[0]));
                return true;
            }
        } catch (ParseException e) {
            log.info(e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * 修改工作日历
     *
     * @param panelData 面板信息
     */
    boolean updateWorkCalendar(String workCalendarId, String dateEntryId, Map<String, String> panelData) {
        // Loads the header to confirm it exists and to obtain the entry type, then loads the date
        // entry by its own id, rewrites its date, type and times, and saves only that entry.
        final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = SDF.parse(panelData.get("date"));

            DynamicObject workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId, "ssc_workcalendarsetting");
            if (workCalendar == null) {
                return false;
            }
            DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");

            DynamicObject dateEntry = BusinessDataServiceHelper.loadSingle(dateEntryId, dateEntrys.getDynamicObjectType());
            if (dateEntry == null) {
                return false;
            }
            setDateEntry(panelData, date, dateEntry);
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
            DynamicObject timeEntry;
            // An entry without time rows gets one; otherwise the first time row is overwritten, so
            // this path maintains a single work-time row.
            if (timeEntrys.size() == 0) {
                timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                timeEntrys.add(timeEntry);
            } else {
                timeEntry = timeEntrys.get(0);
            }
            setTimeEntry(panelData, timeEntry);

            Object[] result = SaveServiceHelper.save(dateEntrys.getDynamicObjectType(), new DynamicObject[]{dateEntry});

            if (result != null && result.length > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin", new Object[0]));
                return true;
            }
        } catch (ParseException e) {
            log.info(e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Rewrites the user's day from scratch: a fresh date entry gets one OFFTIME row per leave row
     * and one OVERTIME row per overtime row. A start or end of -1 aborts with a tip before
     * anything is deleted, so the stored day stays intact.
     */
    boolean updateWorkCalendarUser(String workCalendarId, String dateEntryId, Map<String, String> panelData) {
        final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = SDF.parse(panelData.get("date"));

            DynamicObject workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId, "ssc_workcalendarsetting");
            if (workCalendar == null) {
                return false;
            }
            DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
            // 每次保存都重新设置日历
            DynamicObject dateEntry = new DynamicObject(dateEntrys.getDynamicObjectType());
            setDateEntry(panelData, date, dateEntry);
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
            DynamicObject timeEntry;

            DynamicObjectCollection offtiemSetCols = this.getModel().getEntryEntity("offtimeentryentity");
            if (offtiemSetCols != null && offtiemSetCols.size() > 0) {
                for (DynamicObject obj : offtiemSetCols) {
                    timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                    int offStart = obj.getInt("offtimestart");
                    int offEnd = obj.getInt("offtimeend");
                    // -1 in either field marks a time that was not picked.
                    if (offStart != -1 && offEnd != -1) {
                        setTimeEntry(SscWorkCalendarUtil.getTimeShow((int) obj.get("offtimestart")), SscWorkCalendarUtil.getTimeShow((int) obj.get("offtimeend")), timeEntry, SscTimeType.OFFTIME.getValue());
                        timeEntrys.add(timeEntry);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8bf7\u5047\u5f00\u59cb\u65f6\u95f4\u8ddf\u8bf7\u5047\u7ed3\u675f\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_16", "ssc-task-formplugin", new Object[0]));
                        return false;
                    }

                }
            }

            DynamicObjectCollection overtimeSetCols = this.getModel().getEntryEntity("overtimeentryentity");
            if (overtimeSetCols != null && overtimeSetCols.size() > 0) {
                for (DynamicObject obj : overtimeSetCols) {
                    timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                    int overStart = obj.getInt("overtimestart");
                    int overEnd = obj.getInt("overtimeend");
                    if (overStart != -1 && overEnd != -1) {
                        setTimeEntry(SscWorkCalendarUtil.getTimeShow((int) obj.get("overtimestart")), SscWorkCalendarUtil.getTimeShow((int) obj.get("overtimeend")), timeEntry, SscTimeType.OVERTIME.getValue());
                        timeEntrys.add(timeEntry);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u52a0\u73ed\u5f00\u59cb\u65f6\u95f4\u8ddf\u52a0\u73ed\u7ed3\u675f\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_17", "ssc-task-formplugin", new Object[0]));
                        return false;
                    }

                }
            }
            // 将当前时间删除在加入
            Map<String, Object> dynamicObjectTypes = SscWorkCalendarLoadService.getDynamicObjectType(date, date, getCurrentOrgId());
            // The deletion happens only after every row has passed, so an incomplete row keeps the
            // user's earlier entry for the day.
            deleteEmpOffOrOverWorkData(date, date, (DynamicObjectType) dynamicObjectTypes.get("dateEntryType"));
            // The new entry is attached only when it has rows, so saving with both grids empty
            // removes the user's earlier leave and overtime for the day.
            if ((offtiemSetCols != null && offtiemSetCols.size() > 0) || (overtimeSetCols != null && overtimeSetCols.size() > 0)) {
                dateEntrys.add(dateEntry);
            }

            // Saving the whole header persists the attached entry.
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{workCalendar});
            if (result == null) {
                return false;
            }
            // Rebuilding the user list refreshes the grid and caches the first listed user as the
            // selected one.
            setUserList();
            this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin", new Object[0]));
            return true;
        } catch (ParseException e) {
            log.info(e.getMessage());
            return false;
        }
    }

    /**
     * 删除当前时间点的请假加班信息
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     */
    private void deleteEmpOffOrOverWorkData(Object startDate, Object endDate, DynamicObjectType dynamicObjectType) {
        // Selects employee-level date entries of the current center, group and cached user within
        // the inclusive date range, then deletes them by id through the entry type. Center, group
        // and uid must be numeric text for Long.parseLong.
        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(getCurrentOrgId()));
        filters.and(new QFilter("dateentry.usergroup", "=", Long.parseLong(getCurrentGroup())));
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        filters.and(new QFilter("dateentry.date", ">=", startDate));
        filters.and(new QFilter("dateentry.date", "<=", endDate));
        filters.and(new QFilter("dateentry.user", "=", Long.parseLong(getUidFromCache())));
        List<Object> dateentryids = QueryServiceHelper.query("ssc_workcalendarsetting",
                "dateentry.id", new QFilter[]{filters}).stream().map(id -> id.get("dateentry.id")).collect(Collectors.toList());
        // When no entry matches, nothing is deleted.
        if (dateentryids.size() > 0) {
            DeleteServiceHelper.delete(dynamicObjectType, dateentryids.toArray());
        }
    }

    /**
     * 设置工作日历主参数
     *
     * @param panelData 面板信息集合
     * @return 带设置的工作日历
     */
    private DynamicObject newWorkCalendar(Map<String, String> panelData, Date selectDate) {
        // Builds an unsaved setting header valid for exactly the selected day, with status A,
        // enabled, and the current user as creator and modifier.
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(selectDate);

        DynamicObject workCalendar = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting");
        workCalendar.set("status", "A");
        workCalendar.set("modifier", getCurrentUserId());
        workCalendar.set("createtime", new Date());
        workCalendar.set("modifytime", new Date());
        workCalendar.set("creator", getCurrentUserId());
        workCalendar.set("enable", "1");
        workCalendar.set("ssccenter", getCurrentOrgId());
        // 设置有效期
        workCalendar.set("expiringyearfrom", calendarDate.get(Calendar.YEAR));
        workCalendar.set("expiringyearto", calendarDate.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the plus one: a date in March yields 2 and is stored
        // as 3.
        workCalendar.set("expiringmonthfrom", calendarDate.get(Calendar.MONTH) + 1);
        workCalendar.set("expiringmonthto", calendarDate.get(Calendar.MONTH) + 1);
        workCalendar.set("expiringdayfrom", calendarDate.get(Calendar.DAY_OF_MONTH));
        workCalendar.set("expiringdayto", calendarDate.get(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK runs from SUNDAY as 1 to SATURDAY as 7 and selects which weekday flag the
        // rest and half-day types set.
        int weekday = calendarDate.get(Calendar.DAY_OF_WEEK);

        // Work and half days split each time text on the colon into hour and minute parts, so
        // 08:30 gives hour 08 and minute 30. A holiday sets no weekday flag or time fields on the
        // header.
        switch (SscDateType.getSscDateType(panelData.get("datetype"))) {
            case WORKDATE:
                // 工作日
                String[] morningstarttime = panelData.get("morning_starttime").split(":");
                String[] morningendtime = panelData.get("morning_endtime").split(":");
                String[] afternoonstarttime = panelData.get("afternoon_starttime").split(":");
                String[] afternoonendtime = panelData.get("afternoon_endtime").split(":");
                // 设置上午上班时间
                workCalendar.set("hourofbegintimeam", morningstarttime[0]);
                workCalendar.set("minofbegintimeam", morningstarttime[1]);
                // 设置上午下班时间
                workCalendar.set("hourofendtimeam", morningendtime[0]);
                workCalendar.set("minofendtimeam", morningendtime[1]);
                // 设置下午上班时间
                workCalendar.set("hourofbegintimepm", afternoonstarttime[0]);
                workCalendar.set("minofbegintimepm", afternoonstarttime[1]);
                // 设置下午下班时间
                workCalendar.set("hourofendtimepm", afternoonendtime[0]);
                workCalendar.set("minofendtimepm", afternoonendtime[1]);
                break;
            case RESTDATE:
                // 休息日
                generalRestDate(weekday, workCalendar);
                break;
            case HALFWORKDATEAM:
                // 半工作日上午
                String[] morningstarttime1 = panelData.get("morning_starttime").split(":");
                String[] morningendtim1 = panelData.get("morning_endtime").split(":");
                // 设置上午上班时间
                workCalendar.set("hourofbegintimeam", morningstarttime1[0]);
                workCalendar.set("minofbegintimeam", morningstarttime1[1]);
                // 设置上午下班时间
                workCalendar.set("hourofendtimeam", morningendtim1[0]);
                workCalendar.set("minofendtimeam", morningendtim1[1]);
                // 设置周休息
                generalHalfWorkDate(weekday, workCalendar, "am");
                break;
            case HALFWORKDATEPM:
                // 半工作日下午
                String[] afternoonstarttime1 = panelData.get("afternoon_starttime").split(":");
                String[] afternoonendtime1 = panelData.get("afternoon_endtime").split(":");
                // 设置下午上班时间
                workCalendar.set("hourofbegintimepm", afternoonstarttime1[0]);
                workCalendar.set("minofbegintimepm", afternoonstarttime1[1]);
                // 设置下午下班时间
                workCalendar.set("hourofendtimepm", afternoonendtime1[0]);
                workCalendar.set("minofendtimepm", afternoonendtime1[1]);
                // 设置周休息
                generalHalfWorkDate(weekday, workCalendar, "pm");
                break;
            default:
                break;
        }
        return workCalendar;
    }

    /**
     * 设置明细参数
     *
     * @param panelData 面板信息
     * @return 带设置的工作日历
     */
    protected DynamicObject setDateEntry(Map<String, String> panelData, Date date, DynamicObject dateEntry) {
        // 设置明细参数
        // 明细共享中心
        dateEntry.set("ssc", getCurrentOrgId());
        // 用户组或用户当前记录，共享中心当前记录不赋值
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_group":
                dateEntry.set("usergroup", getCurrentGroup());
                dateEntry.set("level", SscLevelType.GROUP.getValue());
                break;
            case "ssc_workcalendar_center":
                dateEntry.set("level", SscLevelType.SSCCENTER.getValue());
                break;
            // Employee entries carry user, group and level, the fields deleteEmpOffOrOverWorkData
            // filters on.
            case "ssc_workcalendar_employee":
                dateEntry.set("user", getUidFromCache());
                dateEntry.set("usergroup", getCurrentGroup());
                dateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
                break;
            default:
                break;
        }
        // 明细日期
        dateEntry.set("date", date);
        // 明细日历类型
        dateEntry.set("datetype", panelData.get("datetype"));
        // Date and type are written on every page; the type is whatever getPanelData produced,
        // which may be empty on the employee page.
        return dateEntry;
    }

    /**
     * 设置明细信息
     *
     * @param panelData 面板数据
     * @param timeEntry 带设置的明细信息
     * @return 设置好的明细内容
     */
    private DynamicObject setTimeEntry(Map<String, String> panelData, DynamicObject timeEntry) {
        // Stores a full day's work times on one WORKTIME row; keys absent from panelData, such as
        // the afternoon of a morning half day, are passed as null.
        timeEntry.set("timeType", SscTimeType.WORKTIME.getValue());
        timeEntry.set("begintimeam", panelData.get("morning_starttime"));
        timeEntry.set("begintimepm", panelData.get("afternoon_starttime"));
        timeEntry.set("endtimeam", panelData.get("morning_endtime"));
        timeEntry.set("endtimepm", panelData.get("afternoon_endtime"));
        return timeEntry;
    }

    /**
     * 设置明细信息
     *
     * @param beginTime 开始时间
     * @param endTime   结束时间
     * @param timeEntry 带设置的明细信息
     * @return 设置好的明细内容
     */
    protected DynamicObject setTimeEntry(String beginTime, String endTime, DynamicObject timeEntry, String timeType) {
        // A leave or overtime range reuses the morning begin and end fields, and the row type
        // tells the two apart.
        timeEntry.set("timetype", timeType);
        timeEntry.set("begintimeam", beginTime);
        timeEntry.set("endtimeam", endTime);
        return timeEntry;
    }

    /**
     * 获取工作日历面板信息
     *
     * @return 面板信息集合
     */
    Map<String, String> getPanelData() {
        // Converts the panel into save data or returns null after a tip. The first ticked flag in
        // the order rest, holiday, half day, working day decides the type, and only working and
        // half working days carry times. On the employee page a panel with nothing ticked passes
        // with an empty type; elsewhere it is refused.
        IDataModel model = getModel();
        Map<String, String> panelData = new HashMap<>(16);
        // 判断是标记日期类型
        boolean restdate = (boolean) model.getValue("restdate");
        boolean holiday = (boolean) model.getValue("holiday");
        boolean halfworkdate = (boolean) model.getValue("halfworkdate");
        boolean workdate = (boolean) model.getValue("workdate");
        boolean timepm = (boolean) model.getValue("pm_time");
        boolean timeam = (boolean) model.getValue("am_time");

        // 用户点击复选框后按业务要求根据工作日类型标记
        String dateType = "";
        if (restdate) {
            dateType = SscDateType.RESTDATE.getValue();
        } else if (holiday) {
            dateType = SscDateType.HOLIDAY.getValue();
        } else if (halfworkdate) {
            // A half day with neither half ticked sets no times and leaves the type empty.
            if (timeam) {
                dateType = SscDateType.HALFWORKDATEAM.getValue();
                Object morningStartTime = model.getValue("morning_starttime");
                Object morningEndTime = model.getValue("morning_endtime");

                if (morningStartTime == null || morningEndTime == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_7", "ssc-task-formplugin", new Object[0]));
                    return null;
                } else if (morningStartTime.equals(morningEndTime)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0a\u5348\u5de5\u4f5c\u5f00\u59cb\u65f6\u95f4\u4e0e\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u76f8\u540c\u6216\u4e0d\u80fd\u4e3a\u7a7a\u3002", "SscWorkCalendarBasePlugin_8", "ssc-task-formplugin", new Object[0]));
                    return null;
                } else {
                    panelData.put("morning_starttime", SscWorkCalendarUtil.getTimeShow((int) morningStartTime));
                    panelData.put("morning_endtime", SscWorkCalendarUtil.getTimeShow((int) morningEndTime));
                }
            } else if (timepm) {
                dateType = SscDateType.HALFWORKDATEPM.getValue();
                Object afternoonStartTime = model.getValue("afternoon_starttime");
                Object afternoonEndTime = model.getValue("afternoon_endtime");

                if (afternoonStartTime == null || afternoonEndTime == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_7", "ssc-task-formplugin", new Object[0]));
                    return null;
                } else if (afternoonStartTime.equals(afternoonEndTime)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0b\u5348\u5de5\u4f5c\u5f00\u59cb\u65f6\u95f4\u4e0e\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u76f8\u540c\u6216\u4e0d\u80fd\u4e3a\u7a7a\u3002", "SscWorkCalendarBasePlugin_9", "ssc-task-formplugin", new Object[0]));
                    return null;
                } else {
                    panelData.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow((int) afternoonStartTime));
                    panelData.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow((int) afternoonEndTime));
                }
            }
        } else if (workdate) {
            dateType = SscDateType.WORKDATE.getValue();
            // 获取上下午工作时间值
            Object morningStartTime = model.getValue("morning_starttime");
            Object morningEndTime = model.getValue("morning_endtime");
            Object afternoonStartTime = model.getValue("afternoon_starttime");
            Object afternoonEndTime = model.getValue("afternoon_endtime");

            if (morningStartTime == null || morningEndTime == null || afternoonStartTime == null || afternoonEndTime == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_7", "ssc-task-formplugin", new Object[0]));
                return null;
            }

            // Equal start and end in either half is refused first; then a morning that ends after
            // the afternoon starts is refused, while ending exactly when the afternoon starts is
            // allowed.
            if (morningStartTime.equals(morningEndTime) || afternoonStartTime.equals(afternoonEndTime)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5de5\u4f5c\u5f00\u59cb\u65f6\u95f4\u4e0e\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u76f8\u540c\u6216\u4e0d\u80fd\u4e3a\u7a7a\u3002", "SscWorkCalendarBasePlugin_11", "ssc-task-formplugin", new Object[0]));
                return null;
            } else if ((int) morningEndTime > (int) afternoonStartTime) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4e0b\u5348\u5de5\u4f5c\u65f6\u95f4\u8981\u8bbe\u7f6e\u5728\u4e0a\u5348\u5de5\u4f5c\u65f6\u95f4\u4e4b\u540e\u3002", "SscWorkCalendarBasePlugin_12", "ssc-task-formplugin", new Object[0]));
                return null;
            } else {
                panelData.put("morning_starttime", SscWorkCalendarUtil.getTimeShow((int) morningStartTime));
                panelData.put("morning_endtime", SscWorkCalendarUtil.getTimeShow((int) morningEndTime));
                panelData.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow((int) afternoonStartTime));
                panelData.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow((int) afternoonEndTime));
            }
        } else if (!getCurrentEntityName().equals("ssc_workcalendar_employee")) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u65e5\u671f\u7c7b\u578b\u3002", "SscWorkCalendarBasePlugin_10", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        panelData.put("datetype", dateType);
        return panelData;
    }

    /**
     * 添加休息日标记
     */
    void toRestDate() {
        // 重置标记
        resetMarkType();

        // 添加选项
        getModel().setValue("restdate", true);
        // A rest day needs no times, so the work time panel is hidden.
        this.getView().setVisible(Boolean.FALSE, "worktimepanel");
    }

    /**
     * 添加节假日标记
     */
    void toHoliday() {
        // 重置标记
        resetMarkType();
        getModel().setValue("holiday", true);
        this.getView().setVisible(Boolean.FALSE, "worktimepanel");
    }

    /**
     * 添加上班日标记
     */
    void toWorkDate() {
        // 重置标记
        resetMarkType();
        getModel().setValue("workdate", true);
        this.getView().setVisible(Boolean.FALSE, "halfworkdaypanel");
    }

    /**
     * 添加半天工作日标记
     */
    void toHalfWorkDate() {
        // 重置标记
        resetMarkType();

        // 添加选项
        getModel().setValue("halfworkdate", true);
        // A new half day defaults to the morning: afternoon inputs are hidden, am is ticked and pm
        // cleared.
        this.getView().setVisible(Boolean.FALSE, "afternoon");
        getModel().setValue("am_time", true);
        getModel().setValue("pm_time", false);
    }

    /**
     * 获取选择的共享中心
     *
     * @return 共享中心的orgId
     */
    String getCurrentOrgId() {
        // Concatenating with an empty string yields the combo value as text; callers use it as the
        // center id and parse it as a long.
        return getModel().getValue("ssccenter") + "";
    }

    /**
     * 获取当前年份
     *
     * @return 当前年份
     */
    int getCurrentYear() {
        // The year is parsed from its text form; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getModel().getValue("year") + "");
    }

    /**
     * 获取当前用户组id
     *
     * @return 当前用户组id
     */
    String getCurrentGroup() {
        return getModel().getValue("usergroup") + "";
    }

    /**
     * 获取页面entity信息
     *
     * @return entityName
     */
    String getCurrentEntityName() {
        // The bound entity's name selects the page variant that every switch in this class tests.
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * 记录日期类型改变
     */
    void putDateTypeChangeCache() {
        // Raised by resetMarkType and the change handlers, and removed by
        // removeDateTypeChangeCache.
        getPageCache().put("dateTypeChange", "1");
    }

    /**
     * 记录当前选择日期
     */
    void putSelectDateCache(String date) {
        getPageCache().put("selectDate", date);
    }

    /**
     * 重置用户信息
     */
    void resetUser() {
        // Only the employee page has a user grid to rebuild.
        if ("ssc_workcalendar_employee".equals(getCurrentEntityName())) {
            setUserList();
        }
    }

    /**
     * 记录用户id
     *
     * @param uid 用户id
     */
    void putUidToCache(Long uid) {
        // The id is kept as text; saving and deleting parse it back with Long.parseLong.
        getPageCache().put("uid", String.valueOf(uid));
    }

    /**
     * 获取用户id
     *
     * @return 用户id
     */
    String getUidFromCache() {
        return getPageCache().get("uid");
    }

    /*
    处理工作日历id工具方法
     */
    void putWorkCalendarId(String workCalendarId) {
        // The header and entry ids cached here decide whether a save updates or inserts;
        // markWorkCalendar clears both for each newly selected day.
        getPageCache().put("workCalendarId", workCalendarId);
    }

    void putDateEntryId(String dateEntryId) {
        getPageCache().put("dateEntryId", dateEntryId);
    }

    String getWorkCalendarId() {
        return getPageCache().get("workCalendarId");
    }

    String getDateEntryId() {
        return getPageCache().get("dateEntryId");
    }

    /**
     * 移除标记日期改变缓存
     */
    void removeDateTypeChangeCache() {
        getPageCache().remove("dateTypeChange");
    }

    /**
     * 移除工作日历id
     */
    void removeWorkCalendarId() {
        getPageCache().remove("workCalendarId");
    }

    /**
     * 移除工作日历分录id
     */
    void removeWorkDateEntryId() {
        getPageCache().remove("dateEntryId");
    }


    /**
     * 休息日
     *
     * @param weekday 周
     * @param workCalendar 工作日历
     */
    void generalRestDate(int weekday, DynamicObject workCalendar) {
        // Marks the date's weekday as a rest day on the header; for example, a Saturday sets
        // issatrest. Any other value sets nothing.
        switch (weekday) {
            case Calendar.SUNDAY:
                workCalendar.set("issunrest", true);
                break;
            case Calendar.MONDAY:
                workCalendar.set("ismonrest", true);
                break;
            case Calendar.TUESDAY:
                workCalendar.set("istuerest", true);
                break;
            case Calendar.WEDNESDAY:
                workCalendar.set("iswedrest", true);
                break;
            case Calendar.THURSDAY:
                workCalendar.set("isthurest", true);
                break;
            case Calendar.FRIDAY:
                workCalendar.set("isfrirest", true);
                break;
            case Calendar.SATURDAY:
                workCalendar.set("issatrest", true);
                break;
            default:
                break;
        }
    }

    /**
     * 半天休息/上班日
     *
     * @param weekday 周
     * @param workCalendar 工作日历
     * @param type am/pm
     */
    void generalHalfWorkDate(int weekday, DynamicObject workCalendar, String type) {
        // The flag name is built from the weekday and the half, so a Wednesday with type pm sets
        // ishalfwedrestpm.
        switch (weekday) {
            case Calendar.SUNDAY:
                workCalendar.set("ishalfsunrest" + type, true);
                break;
            case Calendar.MONDAY:
                workCalendar.set("ishalfmonrest" + type, true);
                break;
            case Calendar.TUESDAY:
                workCalendar.set("ishalftuerest" + type, true);
                break;
            case Calendar.WEDNESDAY:
                workCalendar.set("ishalfwedrest" + type, true);
                break;
            case Calendar.THURSDAY:
                workCalendar.set("ishalfthurest" + type, true);
                break;
            case Calendar.FRIDAY:
                workCalendar.set("ishalffrirest" + type, true);
                break;
            case Calendar.SATURDAY:
                workCalendar.set("ishalfsatrest" + type, true);
                break;
            default:
                break;
        }
    }

    private void userOffAndOverTimeBtn(Boolean show) {
        // The add and delete buttons of the leave and overtime grids are always shown or hidden
        // together.
        this.getView().setVisible(show, "offtime_add", "offtime_del", "overtime_add", "overtime_del");
    }

    private boolean enableUserGroup(String userGroup) {
        // Re-enables the buttons first so a disabled state from an earlier group is undone, then
        // disables them again only if the group record exists and is disabled. An empty or unknown
        // group returns true.
        this.getView().setEnable(Boolean.TRUE, "btn_save", "bar_batchset", "syncothergroup");
        if (StringUtils.isNotEmpty(userGroup)) {
            DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "id,enable", new QFilter[]{new QFilter("id", "=", Long.parseLong(userGroup))});
            if (group != null && !group.getBoolean("enable")) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u7ec4\u5df2\u88ab\u7981\u7528\uff0c\u4e0d\u5141\u8bb8\u7f16\u8f91\u5de5\u4f5c\u65e5\u5386\u3002", "SscWorkCalendarBasePlugin_19", "ssc-task-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_save", "bar_batchset", "syncothergroup");
                return false;
            }
        }

        return true;
    }
}
