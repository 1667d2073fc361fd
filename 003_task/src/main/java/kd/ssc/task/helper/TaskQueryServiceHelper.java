/*
 * Reads task records, from the live task_task entity or from task_taskhistory, together with the
 * bill type settings linked to them. Most loaders take an isHistory flag that switches the entity
 * and adjusts the field list, because some fields are read from only one of the two. Access goes
 * through QueryServiceHelper and BusinessDataServiceHelper queries, ORM datasets converted to
 * collections, and one raw SQL join on the ssc route. Each DataSet is closed by
 * try-with-resources, and no state is kept between calls.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Description:本类用于提供任务表的相关查询服务
 */
public class TaskQueryServiceHelper {
	// 获取单据数据
	public static DynamicObjectCollection getDataOperationNumberAndtype(long billid) {
		// Selects the numbers of the bound bill, the bound form and the external ERP for one bill
		// type.
		QFilter filterId = new QFilter("id", "=", billid);
		QFilter[] filters = new QFilter[] { filterId };
		return QueryServiceHelper.query("task_taskbill", "bindbill.number,bindform.number,externalerp.number", filters);

	}

	public static DynamicObjectCollection getDataTasklist(Object pkid, boolean isHistory) {

		String entityName = "task_task";
		String selector = "id,billtype,billtype.isembed,"
				+ "billtype.bindbill.number,"
				+ "oprt,billid,"
				+ "pooltype,state,subject,tasktypeid,personid," + "bizdata_tag,"
				+ "billnumber,apprevalmessage," + "innermsg,"
				+ "imagenumber,"
				+ "qualitysamplelibrary, qualitystate," + "orignalperson,reformperson," + "autoprocessforcheck,"
				+ "sourcetaskid,decisionitem,unpassreasondesc";
		// History rows are read without the four opinion and review fields that only the live
		// entity supplies here.
		if (isHistory) {
			entityName = "task_taskhistory";
		} else {
			selector += ",approveop,pendingopinion,rescanopinion,unpassreasondata";
		}

		QFilter filter = new QFilter("id", "=", pkid);
		QFilter[] filters = new QFilter[] { filter };
		return QueryServiceHelper.query(entityName, selector, filters);
	}

	/**
	 * Loads a single task with the full entity loader rather than a plain query; sourcetaskid is
	 * requested only for history tasks.
	 */
	public static DynamicObject getDataTask(Object pkid, boolean isHistory) {
		String entityName = "task_task";
		String selector = "billtype," + "billtype.isembed,"
				+ "oprt," + "billid,"
				+ "pooltype," + "imagenumber,"
				+ "state,subject,tasktypeid,personid," + "bizdata_tag," + "billnumber,apprevalmessage,innermsg,"
				+ "qualitysamplelibrary, qualitystate," + "orignalperson,reformperson," + "autoprocessforcheck";

		if (isHistory) {
			entityName = "task_taskhistory";
			selector += ",sourcetaskid";
		}

		return BusinessDataServiceHelper.loadSingle(pkid, entityName, selector);

	}

	/**
	 * 按质检方案统计任务数量
	 */
	public static Map<Long, Integer> getQualitySampleLibraryId(List<Object> taskIds) {
		Map<Long, Integer> sampleLibNum = new HashMap<>(8);
		QFilter filterId = new QFilter("id", "in", taskIds);
		// The class name plus the method signature gives this dataset a readable, distinct key.
		String algoKey = TaskQueryServiceHelper.class + "getQualitySampleLibraryId(List<Object> taskIds)";
		try (DataSet taskAndSampleLib = QueryServiceHelper.queryDataSet(algoKey, "task_task", "id,qualitysamplelibrary",
				new QFilter[] { filterId }, null);
				DataSet dSet = taskAndSampleLib.groupBy(new String[] { "qualitysamplelibrary" }).count("tasknum")
						.finish()) {
			// One row per sample library: tasks 1 and 2 in library 10 and task 3 in library 20
			// give {10=2, 20=1}.
			for (Row row : dSet) {
				sampleLibNum.put(row.getLong("qualitysamplelibrary"), row.getInteger("tasknum"));
			}
		}

		return sampleLibNum;
	}

