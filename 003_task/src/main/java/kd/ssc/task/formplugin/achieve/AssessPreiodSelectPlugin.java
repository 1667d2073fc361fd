/*
 * Lets the user pick a year, plus a month, quarter or half-year where the scheme's period type
 * needs one, for a performance scheme. It turns that choice into a start and end date and
 * generates evaluation records for that range. initialize loads the scheme named by the "schemeId"
 * show parameter into the shared scheme field, which every later handler reads. afterCreateNewData
 * fills defaults and hides selectors the period type does not use. Pressing btnok validates the
 * fields, computes dates with getPeriods, looks up an existing record with validate, and then
 * saves, asks to overwrite, or refuses. A confirmed overwrite deletes and re-saves in one
 * transaction before returning "true" to the parent.
 */
package kd.ssc.task.formplugin.achieve;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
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
 * <p>
 * 描述:绩效生成周期选择插件
 * </p>
 * 
 * <p>
 * 该插件主要实现周期选择功能
 * </p>
 */
public class AssessPreiodSelectPlugin extends AbstractListPlugin {

	private static final Log log = LogFactory.getLog(AssessPreiodSelectPlugin.class);
	
	FormShowParameter formShowParameter = null;
	
	/**
	 * Loaded once in initialize; click, confirmCallBack and afterCreateNewData all read its
	 * assessperiod code and id from here.
	 */
	DynamicObject scheme = null;
	
	/**
	 * Passed as the resource project key to every ResManager.loadKDString call in this class.
	 */
	private static final String systemType = "ssc-task-formplugin";
	
