/*
 * Applies one work-calendar pattern to one or more user groups of a shared service center: a
 * validity range, morning and afternoon work times, and per-weekday rest and half-day flags. When
 * the confirm operation succeeds, afterDoOperation validates the form through getPanelData and
 * shows a Yes/No prompt. A Yes answer in confirmCallBack runs batchSetUserGroupWorkCalendar. That
 * method replaces the groups' date entries in the range, attaches the new entries to the
 * center-level calendar records, saves them, closes the view and publishes one queue message per
 * group. Two pieces of state gate this flow: the saveFlag page-cache entry written by
 * validateDate, and the isUpdate field read by beforeClosed.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * 设置用户组的工作日历界面
 *
 */
public class SscWorkCalendarGroupSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Page-cache key; validateDate writes "1" here only when the center calendar covers every
	 * selected date, and batchSetUserGroupWorkCalendar returns silently while the entry reads back
	 * as null.
	 */
	private static final String saveFlag = "saveFlag";
	private static final Log log = LogFactory.getLog(SscWorkCalendarGroupSettingPlugin.class);
	/**
	 * Stays true while closing should ask about unsaved changes; it is set false just before a
	 * close that follows a save or a confirmed exit, so beforeClosed lets that close through.
	 */
	private boolean isUpdate=true;
	/**
	 * Callback id that confirmCallBack uses to tell the batch-setting prompt apart from the "exit"
	 * prompt.
	 */
	private static final String CONFIRM_BATCH_SETTING = "confirmBatchSetting";

	@Override
	public void initialize() {
		super.initialize();
		Button btn = this.getView().getControl("btnok");
		btn.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 通过上个页面随传参数，对用户组进行初始化赋值
		FormShowParameter parameter = this.getView().getFormShowParameter();
		
		// 用户组ID
		String userGorup = (String) parameter.getCustomParam("groupId");
		// The groupId custom parameter must be a numeric string, since Long.parseLong throws on
		// null or non-digits; the one-element array preselects that group in the multi-select
		// field.
		this.getModel().setValue("usergroup", new Long[]{Long.parseLong(userGorup)});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Acts only on a successful confirm; getPanelData shows its own tip and returns null on
		// invalid input, and the map it returns is not kept, because the write recomputes it after
		// the user answers.
		if ("confirm".equals(args.getOperateKey())) {
			if(args.getOperationResult().isSuccess()) {
				/** 验证用户自定义的数据*/
				Map<String, Object> panelData = getPanelData();
				if (panelData == null) {
					return;
				}
				batchSetUserGropWorkCalendar();
			}
		}
	}

	/**
	 * 设置前弹出确认框，确认后再批量设置
	 */
	private void batchSetUserGropWorkCalendar() {
		// Passing this plugin with CONFIRM_BATCH_SETTING routes the answer to confirmCallBack,
		// which performs the write only on Yes.
		ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_BATCH_SETTING, this);
		this.getView().showConfirm(String.format(ResManager.loadKDString(
						"对【%s】设置工作日历后无法恢复，确定设置吗？", "SscWorkCalendarUserSettingPlugin_14",
						"ssc-task-formplugin"), getUserGroupName()),
				MessageBoxOptions.YesNo, confirmCallBack);
	}

	/**
	 * 拼接所选用户组的名称，以顿号分隔
	 */
	private String getUserGroupName() {
		IDataModel model = this.getModel();
		DynamicObjectCollection userGroupList = (DynamicObjectCollection) model.getValue("usergroup");
		// With no groups selected the prompt shows an empty name inside the brackets.
		if (CollectionUtils.isEmpty(userGroupList)) {
			return "";
		}
		StringBuilder targetUserGroupNameStr = new StringBuilder();
		for (DynamicObject targetUserGroup : userGroupList) {
			String targetUserGroupName = targetUserGroup.getDynamicObject("fbasedataid").getString("name");
			targetUserGroupNameStr.append(targetUserGroupName).append("、");
		}
		// Drops the trailing one-character separator; for groups A and B the builder holds "A、B、"
		// and the result is "A、B". The collection is non-empty here, so length - 1 is never
		// negative.
		return targetUserGroupNameStr.substring(0, targetUserGroupNameStr.length() - 1);
	}

	/**
	 * Writes the calendar for every selected group, rereading and revalidating the form first, and
	 * runs only from the Yes branch of the batch prompt.
	 */
	private void batchSetUserGroupWorkCalendar() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String ssc = (String) parameter.getCustomParam("ssccenterid");

		Map<String, Object> panelData = getPanelData();
		// Stops without a message when validation fails or when no date change has passed
		// validateDate on this page.
		if (panelData == null ||
				this.getPageCache().get(saveFlag)==null) {
			return;
		}
		// 共享工作日历
		panelData.put("ssc", ssc);
		// Selects the center-level calendar records that hold days in the range; the new group
		// entries are appended to these records, not saved on their own.
		QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(ssc));
		filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
		filters.and(new QFilter("dateentry.date", ">=", panelData.get("startworkdate")));
		filters.and(new QFilter("dateentry.date", "<=", panelData.get("endworkdate")));
		// The set drops any repeated primary keys before the records are loaded.
		Set<Object> workCalendarIds = new HashSet<>(
				QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting", new QFilter[]{filters}, null, -1));

		DynamicObject[] workCalendars = BusinessDataServiceHelper
				.load(workCalendarIds.toArray(), EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
		// With no center-level records in range, nothing is deleted or saved.
		if (workCalendars.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"当前选择的日期请先联系系统管理员完成共享中心工作日历设置。",
					"SscWorkCalendarGroupSettingPlugin_6",
					"ssc-task-formplugin"));
			return;
		}

		// 获取分录类型
		DynamicObjectCollection dateentrys = workCalendars[0].getDynamicObjectCollection("dateentry");
		DynamicObjectType dateEntryType = dateentrys.getDynamicObjectType();
		DynamicObjectCollection timeentrys = ((DynamicObject) dateentrys.get(0)).getDynamicObjectCollection("timeentry");
		DynamicObjectType timeEntryType = timeentrys.getDynamicObjectType();

		// 先清理有效期内用户组的重复日期
		List<Long> userGroupIdList = (List<Long>) panelData.get("usergroup");
		// Deleting the selected groups' group-level entries in the range first makes a rerun over
		// the same days replace them instead of adding duplicates.
		QFilter filters1 = new QFilter("dateentry.ssc", "=", Long.parseLong(ssc));
		filters1.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
		filters1.and(new QFilter("dateentry.date", ">=", panelData.get("startworkdate")));
		filters1.and(new QFilter("dateentry.date", "<=", panelData.get("endworkdate")));
		filters1.and(new QFilter("dateentry.usergroup", "in", userGroupIdList));
		List<Long> dateEntryIds = QueryServiceHelper
				.query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters1})
				.stream().map(id -> id.getLong("dateentry.id")).collect(Collectors.toList());
		// The delete call is skipped when no entries match.
		if (dateEntryIds.size()>0) {
			DeleteServiceHelper.delete(dateEntryType, dateEntryIds.toArray());
		}
		// 最后添加数据
		Map<Long,Map<Long, DynamicObject>> userGroupDateEntryMap = new HashMap<>(16);
		for (Long userGroupId : userGroupIdList) {
			// Each group gets one new date entry per day, each holding one time entry; a three-day
			// range with two groups builds six date entries.
			List<Date> dates = SscWorkCalendarUtil.findDates((Date) panelData.get("startworkdate"), (Date) panelData.get("endworkdate"));
			for (Date date : dates) {
				// Overwriting "date" on every pass is how the current day reaches
				// createNewDateEntry and setDateType.
				panelData.put("date", date);
				DynamicObject dateEntry = createNewDateEntry(dateEntryType, panelData, userGroupId+"");
				DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
				DynamicObject timeEntry = createNewTimeEntry(timeEntryType, panelData);
				timeEntrys.add(timeEntry);
				// The lookup below finds an entry only when the date read back from storage has
				// exactly the same millisecond value that findDates produced.
				userGroupDateEntryMap.computeIfAbsent(userGroupId,key->new HashMap<>(16)).put(date.getTime(), dateEntry);
			}
		}
		// Reuses the center-level filter to list (record id, entry date) pairs, which tell which
		// record owns each day.
		DynamicObjectCollection dayObjs = QueryServiceHelper.query("ssc_workcalendarsetting",
				"id,dateentry.date", new QFilter[] { filters });

		for (Long userGroupId :userGroupIdList){
			Map<Long, DynamicObject> dateEntryMap = userGroupDateEntryMap.get(userGroupId);
			for (DynamicObject workCalendar : workCalendars) {
				// 添加数据
				DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
				for (DynamicObject dayObj : dayObjs) {
					// For each day a record holds, every selected group's entry for that day is
					// added to the same record.
					if (workCalendar.getPkValue().equals(dayObj.get("id"))) {
						Date dateEntryDate = dayObj.getDate("dateentry.date");
						// 回填到对应的分录中
						DynamicObject dateEntry = dateEntryMap.get(dateEntryDate.getTime());
						dateEntrys.add(dateEntry);
					}
				}
			}
		}
		// One save persists the appended entries of all groups across all loaded records.
		SaveServiceHelper.save(workCalendars);

		// 展示一个通知
		this.getView().getParentView()
				.showSuccessNotification(ResManager.loadKDString(
						"保存成功。", "SscWorkCalendarBasePlugin_6",
						"ssc-task-formplugin"));
		// Cleared before close so beforeClosed does not ask about unsaved changes.
		isUpdate = false;
		this.getView().getParentView().setReturnData("refreshData");
		this.getView().close();

		// 保存结束后，发送mq
		MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc",
				"kd.ssc.task.ssc_workcalendar_queue");
		try {
			for(Long userGorupId :userGroupIdList){
				pub.publish(new WorkCalendarTaskMessage(ssc, userGorupId+"",
						SscWorkCalendarLoadService.getUserIdList(userGorupId+""),
						(Date) panelData.get("startworkdate"), (Date) panelData.get("endworkdate"),"usergroup"));
			}
		} catch (Exception e) {
			log.error("kd.ssc.task.ssc_workcalendar_queue", e);
			throw new KDException(BosErrorCode.systemError, new Object[]{e});
		} finally {
			pub.close();
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		// 如果开始日期，结束日期发生了变化，就去验证时间的有效性
		switch (prop) {
			case "startworkdate":
			case "endworkdate":
				// Both dates must be set before validateDate runs; when one is missing the method
				// returns, and the weekday checks below do not concern date fields anyway.
				Date startworkdate = null;
				Date endworkdate = null;
				if (this.getModel().getValue("startworkdate") != null) {
					startworkdate = (Date) this.getModel().getValue("startworkdate");
				}
				if (this.getModel().getValue("endworkdate") != null) {
					endworkdate = (Date) this.getModel().getValue("endworkdate");
				}
				if (startworkdate == null || endworkdate==null) {
					return;
				}
				// 验证日期合法性
				validateDate(startworkdate, endworkdate);
				break;
			default:
				break;
		}
		// 对一天的数据重复性进行处理
		if ("issunrest".equals(prop) || "ishalfsunrestam".equals(prop) || "ishalfsunrestpm".equals(prop)) {
			verification("issunrest", "ishalfsunrestam", "ishalfsunrestpm");
		} else if ("ismonrest".equals(prop) || "ishalfmonrestam".equals(prop) || "ishalfmonrestpm".equals(prop)) {
			verification("ismonrest", "ishalfmonrestam", "ishalfmonrestpm");
		} else if ("istuerest".equals(prop) || "ishalftuerestam".equals(prop) || "ishalftuerestpm".equals(prop)) {
			verification("istuerest", "ishalftuerestam", "ishalftuerestpm");
		} else if ("iswedrest".equals(prop) || "ishalfwedrestam".equals(prop) || "ishalfwedrestpm".equals(prop)) {
			verification("iswedrest", "ishalfwedrestam", "ishalfwedrestpm");
		} else if ("isthurest".equals(prop) || "ishalfthurestam".equals(prop) || "ishalfthurestpm".equals(prop)) {
			verification("isthurest", "ishalfthurestam", "ishalfthurestpm");
		} else if ("isfrirest".equals(prop) || "ishalffrirestam".equals(prop) || "ishalffrirestpm".equals(prop)) {
			verification("isfrirest", "ishalffrirestam", "ishalffrirestpm");
		} else if ("issatrest".equals(prop) || "ishalfsatrestam".equals(prop) || "ishalfsatrestpm".equals(prop)) {
			verification("issatrest", "ishalfsatrestam", "ishalfsatrestpm");
		}
	}

	/**
	 * 1、固定休息日与上午、下午半天工作日不能勾选同一天
	 * 2、上午半天工作日和下午半天工作日不能同时勾选
	 *
	 * @param allDay    固定休息日字段
	 * @param amDay     上午半天工作日字段
	 * @param pmDay     下午半天工作日字段
	 */
	private void verification(String allDay, String amDay, String pmDay) {
		// Unboxing requires all three fields to hold values. These checks only warn and do not
		// undo the change; getPanelData blocks the save through dateExclusionValidate.
		boolean am = (boolean) this.getModel().getValue(amDay);
		boolean pm = (boolean) this.getModel().getValue(pmDay);
		Boolean rest = (Boolean) this.getModel().getValue(allDay);
		if (rest && (am || pm)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"固定休息日和半天工作日不能勾选同一天。", "SscWorkCalendarEntityPlugin_3",
					"ssc-task-formplugin"));
		}
		if (am && pm) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"半天工作日不能上下午全部勾选。", "SscWorkCalendarEntityPlugin_4",
					"ssc-task-formplugin"));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Cancels this close and asks first; a Yes answer in confirmCallBack clears isUpdate and
		// closes again, and that second close is not stopped here.
		if (this.getModel().getDataChanged() && isUpdate) {
			ConfirmCallBackListener close = new ConfirmCallBackListener("exit");
			this.getView().showConfirm(
					ResManager.loadKDString(
							"检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
							"SscWorkCalendarGroupSettingPlugin_7",
							"ssc-task-formplugin"),
					MessageBoxOptions.YesNo, close);
			e.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Dispatches on the id given when each prompt was shown.
		String callBackId = evt.getCallBackId();
		if ("exit".equals(callBackId)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				isUpdate = false;
				this.getView().close();
			}
		}else if(CONFIRM_BATCH_SETTING.equals(callBackId)){
			if(evt.getResult() == MessageBoxResult.Yes){
				batchSetUserGroupWorkCalendar();
			}
		}
	}

	/**
	 * 验证面板数据并且处理
	 */
	private Map<String, Object> getPanelData() {
		// Checks run in a fixed order, and the first failure shows a tip and returns null: both
		// dates set, at least one group, start not before today, all four times set, each half's
		// start before its end, morning end not after afternoon start, weekday flags mutually
		// exclusive. The map gets usergroup, both dates, four formatted times and three weekday
		// arrays; "ssc" and "date" are added later by the writer.
		IDataModel model = this.getModel();
		Map<String, Object> paneldata = new HashMap<>(16);
		// 生效日期
		Object startworkdate = model.getValue("startworkdate");
		Object endworkdate = model.getValue("endworkdate");
		// 用户组
		DynamicObjectCollection userGroupDynList = (DynamicObjectCollection) model.getValue("usergroup");

		// 生效日期验证
		if (startworkdate == null || endworkdate == null) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请填写有效期间。", "SscWorkCalendarGroupSettingPlugin_0",
					"ssc-task-formplugin"));
			return null;
		}

		// 用户组验证
		if (userGroupDynList == null || userGroupDynList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请填写用户组。", "SscWorkCalendarGroupSettingPlugin_8",
					"ssc-task-formplugin"));
			return null;
		}
		// Group ids come from each row's fbasedataid object, in selection order.
		List<Long> userGroupIdList = new ArrayList<>();
		for (DynamicObject obj : userGroupDynList) {
			DynamicObject baseDataObj = obj.getDynamicObject("fbasedataid");
			userGroupIdList.add((Long) baseDataObj.getPkValue());
		}
		paneldata.put("usergroup", userGroupIdList);

		// 开始日期必须大于等于当前日期
		try {
			// Formatting and reparsing with yyyy-MM-dd truncates now to midnight. At 15:30 a start
			// date of today 00:00 passes, and yesterday fails. The end date is not compared with
			// the start here.
			Date now = DateUtil.parse(DateUtil.format(new Date(),"yyyy-MM-dd"), "yyyy-MM-dd");
			if(((Date) startworkdate).getTime() < now.getTime()) {
				this.getView().showTipNotification(ResManager.loadKDString(
					"开始日期要大于等于当前日期。", "SscWorkCalendarGroupSettingPlugin_5",
					"ssc-task-formplugin"));
				return null;
			}
		} catch (ParseException e) {
			// A parse failure is only logged, and null is returned with no tip.
			log.info(e.getMessage());
			return null;
		}
		paneldata.put("startworkdate", startworkdate);
		paneldata.put("endworkdate", endworkdate);

		// 工作时间验证
		int morningstarttime = (int) model.getValue("morning_starttime");
		int morningendtime = (int) model.getValue("morning_endtime");
		int afternoonstarttime = (int) model.getValue("afternoon_starttime");
		int afternoonendtime = (int) model.getValue("afternoon_endtime");

		if (morningstarttime < 0 || morningendtime < 0 || afternoonstarttime < 0 || afternoonendtime < 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请填写工作时间。", "SscWorkCalendarGroupSettingPlugin_1",
					"ssc-task-formplugin"));
			return null;
		}
		// Rejects a start equal to or later than its end, although the message mentions only
		// equality.
		if (morningstarttime >= morningendtime || afternoonstarttime >= afternoonendtime) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"工作开始时间与结束时间不能相同。", "SscWorkCalendarGroupSettingPlugin_3",
					"ssc-task-formplugin"));
			return null;
		}
		// Equality is allowed: morning 9–12 with afternoon 12–18 passes, but morning end 12 with
		// afternoon start 11 fails.
		if (morningendtime > afternoonstarttime) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"下午工作时间要设置在上午工作时间之后。", "SscWorkCalendarGroupSettingPlugin_4",
					"ssc-task-formplugin"));
			return null;
		}

		paneldata.put("morning_starttime", SscWorkCalendarUtil.getTimeShow(morningstarttime));
		paneldata.put("morning_endtime", SscWorkCalendarUtil.getTimeShow(morningendtime));
		paneldata.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(afternoonstarttime));
		paneldata.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(afternoonendtime));
		//判断休息日，半天工作日，是否存在在同一天的情况，如果存在，false，不能继续勾选，否则为true
		boolean validate = dateExclusionValidate(paneldata);
		if(!validate)
			return null;
		return paneldata;
	}

	/**
	 * 验证日期的合法性，并判断所选日期的共享中心工作日历是否已设置
	 */
	private void validateDate(Date startdate, Date enddate) {
		try {
			// Same today-at-midnight comparison as in getPanelData.
			Date now = DateUtil.parse(DateUtil.format(new Date(),"yyyy-MM-dd"), "yyyy-MM-dd");
			if(startdate.getTime() < now.getTime()) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"开始日期要大于等于当前日期。", "SscWorkCalendarGroupSettingPlugin_5",
						"ssc-task-formplugin"));
				return;
			}
		} catch (ParseException e) {
			log.info(e.getMessage());
			return;
		}

		String sscid = (String) this.getView().getFormShowParameter().getCustomParam("ssccenterid");
		// The load service returns the selected dates that lack a center-level calendar; any such
		// date clears both dates and the save flag.
		Set<Date> selectDates = SscWorkCalendarLoadService.validateDateCalendar(sscid, startdate, enddate);
		if (selectDates.size() > 0) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"当前选择的日期请先联系系统管理员完成共享中心工作日历设置。",
					"SscWorkCalendarGroupSettingPlugin_6",
					"ssc-task-formplugin"));

			this.getModel().setValue("startworkdate", null);
			this.getModel().setValue("endworkdate", null);
			this.getPageCache().put(saveFlag, null);
		} else {
			// Only this branch enables the write in batchSetUserGroupWorkCalendar.
			this.getPageCache().put(saveFlag, "1");
		}
	}

	private DynamicObject createNewDateEntry(DynamicObjectType dateEntryType, Map<String, Object> panelData, String userGroupId) {
		// Each new entry is group-level, carries the group id as a string, and takes its day from
		// panelData "date".
		DynamicObject dateEntry = new DynamicObject(dateEntryType);
		dateEntry.set("ssc", panelData.get("ssc"));
		dateEntry.set("usergroup", userGroupId);
		dateEntry.set("level", SscLevelType.GROUP.getValue());
		dateEntry.set("date", panelData.get("date"));
		setDateType(dateEntry, panelData);
		return dateEntry;
	}

	private DynamicObject createNewTimeEntry(DynamicObjectType timeEntryType, Map<String, Object> panelData) {
		// Every new day, rest days included, gets one WORKTIME time entry with the formatted
		// morning and afternoon bounds.
		DynamicObject timeEntry = new DynamicObject(timeEntryType);
		timeEntry.set("timeType", SscTimeType.WORKTIME.getValue());
		timeEntry.set("begintimeam", panelData.get("morning_starttime"));
		timeEntry.set("begintimepm", panelData.get("afternoon_starttime"));
		timeEntry.set("endtimeam", panelData.get("morning_endtime"));
		timeEntry.set("endtimepm", panelData.get("afternoon_endtime"));
		return timeEntry;
	}

	private void setDateType(DynamicObject dateEntry, Map<String, Object> panelData) {
		Date date = (Date) panelData.get("date");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// 设置是否为休息日
		boolean[] isRestDay = (boolean[]) panelData.get("isRestDay");
		// DAY_OF_WEEK runs from 1 for Sunday, so minus one matches the Sunday-first arrays; a
		// Wednesday gives 4, so index 3, the iswedrest flag. Checks go rest, then morning half,
		// then afternoon half, else a full work date.
		if (isRestDay[calendar.get(Calendar.DAY_OF_WEEK) - 1]) {
			dateEntry.set("datetype", SscDateType.RESTDATE.getValue());
			return;
		}
		boolean[] isHalfWorkDayAm = (boolean[]) panelData.get("isHalfWorkDayAm");
		if (isHalfWorkDayAm[calendar.get(Calendar.DAY_OF_WEEK) - 1]) {
			dateEntry.set("datetype", SscDateType.HALFWORKDATEAM.getValue());
			return;
		}
		boolean[] isHalfWorkDayPm = (boolean[]) panelData.get("isHalfWorkDayPm");
		if (isHalfWorkDayPm[calendar.get(Calendar.DAY_OF_WEEK) - 1]) {
			dateEntry.set("datetype", SscDateType.HALFWORKDATEPM.getValue());
			return;
		}
		dateEntry.set("datetype", SscDateType.WORKDATE.getValue());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Hooks the F7 lookup of the usergroup field so beforeF7Select can filter its list.
		BasedataEdit targetUserGroup = this.getView().getControl("usergroup");
		targetUserGroup.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if (StringUtils.equals("usergroup", name)) {
			// 用户组按传入的共享中心ID过滤
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String sscId = (String) parameter.getCustomParam("ssccenterid");
			// Limits the selectable groups to those whose createorg is the center id; a
			// non-numeric ssccenterid throws here.
			QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(sscId));
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	private boolean dateExclusionValidate(Map<String, Object> paneldata) {
		boolean result = true;
		IDataModel model = getModel();
		// 循环判断，半天休息日+固定休息日，半天工作日+固定休息日，以及上下午半天都勾选了的情况
		boolean[] isRestDay = (boolean[]) getRestDays(model);
		boolean[] isHalfWorkDayAm = (boolean[]) getHalfWorkDaysAm(model);
		boolean[] isHalfWorkDayPm = (boolean[]) getHalfWorkDaysPm(model);
		paneldata.put("isRestDay", isRestDay);
		paneldata.put("isHalfWorkDayAm", isHalfWorkDayAm);
		paneldata.put("isHalfWorkDayPm", isHalfWorkDayPm);

		// The three arrays always have seven elements, so this test holds and the loop always
		// runs.
		if (isRestDay.length == isHalfWorkDayAm.length && isRestDay.length == isHalfWorkDayPm.length) {
			for (int i = 0; i < isRestDay.length; i++) {
				// The first conflicting weekday shows one tip and stops the loop; for example,
				// Saturday marked rest and morning half fails at index 6.
				if ((isRestDay[i] && isHalfWorkDayAm[i])
						||( isRestDay[i] && isHalfWorkDayPm[i])) {
					result = false;
					this.getView().showTipNotification(ResManager.loadKDString(
							"固定休息日和半天工作日不能勾选同一天。", "SscWorkCalendarEntityPlugin_3",
							"ssc-task-formplugin"));
					break;
				}
				if (isHalfWorkDayAm[i] && isHalfWorkDayPm[i]) {
					result = false;
					this.getView().showTipNotification(ResManager.loadKDString(
							"半天工作日不能上下午全部勾选。", "SscWorkCalendarEntityPlugin_4",
							"ssc-task-formplugin"));
					break;
				}
			}
			return result;
		}
		return result;
	}

	private boolean[] getRestDays(IDataModel model){
		// Flags are read from the data entity in Sunday-to-Saturday order to line up with
		// Calendar.DAY_OF_WEEK - 1.
		DynamicObject obj = (DynamicObject) model.getDataEntity();
		// 固定休息日
		boolean[] isRestDay = new boolean[] { obj.getBoolean("issunrest"),
				obj.getBoolean("ismonrest"), obj.getBoolean("istuerest"),
				obj.getBoolean("iswedrest"), obj.getBoolean("isthurest"),
				obj.getBoolean("isfrirest"), obj.getBoolean("issatrest") };
		return isRestDay;
	}
	private boolean[] getHalfWorkDaysAm(IDataModel model){
		// Same Sunday-first order, for the morning half-day flags.
		DynamicObject obj = (DynamicObject) model.getDataEntity();
		// 上半天工作日
		boolean[] isHalfWorkDay = new boolean[] { obj.getBoolean("ishalfsunrestam"),
				obj.getBoolean("ishalfmonrestam"), obj.getBoolean("ishalftuerestam"),
				obj.getBoolean("ishalfwedrestam"), obj.getBoolean("ishalfthurestam"),
				obj.getBoolean("ishalffrirestam"), obj.getBoolean("ishalfsatrestam")};
		return isHalfWorkDay;
	}
	private boolean[] getHalfWorkDaysPm(IDataModel model){
		// Same Sunday-first order, for the afternoon half-day flags.
		DynamicObject obj = (DynamicObject) model.getDataEntity();
		// 下半天工作日
		boolean[] isHalfWorkDay = new boolean[] { obj.getBoolean("ishalfsunrestpm"),
				obj.getBoolean("ishalfmonrestpm"), obj.getBoolean("ishalftuerestpm"),
				obj.getBoolean("ishalfwedrestpm"), obj.getBoolean("ishalfthurestpm"),
				obj.getBoolean("ishalffrirestpm"), obj.getBoolean("ishalfsatrestpm")};
		return isHalfWorkDay;
	}

}
