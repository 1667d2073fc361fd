/*
 * Keeps an in-memory record of who can take tasks in each task user group and how loaded each
 * person is, and picks an assignee from it. prepareData must run first: it loads enabled members
 * with non-zero ability who are on duty by the work calendar, grouped by user group. It then
 * indexes those same WorkerStatusPojo objects by "userId_groupId" and fills in their counts from
 * task and task-history queries. Because both maps hold the same objects, counter changes made
 * through one are seen through the other. For each task, callers can take people out of a group's
 * list and put them back, then ask getMatchPerson or getMatchAndLeastPerson for the least-loaded
 * eligible person.
 */
package kd.ssc.task.dis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.ssc.enums.TaskDisModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.business.helper.WorkFlowInfoHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.service.distask.WorkLoadService;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.ArrayUtils;

public class WorkLoad implements WorkLoadService {

	private static final Log log = LogFactory.getLog(WorkLoad.class);

	private static final String TASK_USERGROUPMETA = "task_usergroup";

	// 用户组
	private Map<Long, List<WorkerStatusPojo>> groupPersonMap = new HashMap<>();

	// 用户工作负载
	private Map<String, WorkerStatusPojo> personWorkload = new HashMap<>();

	/**
	 * Only stored and returned here; no method of this class reads it.
	 */
	private RobortRepulseRule robortRepulseRule = null;

	// 是否打印日志
	private boolean printLog;

	// 能否在人员所在组可筛选范围
	private List<QFilter> usergroupFilterList;

	/**
	 * People taken out of a group by deletePerson4Return or deleteApplier; addPerson appends every
	 * one of them to the group it is given and then clears this list.
	 */
	private List<WorkerStatusPojo> deletedPersons = new ArrayList<>();

	// <任务分配id，工作流中已出现的处理人>
	private HashMap<Long, Set<Long>> personsExistedInWorkflow;

	/**
	 * Maps a user group id to its rank, where a lower value is preferred; getMatchAndLeastPerson
	 * unboxes these values, so it needs an entry for the group of every person it compares.
	 */
	private HashMap<Long, Integer> groupId2Priority;

	/**
	 * Defaults to 0L; getMatchAndLeastPerson skips any person whose user id equals it.
	 */
	private Long applierOfCurTask = 0L;
	/**
	 * Used only to break ties among equally loaded candidates in getMatchPerson.
	 */
	private SecureRandom secureRandom = new SecureRandom();

	@Override
	public void prepareWorkflowPersons(DynamicObject[] tasks) {
		DynamicObjectCollection taskCollection = new DynamicObjectCollection();
		taskCollection.addAll(Arrays.asList(tasks));
		personsExistedInWorkflow = TaskApprevalHelper.getPersonsExistedInWorkflow(taskCollection);
	}

	@Override
	public void deletePerson(Long groupId, DynamicObject task) {
		deletePerson4Return(groupId, task);
	}

	@Override
	public Set<Long> deletePerson4Return(Long groupId, DynamicObject task) {
		if (task == null || groupId == null) {
			return new HashSet<>();
		}
		List<WorkerStatusPojo> workloadList = buildWorkLoadByGroup(groupId);
		if (workloadList.size() == 0) {
			return new HashSet<>();
		}
		Set<Long> removePersons = new HashSet<>();
		boolean isSame = WorkFlowInfoHelper.getIsSame(task.getLong("billtype.id"), task.getLong("tasktypeid.id"));
		if (isSame) {
			Set<Long> persons = personsExistedInWorkflow.get(task.getLong("assignid"));
			if (persons != null) {
				removePersons.addAll(persons);
			}

			Set<Long> aheadHandlerOfSSCNode = WorkFlowInfoHelper
					.getAheadHandlerOfSSCNode(task.getLong("assignid"));
			if (aheadHandlerOfSSCNode != null) {
				removePersons.addAll(aheadHandlerOfSSCNode);
			}
		}
		if (CollectionUtil.isNotEmpty(removePersons)) {
			Iterator<WorkerStatusPojo> iterator = workloadList.iterator();
			while (iterator.hasNext()) {
				WorkerStatusPojo person = iterator.next();
				// Removed people go to deletedPersons so that addPerson can restore them later.
				if (removePersons.contains(person.getUserId())) {
					deletedPersons.add(person);
					iterator.remove();
				}
			}
		}
		// The list came from groupPersonMap itself, so this stores the same reference again.
		groupPersonMap.put(groupId, workloadList);
		return removePersons;
	}

