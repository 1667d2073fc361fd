/*
 * Holds string constants shared across the task module: dotted field paths on task entities, cache
 * and parameter keys, identity types, distribution-rule entry field keys and quality-check cache
 * keys. Nothing is computed here. Callers use these names to read and write entity fields and
 * cached values, so changing a value changes the key every caller uses.
 */
package kd.ssc.task.common;

/**
 * <p>Title:GlobalParam </p>
 * <p>Description: 全局参数</p> 
 */
public class GlobalParam {
	//任务实体entity
	public static final String SSCIDTASK="sscid.id";						//SCC中心
	/**
	 * Like SSCIDTASK, this is a dotted path that reaches the id of a referenced field, unlike the
	 * plain keys below it.
	 */
	public static final String USERGROUPIDTASK="usergroup.id";				//用户组	
	//cache 或者 sessionReaponse_param
	public static final String SSCID="sscid";								//SCC中心
	public static final String IDENTITY="identity";							//身份，管理员/用户执行/用户处理组负责人
	//系统管理员类型
	public static final String SYSADMIN="sysadmin";							// 系统管理员
	//用户组负责人类型
	public static final String GROUPLEADER="groupleader";					//用户组负责人  对应identity
	//任务池类型
	public static final String POOTYPE="pooltype";							//任务池类型	
	//任务状态
	public static final String STATE="state";								//任务状态
	
	//任务分配规则配置
	//任务单据范围分录 
	public static final String BILLSCOP_EDITMAP = "billscopeedimap";                //任务分配规则配置中的单据字段范围标识
	/**
	 * The values billtype and filterrule match the property names that DisRuleDataSyncHelper loads
	 * from entryentity.
	 */
	public static final String BILLSCOP_BILLTYPE = "billtype";                //任务分配规则中单据范围的任务单据字段
	public static final String BILLSCOP_FILTERRULE = "filterrule";                //任务分配规则中单据范围的过滤规则
	public static final String BILLSCOP_FREMARK = "fremark";                //任务分配规则中单据范围的备注
	/**
	 * Holds the same string as DIS_ORGRANG_USERGROUP_ROWINDEX, so both entry kinds read the row
	 * index through one key.
	 */
	public static final String BILLSCOP_ROWINDEX = "rowindex";       
	//任务分配处理组内用户业务单元                                      
	public static final String DIS_ORGRANG_USERGROUP_EDITMAP = "dis_editmap";       //任务分配规则中的组织范围字段标识
	public static final String DIS_ORGRANG_USERGROUP_ORGRANGE = "orgrang";       //任务分配规则中的组织范围成员组织范围
	public static final String DIS_ORGRANG_USERGROUP_USERGROUP = "usergroup";       //任务分配规则中的组织范围所属组
	public static final String DIS_ORGRANG_USERGROUP_REMARK = "remark";       //任务分配规则中的组织范围备注
	public static final String DIS_ORGRANG_USERGROUP_ROWINDEX = "rowindex";       //任务分配规则中的组织范围行索引
	
	//质量检查管理
	public static final String STATE_TRACE_INVOKE_FROM = "state_trace_invoke_from";
	public static final String STATE_TRACE_FROM_MYTASK = "state_trace_from_mytask";
	public static final String STATE_TRACE_FROM_TASKADMIN = "state_trace_from_taskadmin";
	public static final String STATE_TRACE_POOLTYPE = "state_trace_pooltype";
	
	/**
	 * Each of these three cache keys has the same value as its constant name, so they share a
	 * common prefix and stay distinct from one another.
	 */
	public static final String CACHE_QUALITYCHECKMANAGEMENT_SSCID = "CACHE_QUALITYCHECKMANAGEMENT_SSCID";
	public static final String CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE = "CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE";
	public static final String CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID = "CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID";
	
}
