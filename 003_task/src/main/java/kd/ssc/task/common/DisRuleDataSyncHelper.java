/*
 * Rebuilds the flattened rows of task_disrule_query from task distribution rules. A rule's stored
 * rows are deleted first, then one row is created for every combination of bill entry, user-group
 * entry, user in that group and organization in the group's org range. keepDataSync(QFilter) loads
 * the rules and passes them one at a time to keepDataSync(DynamicObject). keepDataSyncByGroup
 * performs the same rebuild limited to one user group. Group members are read from task_usergroup,
 * and the built rows are saved through batchSaveDoList in chunks of at most BATCH_COUNT.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>Title:DisRuleDataSyncHelper.java</p>
 * <p>Description: 任务分配规则数据同步辅助类。从任务分配规则表将数据以展平的方式，按单据、组内用户以及用户内业务组织的粒度，
 * 拆分到任务分配规则展平表。</p>
 */
public class DisRuleDataSyncHelper {
	
	/**
	 * Maximum number of rows passed to a single SaveServiceHelper.save call.
	 */
	private static final int BATCH_COUNT = 100000;

    /**
     * <p>Title: keepDataSync</p>
     * <p>Description: 保持数据同步</p> 
     * @param disRuleObj
     */
    public void keepDataSync(DynamicObject disRuleObj) {
    	
    	if (disRuleObj == null) return;
    	
    	Long disruleID = (Long)disRuleObj.getPkValue();
    	
    	// The rule's old rows are deleted before new ones are built, so a rule whose entries are
    	// now empty ends with no flattened rows at all.
    	QFilter delFilter = new QFilter("task_disrule", "=", disruleID);
    	DeleteServiceHelper.delete("task_disrule_query", new QFilter[] {delFilter});
    	
    	Long sscid = disRuleObj.getLong("ssccenter.id");
    	int priority = disRuleObj.getInt("priority");
    	Long tasktype = disRuleObj.getLong("tasktype.id");
    	DynamicObjectCollection billOranges = disRuleObj.getDynamicObjectCollection("entryentity");
    	DynamicObjectCollection usergroup_orgs = disRuleObj.getDynamicObjectCollection("entryentity1");
    	
    	// Members are queried once per user-group entry and reused across every bill entry. If the
    	// same group appears in two entries, it is queried twice and the map keeps the last
    	// result.
    	HashMap<Long, Set<Long>> groupUserMap = new HashMap<Long, Set<Long>>();
    	if (!CollectionUtils.isEmpty(usergroup_orgs)) {
        	for (DynamicObject ugroup_org : usergroup_orgs) {
        		Long ugID = ugroup_org.getLong("usergroup.id");
        		groupUserMap.put(ugID, getUserByUserGroupID(ugID));
        	}
    	}
    	
    	List<DynamicObject> dynaObjList = new ArrayList<>();
    	// Rows produced equal bill entries times the sum, over group entries, of users times
    	// non-null orgs. For example, 2 bills and one group of 3 users with 4 orgs give 24 rows.
    	for (DynamicObject billOrange : billOranges) {
    		Long taskbillID = billOrange.getLong("billtype.id");
    		String filterrule = billOrange.getString("filterrule");
    		String rule_json_b = billOrange.getString("filterrulejson_tag");
    		String rule_json_c = billOrange.getString("applycreditleveljoson_tag");
    		
    		for (DynamicObject ugroup_org : usergroup_orgs) {
    			Long ugID = ugroup_org.getLong("usergroup.id");
    			Set<Long> users = groupUserMap.get(ugID);
    			DynamicObjectCollection orgranges = ugroup_org.getDynamicObjectCollection("orgrange");
    			// A group with no members contributes no rows.
    			for (Long userid : users) {
    				for (DynamicObject orgrange : orgranges) {
    					DynamicObject org = orgrange.getDynamicObject("fbasedataid");
    					// Org range entries whose base data is empty are skipped, so no row is
    					// written without an organization.
    					if (org == null) continue;
						Long orgid = (Long)org.getPkValue();
						DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("task_disrule_query");
						dynaObj.set("ssccenter", sscid);
						dynaObj.set("task_disrule", disruleID);
						dynaObj.set("priority", priority);
						dynaObj.set("taskbill", taskbillID);
						dynaObj.set("tasktype", tasktype);
						dynaObj.set("filterrule", filterrule);

						dynaObj.set("rule_json_b", rule_json_b);
						dynaObj.set("rule_json_c", rule_json_c);
    					
						dynaObj.set("usergroup", ugID);
						dynaObj.set("orgfield", orgid);
						dynaObj.set("userfield", userid);
						// Each row gets its own creation time, taken when that row is built.
						dynaObj.set("createtime", new Date());
						dynaObjList.add(dynaObj);
    				}
    			}
    		}
    	}
    	
    	batchSaveDoList(dynaObjList);
		
	}
    