	public static String getGeneralFiler(List<QFilter> filterList, boolean isAdmin) {
		// The always-true 1=1 seed gives the and() chain a starting point, so an empty list still
		// yields a valid filter.
		QFilter generalFilter = new QFilter("1", "=", 1);
		for (QFilter f : filterList) {
			generalFilter = generalFilter.and(f);
		}
		// Non-admins are limited to tasks assigned to the current user.
		if (!isAdmin) {
			QFilter filter = new QFilter("personid", "=", Long.valueOf(RequestContext.get().getUserId()));
			generalFilter = generalFilter.and(filter);
		}
		return generalFilter.toSerializedString();
	}

	/**
	 * 查询该任务上票据类型所有任务级别的优先级id
	 * 
	 * @param taskId 任务id
	 * @return 相关优先级id
	 */

	public static Set<Long> getBillTypeTaskLevelByTaskId(Long taskId) {
		// Three lookups are chained. The task gives its bill type and task type; the bill type's
		// entry for that task type gives a child record id; and that child record's level entries,
		// narrowed by the filter from CommonFilterUtil, give the priority ids. An empty set is
		// returned as soon as a step finds nothing.
		Set<Long> refIds = new HashSet<>();
		QFilter taskIdFilter = new QFilter("id", "=", taskId);
		DynamicObject taskInfoByTaskId = QueryServiceHelper.queryOne("task_task", "billtype,tasktypeid",
				new QFilter[] { taskIdFilter });
		if (taskInfoByTaskId == null) {
			return refIds;
		}
		Long billTypeId = taskInfoByTaskId.getLong("billtype");
		Long taskTypeId = taskInfoByTaskId.getLong("tasktypeid");

		QFilter billTypeIdFilter = new QFilter("id", "=", billTypeId);
		QFilter taskTypeIdFilter = new QFilter("entryentity.tasktype", "=", taskTypeId);

		DynamicObjectCollection billTypeInfo = QueryServiceHelper.query("task_taskbill", "entryentity.childpkid",
				new QFilter[] { billTypeIdFilter, taskTypeIdFilter });

		if (billTypeInfo == null || billTypeInfo.isEmpty() || billTypeInfo.get(0).get(0) == null) {
			return refIds;
		}
		// Only the first matching row is used, even if several entries carry that task type.
		Long childPkId = (Long) billTypeInfo.get(0).get(0);
		QFilter childPkIdFilter = new QFilter("id", "=", childPkId);
		QFilter taskLevelEnable = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentitylevel.priority");
		DynamicObjectCollection taskPriorityColl = QueryServiceHelper.query("task_taskbill_child",
				"entryentitylevel.priority", new QFilter[] { childPkIdFilter, taskLevelEnable });
		for (DynamicObject dynamicObject : taskPriorityColl) {
			Long taskLevelId = (Long) dynamicObject.get(0);
			refIds.add(taskLevelId);
		}

		return refIds;
	}

