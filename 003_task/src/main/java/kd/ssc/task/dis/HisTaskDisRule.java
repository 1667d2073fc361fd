/*
 * Picks a handler for pending tasks from earlier handling of the same bill and task type.
 * prepareBaseData must run first. It loads the members of each sharing centre's user groups, loads
 * history for the pending tasks' bill ids newest first, and reduces that history to one entry per
 * bill id and task type. The entry is kept only if its person is still in a user group of its
 * centre. matched then looks up each task in that list and stores the person and group it finds.
 * getMatchPerson and getMatchGroup each hand a stored value out once.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 *
 * @Description 获取任务的历史流转人工号
 */
public class HisTaskDisRule {
	// 用户组元数据数据ID
	private static final String TASK_USERGROUPMETA = "task_usergroup";
	// 历史任务实体对象标识
	private static final String TASK_TASHHISTORY = "task_taskhistory";

	// 共享中心 -> 用户组中的人员
	private Map<Long, Set<Long>> sscUser = new HashMap<Long, Set<Long>>();

	/**
	 * Pending tasks given to the constructor; only their bill ids are used, to limit the history
	 * query.
	 */
	private DynamicObject[] unDisTaskcol = null;
	
	/**
	 * One entry per bill id and task type, built by prepareBaseData or replaced through
	 * setBillNumPersonList; matched reads it.
	 */
	private List<BillNumPersonPOJO> billNumPersonList = new ArrayList<BillNumPersonPOJO>();

	/**
	 * -1 means no match; the value is reset at the start of every matched call and again after
	 * each read through its getter.
	 */
	private long matchPerson = -1;
	
	private long matchGroup = -1;

	private static final Log log = LogFactory.getLog(HisTaskDisRule.class);

	/**
	 * Off by default, so logInfo writes nothing until setPrintLog(true).
	 */
	private boolean printLog;

	public HisTaskDisRule(DynamicObject[] unDisTaskcol) {
		this.unDisTaskcol = unDisTaskcol;
	}

	/**
	 * The order is fixed: the user map is needed to filter the history, and the list must exist
	 * before matched is called, or matched finds nothing.
	 */
	public void prepareBaseData() {
		sscUser = buildSscUsersData();
		DynamicObject[] hisTask = queryRepulseTaskByBillId(unDisTaskcol);
		billNumPersonList = buildBillNumPersonList(sscUser, hisTask);
	}

	/**
	 * 构建单据编码 和相应人员关系列表
	 * 
	 * @param sscUsersMap
	 * @param hisObjs
	 * @return
	 */
	private List<BillNumPersonPOJO> buildBillNumPersonList(Map<Long, Set<Long>> sscUsersMap,
			DynamicObject[] hisObjs) {
		List<BillNumPersonPOJO> billNumPersonListToBuild = new ArrayList<BillNumPersonPOJO>();
		// No history rows means an empty list, so every later matched call returns false.
		int hisSize = hisObjs.length;
		if (hisSize <= 0) {
			return billNumPersonListToBuild;
		}
		// Rows arrive newest first. Example: rows A (bill 1, type 5, finished at time 10, person
		// 7) and B (bill 1, type 5, time 9, person 8). A is added first, B is not later than A, so
		// B is skipped and person 7 stays.
		for (DynamicObject dyObj : hisObjs) {
			String billNumber = dyObj.getString("billnumber");
			String billId = dyObj.getString("billid");
			long personID = dyObj.getLong("personid.id");
			long sscID = dyObj.getLong("sscid.id");
			Date finishTime = dyObj.getDate("completetime");
			long group = dyObj.getLong("usergroup.id");
			long taskTypeId = dyObj.getLong("tasktypeid.id");
			String autoProcessResult = dyObj.getString("autoprocessresult");

			int sameNumIndex = -1;
			int size = billNumPersonListToBuild.size();
			for (int i = 0; i < size; i++) {
				BillNumPersonPOJO billNumPersonPojo = billNumPersonListToBuild.get(i);
				// 相同单据相同任务类型才去重
				if (Objects.equals(billNumPersonPojo.getBillId(), billId)
						&& Long.compare(taskTypeId, billNumPersonPojo.getTaskTypeId()) == 0) {
					sameNumIndex = i;
				}
			}
			// A duplicate replaces the kept entry only when its completion time is set and is
			// later, or the kept entry has none; otherwise the row is skipped.
			if (sameNumIndex >= 0) {
				BillNumPersonPOJO billNumPersonPOJO = billNumPersonListToBuild.get(sameNumIndex);
				if (dyObj.getDate("completetime") != null
						&& (billNumPersonPOJO.getFinishTime() == null
								|| dyObj.getDate("completetime").after(billNumPersonPOJO.getFinishTime()))) {
					billNumPersonListToBuild.remove(sameNumIndex);
				} else {
					continue;
				}
			}
			// If the row's person is not in a user group of its centre, nothing is added, even
			// when an older entry was just removed.
			Set<Long> usersInSsc = sscUsersMap.get(sscID);
			if (usersInSsc != null && usersInSsc.contains(personID)) {
				billNumPersonListToBuild.add(new BillNumPersonPOJO(
										billNumber, billId, personID, finishTime, group, taskTypeId, autoProcessResult));
			}

		}

		return billNumPersonListToBuild;
	}