    /**
     * <p>Title: batchSaveDoList</p>
     * <p>Description: 批量保存数据对象集合</p> 
     * @param dynaObjList
     */
    private void batchSaveDoList(List<DynamicObject> dynaObjList) {
    	int totalCount = dynaObjList.size();
    	// Lists of up to BATCH_COUNT rows are saved in one call. Larger lists are split into
    	// consecutive slices.
    	if(totalCount <= BATCH_COUNT){
    		SaveServiceHelper.save(dynaObjList.toArray(new DynamicObject[0]));
    	}else{
    		// The +1 covers a partial last slice. When totalCount is an exact multiple, such as
    		// 200000, the extra third slice is empty and the isEmpty check skips it.
    		int times = (totalCount / BATCH_COUNT )+ 1;
    		for(int seq = 0; seq < times; seq++){
    			List<DynamicObject> currDoList = getCurrTaskDisRuleQueryDoList(dynaObjList, totalCount, BATCH_COUNT, seq);
    			if(CollectionUtils.isEmpty(currDoList)){
    				continue;
    			}
    			SaveServiceHelper.save(currDoList.toArray(new DynamicObject[0]));
    		}
    	}	
    }
    
    /**
     * <p>Title: getCurrTaskDisRuleQueryDoList</p>
     * <p>Description:获取当前批次对象集合 </p> 
     * @param dynaObjList
     * @param totalCount
     * @param batchCount
     * @param seq
     * @return
     */
    private List<DynamicObject> getCurrTaskDisRuleQueryDoList(List<DynamicObject> dynaObjList, int totalCount, int batchCount, int seq) {
    	List<DynamicObject> currDoList = new ArrayList<>();
    	// Slice seq covers indices seq*batchCount up to but excluding seq*batchCount+batchCount,
    	// capped at totalCount. For example, seq 1 of 150000 rows with a batch of 100000 takes
    	// indices 100000 to 149999.
    	int begin = seq * batchCount;
    	int end = begin + batchCount;
    	for (int i = begin; i < end && i < totalCount; i++) {
			DynamicObject dynaObj = dynaObjList.get(i);
			currDoList.add(dynaObj);
		}
    	return currDoList;
    }
    
    /**
     * <p>Title: keepDataSync</p>
     * <p>Description: 保持数据同步，增加参数规则对象数组</p> 
     * @param disRuleObjs
     */
    private void keepDataSync(DynamicObject[] disRuleObjs) {
    	for(DynamicObject disRuleObj : disRuleObjs){
    		keepDataSync(disRuleObj);
    	}
    }
    