	@Override
	public void deleteApplier(Long groupId, Long applier) {
		List<WorkerStatusPojo> workloadList = buildWorkLoadByGroup(groupId);
		if (workloadList.isEmpty()) {
			return;
		}
		Iterator<WorkerStatusPojo> iterator = workloadList.iterator();
		while (iterator.hasNext()) {
			WorkerStatusPojo person = iterator.next();
			if (person.getUserId().equals(applier)) {
				deletedPersons.add(person);
				iterator.remove();
			}
		}
		groupPersonMap.put(groupId, workloadList);
	}

	@Override
	public WorkerStatusPojo deleteQTaskSPerson(Long groupId, Long qTaskSourcePerson) {
		if (qTaskSourcePerson == null) {
			return null;
		}
		List<WorkerStatusPojo> workloadList = buildWorkLoadByGroup(groupId);
		Iterator<WorkerStatusPojo> iterator = workloadList.iterator();
		WorkerStatusPojo personCopy = null;
		while (iterator.hasNext()) {
			WorkerStatusPojo person = iterator.next();
			if (person != null && qTaskSourcePerson.equals(person.getUserId())) {
				personCopy = person;
				iterator.remove();
				break;
			}
		}
		return personCopy;
	}

	@Override
	public void addQTaskSPerson(Long groupId, WorkerStatusPojo qTaskSourcePerson) {
		List<WorkerStatusPojo> workloadList = buildWorkLoadByGroup(groupId);
		workloadList.add(qTaskSourcePerson);
	}

	/**
	 * 准备初始化的人
	 */
	@Override
	public void prepareData() {
		groupPersonMap = buildGroupPersonMap();
		personWorkload = buildUserWorkingJobLoad();
	}

	@Override
	public void addPerson(Long groupId) {
		if (groupId == null || groupId == 0L) {
			return;
		}
		if (deletedPersons == null || deletedPersons.isEmpty()) {
			return;
		}
		List<WorkerStatusPojo> workloadList = buildWorkLoadByGroup(groupId);
		workloadList.addAll(deletedPersons);
		deletedPersons.clear();
		groupPersonMap.put(groupId, workloadList);
	}

	/**
	 * These filters are added to the user group query in buildGroupPersonMap, so they must be set
	 * before prepareData.
	 */
	public void setUsergroupFilterList(List<QFilter> usergroupFilterList) {
		this.usergroupFilterList = usergroupFilterList;
	}

	/**
	 * 获取负载中人的状态信息
	 * 
	 * @return
	 */
	public Map<String, WorkerStatusPojo> getPersonWorkload() {
		return this.personWorkload;
	}

	/**
	 * 获取负载中符合要求的人信息
	 * 
	 * @return
	 */
	public WorkerStatusPojo getMatchAndLeastPerson() {
		// Scans every person in every group. It keeps those below their total cap and below their
		// daily cap, or their monthly cap when the daily cap is -1, and who are not the applier.
		// Among those, the lowest group priority value wins, and within one priority the lower
		// taskTotalOnAbility wins. It never changes any counters.
		Collection<WorkerStatusPojo> values = this.personWorkload.values();
		if (values.size() == 0) {
			return null;
		}
		WorkerStatusPojo workerStatusPojo = null;
		for (WorkerStatusPojo value : values) {
			if ((value.getTaskTotal() < value.getTaskUpper())
					&& !(value.getTaskTotalUpperOfDay() == -1
							&& value.getTaskTotalOfMonth() >= value.getTaskTotalUpperOfMonth())
					&& !(value.getTaskTotalUpperOfDay() != -1
							&& value.getTaskTotalOfDay() >= value.getTaskTotalUpperOfDay())
					&& !value.getUserId().equals(applierOfCurTask)) {
				// Example: A with priority 1 and load 3.0 beats B with priority 2 and load 0.5,
				// because priority is compared first. With equal priority and equal load, the
				// strict comparison keeps whichever the HashMap yields first.
				if (workerStatusPojo == null
						|| groupId2Priority.get(value.getUserGroupId()) < groupId2Priority
								.get(workerStatusPojo.getUserGroupId())) {
					workerStatusPojo = value;
					continue;
				}
				if (groupId2Priority.get(value.getUserGroupId())
						.equals(groupId2Priority.get(workerStatusPojo.getUserGroupId()))
						&& value.getTaskTotalOnAbility().compareTo(workerStatusPojo.getTaskTotalOnAbility()) < 0) {
					workerStatusPojo = value;
				}
			}
		}
		return workerStatusPojo;
	}

