/*
 * Decides robot assignment for tasks. It loads the members of every enabled user group numbered
 * "robots" and records each group's creating organization. It then reads a per-organization
 * on-duty setting for robots from cached application parameters. match asks the shared
 * HisTaskDisRule for the task's earlier handler and reports whether that handler is a robot. Other
 * callers can check a group, pick one robot from it, or test the on-duty setting of its
 * organization.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;

/**
 *
 * @Description 协同任务分配给机器人，是否分配给机器人需要看机器人组所在组织的值班参数
 */
public class RobortRepulseRule {
	
	private static final Log log = LogFactory.getLog(RobortRepulseRule.class);
	
	//用户组元数据数据ID
	private static final String TASK_USERGROUPMETA = "task_usergroup";
	/**
	 * Every user found in any loaded robots group.
	 */
	private HashSet<Long> rebortSet = new HashSet<Long>(16);

	/**
	 * Robot group id mapped to its members; buildRpbortGroup adds to existing sets rather than
	 * clearing them.
	 */
	private HashMap<Long,HashSet<Long>> rebortGroupSet = new HashMap<>(16);
	private HisTaskDisRule hisTaskDisRule = null;
	
	private boolean printLog;
	
	/**
	 * key：机器人组id
	 * value：机器人组所在组织id
	 */
	private HashMap<Long, Long> robotGroup2Ssc;
	/**
	 * key：组织id
	 * value：值班配置
	 */
	private HashMap<Long, Boolean> robotsDistriOnDuty;
	
	/**
	 * Order matters: buildDistriOnDutyParam reads the organizations that buildRpbortGroup puts
	 * into robotGroup2Ssc.
	 */
	public void prepareData(){
		rebortSet = buildRpbortGroup();
		//构建值班参数
		buildDistriOnDutyParam();
	}
	
	public RobortRepulseRule(HisTaskDisRule hisTaskDisRule){
		this.hisTaskDisRule = hisTaskDisRule;
	}
	
	/**
	 * 根据条件批量获取机器人
	 * @return
	 */
	private HashSet<Long> buildRpbortGroup() {
		HashSet<Long> rebortSet = new HashSet<Long>();
		robotGroup2Ssc = new HashMap<>();
		QFilter enableQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
		QFilter robotQF = new QFilter("number", "=","robots");
		DynamicObject[] userGroups = BusinessDataServiceHelper.load(TASK_USERGROUPMETA,
				"id,number,entryentity.userfield,createorg",
				new QFilter[] {enableQF,robotQF});
		for(DynamicObject usergroup:userGroups){
			DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
			Long usergroupId = usergroup.getLong("id");
			HashSet<Long> hashSet = rebortGroupSet.get(usergroupId);
			if (hashSet == null){
				hashSet = new HashSet<>();
			}
			for(DynamicObject user : usergroupColl){
				Long userID = user.getLong("userfield.id");
				rebortSet.add(userID);
				hashSet.add(userID);
			}
			rebortGroupSet.put(usergroupId,hashSet);
			robotGroup2Ssc.put(usergroupId, usergroup.getDynamicObject("createorg").getLong("id"));
		}
		return rebortSet;
	}
	
	
	public boolean match(DynamicObject task){
		boolean result = false;
		// getMatchPerson consumes the stored person, so the history rule reports -1 for it
		// afterwards, while its match group stays until read.
		if(hisTaskDisRule.matched(task)){
			long person = hisTaskDisRule.getMatchPerson();
			if(this.isRobort(person)){
				result = true;
			}
		}
		
		return result;
	}
	/**
	 * 构建值班参数：key为组织ID，value为值班参数
	 */
	private void buildDistriOnDutyParam() {
		robotsDistriOnDuty = new HashMap<>();
		AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
		Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, new ArrayList<>(robotGroup2Ssc.values()));
		for(Map.Entry<String, Map<String, Object>> entry:map.entrySet()){
			try{
				// A missing setting counts as false, and any value whose text is not "true"
				// (ignoring case) also becomes false; an entry that throws is logged and skipped,
				// leaving that organization at false in isRobotsDistriOnDuty.
				robotsDistriOnDuty.put(Long.valueOf(entry.getKey()), Boolean.valueOf(entry.getValue().getOrDefault("robotsdistrionduty", false).toString()));
			}catch(Exception e){
				log.error("Error on get system param [robotsdistrionduty] for org {}", entry.getKey());
			}
		}
	}
	
	public boolean isRobort(long person){
		boolean result = false;
		result = rebortSet.contains(person);
		logInfo(ResManager.loadKDString("当前任务处理人为：",
				"RobortRepulseRule_1", "ssc-task-formplugin", new Object[0]) + person);
		logInfo(ResManager.loadKDString("匹配结果为：",
				"RobortRepulseRule_2", "ssc-task-formplugin", new Object[0]) + result);
		return result;
	}
	
	public boolean isRobortGroup(long userGroupId) {
		return this.rebortGroupSet.containsKey(userGroupId);
	}
	
	/**
	 * Returns an arbitrary member, since HashSet order is unspecified; the group must be a loaded
	 * robot group with at least one member, otherwise this call throws.
	 */
	long getOneRobort(long userGroupId){
		HashSet<Long> hashSet = this.rebortGroupSet.get(userGroupId);
		return hashSet.iterator().next();
	}
	
	private void logInfo(String msg){
		if(printLog){
			log.error(msg);
		}
	}
	
	public void setPrintLog(boolean printLog){
		this.printLog = printLog;
	}
	
	/**
	 * 判断是否需要根据值班参数分配给机器人
	 * @param groupId
	 * @return
	 */
	public boolean isRobotsDistriOnDuty(long groupId) {
		if (!robotGroup2Ssc.containsKey(groupId)) {
			return false;
		}
		// False when the group is not a loaded robot group or its organization has no readable
		// setting.
		return this.robotsDistriOnDuty.getOrDefault(this.robotGroup2Ssc.get(groupId), false);
	}

}