	/**
	 * 根据当前单据ID查询历史（单据相同、任务类型相同）找到历史处理人
	 * 
	 * @param task
	 * @return
	 */
	public boolean matched(DynamicObject task) {
		boolean result = false;
		// Tasks tied to a quality sample library never match by history.
		if (task.getLong("qualitysamplelibrary.id") > 0) {
			return false;
		}
		String billNumber = task.getString("billnumber");
		long taskTypeId = task.getLong("tasktypeid.id");
		String billId = task.getString("billid");
		if (!validate(task, billNumber) || taskTypeId == 0 || StringUtils.isEmpty(billId)) {
			return result;
		}
		// Clearing first keeps a person or group from an earlier task from surviving a miss.
		removeMatchPerson();
		removeMatchGroup();
		logInfo(billNumber + ResManager.loadKDString("当前待分配任务单据编号:", "HisTaskDisRule_0", "ssc-task-formplugin", new Object[0])
			+ billNumber + ";");
		// 单据相同、任务类型相同
		Map<String, Long> personAndGroup = getSamebillIdPerson(billId, taskTypeId);
		Long person = personAndGroup.get("person");
		Long group = personAndGroup.get("group");
		// The lookup always fills both keys, with -1 when no entry has this bill id and task type.
		if (person > -1) {
			setMatchPerson(person);
			setMatchGroup(group);
			result = true;
			logInfo(billId + ResManager.loadKDString("找到此任务相同单据历史任务", "HisTaskDisRule_7", "ssc-task-formplugin", new Object[0]));
		} else {
			logInfo(billId + ResManager.loadKDString("无此任务相同单据历史任务", "HisTaskDisRule_8", "ssc-task-formplugin", new Object[0]));
		}
		logInfo("billnumber:" + billNumber + "billid:" + billId + ";personid:" + person + ";groupid:" + group);
		return result;
	}

	/**
	 * 校验
	 * 
	 * @param task
	 * @param billNumber
	 * @return
	 */
	private boolean validate(DynamicObject task, String billNumber) {
		boolean result = true;
		if (task == null) {
			result = false;
			logInfo(billNumber + ResManager.loadKDString("任务为空", "HisTaskDisRule_5", "ssc-task-formplugin", new Object[0]));
		}
		if (StringUtils.isEmpty(billNumber)) {
			result = false;
			logInfo(billNumber + ResManager.loadKDString("单据编码为空", "HisTaskDisRule_6", "ssc-task-formplugin", new Object[0]));
		}
		return result;
	}

	/**
	 * 
	 * @param billNumber
	 * @param taskTypeId
	 * @return 相同单据编号的历史任务
	 */
	private Map<String, Long> getSamebillNumPerson(String billNumber, Long taskTypeId) {
		long person = -1;
		long group = -1;
		HashMap<String, Long> result = new HashMap<String, Long>();
		result.put("person", person);
		result.put("group", group);
		// Matches on bill number instead of bill id and returns the first entry found, or -1 for
		// both keys.
		for (BillNumPersonPOJO billNumPersonPOJO : billNumPersonList) {
			if (billNumPersonPOJO.getBillNumber().equals(billNumber)
					&& Long.compare(taskTypeId, billNumPersonPOJO.getTaskTypeId()) == 0) {
				person = billNumPersonPOJO.getPerson();
				group = billNumPersonPOJO.getUsergroup();
				result.put("person", person);
				result.put("group", group);
				return result;
			}
		}
		return result;
	}

