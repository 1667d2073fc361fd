/*
 * Collects keys shared by the team-leader code: two admin role ids, the form keys of two error
 * pages, the shared task user group entity, its entry entity and the field that switches team
 * leaders on.
 */
package kd.ssc.constant.teamleader;

public class TeamleaderConstant {
	
	/**
	 * 共享中心管理员的id
	 */
	public static final String SSCADMINROLEID = "HXLFBW8ZGNH";
	public static final String SOMADMINROLEID = "/JFEAD2U2A1R";
	/**
	 * 抛出异常的界面
	 */
	
	public static final String ERRORPAGE="task_errorpage";
	
	public static final String NO_SSC_ERROR_PAGE = "task_nossc_errorpage";
	
	/**
	 * 公共的 任务分类（用户共享） task_boimodify 业务域单据的task_usergroup
	 */
	public static final String TASK_USERGROUP = "task_usergroup";
	
	/**
	 * 明细实体
	 */
	public static final String ENTRYENTITY = "entryentity";

    /**
     * 是否启用组长
     */
    public static final String IS_TEAMLEADEROPEN = "usegrouptl";
}