	@Override
	public long getMatchPerson(Long groupId, String billNumber) {
		List<WorkerStatusPojo> workloadList = buildWorkLoadByGroup(groupId);
		if (workloadList == null || workloadList.size() == 0) {
			logInfo(billNumber + "\u8be5\u7ec4\u6ca1\u6709\u5728\u5c97\u7684\u4eba:" + groupId);
			return -1;
		}

		Iterator<WorkerStatusPojo> it = workloadList.iterator();
		while (it.hasNext()) {
			WorkerStatusPojo workerStatusPojo = it.next();
			logInfo(billNumber + "\u5904\u7406\u4eba\u72b6\u6001\u4fe1\u606f:" + workerStatusPojo);
			// 场景1：已达到该人最大承载量
			if (workerStatusPojo.getTaskTotal() >= workerStatusPojo.getTaskUpper()) {
				it.remove();
				continue;
			}

			// 场景2：该人已达到每日或者每月最大承载量
			if ((workerStatusPojo.getTaskTotalUpperOfDay() == -1
					&& workerStatusPojo.getTaskTotalOfMonth() >= workerStatusPojo.getTaskTotalUpperOfMonth())) {
				it.remove();
				continue;
			}

			if (workerStatusPojo.getTaskTotalUpperOfDay() != -1
					&& workerStatusPojo.getTaskTotalOfDay() >= workerStatusPojo.getTaskTotalUpperOfDay()) {
				it.remove();
				continue;
			}
			// 可加入其他规则

		}
		if (workloadList.isEmpty()) {
			logInfo(billNumber + "\u8be5\u7ec4\u6240\u6709\u4eba\u5de5\u4f5c\u91cf\u90fd\u8fbe\u4e0a\u9650:" + groupId);
			return -1;
		}
		List<WorkerStatusPojo> mixWorkloadList = new ArrayList<WorkerStatusPojo>();
		// The mode is looked up from the sscId of the first remaining person.
		String disMode = getDisMode(workloadList.get(0).getSscId());
		if (disMode.equals(TaskDisModeEnum.INTELLIGENT_DISTRIBUTION.getValue())) {// 智能分配
			// After the ascending sort, element 0 holds the minimum ratio and the filter keeps
			// every person equal to it. For example, loads 1.5, 1.5 and 2.0 leave two candidates,
			// each picked with equal chance.
			Collections.sort(workloadList, new UserWorkLoadCompare());// 进行排序

			mixWorkloadList = workloadList.stream().filter(
					v -> (v.getTaskTotalOnAbility()).compareTo(workloadList.get(0).getTaskTotalOnAbility()) == 0)
					.collect(Collectors.toList());
		} else if (disMode.equals(TaskDisModeEnum.EQUAL_DISTRIBUTION.getValue())) {// 均分
			// Equal distribution ranks by today's assigned count divided by ability, not by
			// current open tasks.
			Collections.sort(workloadList, new UserWorkLoadComparatorOfAssignedOfDay());// 进行排序
			mixWorkloadList = workloadList.stream().filter(v -> (v.getAssignedTaskTotalOfDayOnAbility())
					.compareTo(workloadList.get(0).getAssignedTaskTotalOfDayOnAbility()) == 0)
					.collect(Collectors.toList());
		}
		// If the mode is neither of the two handled values, this list stays empty and the method
		// returns -1.
		if (mixWorkloadList.size() > 0) {
			WorkerStatusPojo randomElement = mixWorkloadList.get(secureRandom.nextInt(mixWorkloadList.size()));
			long toJudgePerson = randomElement.getUserId();
			// The key matches the "userId_groupId" form used in personWorkload, so the next call
			// sees the raised load.
			modifyWorkStatus(toJudgePerson + "_" + groupId);
			return toJudgePerson;
		}

		logInfo(billNumber + "\u8be5\u7ec4\u6240\u6709\u4eba\u5de5\u4f5c\u91cf\u90fd\u8fbe\u4e0a\u9650:" + groupId);
		return -1;
	}

