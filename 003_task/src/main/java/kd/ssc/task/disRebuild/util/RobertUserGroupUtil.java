/*
 * Queries task_usergroup records flagged isrobots to answer robot-group questions for a shared
 * service center. It checks whether a group, or a user within it, belongs to an enabled robot
 * group of the center, whether a task may be redistributed, and which robot group the center has.
 * Group filters combine enable, id, isrobots and createorg, where createorg is matched against the
 * center id.
 */
package kd.ssc.task.disRebuild.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class RobertUserGroupUtil {
	
	private static final String ENTITY = "task_usergroup";

	/**
	 * True only when an enabled robot group with this id exists under this center; the record
	 * itself is never loaded.
	 */
	public static boolean isRobort(long sscId, long groupId){
		QFilter[] qFilters = new QFilter[4];
		qFilters[0] = new QFilter("enable", "=", true);
		qFilters[1] = new QFilter("id", "=", groupId);
		qFilters[2] = new QFilter("isrobots", "=", true);
		qFilters[3] = new QFilter("createorg", "=", sscId);

		return QueryServiceHelper.exists(ENTITY, qFilters);
	}

	public static boolean isRobort(long sscId, long groupId, long userId) {
		String selectFields = "entryentity.userfield.id";
		QFilter[] qFilters = new QFilter[4];
		qFilters[0] = new QFilter("enable", "=", true);
		qFilters[1] = new QFilter("id", "=", groupId);
		qFilters[2] = new QFilter("isrobots", "=", true);
		qFilters[3] = new QFilter("createorg", "=", sscId);

		// The query returns one row per entry user of the matching group, and the loop returns
		// true as soon as a row carries this user id. No matching group means no rows and false.
		DynamicObjectCollection users = QueryServiceHelper.query(ENTITY, selectFields, qFilters);
		if (users != null && !users.isEmpty()) {
			for (DynamicObject dyo : users) {
				if (dyo.getLong(selectFields) == userId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A non-robot caller may always redistribute. Otherwise the result is true only when the
	 * loaded group is a robot group, its redistributionnew text contains "1", and the person
	 * appears among its entry users; a null person never matches.
	 */
	public static boolean checkRedistribution(boolean isRobot, Long person, long group){
		if(!isRobot){
			return true;
		}

		QFilter idFilter = new QFilter("id", "=", group);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter userEnabled = new QFilter("entryentity.usestatus", "=", "1");
		DynamicObject userGroupDo =
				BusinessDataServiceHelper.loadSingle(ENTITY, "id,isrobots,entryentity.userfield,redistributionnew", new QFilter[]{idFilter, enableFilter, userEnabled});
		if( userGroupDo != null){
			boolean isRobots = userGroupDo.getBoolean("isrobots"); // 是否机器人组
			String redistributionNew = userGroupDo.getString("redistributionnew");
			// This is a substring test, so values such as "1", "0,1" or "10" all pass.
			boolean redistribution = StringUtils.isNotEmpty(redistributionNew) && redistributionNew.contains("1");
			if (isRobots && redistribution) {
				DynamicObjectCollection clos = userGroupDo.getDynamicObjectCollection("entryentity");
				for (DynamicObject clo : clos) {
					Long userId = clo.getLong("userfield.id");
					if(userId.equals(person)){
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean checkRedistributionByLocalNode(boolean isRobot, String autoProcessResult, DynamicObject robertGroupDo){
		// 非机器人且自动处理结果含 0 时, 按机器人组的重分配设置判断
		if (!isRobot && StringUtils.isNotEmpty(autoProcessResult) && autoProcessResult.contains("0") && robertGroupDo != null) {
			String redistributionNew = robertGroupDo.getString("redistributionnew");
			return StringUtils.isNotEmpty(redistributionNew) && redistributionNew.contains("0");
		}
		return false;
	}

	public static DynamicObject getRobertGroup(long sscId) {
		QFilter sscFilter = new QFilter("createorg", "=", sscId);
		QFilter robertFilter = new QFilter("isrobots", "=", "1");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter[] filters = new QFilter[]{sscFilter, robertFilter, enableFilter};
		DynamicObject robertGroupDo = null;

		// The existence check runs before loadSingle, so a center with no enabled robot group
		// returns null without loading anything.
		if(QueryServiceHelper.exists(ENTITY, filters)){
			robertGroupDo = BusinessDataServiceHelper.loadSingle(ENTITY, "id,isrobots,entryentity.userfield,entryentity.usestatus,redistributionnew", new QFilter[]{sscFilter, robertFilter, enableFilter});
		}

		return robertGroupDo;
	}
	
}
