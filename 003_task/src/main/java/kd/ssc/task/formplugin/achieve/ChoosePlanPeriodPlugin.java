/*
 * Drives a dialog that picks a performance scheme and an assessment period, then generates
 * evaluation records for that period. On open it fills a twenty-year year list, presets the year,
 * the month and the service-center id passed in by the caller, and hides the half-year, quarter
 * and month selectors. Choosing a scheme reveals the selector that matches the scheme's period
 * type. Clicking btnok turns the period into start and end dates, looks for existing
 * ssc_achieveevalute records with those dates and the scheme id, and stores in the page-cache key
 * needConfirm whether any exist. After a successful generatedatas operation, that flag decides
 * between saving directly and asking to overwrite; answering Yes deletes the old records before
 * new ones are saved.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.achieve.AchieveDateUtil;
import kd.ssc.task.business.achieve.report.AchieveSchemeConverter;

/**
 * 选择绩效方案及评价周期界面插件
 *
 */
public class ChoosePlanPeriodPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	private static final Log log = LogFactory.getLog(ChoosePlanPeriodPlugin.class);
    
    //日志基本信息
    private static final String BASEINFO = ChoosePlanPeriodPlugin.class + ".execute():";

    //绩效方案
    private static final String ASSESS_PLAN = "assess_plan";
    //年
    private static final String ASSESS_YEAR = "assess_year";
    //半年
    private static final String ASSESS_HALFYEAR = "assess_halfyear";
    //半年-标签
    private static final String LAB_HALFYEAR = "labhalfyear";
    //月
    private static final String ASSESS_MONTH = "assess_month";
    //月-标签
    private static final String LAB_MONTH = "labmonth";
    //季度
    private static final String ASSESS_QUARTER = "assess_quarter";
    //季度-标签
    private static final String LAB_QUARTER = "labquarter";

    //生成绩效数据页面按钮Key
    private static final String OP_GENERATEDATA = "generatedatas";

    //共享中心
    private static final String KEY_SSCID = "sscid";
    // 确定
    private static final String KEY_BTNOK = "btnok";
    
    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plan field gets this plugin as its F7 listener, so beforeF7Select can narrow the
        // picker to the caller's service center.
        BasedataEdit plane = this.getControl(ASSESS_PLAN);
        plane.addBeforeF7SelectListener(this);
        //注册页面按钮点击事件
        this.addClickListeners(new String[]{KEY_BTNOK});
    }

    /**
     * 初始化时日期字段值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, with January as 0, so the month preset adds one; a value
        // of 4 becomes month 5.
        int currentMonth = c.get(Calendar.MONTH);
        // The year options are filled before the year is preset, and the current year always lies
        // inside the generated range.
        this.setYearComboItems(currentYear);
        //初始年
        this.getModel().setValue(ASSESS_YEAR, currentYear);
        //初始月
        this.getModel().setValue(ASSESS_MONTH, currentMonth+1);
        //初始共享中心
        String sscid = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SSCID);
        // The service-center id comes from the custom parameter set by the opening form and is
        // stored as a string; beforeF7Select reads that parameter again rather than this field.
        getModel().setValue(KEY_SSCID, sscid);
    }

    /**
     * 隐藏掉半年、季度、月下拉列表
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = getView();
        // All three period selectors and their labels start hidden until a scheme is chosen. The
        // year field is never hidden, because every period type needs it.
        formView.setVisible(false, new String[]{ASSESS_HALFYEAR});
        formView.setVisible(false, new String[]{LAB_HALFYEAR});
        formView.setVisible(false, new String[]{ASSESS_MONTH});
        formView.setVisible(false, new String[]{LAB_MONTH});
        formView.setVisible(false, new String[]{ASSESS_QUARTER});
        formView.setVisible(false, new String[]{LAB_QUARTER});
    }

    /**
     * 选择绩效方案后，带出根据该方案所选的评价周期，一个方案当前创建为固定一个评价周期
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is read, so the change set must hold at least one entry.
        // Clearing a field gives a null new value and returns here, which leaves any selector
        // already shown still visible.
        Object newValue = valueSet[0].getNewValue();
        if (newValue == null) {
            return;
        }
        if (StringUtils.equals(propName, ASSESS_PLAN)) {
            Long planeId = ((DynamicObject) newValue).getLong("id");
            // The scheme is reloaded from ssc_achievescheme by id, because only the id of the
            // picked reference is used; its assessperiod code decides which selector appears.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            String period = scheme.getString("assessperiod");
            IFormView formView = getView();
            // Codes 1 to 4 stand for month, quarter, half-year and year. Each case shows at most
            // one selector together with its label, and the year case shows none because the year
            // field alone is enough. Any other code is logged and the current visibility is left
            // as it is.
            switch (period) {
                case "1"://1 月
                    formView.setVisible(false, new String[]{ASSESS_HALFYEAR});
                    formView.setVisible(false, new String[]{LAB_HALFYEAR});
                    formView.setVisible(true, new String[]{ASSESS_MONTH});
                    formView.setVisible(true, new String[]{LAB_MONTH});
                    formView.setVisible(false, new String[]{ASSESS_QUARTER});
                    formView.setVisible(false, new String[]{LAB_QUARTER});
                    break;
                case "2"://2 季度
                    formView.setVisible(false, new String[]{ASSESS_HALFYEAR});
                    formView.setVisible(false, new String[]{LAB_HALFYEAR});
                    formView.setVisible(false, new String[]{ASSESS_MONTH});
                    formView.setVisible(false, new String[]{LAB_MONTH});
                    formView.setVisible(true, new String[]{ASSESS_QUARTER});
                    formView.setVisible(true, new String[]{LAB_QUARTER});
                    break;
                case "3"://3 半年
                    formView.setVisible(true, new String[]{ASSESS_HALFYEAR});
                    formView.setVisible(true, new String[]{LAB_HALFYEAR});
                    formView.setVisible(false, new String[]{ASSESS_MONTH});
                    formView.setVisible(false, new String[]{LAB_MONTH});
                    formView.setVisible(false, new String[]{ASSESS_QUARTER});
                    formView.setVisible(false, new String[]{LAB_QUARTER});
                    break;
                case "4"://4 年
                    formView.setVisible(false, new String[]{ASSESS_HALFYEAR});
                    formView.setVisible(false, new String[]{LAB_HALFYEAR});
                    formView.setVisible(false, new String[]{ASSESS_MONTH});
                    formView.setVisible(false, new String[]{LAB_MONTH});
                    formView.setVisible(false, new String[]{ASSESS_QUARTER});
                    formView.setVisible(false, new String[]{LAB_QUARTER});
                    break;
                default:
                    log.error(planeId + "绩效方案存在不合理考核周期字段值");
                    break;
            }
        }
    }

    /**
     * 弹出确认提示，是否要覆盖。 如果用户确定覆盖，则把老的绩效报告删除掉
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // This runs only after generatedatas succeeds; the needConfirm flag written by beforeClick
        // decides whether existing records for the period must be confirmed first.
        if (OP_GENERATEDATA.equals(operateKey) && operationResult.isSuccess()) {
            IDataModel model = this.getModel();
            Long planeId = ((DynamicObject) model.getValue(ASSESS_PLAN)).getLong("id");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            if (StringUtils.equals(this.getPageCache().get("needConfirm"), "true")) {

                // The callback id coverEvaluate is matched in confirmCallBack, which does the
                // delete and the save; this branch itself saves nothing.
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("coverEvaluate", this);
                this.getView().showConfirm(ResManager.loadKDString("绩效方案已生成绩效报告，是否需要覆盖？", "ChoosePlanPeriodPlugin_1", "ssc-task-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, confirmCallBack);

            } else {
                String period = scheme.getString("assessperiod");
                Map<String, Date> date = getAssessPeriodDate(period);
                // With no earlier records for this scheme and period, new ones are saved directly.
                // The dialog closes whatever saveEvaluate returns, whereas the overwrite path
                // closes only when saving succeeds.
                this.saveEvaluate(date.get("start"), date.get("end"), scheme);
                this.getView().close();
            }
        }
    }

    /**
     * 过滤出选中共享中心绩效方案
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit edit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String fieldName = edit.getKey();
        if (StringUtils.equals(fieldName, ASSESS_PLAN)) {
            String sscid = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SSCID);
            Long sscidL = null;
            try {
                // Long.valueOf throws on null or non-numeric text. The exception is only logged,
                // so the filter below is still added, with sscidL left null.
                sscidL = Long.valueOf(sscid);
            } catch (Exception e) {
                log.error("共享中心编码字符串转化数字出错：" + Arrays.toString(e.getStackTrace()));
            }
            QFilter addFiler = new QFilter(KEY_SSCID, "in", sscidL);
            // The new filter is appended to the picker list's own filter collection, so it
            // combines with any filters already there; the cast assumes the F7 shows a list form.
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(addFiler);
        }
    }

    /**
     * 点击 “确定” 按钮后检查该期间是否已生成绩效报告及其状态
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        //确定
        if (StringUtils.equals(key, KEY_BTNOK)) {
            // The flag is reset first, so a value left by an earlier click cannot trigger the
            // overwrite prompt when no records exist now.
            this.getPageCache().put("needConfirm", "false");
            DynamicObject plan = (DynamicObject) this.getModel().getValue(ASSESS_PLAN);
            if (plan == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择绩效方案。", "ChoosePlanPeriodPlugin_3",
                        "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long planeId = plan.getLong("id");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            String period = scheme.getString("assessperiod");
            // The dates come from the year and period selectors as they stand at click time.
            Map<String, Date> date = getAssessPeriodDate(period);
            Date startDate = date.get("start");
            Date endDate = date.get("end");
            QFilter dateFiler = new QFilter("periodstart", "=", startDate);
            dateFiler.and(new QFilter("periodend", "=", endDate));
            QFilter schemeFilter = new QFilter("assessplanid", "=", planeId);

            // A record matches only when both period boundaries equal the computed dates exactly
            // and its plan id matches. Only id and status are fetched, which is all that
            // canGenerate needs.
            DynamicObjectCollection datas = QueryServiceHelper.query("ssc_achieveevalute", "id,status", new QFilter[]{dateFiler, schemeFilter});
            if (datas.size() == 0) {
                return;
            }
            // The flag is set before the status check, so any click that goes on past this point
            // makes afterDoOperation ask for overwrite confirmation.
            this.getPageCache().put("needConfirm", "true");
            // A single matching record whose status is not A blocks generation and cancels the
            // click.
            if (!this.canGenerate(datas)) {
                this.getView().showErrorNotification(ResManager.loadKDString("绩效方案生成的绩效报告已提交审批，无法生成。", "ChoosePlanPeriodPlugin_0",
                        "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 确认回调事件
     * @param arg
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent arg) {
        super.confirmCallBack(arg);
        //选择覆盖时
        if ("coverEvaluate".equalsIgnoreCase(arg.getCallBackId()) && MessageBoxResult.Yes.equals(arg.getResult())) {
            Long planeId = ((DynamicObject) this.getModel().getValue(ASSESS_PLAN)).getLong("id");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            String period = scheme.getString("assessperiod");
            // The period dates are recomputed from the current form values rather than reused from
            // beforeClick.
            Map<String, Date> date = getAssessPeriodDate(period);
            // Deletion runs before saving. deleteEvaluate catches its own errors, so saving is
            // attempted even when the delete failed.
            this.deleteEvaluate(date.get("start"), date.get("end"), planeId);
            if (this.saveEvaluate(date.get("start"), date.get("end"), scheme)) {
                this.getView().close();
            }

        }
    }

    /**
     * 给“年”赋值下拉列表
     *
     * @param currentYear
     */
    private void setYearComboItems(int currentYear) {
        ComboEdit comboYear = this.getControl(ASSESS_YEAR);
        List<ComboItem> propertyItems = new ArrayList<>(16);
        // The upper bound is exclusive, so this builds twenty entries, from ten years before to
        // nine years after the current year; with current year Y the list runs from Y-10 to Y+9.
        // Each entry uses the year text as both caption and value.
        for (int i = currentYear - 10; i < currentYear + 10; i++) {
            String year = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(year));
            comboItem.setValue(year);
            propertyItems.add(comboItem);
        }
        comboYear.setComboItems(propertyItems);
    }

    /**
     * 获取季度Map，开始日期与结束日期
     *
     * @param year    年
     * @param quarter 季度
     * @return
     */
    private Map<String, Date> getQuarterDate(int year, int quarter) {
        Map<String, Date> dateMap = new HashMap<>(2);
        Date startDate, endDate;
        // Each quarter spans three months: quarter q runs from month 3q-2 to month 3q, so quarter
        // 3 gives months 7 to 9. The date helper is called with true for startDate and false for
        // endDate.
        switch (quarter) {
            case 1://第一季度
                startDate = AchieveDateUtil.getDateByYearMonth(year, 1, true);
                endDate = AchieveDateUtil.getDateByYearMonth(year, 3, false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            case 2://第二季度
                startDate = AchieveDateUtil.getDateByYearMonth(year, 4, true);
                endDate = AchieveDateUtil.getDateByYearMonth(year, 6, false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            case 3://第三季度
                startDate = AchieveDateUtil.getDateByYearMonth(year, 7, true);
                endDate = AchieveDateUtil.getDateByYearMonth(year, 9, false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            case 4://第四季度
                startDate = AchieveDateUtil.getDateByYearMonth(year, 10, true);
                endDate = AchieveDateUtil.getDateByYearMonth(year, 12, false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            // An out-of-range quarter, including the -1 from a failed parse, leaves the map empty,
            // so callers read null start and end dates.
            default:
                log.info("setQuarterDate方法传入不合理的季度值");
                break;
        }
        return dateMap;
    }


    /**
     * 将数字类型且文本存储的字段转化为int类型。转换出现异常时返回-1
     *
     * @param name  字段标识
     * @param value 字段值
     * @return
     */
    private int tranStringToInt(String name, String value) {
        int a;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so an unset field
            // yields -1 as well.
            a = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.error(BASEINFO + " exception is parameter " + name + "to parse integer", e);
            return -1;
        }
        return a;
    }

    /**
     * 获取期间的开始和结束日期--返回Map集合中存放日期
     *
     * @param assessPeriod 选中绩效方案的评估周期
     * @return
     */
    private Map<String, Date> getAssessPeriodDate(String assessPeriod) {
        Map<String, Date> dateMap = new HashMap<>(2);
        int halfYear;
        int quarter;
        IDataModel model = this.getModel();
        // The year and sub-period values are read from the model as strings. A failed parse gives
        // -1, which is passed on to the date helper as it is.
        int year = this.tranStringToInt(ASSESS_YEAR, (String) model.getValue(ASSESS_YEAR));
        // Both dates default to the current moment. The half-year branch and the unknown-period
        // branch keep that default when their value is out of range, while the quarter branch can
        // set both dates to null.
        Date startDate = new Date();
        Date endDate = new Date();
        switch (assessPeriod) {
            case "1"://按月
                // For a monthly period the same month bounds both ends; month 5 is passed with
                // true for the start and with false for the end.
                int month = this.tranStringToInt(ASSESS_MONTH, (String) model.getValue(ASSESS_MONTH));
                startDate = AchieveDateUtil.getDateByYearMonth(year, month, true);
                endDate = AchieveDateUtil.getDateByYearMonth(year, month, false);
                break;
            case "2"://按季度
                quarter = this.tranStringToInt(ASSESS_QUARTER, (String) model.getValue(ASSESS_QUARTER));
                Map<String, Date> date = getQuarterDate(year, quarter);
                startDate = date.get("start");
                endDate = date.get("end");
                break;
            case "3"://按半年
                halfYear = this.tranStringToInt(ASSESS_HALFYEAR, (String) model.getValue(ASSESS_HALFYEAR));
                // Half 1 covers months 1 to 6 and half 2 covers months 7 to 12; any other value,
                // such as -1, only logs.
                if (halfYear == 1) {
                    startDate = AchieveDateUtil.getDateByYearMonth(year, 1, true);
                    endDate = AchieveDateUtil.getDateByYearMonth(year, 6, false);
                } else if (halfYear == 2) {
                    startDate = AchieveDateUtil.getDateByYearMonth(year, 7, true);
                    endDate = AchieveDateUtil.getDateByYearMonth(year, 12, false);
                } else {
                    log.info("界面获取到的年度值在1和2之外，1-上半年、2-下半年");
                }
                break;
            case "4"://按年
                // A yearly period runs from month 1 to month 12 of the selected year.
                startDate = AchieveDateUtil.getDateByYearMonth(year, 1, true);
                endDate = AchieveDateUtil.getDateByYearMonth(year, 12, false);
                break;
            default:
                log.info("选择的绩效方案存在不合理考核周期字段值");
                break;
        }
        dateMap.put("start", startDate);
        dateMap.put("end", endDate);
        return dateMap;
    }

    /**
     * 保存构造的绩效评价单并保存到数据库中
     *
     * @param startDate 评价开始日期
     * @param endDate   评价结束日期
     * @param scheme    方案动态表单
     * @return 保存成功返回 true,失败返回false
     */
    private boolean saveEvaluate(Date startDate, Date endDate, DynamicObject scheme) {
        boolean success = true;
        List<DynamicObject> dynamicObjects;
        try {
            // Building the records has its own try block, so a build failure is shown to the user
            // as an error message and returns false before anything is saved.
            AchieveSchemeConverter achieveSchemeConverter = new AchieveSchemeConverter(scheme, startDate, endDate);
            //填充绩效数据信息
            dynamicObjects = achieveSchemeConverter.buildEvaluationData();
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
            return false;
        }
        try {
            DynamicObject[] achieveEvaluateArray = new DynamicObject[dynamicObjects.size()];
            dynamicObjects.toArray(achieveEvaluateArray);
            // All built records are saved in one call, and the returned array is checked only for
            // being empty.
            DynamicObject[] achEvaIds = (DynamicObject[]) SaveServiceHelper.save(achieveEvaluateArray);
            // An empty result is logged but still counts as success, so the caller may close the
            // dialog with nothing created.
            if (achEvaIds == null || achEvaIds.length == 0) {
                log.info("新增综合绩效评价单数量为0，构建的评价单数量为" + dynamicObjects.size());
            } else {
                //显示新增成功提示
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("新增成功", "ChoosePlanPeriodPlugin_2",
                        "ssc-task-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            // A save exception is logged without a user message and reported only through the
            // false return, which keeps the dialog open in confirmCallBack.
            success = false;
            log.error("新增综合绩效评价单出错：", e);
        }
        return success;
    }

    /**
     * 删除要覆盖的综合绩效评价单
     *
     * @param startDate
     * @param endDate
     * @param planId
     */
    private void deleteEvaluate(Date startDate, Date endDate, Long planId) {
        try {
            // This uses the same period and plan filter as the existence query in beforeClick, so
            // it removes the records that raised the prompt, provided the form values have not
            // changed since.
            QFilter dateFiler = new QFilter("periodstart", "=", startDate);
            dateFiler.and(new QFilter("periodend", "=", endDate));
            QFilter schemeFilter = new QFilter("assessplanid", "=", planId);
            DeleteServiceHelper.delete("ssc_achieveevalute", new QFilter[]{dateFiler, schemeFilter});
        } catch (Exception e) {
            // Errors are only logged, so the caller cannot tell whether old records remain.
            log.error("删除要覆盖的综合绩效评价单出错：", e);
        }
    }

    /**
     * 通过绩效报告状态判断是否可以生成报告
     *
     * @param datas
     * @return
     */
    private boolean canGenerate(DynamicObjectCollection datas) {
        boolean isCan = true;

        // The result is true only when every record has status A, and the loop stops at the first
        // other status. An empty collection returns true, although beforeClick calls this only
        // when at least one record was found.
        for (DynamicObject data : datas) {
            String status = data.getString("status");
            if (!StringUtils.equals(status, "A")) {
                isCan = false;
                break;
            }
        }
        return isCan;
    }

}