	/**
	 * 将用户与负载状态绑定，判断用户，如果有满足的，返回true
	 * 
	 * @param personidAndGroup
	 *            格式：人员id_用户组ID
	 * @param billNumber
	 *            单据编号，用于日志
	 * @return
	 */
	@Override
	public boolean isPresent(String personidAndGroup, String billNumber) {
		// The key has the form userId_groupId, as built in buildUserWorkingJobLoad.
		if (personWorkload.containsKey(personidAndGroup)) {
			return personWorkload.containsKey(personidAndGroup);
		} else {
			logInfo(billNumber + "\u5728\u7528\u6237\u7ec4\u4e2d\u4e0d\u5b58\u5728\uff1a" + personidAndGroup);
			return false;
		}
	}

	@Override
	public void modifyWorkStatus(String personidAndGroup) {
		WorkerStatusPojo oldWorkerStatusPojo = personWorkload.get(personidAndGroup);
		oldWorkerStatusPojo.setTaskTotalOfDay(oldWorkerStatusPojo.getTaskTotalOfDay() + 1);

		oldWorkerStatusPojo.setTaskTotalOfMonth(oldWorkerStatusPojo.getTaskTotalOfMonth() + 1);

		oldWorkerStatusPojo.setTaskTotal(oldWorkerStatusPojo.getTaskTotal() + 1);
		oldWorkerStatusPojo.setTaskTotalOnAbility(new BigDecimal(oldWorkerStatusPojo.getTaskTotal())
				.divide(oldWorkerStatusPojo.getAbilityValue(), 1, RoundingMode.HALF_UP));

		oldWorkerStatusPojo.setAssignedTaskTotalOfDay(oldWorkerStatusPojo.getAssignedTaskTotalOfDay() + 1);
		oldWorkerStatusPojo
				.setAssignedTaskTotalOfDayOnAbility(
						new BigDecimal(oldWorkerStatusPojo.getAssignedTaskTotalOfDay())
								.divide(oldWorkerStatusPojo.getAbilityValue(), 1, RoundingMode.HALF_UP));
		// Same object as before; the list entry in groupPersonMap already shows the change.
		personWorkload.put(personidAndGroup, oldWorkerStatusPojo);
	}