	public static DynamicObjectCollection getDataMyTasklist(Long pkid, boolean isHistory) {
		String entityName = "task_task";
		String selector = "id,billtype,billtype.isembed,"
				+ "billtype.bindbill.number," + "billtype.isstoredindb," + "billtype.externalerp.number," + "oprt,"
				+ "billid," + "pooltype," + "state,subject,tasktypeid," + "bizdata_tag," + "qualitystate,"
				+ "apprevalmessage," + "qualitysamplelibrary," + "imagenumber," + "billnumber," + "innermsg,personid,"
				+ "decisionitem,unpassreasondesc";

		// This follows the same history switch as getDataTasklist, except that sourcetaskid is
		// added only for history. It also reads the bill type's isstoredindb flag and ERP number.
		if (isHistory) {
			selector += ",sourcetaskid";
			entityName = "task_taskhistory";
		} else {
			selector += ",approveop,pendingopinion,rescanopinion,unpassreasondata";
		}
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "=", pkid);
		QFilter[] filters = new QFilter[] { filter };
		// The conversion runs inside the try, before the DataSet is closed.
		try (DataSet dataset = orm.queryDataSet("tasklist", entityName, selector, filters)) {
			return ORMUtil.toDynamicObjectCollection(dataset, entityName);
		}
	}

	public static List<Map<String, Object>> getMyTaskListInfoByPkIds(Set<Long> pkids) {
		// 先查出跟任务相关的信息包括ftasklevelid，然后再去查询层级跟优先级信息以及票据类型跟任务类型id
		String sql = "select a.*,c.fpriorityid, bc.fdownadjust from "
				+ "(select aa.fid,aa.ftasktypeid,aa.fbilltypeid,aa.fsubject,aa.ftasklevelid,bb.fpriority,aa.fqualitysamplelibraryid,aa.fstate from t_tk_task aa "
				+ "left join t_tk_tasklevel bb on aa.ftasklevelid = bb.fid where aa.fid in (%s))a "
				+ "left join t_tk_taskrulebill b on a.fbilltypeid = b.fid and a.ftasktypeid = b.ftasktype " + "left join t_tk_levelentry c on b.fchildpkid = c.fid "
				+ " left join T_tk_taskbillchild bc on b.fchildpkid = bc.fid";

		// pkids must not be empty, because the ids are joined straight into the IN list; {7, 9}
		// gives in (7,9).
		String params = StringUtils.join(pkids.toArray(), ",");
		try (DataSet ds = DB.queryDataSet("kd.ssc.getMyTaskListInfoByPkIds", DBRoute.of("ssc"),
				String.format(sql, params))) {
			List<Map<String, Object>> resultList = new ArrayList<>(10);
			// One map is built per joined row, so a task whose left joins match several level
			// entries yields several maps that differ in priority.
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> result = new HashMap<>(8);
				result.put("qualitySampleLibrary", row.getLong("fqualitysamplelibraryid"));
				result.put("state", row.getString("fstate"));
				result.put("priority", row.getLong("fpriorityid"));
				result.put("taskId", row.getLong("fid"));
				result.put("subject", row.getString("fsubject"));
				result.put("taskLevelId", row.getLong("ftasklevelid"));
				// level is the numeric priority of the task's own level, while priority is the id
				// taken from the bill type's level entry.
				result.put("level", row.getInteger("fpriority"));
				result.put("billTypeId", row.getLong("fbilltypeid"));
				result.put("taskTypeId", row.getLong("ftasktypeid"));
				// 内含对应的下调优先级数字
				result.put("downAdjust", row.getString("fdownadjust"));
				resultList.add(result);
			}
			return resultList;
		}
	}

	/**
	 * 获取单据类型对应的erp系统编号
	 * 
	 * @param billtypeid 单据类型id
	 * @return erp系统编号
	 */
	public static String getErpNumber(long billtypeid) {
		ORM orm = ORM.create();
		DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(billtypeid)) });
		if (billType == null) {
			return null;
		}
		// Returns null when the bill type is missing or has no ERP number; otherwise the number is
		// lower-cased, so "ABC" becomes "abc".
		String erpNumber = (String) billType.get("externalerp.number");
		return erpNumber == null ? null : erpNumber.toLowerCase();
	}

	/**
	 * 该方法用于判断任务是不是给当前人处理 false 包含
	 * 
	 * @param id
	 * @return
	 */
	public static boolean isTaskforcurrentperson(long id) {
		// Returns false when the task's person is the current user, and true otherwise, including
		// when no task has this id; user 100 and a task for person 100 give false.
		RequestContext requestContext = RequestContext.get();
		// NumberUtils.toLong turns a non-numeric user id into 0.
		long currentUserId = NumberUtils.toLong(requestContext.getUserId());
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "=", id);
		DynamicObject obj = orm.queryOne("task_task", "id,personid", filter.toArray());
		if (obj != null) {
			long personid = (long) obj.get("personid");
			if (personid == currentUserId) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public static DynamicObject getQualityCheckTask(long taskId, boolean isHistoryTask) {
		// Reads one task with the quality-check fields, including sscid, from the live or the
		// history entity in a single query.
		String entityName = "task_task";
		if (isHistoryTask) {
			entityName = "task_taskhistory";
		}
		QFilter filter = new QFilter("id", "=", taskId);
		String selectFields = "billtype,billtype.isembed,sourcetaskid, "
				+ "oprt,billid,"
				+ "pooltype,"
				+ "state,subject,tasktypeid,"
				+ "bizdata_tag,personid, "
				+ "qualitysamplelibrary,qualitystate," + "orignalperson,reformperson,"
				+ "billnumber,apprevalmessage,innermsg," + "sscid";
		return QueryServiceHelper.queryOne(entityName, selectFields, filter.toArray());
	}
	

}