    /**
     * <p>Title: keepDataSync</p>
     * <p>Description: 保持数据同步，增加过滤条件</p> 
     * @param disRuleFilter
     */
    public void keepDataSync(QFilter disRuleFilter) {
        String entityName = "task_disrule";
        // Loads the fields that the per-rule rebuild reads, including the entryentity and
        // entryentity1 entry fields. A null filter loads every rule.
        String selectProperties = "id,number,name,ssccenter,priority,tasktype,entryentity.billtype,entryentity.filterrule,entryentity.filterrulejson_tag,entryentity.applycreditleveljoson_tag,entryentity1.usergroup,entryentity1.orgrange";
        DynamicObject[] disRuleObjs = null;
        if(disRuleFilter == null){
        	disRuleObjs = BusinessDataServiceHelper.load(entityName, selectProperties, null);
        }else{
        	disRuleObjs = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{disRuleFilter});
        }
        if(disRuleObjs != null){
        	keepDataSync(disRuleObjs);
        }
    }

    /**
     * <p>Title: getUserByUserGroupID</p>
     * <p>Description: 获取用户组内的用户集合</p> 
     * @return
     */
    private Set<Long> getUserByUserGroupID(Long ugID) {
    	// The query returns one result row per user entry of the group. The set removes duplicate
    	// user ids.
    	Set<Long> userSet = new HashSet<>();
		String entityName = "task_usergroup";
		String selectFields = "id,entryentity.userfield as userid";
		QFilter idFilter = new QFilter("id", "=", ugID);
		DynamicObjectCollection dynObjCol = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{idFilter});
		for (DynamicObject obj : dynObjCol) {
			Long userid = obj.getLong("userid");
			userSet.add(userid);
		}
		return userSet;
	}
	
	/**
	 * <p>Title: keepDataSyncByGroup</p>
	 * <p>Description:根据用户组保持数据同步 </p> 
	 * @param disRuleObj
	 * @param userGroupId
	 */
	public void keepDataSyncByGroup(DynamicObject disRuleObj, Long userGroupId) {
    	
    	if (disRuleObj == null) return;
    	
    	Long disRuleId = (Long)disRuleObj.getPkValue();
    	
    	// Only this rule's rows for the given user group are deleted, so rows for the rule's other
    	// groups stay in place.
    	QFilter delFilter = new QFilter("task_disrule", "=", disRuleId);
    	QFilter userGroupFilter = new QFilter("usergroup","=",userGroupId);
    	DeleteServiceHelper.delete("task_disrule_query", new QFilter[] {delFilter,userGroupFilter});
    	
    	Long sscid = disRuleObj.getLong("ssccenter.id");
    	int priority = disRuleObj.getInt("priority");
    	Long tasktype = disRuleObj.getLong("tasktype.id");
    	DynamicObjectCollection billOrangeDos = disRuleObj.getDynamicObjectCollection("entryentity");
    	DynamicObjectCollection usergroupOrgDos = disRuleObj.getDynamicObjectCollection("entryentity1");
    	
    	// Members are fetched once up front because only entries of userGroupId are expanded
    	// below.
    	Set<Long> userSet = getUserByUserGroupID(userGroupId);

    	
    	List<DynamicObject> dynaObjList = new ArrayList<>();
    	//业务单据
    	for (DynamicObject billOrange : billOrangeDos) {
    		Long taskBilliD = billOrange.getLong("billtype.id");
    		String filterrule = billOrange.getString("filterrule");
    		//获取业务条件字段
    		String ruleJsonB = billOrange.getString("filterrulejson_tag");
    		//获取信用等级条件字段
    		String ruleJsonC = billOrange.getString("applycreditleveljoson_tag");
    		//用户组
    		for (DynamicObject ugroupOrg : usergroupOrgDos) {
    			Long ugId = ugroupOrg.getLong("usergroup.id");
    			// userGroupId must be non-null. Entries for other groups are skipped. If this
    			// group appears in several entries, each entry adds its own rows with its own org
    			// range.
    			if(userGroupId.equals(ugId)){
    				DynamicObjectCollection orgranges = ugroupOrg.getDynamicObjectCollection("orgrange");
        			//用户
        			for (Long userid : userSet) {
        				//业务组织
        				for (DynamicObject orgrange : orgranges) {
        					DynamicObject org = orgrange.getDynamicObject("fbasedataid");
        					if (org == null) continue;
    						Long orgid = (Long)org.getPkValue();
    						DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("task_disrule_query");
    						dynaObj.set("ssccenter", sscid);
    						dynaObj.set("task_disrule", disRuleId);
    						dynaObj.set("priority", priority);
    						dynaObj.set("taskbill", taskBilliD);
    						dynaObj.set("tasktype", tasktype);
    						dynaObj.set("filterrule", filterrule);
    						dynaObj.set("rule_json_b", ruleJsonB);
    						dynaObj.set("rule_json_c", ruleJsonC);
    						dynaObj.set("usergroup", ugId);
    						dynaObj.set("orgfield", orgid);
    						dynaObj.set("userfield", userid);
    						dynaObj.set("createtime", new Date());
    						dynaObjList.add(dynaObj);
        				}
        			}
    			}
    		}
    	}
		this.batchSaveDoList(dynaObjList);
	}

}