	/**
	 * 按工作量升序排序
	 * 
	 */
	private static class UserWorkLoadCompare implements Comparator<WorkerStatusPojo> {
		@Override
		public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
			// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 sort as equal.
			return o1.getTaskTotalOnAbility().compareTo(o2.getTaskTotalOnAbility());
		}
	}

	/**
	 * 按当日分配的工作量升序排序
	 * 
	 */
	private static class UserWorkLoadComparatorOfAssignedOfDay implements Comparator<WorkerStatusPojo> {
		@Override
		public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
			return o1.getAssignedTaskTotalOfDayOnAbility().compareTo(o2.getAssignedTaskTotalOfDayOnAbility());
		}
	}

	/**
	 * Returns the intelligent mode for a null or 0 id, or when no task_dis_mode row exists for the
	 * centre. Otherwise it returns the dismode of the first row loaded.
	 */
	private static String getDisMode(Long sscId) {
		if (sscId == null || sscId == 0) {
			return TaskDisModeEnum.INTELLIGENT_DISTRIBUTION.getValue();
		}
		QFilter qFilter = new QFilter("scenter.id", "=", sscId);

		DynamicObject[] disModes = BusinessDataServiceHelper.load("task_dis_mode", "id, dismode",
				new QFilter[] { qFilter });
		if (ArrayUtils.isNotEmpty(disModes)) {
			return disModes[0].getString("dismode");
		} else {
			return TaskDisModeEnum.INTELLIGENT_DISTRIBUTION.getValue();
		}
	}

	/**
	 * 根据传入的匹配规则，查找匹配的用户组内的用户
	 * 
	 * @param matchGourps
	 * @return
	 */
	private List<WorkerStatusPojo> buildWorkLoadByGroup(Long matchGourps) {
		List<WorkerStatusPojo> workLoadList = new ArrayList<>(10);
		if (groupPersonMap.isEmpty()) {
			logInfo("\u5de5\u4f5c\u8d1f\u8377\u4e3a\u7a7a");
			return workLoadList;
		}

		// 根据可匹配的用户组id，获取分配人信息
		logInfo("\u4f20\u5165\u5339\u914d\u7ec4id\u4e3a\uff1a" + matchGourps);
		workLoadList = groupPersonMap.get(matchGourps);

		// 获取到匹配的组信息，则将符合条件的分配人信息放入进来
		if (workLoadList == null) {
			workLoadList = new ArrayList<>(10);
		}
		return workLoadList;
	}

	/**
	 * 根据条件，构建用户组人员
	 * 
	 * @return
	 */
	private Map<Long, List<WorkerStatusPojo>> buildGroupPersonMap() {

		logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.buildGroupPersonMap() \u5f00\u59cb\u6784\u5efa\u7528\u6237\u7ec4\uff0c\u4eba\u5458\u6620\u5c04",
				"TaskAutoDisTask_9", "ssc-task-formplugin", new Object[0]));

		// 用户组，人员映射
		Map<Long, List<WorkerStatusPojo>> groupPersonMap = new HashMap<>(16);

		// 过滤已失效数据
		QFilter enableQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");

		QFilter userEnabled = new QFilter("entryentity.usestatus", "=", "1");

		List<QFilter> filters = new ArrayList<QFilter>(10);
		filters.add(enableQF);
		filters.add(userEnabled);

		if (usergroupFilterList != null) {
			filters.addAll(this.usergroupFilterList);
		}

		DynamicObject[] userGroups = BusinessDataServiceHelper.load(TASK_USERGROUPMETA,
				"id,number,createorg,workperiod,entryentity.userfield,entryentity.usestatus,entryentity.ability,entryentity.curtasknum_e,entryentity.taskallnum_e",
				filters.toArray(new QFilter[filters.size()]));
		BigDecimal ZERO = new BigDecimal(0);
		for (DynamicObject usergroup : userGroups) {
			DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
			Long userGroupID = usergroup.getLong("id");
			Long sscId = usergroup.getLong("createorg.id");
			int workperiod = usergroup.getInt("workperiod");
			for (DynamicObject user : usergroupColl) {
				// Each entry is checked again here, and entries with a disabled user or use status
				// off are skipped.
				if (!user.getBoolean("userfield.enable") || !user.getBoolean("usestatus")) {
					continue;
				}
				BigDecimal ability = user.getBigDecimal("ability");
				// 如果为0，则不参与分配
				if (ZERO.compareTo(ability) == 0) {
					continue;
				}
				// 获取人员，并将其当前工作量等信息封装
				int curtasknum_e = user.getInt("curtasknum_e");
				// taskallnum_e is read as a daily cap when workperiod is 1 and as a monthly cap
				// when it is 2, with the other cap set to -1. Example: workperiod 2 with 300 gives
				// a day cap of -1 and a month cap of 300.
				int taskallnum_day = workperiod == 1 ? user.getInt("taskallnum_e") : -1;
				int taskallnum_month = workperiod == 2 ? user.getInt("taskallnum_e") : -1;
				Long userID = user.getLong("userfield.id");

				List<WorkerStatusPojo> personList = groupPersonMap.get(userGroupID);
				if (personList != null) {
					personList.add(new WorkerStatusPojo(userID, ability, curtasknum_e, taskallnum_day, taskallnum_month,
							userGroupID, sscId));
				} else {
					personList = new ArrayList<>(1);
					personList.add(new WorkerStatusPojo(userID, ability, curtasknum_e, taskallnum_day, taskallnum_month,
							userGroupID, sscId));
					groupPersonMap.put(userGroupID, personList);
				}
			}
		}

		Map<Long, Set<Long>> userMapOnWork = SscWorkCalendarApi.queryUserOnWork(groupPersonMap.keySet());
		for (Map.Entry<Long, List<WorkerStatusPojo>> entry : groupPersonMap.entrySet()) {
			Long groupId = entry.getKey();
			List<WorkerStatusPojo> workerStatusPojoList = entry.getValue();
			Set<Long> userIds = userMapOnWork.get(groupId);
			if (CollectionUtils.isEmpty(userIds)) {
				// The group key stays with an empty list, so getMatchPerson later logs and returns
				// -1 for it.
				workerStatusPojoList.clear();
				continue;
			}
			Iterator<WorkerStatusPojo> iterator = workerStatusPojoList.iterator();
			while (iterator.hasNext()) {
				WorkerStatusPojo next = iterator.next();
				if (!userIds.contains(next.getUserId())) {
					logInfo("\u5458\u5de5" + next.getUserId() + "\u4e0d\u5728\u5c97");
					iterator.remove();
				}
			}
		}

		logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.buildGroupPersonMap() \u6784\u5efa\u7528\u6237\u7ec4\uff0c\u4eba\u5458\u6620\u5c04\u7ed3\u675f",
				"TaskAutoDisTask_10", "ssc-task-formplugin", new Object[0]));

		return groupPersonMap;
	}

	/**
	 * 构建有工作人员信息
	 * 
	 * @return
	 */
	private Map<String, WorkerStatusPojo> buildUserWorkingJobLoad() {
		logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.buildUserWorkingJobLoad() \u5f00\u59cb\u6784\u5efa\u6709\u5de5\u4f5c\u7684\u7528\u6237\u5de5\u4f5c\u8d1f\u8f7d",
				"TaskAutoDisTask_7", "ssc-task-formplugin", new Object[0]));

		ORM orm = ORM.create();
		// 处理人，工作负载映射
		Map<String, WorkerStatusPojo> workloadMap = new HashMap<>(16);
		if (groupPersonMap.isEmpty()) {
			logInfo("\u7528\u6237\u7ec4\u4e3a\u7a7a");
			return workloadMap;
		}
		// 将用户组内的组的信息，处理人放到负荷中
		for (Iterator<List<WorkerStatusPojo>> groupPersonValues = groupPersonMap.values().iterator(); groupPersonValues
				.hasNext();) {
			List<WorkerStatusPojo> group = groupPersonValues.next();
			for (WorkerStatusPojo workerStatusPojo : group) {
				// A person in two groups gets two entries with separate counters, one per group.
				workloadMap.put(workerStatusPojo.getUserId() + "_" + workerStatusPojo.getUserGroupId(), workerStatusPojo);
			}
		}

		// 查询已分配待处理且在处理中的任务
		QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
		// The optional state filter from WorkLoadUtil narrows the processing-pool tasks used by
		// every query below.
		QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
		if (stateExFilter != null) {
			disedTKFilter.and(stateExFilter);
		}
		Date nowDate = new Date();
		// 获取当天零点开始时间
		Date curDayStartTime = nowDate;
		try {
			// On a ParseException the start of day falls back to the current moment, so the daily
			// counts start from now.
			curDayStartTime = DateUtil.getCurDateForm(nowDate, true);
		} catch (ParseException e) {
			log.error("\u65e5\u671f\u83b7\u53d6\u9519\u8bef");
		}
		// 获取当月开始时间
		Date curMonthStartTime = DateUtil.getCurMonthStartTime();
		QFilter dayTimeReceiveFilter = new QFilter("receivetime", ">=", curDayStartTime);
		QFilter dayTimeCompleteFilter = new QFilter("completetime", ">=", curDayStartTime);
		QFilter monthTimeReceiveFilter = new QFilter("receivetime", ">=", curMonthStartTime);
		QFilter monthTimeCompleteFilter = new QFilter("completetime", ">=", curMonthStartTime);

		try (DataSet taskAfterGroupDS = orm
				.queryDataSet(getClass().getName() + ".query task", "task_task", "personid,usergroup",
						new QFilter[] { disedTKFilter })
				.groupBy(new String[] { "personid", "usergroup" }).count("workload").finish()
				.orderBy(new String[] { "workload desc" })) {
			// Open processing tasks per person and group set taskTotal and its ratio to ability.
			for (Row taskAfterOrderRow : taskAfterGroupDS) {
				Long personid = taskAfterOrderRow.getLong("personid");
				Long usergroup = taskAfterOrderRow.getLong("usergroup");
				if (workloadMap.containsKey(personid + "_" + usergroup)) {
					Integer workload = taskAfterOrderRow.getInteger("workload");
					WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
					tempWorkerStatus.setTaskTotal(workload);
					tempWorkerStatus.setTaskTotalOnAbility(new BigDecimal(workload).divide(
							tempWorkerStatus.getAbilityValue(), 1, RoundingMode.HALF_UP));
					workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
				} else {
					log.info("\u4efb\u52a1\u5904\u7406\u4eba\u4e0d\u5728\u7528\u6237\u7ec4\u4e2d\uff1a" + personid);
				}
			}
		}

		// 获取当日处理中及已完成的任务工作量
		try (DataSet taskDS = orm
				.queryDataSet("task_task", "task_task", "personid,usergroup",
						new QFilter[] { disedTKFilter, dayTimeReceiveFilter })
				.groupBy(new String[] { "personid", "usergroup" }).count("workload").finish();
				DataSet historyDS = orm
						.queryDataSet("task_taskhistory", "task_taskhistory",
								"personid,usergroup", new QFilter[] { dayTimeCompleteFilter })
						.groupBy(new String[] { "personid", "usergroup" }).count("workload").finish();
				// 获取已处理任务
				DataSet result1DataSet = taskDS.union(historyDS).groupBy(new String[] { "personid", "usergroup" })
						.sum("workload", "total").finish()) {
			// Today's count adds open tasks received today to history rows completed today. For
			// example, 3 open plus 2 completed gives taskTotalOfDay 5.
			for (Row result1 : result1DataSet) {
				Long personid = result1.getLong("personid");
				Long usergroup = result1.getLong("usergroup");
				if (workloadMap.containsKey(personid + "_" + usergroup)) {
					Integer total = result1.getInteger("total");
					WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
					tempWorkerStatus.setTaskTotalOfDay(total);
					workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
				} else {
					log.info("\u5904\u7406\u4eba\u4e0d\u5728\u7528\u6237\u7ec4\u4e2d\uff1a" + personid);
				}
			}
		}

		// 查询当月处理中的任务，包括已完成任务
		try (DataSet taskDS = orm.queryDataSet("task_task", "task_task", "personid,usergroup",
				new QFilter[] { disedTKFilter, monthTimeReceiveFilter }).groupBy(new String[] { "personid", "usergroup" })
				.count("workload").finish();
				DataSet historyDS = orm
						.queryDataSet("task_taskhistory", "task_taskhistory",
								"personid,usergroup", new QFilter[] { monthTimeCompleteFilter })
						.groupBy(new String[] { "personid", "usergroup" }).count("workload").finish();
				DataSet result2DataSet = taskDS.union(historyDS).groupBy(new String[] { "personid", "usergroup" })
						.sum("workload", "total").finish()) {
			// Same union as the daily count, with both time bounds moved to the start of the
			// month.
			for (Row result2 : result2DataSet) {
				Long personid = result2.getLong("personid");
				Long usergroup = result2.getLong("usergroup");
				if (workloadMap.containsKey(personid + "_" + usergroup)) {
					Integer total = result2.getInteger("total");
					WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
					tempWorkerStatus.setTaskTotalOfMonth(total);
					workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
				} else {
					log.info("\u5904\u7406\u4eba\u4e0d\u5728\u7528\u6237\u7ec4\u4e2d\uff1a" + personid);
				}
			}
		}

		// 获取当日分配的任务工作量
		try (DataSet taskDS = orm
				.queryDataSet("task_task", "task_task", "personid,usergroup",
						new QFilter[] { disedTKFilter, dayTimeReceiveFilter })
				.groupBy(new String[] { "personid", "usergroup" }).count("workload").finish();
				DataSet historyDS = orm
						.queryDataSet("task_taskhistory", "task_taskhistory",
								"personid,usergroup", new QFilter[] { dayTimeReceiveFilter })
						.groupBy(new String[] { "personid", "usergroup" }).count("workload").finish();
				DataSet result1DataSet = taskDS.union(historyDS).groupBy(new String[] { "personid", "usergroup" })
						.sum("workload", "total").finish()) {
			// Here history is filtered by receivetime rather than completetime. A task received
			// yesterday and completed today counts in taskTotalOfDay but not in the assigned-today
			// count.
			for (Row result1 : result1DataSet) {
				Long personid = result1.getLong("personid");
				Long usergroup = result1.getLong("usergroup");
				if (workloadMap.containsKey(personid + "_" + usergroup)) {
					Integer total = result1.getInteger("total");
					WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
					tempWorkerStatus.setAssignedTaskTotalOfDay(total);
					tempWorkerStatus.setAssignedTaskTotalOfDayOnAbility(new BigDecimal(total)
							.divide(tempWorkerStatus.getAbilityValue(), 1, RoundingMode.HALF_UP));
					workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
				} else {
					log.info("\u5904\u7406\u4eba\u4e0d\u5728\u7528\u6237\u7ec4\u4e2d\uff1a" + personid);
				}
			}
		}
		logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.buildUserWorkingJobLoad() \u6784\u5efa\u6709\u5de5\u4f5c\u7684\u7528\u6237\u5de5\u4f5c\u8d1f\u8f7d\u7ed3\u675f",
				"TaskAutoDisTask_8", "ssc-task-formplugin", new Object[0]));
		return workloadMap;

	}

	/**
	 * 将信息输入到日志文件
	 * 
	 * @param msg
	 *            要输入的信息
	 */
	private void logInfo(String msg) {
		// Writes only when printLog is true, and then at error level.
		if (this.printLog) {
			log.error(msg);
		}
	}

	/**
	 * See {@link WorkLoadService#setPrintLog(boolean)}.
	 */
	@Override
	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	public boolean getPrintLog() {
		return printLog;
	}

	/**
	 * 设置机器人屏蔽规则
	 * 
	 * @param robortRepulseRule
	 *            屏蔽规则
	 */
	@Override
	public void setRobortRepulseRule(RobortRepulseRule robortRepulseRule) {
		this.robortRepulseRule = robortRepulseRule;
	}

	/**
	 * 获取机器人屏蔽规则
	 * 
	 * @return
	 */
	public RobortRepulseRule getRobortRepulseRule() {
		return this.robortRepulseRule;
	}

	@Override
	public Map<Long, List<WorkerStatusPojo>> getGroupPersonMap() {
		// Returns the live map, so changes made by the caller affect later matching.
		return groupPersonMap;
	}

	protected List<WorkerStatusPojo> getDeletedPersonsList() {
		// Returns the live list that addPerson later drains.
		return deletedPersons;
	}

	public HashMap<Long, Integer> getGroupId2Priority() {
		return groupId2Priority;
	}

	public void setGroupId2Priority(HashMap<Long, Integer> groupId2Priority) {
		// Lower values are preferred by getMatchAndLeastPerson.
		this.groupId2Priority = groupId2Priority;
	}

	public void setApplierOfCurTask(Long applierOfCurTask) {
		// Read only by getMatchAndLeastPerson; getMatchPerson does not read it, and deleteApplier
		// removes an applier from a group list instead.
		this.applierOfCurTask = applierOfCurTask;
	}
}