	@Override
    public void initialize() {
        super.initialize();
        formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter!=null){
        	 // The caller must put schemeId in the custom parameters as a Long, or this cast
        	 // fails.
        	 Long schemeId = (Long)formShowParameter.getCustomParam("schemeId");
        	 scheme = BusinessDataServiceHelper.loadSingle(schemeId,"ssc_achievescheme");
        }
    }
	
	@Override
	public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok"});
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Calendar c = Calendar.getInstance();
		int currentYear = c.get(Calendar.YEAR);
		int currentMonth = c.get(Calendar.MONTH);
		this.getModel().setValue("assess_year", currentYear);
		// Calendar.MONTH is zero-based, so the pre-increment turns January's 0 into the 1 the
		// month field expects.
		this.getModel().setValue("assess_month", ++currentMonth);
		this.genYearComboItems("assess_year", currentYear);
		
		// Period codes used throughout: 1 month, 2 quarter, 3 half-year, 4 whole year, as handled
		// by hideField and getPeriods.
		String period = scheme.getString("assessperiod");
		//表单显示的时候， 需要把该周期多余的隐藏
		hideField(period);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			String period = scheme.getString("assessperiod"); //考核周期
			// validPeriod returns true when a required field is blank, so true here means the
			// input is invalid.
			if(validPeriod(period)){
				this.getView().showErrorNotification(
						ResManager.loadKDString("请检查期间的值是否有效。",
								"AssessPreiodSelectPlugin_0", systemType, new Object[0]));
				return;
			}
			Map<String,Date> periods = getPeriods(period); //获得起止日期
			Date startDate = periods.get("start");
			Date endDate = periods.get("end");
			//校验数据是否符合要求
			//判断数据是否存在，如果存在，判断单据状态，
			//如果是初始化，提示是否要覆盖重新生成
			//如果是待审核或者是审核通过，提示不允许覆盖
			String result = validate(scheme.getLong("id"),startDate,endDate);
			// Any status other than A, B or C, including the empty string returned when no record
			// matches, falls to the default branch and saves directly.
			switch (result) {
			case "A":
				// This callback id must match the one confirmCallBack compares against,
				// case-insensitively.
				ConfirmCallBackListener reimplement = new ConfirmCallBackListener("saveEvalute",this);
				this.getView().showConfirm(
						ResManager.loadKDString("绩效方案已生成绩效报告，是否需要覆盖？",
								"AssessPreiodSelectPlugin_2", systemType, new Object[0]),
						MessageBoxOptions.OKCancel,
						reimplement);
				break;
			case "B":
			case "C":
				this.getView().showErrorNotification(
						ResManager.loadKDString("绩效方案生成的绩效报告已提交审批，无法生成。",
								"AssessPreiodSelectPlugin_3", systemType, new Object[0]));
				break;
			default:{
				// On failure saveEvalute has already shown or logged the error, and the dialog
				// stays open so the user can change the period.
				if(this.saveEvalute(scheme)){
					this.getView().returnDataToParent("true");
					this.getView().close();
				}
				break;
			}
			}
		}
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
		super.confirmCallBack(closedEvent);
		if ("saveEvalute".equalsIgnoreCase(closedEvent.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(closedEvent.getResult())){
				String period = scheme.getString("assessperiod"); //考核周期
				// The dates are recomputed from the current field values rather than carried over
				// from click.
				Map<String,Date> periods = getPeriods(period); //获得起止日期
				Date startDate = periods.get("start");
				Date endDate = periods.get("end");
				//先删除已经存在的
				boolean saved;
				// Delete and save share one transaction, so marking rollback after a failed save
				// also undoes the delete and the old records remain.
				try (TXHandle tx = TX.required()) {
					deleteEvaluate(startDate,endDate,scheme.getLong("id"));
					saved = this.saveEvalute(scheme);
					if (!saved) {
						tx.markRollback();
					}
				}
				if(saved){
					this.getView().returnDataToParent("true");
					this.getView().close();
				}
			}
		}
	}
	
	/** 隐藏多余的字段 */
	private void hideField(String period) {
		IFormView view = this.getView();
		// Only the selector matching the period code stays visible, besides the year; code 4
		// leaves just the year, and an unknown code hides nothing.
		switch (period) {
		case "1":
			view.setVisible(Boolean.FALSE,"assess_halfyear");
			view.setVisible(Boolean.FALSE,"assess_quarter");
			break;
		case "2":
			view.setVisible(Boolean.FALSE,"assess_halfyear");
			view.setVisible(Boolean.FALSE,"assess_month");
			break;
		case "3":
			view.setVisible(Boolean.FALSE,"assess_month");
			view.setVisible(Boolean.FALSE,"assess_quarter");
			break;
		case "4":
			view.setVisible(Boolean.FALSE,"assess_halfyear");
			view.setVisible(Boolean.FALSE,"assess_quarter");
			view.setVisible(Boolean.FALSE,"assess_month");
			break;	
		default:
			break;
		}
	}

	/** 动态的加载下拉型combo字段，以传入的年份为中心生成前后各十年的选项 */
	private void genYearComboItems(String propertyName,int currentYear) {
		ComboEdit propertyField = this.getControl(propertyName);
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(16);
		// The lower bound is inclusive and the upper exclusive, so year Y yields Y-10 through Y+9,
		// twenty items, and the list grows past its initial capacity of 16.
		for (int i = (currentYear - 10); i < (currentYear + 10); i++) {
			String year = String.valueOf(i);
	        ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(year));
			comboItem.setValue(year);
			propertyItems.add(comboItem);
		}
		propertyField.setComboItems(propertyItems);
	}
	
	
	/**
	 * 保存绩效评价传入数据周期
	 * 
	 * @param scheme
	 * @return
	 */
	public boolean saveEvalute(DynamicObject scheme) {
		// Never set to false; every failure path returns false early instead.
		boolean success = true;
		String period = scheme.getString("assessperiod"); //考核周期
		// Checked again because confirmCallBack reaches this method without passing through
		// click's check.
		if(validPeriod(period)){
			this.getView().showErrorNotification(							
					ResManager.loadKDString("请检查期间的值是否有效。",
							"AssessPreiodSelectPlugin_0", systemType, new Object[0]));
			return false;
		}
		Map<String,Date> periods = getPeriods(period); //获得起止日期
		Date startDate = periods.get("start");
		Date endDate = periods.get("end");
		List<DynamicObject> achieveEvaluateDyos;
		try{
			 // Errors from building the data are shown to the user, while errors from saving below
			 // are only logged, so the user sees no message in that case.
			 achieveEvaluateDyos = new AchieveSchemeConverter(scheme,startDate,endDate).buildEvaluationData();
			}catch (Exception ex){
				this.getView().showErrorNotification(ex.getMessage());
				return false;
			}
		try {
				DynamicObject[] achieveEvaluateArray = new DynamicObject[achieveEvaluateDyos.size()];
				achieveEvaluateDyos.toArray(achieveEvaluateArray);
				DynamicObject[] achEvaIds = (DynamicObject[]) SaveServiceHelper.save(achieveEvaluateArray);
				// An empty save result is only logged and the method still returns true.
				if (achEvaIds == null || achEvaIds.length == 0) {
					log.error("新增综合绩效评价单数量为0，构建的评价单数量为" + achieveEvaluateDyos.size());
				}
		} catch (Exception e) {
			log.error("新增综合绩效评价单出错：",e);
			return false;
		}
		return success;
	}
	
	/**
	 * 获取期间的起止日期，key start，end
	 * @param period
	 * @return
	 */
	public Map<String,Date> getPeriods(String period){
		// Keys are "start" and "end"; an unknown period code returns an empty map, so callers get
		// null dates.
		Map<String,Date> map = new HashMap<>(2);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		IDataModel model = this.getModel();
		//统一先获取年
		String year_str = (String)model.getValue("assess_year");
		// validPeriod only rejects blank values, so non-numeric text would make parseInt throw
		// here.
		int year = Integer.parseInt(year_str);
		int begin = 0,end=0;
		switch (period) {
			case "1":{
				//如果是月，需要取月
				String month = (String)model.getValue("assess_month");
				int m = Integer.parseInt(month);
				Date fisrtDayOfMonth = AchieveDateUtil.getDateByYearMonth(year, m, true); //该月第一天
				Date lastDayOfMonth = AchieveDateUtil.getDateByYearMonth(year, m, false);	//该月最后一天
				map.put("start",fisrtDayOfMonth);
				map.put("end",lastDayOfMonth);
				break;
			}
			case "2":{
				//取季度
				int quarter = Integer.parseInt((String)model.getValue("assess_quarter"));
				// Each quarter maps to three months. For example, quarter 3 gives begin 7 and end
				// 9, so start is the first day of month 7 and end the last day of month 9. Any
				// other value leaves both at 0, and those zeros are passed on unchanged.
				switch (quarter) {
					case 1:
						begin = 1;
						end = 3;
						break;
					case 2:
						begin = 4;
						end = 6;		
						break;
					case 3:
						begin = 7;
						end = 9;
						break;
					case 4:
						begin = 10;
						end = 12;
						break;
					default:
						break;
				}
				map.put("start", AchieveDateUtil.getDateByYearMonth(year, begin, true));
				map.put("end", AchieveDateUtil.getDateByYearMonth(year, end, false));
				break;
			}
			case "3":{
				String halfyear = (String)model.getValue("assess_halfyear");
				// The half-year value is compared as text: "1" covers months 1–6 and "2" covers
				// months 7–12.
				switch (halfyear) {
					case "1":
						begin = 1;
						end = 6;
						break;
					case "2":
						begin = 7;
						end = 12;
						break;
					default:
						break;
				}
				map.put("start", AchieveDateUtil.getDateByYearMonth(year, begin, true));
				map.put("end", AchieveDateUtil.getDateByYearMonth(year, end, false));
				break;
			}
			case "4":{
				//整年,直接求出1到12月对应的月份
				begin = 1;
				end = 12;
				map.put("start", AchieveDateUtil.getDateByYearMonth(year, begin, true));
				map.put("end", AchieveDateUtil.getDateByYearMonth(year, end, false));
				break;
			}
			default:
				break;
		}
		return map;
	}
	/**
	 * 
	 *校验期间
	 * @param schemeId 方案ID
	 * @param start 开始日期
	 * @param end 结束日期
	 * @return
	 * A:数据存在，且状态为初始化可以覆盖
	 * B:数据存在，且等待审核，不允许覆盖
	 * C:数据存在，且不等于初始化和等待审核，不允许覆盖
	 * 空字符串:数据不存在
	 */
	private String validate(Long schemeId, Date start, Date end) {
		String result = "";
		String selectFields = "id,status";
		QFilter fliter = new QFilter("assessplanid","=",schemeId);
		fliter.and("periodstart", "=", start);
		fliter.and("periodend", "=", end);
		// A record matches only with the same scheme and exactly equal period start and end, so a
		// different range for the same scheme is not treated as existing.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("ssc_achieveevalute", selectFields, new QFilter[]{fliter});
		if(dynamicObject!=null){
			result = dynamicObject.getString("status");
		}
		return result;
	}

	/**
	 * 校验数据的值
	 * @param period
	 * @return
	 */
	private boolean validPeriod(String period) {
		IDataModel model = this.getModel();
		String year = (String)model.getValue("assess_year");
		// The year is required for every period code; code 4 needs nothing else, so it reaches the
		// final false.
		if(year==null||StringUtils.isBlank(year.trim())){
			return true;
		}else{
			switch (period) {
				case "1":
					 String month = (String)model.getValue("assess_month");
					if(month==null||StringUtils.isBlank(month.trim())){
						return true;
					}
					break;
				case "2":
					String quarter = (String)model.getValue("assess_quarter");
					if(quarter==null||StringUtils.isBlank(quarter.trim())){
						return true;
					}
					break;
				case "3":
					String halfyear = (String)model.getValue("assess_halfyear");
					if(halfyear==null||StringUtils.isBlank(halfyear.trim())){
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}
	
	/**
	 * 根据传入的起止日期和方案删除目标数据
	 * @param startDate
	 * @param endDate
	 * @param planId
	 */
	private void deleteEvaluate(Date startDate, Date endDate, Long planId) {
		 try {
			 // The record set selected here is the same scheme and exact start and end that
			 // validate looked up, so it targets the record that triggered the overwrite prompt.
			 QFilter dateFiler = new QFilter("periodstart", "=", startDate);
			 dateFiler.and(new QFilter("periodend", "=", endDate));
			 QFilter schemeFilter = new QFilter("assessplanid", "=", planId);
			 DeleteServiceHelper.delete("ssc_achieveevalute",new QFilter[]{dateFiler,schemeFilter});
		} catch (Exception e) {
			// A failed delete is only logged, so confirmCallBack still goes on to save.
			log.error("删除要覆盖的综合绩效评价单出错：",e);
		}
	}
}
