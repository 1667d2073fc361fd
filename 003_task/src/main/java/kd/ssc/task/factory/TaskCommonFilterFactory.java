/*
 * Builds, once at class load, a map from task list field path to a filter service, plus fixed
 * groups of field names for different task views. Callers take a field group from a getter, then
 * call getFilterService for each name to get the service registered for it. The map and sets are
 * filled only in the static block, and after that they are only read by the static getters.
 */
package kd.ssc.task.factory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.impl.TaskBillTypeFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskExpireStateFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskOrgFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskPoolTypeFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskQualityNumberFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskQualitySchemeFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskQualityStateFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskSscIdFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskStateFilterServiceImpl;
import kd.ssc.task.service.filter.impl.TaskTypeFilterServiceImpl;
import kd.ssc.task.service.filter.impl.UserGroupFilterServiceImpl;
import kd.ssc.task.util.ObjectCloneUtil;

/**
 * @类说明   任务过滤条件服务工厂类
 */
public class TaskCommonFilterFactory {
	/**
	 * Keys are the field paths used in the field sets. Some keys, such as sscid.name and sscid.id,
	 * map to separate instances of the same service class.
	 */
	private static Map<String, TaskCommonFilterService> serviceMap = new HashMap<>(8);
	private static Set<String> commonFieldSet = null;
	private static Set<String> checkFieldSet = null;
	private static Set<String> adminFieldSet = null;
	private static Set<String> adminTimeFieldSet = null;
	private static Set<String> quaAdminTimeFieldSet = null;
	private static Set<String> qualityListFieldSet = null;

	static {
		serviceMap.put("pooltype", new TaskPoolTypeFilterServiceImpl());
		serviceMap.put("state", new TaskStateFilterServiceImpl());
		serviceMap.put("billtype.id", new TaskBillTypeFilterServiceImpl());
		serviceMap.put("orgid.name", new TaskOrgFilterServiceImpl());
		serviceMap.put("qualitystate", new TaskQualityStateFilterServiceImpl());
		serviceMap.put("tasktypeid.id", new TaskTypeFilterServiceImpl());
		serviceMap.put("sscid.name", new TaskSscIdFilterServiceImpl());
		serviceMap.put("sscid.id", new TaskSscIdFilterServiceImpl());
		serviceMap.put("expirestate", new TaskExpireStateFilterServiceImpl());
		serviceMap.put("qualitysamplelibrary.checkscheme.name", new TaskQualitySchemeFilterServiceImpl());
		serviceMap.put("qualitysamplelibrary.number", new TaskQualityNumberFilterServiceImpl());
		serviceMap.put("usergroup.name", new UserGroupFilterServiceImpl());

		// Each name in this set and in checkFieldSet, adminFieldSet and qualityListFieldSet has an
		// entry in serviceMap, so getFilterService succeeds for all of them.
		commonFieldSet = new HashSet<>(8);
		commonFieldSet.add("pooltype");
		commonFieldSet.add("state");
		commonFieldSet.add("tasktypeid.id");
		commonFieldSet.add("orgid.name");
		commonFieldSet.add("billtype.id");
		commonFieldSet.add("sscid.name");
        
		// The common fields plus qualitystate.
		checkFieldSet = new HashSet<>(8);
		checkFieldSet.add("pooltype");
		checkFieldSet.add("tasktypeid.id");
		checkFieldSet.add("orgid.name");
		checkFieldSet.add("billtype.id");
		checkFieldSet.add("state");
		checkFieldSet.add("qualitystate");
		checkFieldSet.add("sscid.name");

		// Admin view set: the common fields plus usergroup.name and expirestate.
		adminFieldSet = new HashSet<>(8);
		adminFieldSet.add("sscid.name");
		adminFieldSet.add("usergroup.name");
		adminFieldSet.add("pooltype");
		adminFieldSet.add("state");
		adminFieldSet.add("expirestate");
		adminFieldSet.add("tasktypeid.id");
		adminFieldSet.add("orgid.name");
		adminFieldSet.add("billtype.id");

		// None of the time field names here or in quaAdminTimeFieldSet is a serviceMap key, so
		// passing one, such as createtime, to getFilterService throws.
		adminTimeFieldSet = new HashSet<>(4);
		adminTimeFieldSet.add("createtime");
		adminTimeFieldSet.add("taskcreatetime");
		adminTimeFieldSet.add("receivetime");
		adminTimeFieldSet.add("completetime");

		// Same as adminTimeFieldSet without createtime.
		quaAdminTimeFieldSet = new HashSet<>(4);
		quaAdminTimeFieldSet.add("taskcreatetime");
		quaAdminTimeFieldSet.add("receivetime");
		quaAdminTimeFieldSet.add("completetime");

		// Widest group: the common fields plus sscid.id, usergroup.name, qualitystate and the two
		// sample library fields, but not expirestate.
		qualityListFieldSet = new HashSet<>(8);
		qualityListFieldSet.add("sscid.name");
		qualityListFieldSet.add("sscid.id");
		qualityListFieldSet.add("usergroup.name");
		qualityListFieldSet.add("orgid.name");
		qualityListFieldSet.add("tasktypeid.id");
		qualityListFieldSet.add("pooltype");
		qualityListFieldSet.add("state");
		qualityListFieldSet.add("qualitystate");
		qualityListFieldSet.add("qualitysamplelibrary.checkscheme.name");
		qualityListFieldSet.add("qualitysamplelibrary.number");
		qualityListFieldSet.add("billtype.id");

	}

	/**
	 * 根据参数fieldName获取任务对应实现类.
	 */
	public static TaskCommonFilterService getFilterService(String fieldName) {
		// Exact, case-sensitive lookup. "State" or an unregistered path such as "createtime"
		// yields null and then an IllegalArgumentException with the localized message and the
		// field name; there is no fallback service.
		TaskCommonFilterService service = serviceMap.get(fieldName);
		if (service == null) {
			throw new IllegalArgumentException(String
					.format(ResManager.loadKDString("任务过滤条件不存在, fieldName：%s", "TaskCommonFilterFactory_0", "ssc-task-formplugin",
							new Object[0]), fieldName));
		}
		return service;
	}

	/**
	 * 所有任务公共的过滤条件字段
	 */
	public static Set<String> getCommonFieldSet() {
		// Passes the shared static set to ObjectCloneUtil.cloneObject and casts the result back to
		// Set<String>; each getter below follows the same pattern.
		return (Set<String>) ObjectCloneUtil.cloneObject(commonFieldSet);
	}

	/**
	 * 校验结果
	 */
	public static Set<String> getCheckFieldSet() {
		return (Set<String>) ObjectCloneUtil.cloneObject(checkFieldSet);
	}

	/**
	 * 管理员视图
	 */
	public static Set<String> getAdminFieldSet() {
		return (Set<String>) ObjectCloneUtil.cloneObject(adminFieldSet);
	}

	public static Set<String> getAdminTimeFieldSet() {
		return (Set<String>) ObjectCloneUtil.cloneObject(adminTimeFieldSet);
	}

	public static Set<String> getQuaAdminTimeFieldSet() {
		return (Set<String>) ObjectCloneUtil.cloneObject(quaAdminTimeFieldSet);
	}

	public static Set<String> getQualityListFieldSet() {
		return (Set<String>) ObjectCloneUtil.cloneObject(qualityListFieldSet);
	}
}
