/*
 * Edits a shared-service center's work calendar. It prefills the form from the center's newest
 * saved setting, or from today's date if there is none, and fills the year, day, hour and minute
 * drop-downs. On save it turns the weekly rest and half-day pattern into one date row per day of
 * the validity period. The form's custom parameters supply the center id and an init flag, and the
 * page cache keys init and initSave carry the first-initialization state from opening, through the
 * confirm dialog, to the save. A save runs validate; an init form then asks for confirmation and
 * re-invokes save on a Yes result, otherwise generateDate replaces the center's stored day rows in
 * the period before the platform saves. After the save, synchroData publishes one queue message
 * per calendar year and group, and an init save also stores a snapshot record of the entity.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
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
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * @ClassName: SscWorkCalendarEntityPlugin
 * @Description: 共享中心工作日历插件
 **/
public class SscWorkCalendarEntityPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SscWorkCalendarEntityPlugin.class);
    /**
     * Positions of the start and end Calendar in the two-element array built by getFromAndToDate;
     * generateDate and getEachYear read that array through these indexes.
     */
    private int fromDateIndex = 0;
    private int toDateIndex = 1;

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{"btnsave"});

        // Only the year lists are built here, because they depend on the current year and the init
        // parameter rather than on stored data; day, hour and minute lists are built in
        // afterCreateNewData.
        this.initProperty();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both custom parameters are required: a missing init value fails when unboxed to boolean,
        // and a missing ssccenterid becomes the text null, which Long.parseLong rejects below.
        Object ssccenterid = this.getParamFrom().get("ssccenterid");
        boolean init = (Boolean) this.getParamFrom().get("init");
        if (init) {
            this.getView().showTipNotification(ResManager.loadKDString("共享中心工作日历只允许初始化一次，结束初始化后不允许维护历史日期，请确认后设置。", "SscWorkCalendarEntityPlugin_12", "ssc-task-formplugin", new Object[0]), 60000);
            // The two flags drive different steps: initSave makes beforeDoOperation ask for
            // confirmation, and init makes afterDoOperation store the snapshot record.
            // confirmCallBack later changes initSave to -1, but init stays 1 for the rest of the
            // page.
            this.getPageCache().put("init", "1");
            this.getPageCache().put("initSave", "1");
        }
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        String orderby = "createtime desc";
        // Sorting by createtime descending puts the center's most recent setting first, so only
        // that record is used as the template.
        DynamicObjectCollection objs = QueryServiceHelper.query("ssc_workcalendarsetting", "*", new QFilter[]{new QFilter("ssccenter", "=", Long.valueOf(Long.parseLong(ssccenterid + "")))}, orderby);
        // With no earlier setting, the else branch starts the period on today and prefills no rest
        // days or times.
        if (null != objs && objs.size() > 0) {
            DynamicObject o = (DynamicObject) objs.get(0);
            int expiringyearfrom = o.getInt("expiringyearfrom");
            String expiringmonthfrom = o.getString("expiringmonthfrom");
            String expiringdayfrom = o.getString("expiringdayfrom");
            int expiringyearto = o.getInt("expiringyearto");
            String expiringmonthto = o.getString("expiringmonthto");
            String expiringdayto = o.getString("expiringdayto");
            // Stored times are integers, but the combo values are strings like those built by the
            // gen*ComboItems methods, so the values are turned into text before setValue.
            String hourofbegintimeam = o.getInt("hourofbegintimeam") + "";
            String minofbegintimeam = o.getInt("minofbegintimeam") + "";
            String hourofendtimeam = o.getInt("hourofendtimeam") + "";
            String minofendtimeam = o.getInt("minofendtimeam") + "";
            String hourofbegintimepm = o.getString("hourofbegintimepm");
            String minofbegintimepm = o.getInt("minofbegintimepm") + "";
            String hourofendtimepm = o.getString("hourofendtimepm");
            String minofendtimepm = o.getInt("minofendtimepm") + "";

            // Holds the 21 weekday flags (7 rest days, 7 morning half-days, 7 afternoon half-days)
            // so that they can be copied into the model in one loop.
            Map<String, Boolean> map = new HashMap<>(21);
            boolean issunrest = o.getBoolean("issunrest");
            boolean ismonrest = o.getBoolean("ismonrest");
            boolean istuerest = o.getBoolean("istuerest");
            boolean iswedrest = o.getBoolean("iswedrest");
            boolean isthurest = o.getBoolean("isthurest");
            boolean isfrirest = o.getBoolean("isfrirest");
            boolean issatrest = o.getBoolean("issatrest");
            map.put("issunrest", issunrest);
            map.put("ismonrest", ismonrest);
            map.put("istuerest", istuerest);
            map.put("iswedrest", iswedrest);
            map.put("isthurest", isthurest);
            map.put("isfrirest", isfrirest);
            map.put("issatrest", issatrest);

            boolean ishalfsunrestam = o.getBoolean("ishalfsunrestam");
            boolean ishalfmonrestam = o.getBoolean("ishalfmonrestam");
            boolean ishalftuerestam = o.getBoolean("ishalftuerestam");
            boolean ishalfwedrestam = o.getBoolean("ishalfwedrestam");
            boolean ishalfthurestam = o.getBoolean("ishalfthurestam");
            boolean ishalffrirestam = o.getBoolean("ishalffrirestam");
            boolean ishalfsatrestam = o.getBoolean("ishalfsatrestam");
            map.put("ishalfsunrestam", ishalfsunrestam);
            map.put("ishalfmonrestam", ishalfmonrestam);
            map.put("ishalftuerestam", ishalftuerestam);
            map.put("ishalfwedrestam", ishalfwedrestam);
            map.put("ishalfthurestam", ishalfthurestam);
            map.put("ishalffrirestam", ishalffrirestam);
            map.put("ishalfsatrestam", ishalfsatrestam);

            boolean ishalfsunrestpm = o.getBoolean("ishalfsunrestpm");
            boolean ishalfmonrestpm = o.getBoolean("ishalfmonrestpm");
            boolean ishalftuerestpm = o.getBoolean("ishalftuerestpm");
            boolean ishalfwedrestpm = o.getBoolean("ishalfwedrestpm");
            boolean ishalfthurestpm = o.getBoolean("ishalfthurestpm");
            boolean ishalffrirestpm = o.getBoolean("ishalffrirestpm");
            boolean ishalfsatrestpm = o.getBoolean("ishalfsatrestpm");
            map.put("ishalfsunrestpm", ishalfsunrestpm);
            map.put("ishalfmonrestpm", ishalfmonrestpm);
            map.put("ishalftuerestpm", ishalftuerestpm);
            map.put("ishalfwedrestpm", ishalfwedrestpm);
            map.put("ishalfthurestpm", ishalfthurestpm);
            map.put("ishalffrirestpm", ishalffrirestpm);
            map.put("ishalfsatrestpm", ishalfsatrestpm);

            // Only flags that are true are written. The others keep the new record's default, and
            // fewer setValue calls also mean fewer propertyChanged events.
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                String mapKey = entry.getKey();
                boolean mapValue = entry.getValue();
                if (mapValue)
                    this.getModel().setValue(mapKey, mapValue);
            }
            IDataModel model = this.getModel();
            // shift an expired validity period forward so that it starts in the current year
            if (expiringyearfrom < currentYear) {
                // Worked example: a stored period of 2022 to 2023 opened in 2025 gives a deviation
                // of 3, so the form shows 2025 to 2026. The month and day are kept, and the length
                // of the period in years stays the same.
                int deviation = currentYear - expiringyearfrom;
                expiringyearfrom += deviation;
                expiringyearto += deviation;
            }
            model.setValue("expiringyearfrom", expiringyearfrom);
            model.setValue("expiringmonthfrom", expiringmonthfrom);
            model.setValue("expiringdayfrom", expiringdayfrom);
            model.setValue("expiringyearto", expiringyearto);
            model.setValue("expiringmonthto", expiringmonthto);
            model.setValue("expiringdayto", expiringdayto);
            model.setValue("hourofbegintimeam", hourofbegintimeam);
            model.setValue("minofbegintimeam", minofbegintimeam);
            model.setValue("hourofendtimeam", hourofendtimeam);
            model.setValue("minofendtimeam", minofendtimeam);
            model.setValue("hourofbegintimepm", hourofbegintimepm);
            model.setValue("minofbegintimepm", minofbegintimepm);
            model.setValue("hourofendtimepm", hourofendtimepm);
            model.setValue("minofendtimepm", minofendtimepm);

            // The day lists must match the stored month, or a day such as 31 would have no entry.
            // The month is stored as text, so it is parsed back to an int.
            genDayComboItems("expiringdayfrom", expiringyearfrom, Integer.parseInt(expiringmonthfrom));
            genDayComboItems("expiringdayto", expiringyearto, Integer.parseInt(expiringmonthto));

        } else {
            // Calendar.MONTH is zero-based, so 1 is added to get the 1 to 12 value the month field
            // uses.
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);

            this.getModel().setValue("expiringyearfrom", currentYear);
            this.getModel().setValue("expiringmonthfrom", currentMonth);
            this.getModel().setValue("expiringdayfrom", currentDay);
            this.getModel().setValue("expiringyearto", currentYear);
            this.getModel().setValue("expiringmonthto", currentMonth);
            this.getModel().setValue("expiringdayto", currentDay);

            genDayComboItems("expiringdayfrom", currentYear, currentMonth);
            genDayComboItems("expiringdayto", currentYear, currentMonth);
        }
        // Hour and minute lists are the same on both paths, so they are built after the branch.
        genHourAmComboItems("hourofbegintimeam");
        genHourAmComboItems("hourofendtimeam");
        genHourPmComboItems("hourofbegintimepm");
        genHourPmComboItems("hourofendtimepm");
        genMinComboItems("minofbegintimeam");
        genMinComboItems("minofendtimeam");
        genMinComboItems("minofbegintimepm");
        genMinComboItems("minofendtimepm");
    }

    private void initProperty() {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);

        this.genYearComboItems("expiringyearfrom", currentYear);
        this.genYearComboItems("expiringyearto", currentYear);

    }

    /**
     * Builds year items from the current year to ten years later, for 11 entries. An init form
     * instead lists the fixed years 2010 to 2030, for 21 entries, so that historical dates can be
     * chosen during the one-time initialization.
     */
    private void genYearComboItems(String propertyName, int currentYear) {
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList<>(11);
        int length = 10;
        boolean init = (Boolean) this.getParamFrom().get("init");
        if (init) {
            currentYear = 2010;
            length = 20;
        }
        // The loop bound is inclusive, which is why length 10 gives 11 items.
        for (int i = 0; i <= length; i++) {
            String year = String.valueOf(currentYear + i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(year));
            comboItem.setValue(year);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    private void genDayComboItems(String propertyName, int currentYear, int currentMonth) {
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        String lastDay = SscWorkCalendarUtil.getLastDayOfMonth(currentYear, currentMonth);
        // The code expects the helper to return a dash-separated date whose third part is the
        // month's last day; a result ending in -29 gives day items 1 to 29, so the list follows
        // the month's length and leap years.
        int len = Integer.parseInt(lastDay.split("-")[2]);
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String day = String.valueOf(i + 1);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(day));
            comboItem.setValue(day);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Morning hours run from 0 to 12 inclusive, for 13 items, so a morning can end at 12; the
     * afternoon list also starts at 12, so 12 can be chosen in both.
     */
    private void genHourAmComboItems(String propertyName) {
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        int len = 12;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i <= len; i++) {
            String hourAm = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(hourAm));
            comboItem.setValue(hourAm);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    private void genHourPmComboItems(String propertyName) {
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        int len = 12;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        // Afternoon hours run from 12 to 23, for 12 items.
        for (int i = 12; i <= 23; i++) {
            String hourPm = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(hourPm));
            comboItem.setValue(hourPm);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    private void genMinComboItems(String propertyName) {
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        int len = 60;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        // Minutes run from 0 to 59 as strings, the same for all four minute fields.
        for (int i = 0; i < len; i++) {
            String min = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(min));
            comboItem.setValue(min);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // A change to any one of a weekday's three flags (full rest, morning half-day, afternoon
        // half-day) rechecks that weekday's whole group.
        if ("issunrest".equals(prop) || "ishalfsunrestam".equals(prop) || "ishalfsunrestpm".equals(prop)) {
            this.verification(prop, "issunrest", "ishalfsunrestam", "ishalfsunrestpm");
        }
        if ("ismonrest".equals(prop) || "ishalfmonrestam".equals(prop) || "ishalfmonrestpm".equals(prop)) {
            this.verification(prop, "ismonrest", "ishalfmonrestam", "ishalfmonrestpm");
        }
        if ("istuerest".equals(prop) || "ishalftuerestam".equals(prop) || "ishalftuerestpm".equals(prop)) {
            this.verification(prop, "istuerest", "ishalftuerestam", "ishalftuerestpm");
        }
        if ("iswedrest".equals(prop) || "ishalfwedrestam".equals(prop) || "ishalfwedrestpm".equals(prop)) {
            this.verification(prop, "iswedrest", "ishalfwedrestam", "ishalfwedrestpm");
        }
        if ("isthurest".equals(prop) || "ishalfthurestam".equals(prop) || "ishalfthurestpm".equals(prop)) {
            this.verification(prop, "isthurest", "ishalfthurestam", "ishalfthurestpm");
        }
        if ("isfrirest".equals(prop) || "ishalffrirestam".equals(prop) || "ishalffrirestpm".equals(prop)) {
            this.verification(prop, "isfrirest", "ishalffrirestam", "ishalffrirestpm");
        }
        if ("issatrest".equals(prop) || "ishalfsatrestam".equals(prop) || "ishalfsatrestpm".equals(prop)) {
            this.verification(prop, "issatrest", "ishalfsatrestam", "ishalfsatrestpm");
        }

        // A year or month change rebuilds the matching day list, because the number of days
        // depends on both values, for example February in a leap year.
        switch (prop) {
            case "expiringyearfrom":
                int expiringyearfrom_y = Integer.parseInt(this.getModel().getValue("expiringyearfrom").toString());
                int expiringmonthfrom_y = Integer.parseInt(this.getModel().getValue("expiringmonthfrom").toString());
                this.genDayComboItems("expiringdayfrom", expiringyearfrom_y, expiringmonthfrom_y);
                break;
            case "expiringmonthfrom":
                int expiringyearfrom_m = Integer.parseInt(this.getModel().getValue("expiringyearfrom").toString());
                int expiringmonthfrom_m = Integer.parseInt(this.getModel().getValue("expiringmonthfrom").toString());
                this.genDayComboItems("expiringdayfrom", expiringyearfrom_m, expiringmonthfrom_m);
                break;
            case "expiringyearto":
                int expiringyearto_y = Integer.parseInt(this.getModel().getValue("expiringyearto").toString());
                int expiringmonthto_y = Integer.parseInt(this.getModel().getValue("expiringmonthto").toString());
                this.genDayComboItems("expiringdayto", expiringyearto_y, expiringmonthto_y);
                break;
            case "expiringmonthto":
                int expiringyearto_m = Integer.parseInt(this.getModel().getValue("expiringyearto").toString());
                int expiringmonthto_m = Integer.parseInt(this.getModel().getValue("expiringmonthto").toString());
                this.genDayComboItems("expiringdayto", expiringyearto_m, expiringmonthto_m);
                break;
            default:
        }
    }

    /**
     * Only shows tips and does not clear a flag or block anything; the blocking check for the same
     * rules is dateExclusionValidate at save time.
     */
    private void verification(String prop, String allDay, String amDay, String pmDay) {
        boolean am = (Boolean) this.getModel().getValue(amDay);
        boolean pm = (Boolean) this.getModel().getValue(pmDay);

        Boolean rest = (Boolean) this.getModel().getValue(allDay);
        // A rest day may not also be a half-day, and a half-day may not cover both morning and
        // afternoon; both tips can appear for one change.
        if (rest && (am || pm)) {
            this.getView().showTipNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。", "SscWorkCalendarEntityPlugin_3", "ssc-task-formplugin", new Object[0]));
        }
        if (am && pm) {
            this.getView().showTipNotification(ResManager.loadKDString("半天工作日不能上下午全部勾选。", "SscWorkCalendarEntityPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            if ("save".equalsIgnoreCase(op.getOperateKey())) {
                // A save with no changes is cancelled and the form is closed, so validation and
                // row generation run only when something was edited.
                if (!this.getModel().getDataChanged()) {
                    args.cancel = true;
                    this.getView().close();
                    return;
                }
                if (this.validate()) {
                    String init = this.getPageCache().get("initSave");
                    // initSave is 1 only on the first save of an init form. After a Yes in the
                    // confirm dialog it is -1, so the re-invoked save goes to the else branch and
                    // generates the rows.
                    if (StringUtils.isNotBlank(init) && init.equals("1")) {
                        ConfirmCallBackListener initSave = new ConfirmCallBackListener("initSave");
                        this.getView()
                                .showConfirm(
                                        ResManager.loadKDString("共享中心工作日历只允许初始化一次，结束初始化后不允许维护历史日期，确定结束初始化吗？", "SscWorkCalendarEntityPlugin_13", "ssc-task-formplugin", new Object[0]),
                                        MessageBoxOptions.OKCancel, initSave);
                        // The first save is always cancelled while the dialog is open; the save
                        // happens only through confirmCallBack.
                        args.setCancel(true);
                    } else {
                        log.debug("开始批量设置工作日历");
                        // generateDate runs before the operation goes on, so the new date and time
                        // entry rows are saved with the entity by this same save.
                        generateDate();
                    }
                } else {
                    args.cancel = true;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // Runs only for the Save operation. The sync uses the period and center of the entity just
        // saved.
        if (source instanceof Save) {
            String ssc = this.getParamFrom().get("ssccenterid") + "";
            this.synchroData(ssc);
            String init = this.getPageCache().get("init");
            // For an init form the saved entity is also serialized to JSON and kept in a separate
            // record with the center, user and time.
            if (StringUtils.isNotBlank(init) && init.equals("1")) {
                DynamicObject initData = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendar_init");
                initData.set("initssc", ssc);
                initData.set("inituser", RequestContext.get().getUserId());
                initData.set("initdate", new Date());
                initData.set("initcontent_tag", SerializationUtils.toJsonString(this.getModel().getDataEntity()));
                SaveServiceHelper.save(new DynamicObject[]{initData});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Acts only on the initSave dialog and only on a Yes result; any other answer leaves the
        // save cancelled and initSave still at 1.
        if (event.getCallBackId().equals("initSave") && event.getResult().equals(MessageBoxResult.Yes)) {
            log.debug("开始初始化工作日历");
            // The flag must change before invokeOperation, or beforeDoOperation would show the
            // same confirmation again and cancel once more.
            this.getPageCache().put("initSave", "-1");
            this.getView().invokeOperation("save");
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so the user sees one tip at a
     * time. The later checks rely on nullToZero in the time checks having put 0 into empty time
     * fields.
     */
    private boolean validate() {
        if (!this.dateExclusionValidate()) {
            return false;
        }
        if (!this.amTimeValidate()) {
            return false;
        }
        if (!this.pmTimeValidate()) {
            return false;
        }
        if (!this.amEndAPmBeginValidate()) {
            return false;
        }
        return this.expiringDateValidate();
    }

    private boolean dateExclusionValidate() {
        boolean result = true;
        // The three arrays share the Sunday to Saturday order, so index i is the same weekday in
        // each; the loop stops at the first weekday that breaks a rule.
        boolean[] isRestDay = getRestDays(this.getModel());
        boolean[] isHalfWorkDayAm = getHalfWorkDaysAm(this.getModel());
        boolean[] isHalfWorkDayPm = getHalfWorkDaysPm(this.getModel());
        if (isRestDay.length == isHalfWorkDayAm.length && isRestDay.length == isHalfWorkDayPm.length) {
            for (int i = 0; i < isRestDay.length; i++) {
                if ((isRestDay[i] && isHalfWorkDayAm[i]) || (isRestDay[i] && isHalfWorkDayPm[i])) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。", "SscWorkCalendarEntityPlugin_3", "ssc-task-formplugin", new Object[0]));
                    break;
                }
                if (isHalfWorkDayAm[i] && isHalfWorkDayPm[i]) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadKDString("半天工作日不能上下午全部勾选。", "SscWorkCalendarEntityPlugin_4", "ssc-task-formplugin", new Object[0]));
                    break;
                }
            }
        }
        return result;
    }

    private boolean amTimeValidate() {
        boolean result = false;
        DynamicObject obj = this.getDynamicObject();
        // nullToZero writes 0 into an empty field of the live entity and returns true. Because &&
        // stops at the first true, only the first empty field is reset before the tip is shown.
        if (!this.nullToZero(obj, "hourofbegintimeam") && !this.nullToZero(obj, "minofbegintimeam") && !this.nullToZero(obj, "hourofendtimeam") && !this.nullToZero(obj, "minofendtimeam")) {
            // A false result from compareHourAndMinute with begin first and end second is reported
            // as the morning end not being later than its start.
            result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofbegintimeam"), obj.getInt("minofbegintimeam"), obj.getInt("hourofendtimeam"), obj.getInt("minofendtimeam"));
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("工作日上午结束时间必须大于开始时间。", "SscWorkCalendarEntityPlugin_5", "ssc-task-formplugin", new Object[0]));
            }
            return result;
        }
        this.getView().showTipNotification(ResManager.loadKDString("工作日上午时间必须录入。", "SscWorkCalendarEntityPlugin_6", "ssc-task-formplugin", new Object[0]));
        return result;
    }

    private boolean pmTimeValidate() {
        boolean result = false;
        DynamicObject obj = this.getDynamicObject();
        if (!this.nullToZero(obj, "hourofbegintimepm") && !this.nullToZero(obj, "minofbegintimepm") && !this.nullToZero(obj, "hourofendtimepm") && !this.nullToZero(obj, "minofendtimepm")) {
            result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofbegintimepm"), obj.getInt("minofbegintimepm"), obj.getInt("hourofendtimepm"), obj.getInt("minofendtimepm"));
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("工作日下午结束时间必须大于开始时间。", "SscWorkCalendarEntityPlugin_7", "ssc-task-formplugin", new Object[0]));
            }
            return result;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("工作日下午时间必须录入。", "SscWorkCalendarEntityPlugin_8", "ssc-task-formplugin", new Object[0]));
            return result;
        }
    }

    private boolean amEndAPmBeginValidate() {
        boolean flag = false;
        DynamicObject obj = this.getDynamicObject();
        // The same comparison with the morning end first and the afternoon start second; a false
        // result is reported as the two periods overlapping.
        boolean result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofendtimeam"), obj.getInt("minofendtimeam"), obj.getInt("hourofbegintimepm"), obj.getInt("minofbegintimepm"));
        if (result) {
            flag = true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("上下午工作时间不能有重叠。", "SscWorkCalendarEntityPlugin_9", "ssc-task-formplugin", new Object[0]));
        }

        return flag;
    }

    // returns true if the property was empty, in which case it is reset to 0
    private boolean nullToZero(DynamicObject obj, String propertyName) {
        boolean flag = true;
        Object property = obj.get(propertyName);
        // An empty string counts as empty, the same as null.
        if (property != null && property.toString().length() != 0) {
            flag = false;
        } else {
            obj.set(propertyName, 0);
        }

        return flag;
    }

    private boolean expiringDateValidate() {
        DynamicObject obj = this.getDynamicObject();
        // All six period fields must be set; any null one makes the whole check fail with one tip.
        if (obj.get("expiringyearfrom") != null && obj.get("expiringmonthfrom") != null && obj.get("expiringyearto") != null && obj.get("expiringmonthto") != null && obj.get("expiringdayfrom") != null && obj.get("expiringdayto") != null) {
            Calendar curDate = Calendar.getInstance();
            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();
            int yearFrom = obj.getInt("expiringyearfrom");
            int monthFrom = obj.getInt("expiringmonthfrom");
            int dayFrom = obj.getInt("expiringdayfrom");
            int yearTo = obj.getInt("expiringyearto");
            int monthTo = obj.getInt("expiringmonthto");
            int dayTo = obj.getInt("expiringdayto");
            // Calendar months are zero-based, hence monthFrom - 1. The lenient default Calendar
            // would roll a day past the month's end into the next month, but the day lists limit
            // the days offered.
            fromDate.set(yearFrom, monthFrom - 1, dayFrom);
            toDate.set(yearTo, monthTo - 1, dayTo);
            boolean init = (Boolean) this.getParamFrom().get("init");
            // Outside init both dates must pass compareDate against the current moment. An init
            // form may set past dates, but its end must still pass the check against its start.
            if (!init) {
                if (!SscWorkCalendarUtil.compareDate(fromDate, curDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("有效期间开始日期要大于等于当前日期。", "SscWorkCalendarEntityPlugin_10", "ssc-task-formplugin", new Object[0]));
                    return false;
                }

                if (!SscWorkCalendarUtil.compareDate(toDate, curDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("有效期间结束日期要大于等于当前日期。", "SscWorkCalendarEntityPlugin_14", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
            }

            if (!SscWorkCalendarUtil.compareDate(toDate, fromDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("有效期间结束日期要大于等于开始日期。", "SscWorkCalendarEntityPlugin_15", "ssc-task-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("有效期间不能为空。", "SscWorkCalendarEntityPlugin_11", "ssc-task-formplugin", new Object[0]));
            return false;
        }
    }

    private DynamicObject getDynamicObject() {
        IDataModel model = this.getModel();
        return model.getDataEntity();
    }

    private void generateDate() {
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        // Outside init the start is clamped to today, so rows are generated only from today on,
        // even if the form shows an earlier start date.
        Calendar[] fromAndToDate = this.getFromAndToDate();
        int hourofbegintimeam = obj.getInt("hourofbegintimeam");
        int minofbegintimeam = obj.getInt("minofbegintimeam");
        int hourofendtimeam = obj.getInt("hourofendtimeam");
        int minofendtimeam = obj.getInt("minofendtimeam");
        int hourofbegintimepm = obj.getInt("hourofbegintimepm");
        int minofbegintimepm = obj.getInt("minofbegintimepm");
        int hourofendtime = obj.getInt("hourofendtimepm");
        int minofendtime = obj.getInt("minofendtimepm");

        // The four boundaries are turned into time strings once and copied into every generated
        // time row.
        String beginWorkTimeAm = SscWorkCalendarUtil.changeTime(hourofbegintimeam, minofbegintimeam);
        String endWorkTimeAm = SscWorkCalendarUtil.changeTime(hourofendtimeam, minofendtimeam);
        String beginWorkTimePm = SscWorkCalendarUtil.changeTime(hourofbegintimepm, minofbegintimepm);
        String endWorkTimePm = SscWorkCalendarUtil.changeTime(hourofendtime, minofendtime);

        boolean[] isRestDay = getRestDays(model);
        boolean[] isHalfWorkDayAm = getHalfWorkDaysAm(model);
        boolean[] isHalfWorkDayPm = getHalfWorkDaysPm(model);

        // Existing center-level day rows in the range are deleted from storage first, so saving
        // again over the same period replaces rows instead of adding a second set.
        this.removeDuplicateRecord(fromAndToDate[0], fromAndToDate[1]);
        // The number of rows created equals what daysBetween returns for the start and end
        // Calendars.
        int days = SscWorkCalendarUtil.daysBetween(fromAndToDate[fromDateIndex], fromAndToDate[toDateIndex]);
        this.getModel().setValue("ssccenter", this.getParamFrom().get("ssccenterid"));
        for (int i = 1; i <= days; i++) {
            int index = model.createNewEntryRow("dateentry");
            model.setValue("level", SscLevelType.SSCCENTER.getValue(), index);
            model.setValue("ssc", this.getParamFrom().get("ssccenterid"), index);
            model.setValue("date", DateUtil.format(fromAndToDate[fromDateIndex].getTime(), "yyy-MM-dd"), index);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
            // Sunday-first arrays; a Monday gives 2 - 1 = 1, the ismonrest slot. A rest day wins
            // over a morning half-day, which wins over an afternoon half-day, and anything else is
            // a work day.
            if (isRestDay[fromAndToDate[fromDateIndex].get(Calendar.DAY_OF_WEEK) - 1]) {
                model.setValue("datetype", SscDateType.RESTDATE.getValue(), index);
            } else if (isHalfWorkDayAm[fromAndToDate[fromDateIndex].get(Calendar.DAY_OF_WEEK) - 1]) {
                model.setValue("datetype", SscDateType.HALFWORKDATEAM.getValue(), index);
            } else if (isHalfWorkDayPm[fromAndToDate[fromDateIndex].get(Calendar.DAY_OF_WEEK) - 1]) {
                model.setValue("datetype", SscDateType.HALFWORKDATEPM.getValue(), index);
            } else {
                model.setValue("datetype", SscDateType.WORKDATE.getValue(), index);
            }

            // timeentry rows belong to the current dateentry row, so each new date row is made
            // current before its time row is added.
            model.setEntryCurrentRowIndex("dateentry", index);

            DynamicObjectCollection subRowObjs = model.getEntryEntity("timeentry");
            // subIndex is taken as the row count before createNewEntryRow, so it is the index of
            // the row about to be added; an empty timeentry gives index 0.
            int subIndex = 0;
            if (null != subRowObjs && subRowObjs.size() > 0) {
                subIndex = subRowObjs.size();
            }
            model.createNewEntryRow("timeentry");
            model.setValue("timetype", SscTimeType.WORKTIME.getValue(), subIndex);
            model.setValue("begintimeam", beginWorkTimeAm, subIndex);
            model.setValue("endtimeam", endWorkTimeAm, subIndex);
            model.setValue("begintimepm", beginWorkTimePm, subIndex);
            model.setValue("endtimepm", endWorkTimePm, subIndex);

            // The start Calendar in the array is changed in place, moving forward one day per row,
            // so the array cannot be reused for the original start after this loop.
            fromAndToDate[fromDateIndex].add(Calendar.DATE, 1);
        }
    }

    private Calendar[] getFromAndToDate() {
        Calendar[] fromAndToDate = new Calendar[2];
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        int yearFrom = obj.getInt("expiringyearfrom");
        int monthFrom = obj.getInt("expiringmonthfrom");
        int dayFrom = obj.getInt("expiringdayfrom");
        int yearTo = obj.getInt("expiringyearto");
        int monthTo = obj.getInt("expiringmonthto");
        int dayTo = obj.getInt("expiringdayto");
        Calendar curDate = Calendar.getInstance();
        // The current date is set to 00:00:00 so it can be compared with a start date set the same
        // way.
        curDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Calendar fromDate = Calendar.getInstance();
        fromDate.set(yearFrom, monthFrom - 1, dayFrom, 0, 0, 0);
        boolean init = (Boolean) this.getParamFrom().get("init");
        // Example: with today at 10 March and a start of 1 March on a form that is not init, the
        // start moves to 10 March; an init form keeps 1 March.
        if (!init) {
            if (curDate.after(fromDate)) {
                fromDate.setTime(curDate.getTime());
            }
        }
        fromAndToDate[fromDateIndex] = fromDate;
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, dayTo, 0, 0, 0);
        fromAndToDate[toDateIndex] = toDate;
        return fromAndToDate;
    }

    private int removeDuplicateRecord(Calendar fromDate, Calendar toDate) {
        // With SimpleDateFormat a three-letter year pattern is not the two-digit form, so full
        // years such as 2024 are written and parsed.
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        int count = 0;
        Date datestart = null;
        Date dateend = null;
        try {
            // Formatting then parsing drops the time of day, so the range covers whole days from
            // midnight of each bound.
            datestart = SDF.parse(SDF.format(fromDate.getTime()));
            dateend = SDF.parse(SDF.format(toDate.getTime()));
        } catch (ParseException e) {
            log.info(e.getMessage());
            return 0;
        }

        Object ssccenterid = this.getParamFrom().get("ssccenterid");
        QFilter filters = new QFilter("ssccenter", "=", Long.parseLong(ssccenterid + ""));
        filters.and("dateentry.date", ">=", datestart);
        filters.and("dateentry.date", "<=", dateend);
        // Only rows of this center with the center level and a date inside the range are selected.
        filters.and("dateentry.level", "=", SscLevelType.SSCCENTER.getValue());

        Map<String, Object> dynamicObjectTypes = SscWorkCalendarLoadService.getDynamicObjectType(datestart, dateend, (String) ssccenterid);
        // Collects the ids of the matching dateentry rows, the rows passed to the delete below.
        List<Object> ids = (List) QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters}).stream().map(id -> id.get("dateentry.id")).collect(Collectors.toList());

        if (ids.size() > 0 || dynamicObjectTypes != null) {
            // The return value is the number of ids passed to the delete, 0 when none matched or
            // parsing failed.
            count = ids.size();
            DeleteServiceHelper.delete((DynamicObjectType) dynamicObjectTypes.get("dateEntryType"), ids.toArray());
        }
        return count;
    }

    private boolean[] getRestDays(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        // Sunday comes first so that DAY_OF_WEEK - 1 from Calendar gives the right slot; the two
        // half-day methods below use the same order.
        boolean[] isRestDay = {obj.getBoolean("issunrest"), obj.getBoolean("ismonrest"), obj.getBoolean("istuerest"), obj.getBoolean("iswedrest"), obj.getBoolean("isthurest"), obj.getBoolean("isfrirest"), obj.getBoolean("issatrest")};
        return isRestDay;
    }

    private boolean[] getHalfWorkDaysAm(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = {obj.getBoolean("ishalfsunrestam"), obj.getBoolean("ishalfmonrestam"), obj.getBoolean("ishalftuerestam"), obj.getBoolean("ishalfwedrestam"), obj.getBoolean("ishalfthurestam"), obj.getBoolean("ishalffrirestam"), obj.getBoolean("ishalfsatrestam")};
        return isHalfWorkDay;
    }

    private boolean[] getHalfWorkDaysPm(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = {obj.getBoolean("ishalfsunrestpm"), obj.getBoolean("ishalfmonrestpm"), obj.getBoolean("ishalftuerestpm"), obj.getBoolean("ishalfwedrestpm"), obj.getBoolean("ishalfthurestpm"), obj.getBoolean("ishalffrirestpm"), obj.getBoolean("ishalfsatrestpm")};
        return isHalfWorkDay;
    }

    private Map<String, Object> getParamFrom() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The form's custom parameters; this class reads ssccenterid and init from them.
        Map<String, Object> map = showParameter.getCustomParams();
        return map;
    }

    private void synchroData(String ssc) {
        // Each message carries the center, one group, that group's user ids and one year's start
        // and end dates. The period comes from getFromAndToDate again, so outside init it starts
        // no earlier than today.
        List<String> groups = SscWorkCalendarLoadService.getGroup(ssc);
        Calendar[] fromAndToDate = this.getFromAndToDate();
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            for (Date[] eachYear : this.getEachYear(fromAndToDate)) {
                groups.forEach((group) -> {
                    pub.publish(new WorkCalendarTaskMessage(
                            ssc,
                            group,
                            SscWorkCalendarLoadService.getUserIdList(group),
                            eachYear[0],
                            eachYear[1],
                            "ssc"));
                });
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            // Any failure while building or publishing is logged and thrown again as a system
            // error, which stops the rest of the publishing; the finally block still closes the
            // publisher.
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        } finally {
            pub.close();
        }
    }

    // splits the period into one [start, end] date range per calendar year
    private List<Date[]> getEachYear(Calendar[] fromAndToDate) {
        // Example: a period from 2024-11-05 to 2026-03-01 gives three pairs, 2024-11-05 to
        // 2024-12-31, 2025-01-01 to 2025-12-31 and 2026-01-01 to 2026-03-01. The first year keeps
        // the real start and the last year keeps the real end.
        int startYear = fromAndToDate[fromDateIndex].get(Calendar.YEAR);
        int endYear = fromAndToDate[toDateIndex].get(Calendar.YEAR);
        List<Date[]> eachYears = new ArrayList<>(10);
        for (int year = startYear; year <= endYear; year++) {
            Date[] dates = new Date[2];
            Calendar calendar = Calendar.getInstance();
            if (year == startYear) {
                calendar.setTime(fromAndToDate[fromDateIndex].getTime());
            } else {
                // clear() resets every field, so setting only YEAR below gives 1 January of that
                // year at midnight.
                calendar.clear();
            }
            calendar.set(Calendar.YEAR, year);
            dates[0] = calendar.getTime();
            calendar = Calendar.getInstance();
            if (year == endYear) {
                calendar.setTime(fromAndToDate[toDateIndex].getTime());
            } else {
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                // roll changes DAY_OF_YEAR without carrying into YEAR, so one step back from 1
                // January wraps to 31 December of the same year rather than the year before.
                calendar.roll(Calendar.DAY_OF_YEAR, -1);
            }
            dates[1] = calendar.getTime();
            eachYears.add(dates);
        }
        return eachYears;
    }
}