	private Map<String, Long> getSamebillIdPerson(String billId, Long taskTypeId) {
		long person = -1;
		long group = -1;
		HashMap<String, Long> result = new HashMap<String, Long>();
		result.put("person", person);
		result.put("group", group);
		// The first entry with equal bill id and task type wins; the list holds at most one per
		// pair.
		for (BillNumPersonPOJO billNumPersonPOJO : billNumPersonList) {
			// 相同单据相同任务类型
			if (Objects.equals(billNumPersonPOJO.getBillId(), billId)
					&& Long.compare(taskTypeId, billNumPersonPOJO.getTaskTypeId()) == 0
					) {
				person = billNumPersonPOJO.getPerson();
				group = billNumPersonPOJO.getUsergroup();
				result.put("person", person);
				result.put("group", group);
				return result;
			}
		}
		return result;
	}

	/**
	 * 获取用户组中的人员，按共享中心归类
	 * 
	 * @return
	 */
	private Map<Long, Set<Long>> buildSscUsersData() {
		Map<Long, Set<Long>> sscUsersMap = new HashMap<Long, Set<Long>>();
		// The query yields one row per user entry of a group, so a group with three members gives
		// three rows with the same orgfield.
		DynamicObjectCollection userGroupObjs = QueryServiceHelper.query(TASK_USERGROUPMETA,
				"id,orgfield,entryentity.userfield", null);
		for (DynamicObject userGroupObj : userGroupObjs) {
			Long sscid = userGroupObj.getLong("orgfield");
			// Users from every group of the same centre are merged into one set.
			Set<Long> userSet = sscUsersMap.computeIfAbsent(sscid, k -> new HashSet<>(10));
			userSet.add(userGroupObj.getLong("entryentity.userfield"));
		}

		return sscUsersMap;
	}

	/**
	 * 批量加载历史任务数据
	 * 
	 * @param unDisTaskcol
	 * @return
	 */
	private DynamicObject[] queryRepulseTaskByBillId(DynamicObject[] unDisTaskcol) {
		List<String> taskBillIdList = new ArrayList<String>(10);
		for (DynamicObject dyObj : unDisTaskcol) {
			String taskBillId = dyObj.getString("billid");
			if (StringUtils.isNotEmpty(taskBillId)) {
				taskBillIdList.add(taskBillId);
			}
		}
		// No usable bill id means no query is made and an empty array is returned.
		if (taskBillIdList.isEmpty()) {
			return new DynamicObject[] {};
		}
		// 相同单据id
		QFilter billIdFilter = new QFilter("billid", "in", taskBillIdList);
		// Newest-first order is what lets buildBillNumPersonList keep the first row it sees for a
		// bill id and task type.
		DynamicObject[] hisObjs = BusinessDataServiceHelper.load(TASK_TASHHISTORY,
				"completetime,billnumber,billid,personid,sscid,usergroup,tasktypeid,autoprocessresult",
				new QFilter[] { billIdFilter }, "completetime desc");// 最新的放在最前面
		return hisObjs;
	}

	private void removeMatchPerson(){
		matchPerson = -1;
	}
	
	private void removeMatchGroup(){
		matchGroup = -1;
	}
	
	private void setMatchPerson(long person){
		matchPerson = person;
	}
	
	private void setMatchGroup(long matchGroup){
		this.matchGroup = matchGroup;
	}
	
	/**
	 * Reading clears the value, so a second call without a new matched returns -1.
	 */
	public long getMatchPerson() {
		Long person = matchPerson;
		removeMatchPerson();
		return person;
	}

	public long getMatchGroup() {
		Long group = matchGroup;
		removeMatchGroup();
		return group;
	}

	private void logInfo(String msg){
		if(printLog){
			log.error(msg);
		}
	}
	
	public void setPrintLog(boolean printLog){
		this.printLog = printLog;
	}
	
	public List<BillNumPersonPOJO> getBillNumPersonList() {
		return billNumPersonList;
	}

	/**
	 * Replaces the list matched reads, without running prepareBaseData.
	 */
	public void setBillNumPersonList(List<BillNumPersonPOJO> billNumPersonList) {
		this.billNumPersonList = billNumPersonList;
	}
	
}
