/*
 * Builds quality-check sample libraries and quality-check tasks from a check scheme, and keeps the
 * state of those libraries and tasks up to date afterwards. The main flow runs through
 * qualityCheck. It saves one new sample library and passes it to the smart or ordinary scheme
 * executor, which picks source tasks and creates the quality tasks. In a finally step it then
 * either deletes the library and its tasks, when the count is zero, or marks the scheme and
 * library complete. Other helpers filter candidate source tasks against bill filters, derive
 * library state and expiry from task_task and task_taskhistory rows, and compute plan finish times
 * from the service center's work calendar. Check-point helpers read the newest message records to
 * decide which points failed. All shared state lives in the database, reached through the platform
 * service helpers; the class itself holds only constants and a logger.
 */
package kd.ssc.task.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.smartscheme.SmartQualitySchemeCheck;
import kd.ssc.task.common.workcalendar.CalWorkDateUtil;
import kd.ssc.task.dis.TaskAutoDisTaskPro;
import kd.ssc.task.util.TaskDateUtil;
import kd.ssc.task.util.UserUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

//任务生成质检任务工具类
public class QualityCheckSchemeUtil {
	
	private static Log log = LogFactory.getLog(QualityCheckSchemeUtil.class);
	//缺省排班分配年分
	private static final int INITCALENDARYEARRANGE=1;

	/**
	 * Fields loaded for each message record by getCheckPointRecordColOrderByTime. The entry fields
	 * let the query order records by entry datetime, and ischeckok, reviewmethod and rebackcount
	 * are what isCheckSuccessPoints reads.
	 */
	private static final String FIELD_QUALITYMESSAGERECORD = "point,qualitycheck,ischeckok,rebackcount,handlemethod,reviewmethod, entryentity.message," +
			"entryentity.datetime,entryentity.messagetype,entryentity.usercheck, entryentity.isnewmessage";

	private static final String NUMBER_NEXT_BASEXTENDERP = "KDCC";
	
	/**
	 * Runs qualityCheck and reports the outcome as a map instead of throwing. Under "num" it puts
	 * the number of tasks created. On any exception it puts -1 under "num" and the exception
	 * message under "error", logs the failure with the scheme id, and swallows the exception.
	 */
	public static Map<String,Object> qualityCheckByImplement(DynamicObject scheme, boolean isSmart){
		//返回值
		Map<String, Object> result = new HashMap<>(2);
		int sum = 0;
		try {
			int successCount = qualityCheck(scheme, isSmart);
			sum += successCount;
			result.put("num", sum);
		} catch (Exception e) {
			// -1 marks failure, so a caller can tell it apart from a run that simply created zero
			// tasks.
			sum = -1;
			result.put("num", sum);
			result.put("error", e.getMessage());
			log.error(scheme.getPkValue() + "抽检执行失败", e);
		}
		return result;
	}
	
	//执行质检方案生成质检任务
	public static int qualityCheck(DynamicObject checkScheme, boolean isSmart){
		//返回值
		int retCount = 0;
		
		//创建质检样本库
		DynamicObject[] entities = createQualitySampleLibrary(checkScheme, isSmart);
		
		// The library is created before this try, so a failure while creating it throws without
		// any cleanup. Once the library exists, the finally block always runs
		// afterExcuteOperation. If an executor throws, retCount is still 0, so that cleanup
		// deletes the new library and any tasks already linked to it.
		try {
			//依据质检方案生成质检任务
			if (isSmart) {
				// Smart schemes and ordinary schemes use different executors, but both receive the
				// one-element library array built above.
				retCount = SmartQualitySchemeCheck.executeQualityCheckTask(checkScheme, entities);
			} else {
				retCount = MultQualityCheckSchemeUtil.excuteQualityCheckTask(checkScheme, entities);
			}
		} catch (Exception e) {
			log.error("质检方案多选单据,QualityCheckSchemeUtil.class.qualityCheck():", e);
			// The exception is rethrown after logging, so qualityCheckByImplement sees it only
			// after the finally cleanup has run.
			throw e;
		} finally {
			//执行后操作
			afterExcuteOperation(checkScheme, entities, retCount);
		}
		return retCount;
	}
	
	//创建质检样本库
	public static DynamicObject[] createQualitySampleLibrary(DynamicObject checkScheme, boolean isSmart) {
		//新的质检样本库
		DynamicObject sampleLibInfo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
		
		//组织新生成的质检样本库数据
		String qslNumber = getQualitySampleLibraryNumber(checkScheme.getString("number"));
		// The short name is the localized "%s-样本库" pattern filled with the scheme number. Number
		// and name both take the scheme number followed by a yyyy-MM-dd-HHmmss timestamp from
		// getQualitySampleLibraryNumber.
		String simplename = String.format(ResManager.loadKDString("%s-样本库", "QualityCheckSchemeUtil_0", "ssc-task-formplugin", new Object[0]),checkScheme.getString("number"));
		Object userId = UserUtil.getUserID();
		Date startDate = new Date(System.currentTimeMillis());
		// The create time is cut to minute precision by formatting it with the yyyy-MM-dd HH:mm
		// pattern.
		Date startTime = TaskDateUtil.formatDate(startDate, "yyyy-MM-dd HH:mm");
		
		sampleLibInfo.set("number", qslNumber);
		sampleLibInfo.set("name", qslNumber);
		sampleLibInfo.set("simplename", simplename);
		// A new library starts with status "C", state TO_BE_DIS and expirestate "1".
		// afterExcuteOperation may later move state to "1", and the expiry helpers may move
		// expirestate to "2".
		sampleLibInfo.set("status", "C");
		sampleLibInfo.set("creator", userId);
		sampleLibInfo.set("createtime", startTime);
		sampleLibInfo.set("enable", 1);
		sampleLibInfo.set("checkscheme", checkScheme.get("id"));
		sampleLibInfo.set("description", checkScheme.get("description"));
		sampleLibInfo.set("state", TaskPoolTypeEnum.TO_BE_DIS.getValue());
		sampleLibInfo.set("expirestate", "1");//超期状态
		// A smart library stores the scheme id in both checkscheme and smartcheckscheme and sets
		// issmart to "1". getQualityCheckScheme and getUnqualifiedCheckPoint read issmart to
		// decide which scheme entity to load.
		if (isSmart) {
			sampleLibInfo.set("smartcheckscheme", checkScheme.get("id"));
			sampleLibInfo.set("issmart", "1");
		}
		
		// The id is generated before the save so that the saved row can be reloaded by that same
		// id on the next lines.
		long id = DB.genLongId("t_tk_checksamplelibrary");
		sampleLibInfo.set("id", id);
		//保存到抽检样本库中
		DynamicObject[] entities = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] { sampleLibInfo });
		// The save result is replaced by a fresh load of the same type. The returned array holds
		// the single library, which callers read as entities[0].
		entities = BusinessDataServiceHelper.load(new Object[] {id}, sampleLibInfo.getDynamicObjectType());
		log.info(String.format("编码：%s 的样本库生成成功!", qslNumber));
		
		return entities;
	}
	
	//生成质检任务
	public static int createQualityCheckTask(DynamicObject[] entities, DynamicObject checkScheme,List<DynamicObject> qualityCheckSet){
		//定义返回值
		int ret = 0;
		//判空
		if(entities == null || entities.length == 0){
			log.info("质检样本库不能为空!");
			return ret;
		}
		if(qualityCheckSet == null || qualityCheckSet.size() == 0){
			log.info("未获取到任务质检任务!");
			return ret;
		}
		
		// Only the first library is used. Its id is stamped on every task as qualitysamplelibrary,
		// and the cleanup and state helpers filter tasks by that link.
		DynamicObject sampleLibrary = entities[0];
		Object sampleLibraryId = sampleLibrary.getPkValue();
		// The scheme must carry a quality-check task type. Its id becomes the tasktypeid of every
		// created task.
		DynamicObject qualitychecktasktype = (DynamicObject)checkScheme.get("qualitychecktasktype");
		//质检任务派发步骤
		String dismethod = checkScheme.getString("dismethod");
		//获取任务类型ID
		Object tasktypeid = qualitychecktasktype.getPkValue();
		//是否自动处理
		String autoprocessforcheck = checkScheme.getString("isautoprocess");
		
		// The task billno is built from the time down to milliseconds; within this loop each task
		// takes a millisecond later than the previous one so the billnos differ.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmssSSS");
		long lastBillMillis = 0L;
		Iterator<DynamicObject> iter = qualityCheckSet.iterator();
		List<DynamicObject> needSaveTasks = new ArrayList<>(10);
		while (iter.hasNext()) {
			DynamicObject task = iter.next();
			DynamicObject qualityCheckTask = BusinessDataServiceHelper.newDynamicObject("task_task");
			// Worked example: if two tasks are built in the same millisecond t, the first gets t
			// and the second gets t+1, so their billnos end in consecutive SSS digits. Once the
			// clock has moved past the last value, the current time is used again.
			long billMillis = Math.max(System.currentTimeMillis(), lastBillMillis + 1);
			lastBillMillis = billMillis;
			String date = sdf.format(new Date(billMillis));
			qualityCheckTask.set("billno", String.format("ZJRW-%s", date));
			// sourcetaskid links the quality task back to the task it samples.
			// getExtractedTaskByOtherSchemes collects these ids to stop the same source task from
			// being sampled again.
			qualityCheckTask.set("sourcetaskid", task.get("id"));
			qualityCheckTask.set("subject", task.get("subject"));
			qualityCheckTask.set("billtype", task.getLong("billtype"));
			qualityCheckTask.set("billid", task.get("billid"));
			qualityCheckTask.set("tasktypeid", tasktypeid);
			qualityCheckTask.set("billnumber", task.get("billnumber"));
			qualityCheckTask.set("bizdata_tag", task.get("bizdata_tag"));
			qualityCheckTask.set("orgid", task.get("orgid"));
			qualityCheckTask.set("sscid", task.get("sscid"));
			qualityCheckTask.set("billstatus", "A");
			// Both pooltype and qualitystate start as TO_BE_DIS. isExistUndispatcheredTask,
			// getLibState and deleteUnassignedTask all recognise undispatched tasks by this
			// pooltype.
			qualityCheckTask.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
			qualityCheckTask.set("qualitystate", TaskPoolTypeEnum.TO_BE_DIS.getValue());
			qualityCheckTask.set("taskcreatetime", new Date());
			qualityCheckTask.set("creator", task.get("creator"));
			qualityCheckTask.set("source", task.get("source"));
			qualityCheckTask.set("qualitysamplelibrary", sampleLibraryId);
			qualityCheckTask.set("innermsg", task.get("innermsg"));
			qualityCheckTask.set("apprevalmessage", task.get("apprevalmessage"));
			//质检方案派发步骤为“系统自动派发”，“状态”为：待派发；否则为：待手动派发！
			if("1".equals(dismethod)){
				qualityCheckTask.set("state", TaskStateEnum.TO_BE_DIS.getValue());
			}else{
				qualityCheckTask.set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
			}
			qualityCheckTask.set("tasklevelid", task.get("tasklevelid"));
			qualityCheckTask.set("createruleid", task.get("createruleid"));
			qualityCheckTask.set("imageok", task.get("imageok"));
			qualityCheckTask.set("flagmsg", task.get("flagmsg"));
			qualityCheckTask.set("createtime", new Date());
			qualityCheckTask.set("imageuploadtime", task.get("imageuploadtime"));
			qualityCheckTask.set("coefficient", task.get("coefficient"));
			qualityCheckTask.set("multistate", task.get("multistate"));
			// resttime takes the scheme's taskduration. This is the same hour count that
			// getPlanFinishTime turns into a plan finish time.
			qualityCheckTask.set("resttime", checkScheme.get("taskduration"));//剩余时间应该取 质检方案.任务时长
			qualityCheckTask.set("level", task.get("level"));
			qualityCheckTask.set("expirestate", "1");//超期状态
			qualityCheckTask.set("extenderp", task.get("extenderp"));//外围协同类型
			qualityCheckTask.set("autoprocess", task.get("autoprocess"));//是否自动处理
			qualityCheckTask.set("auditor", task.get("auditor"));
			qualityCheckTask.set("assignid", task.get("assignid"));
			qualityCheckTask.set("procinstid", task.get("procinstid"));
			qualityCheckTask.set("oldtaskstate", task.get("oldtaskstate"));
			qualityCheckTask.set("recyclestate", task.get("recyclestate"));
			qualityCheckTask.set("unpassreasonid", task.get("unpassreasonid"));
			qualityCheckTask.set("info", task.get("info"));
			qualityCheckTask.set("consignerid", task.get("consignerid"));
			qualityCheckTask.set("flowbackstgid", task.get("flowbackstgid"));
			qualityCheckTask.set("waittime", task.get("waittime"));
			qualityCheckTask.set("pausewaittime", task.get("pausewaittime"));
			qualityCheckTask.set("rescanwaittime", task.get("rescanwaittime"));
			qualityCheckTask.set("costwaittime", task.get("costwaittime"));
			qualityCheckTask.set("allocatecount", task.get("allocatecount"));
			qualityCheckTask.set("islastaudit", task.get("islastaudit"));
			qualityCheckTask.set("hasallocated", task.get("hasallocated"));
			qualityCheckTask.set("imagenumber", task.get("imagenumber"));
			qualityCheckTask.set("reverseoprt", task.get("reverseoprt"));
			qualityCheckTask.set("oprt", task.get("oprt"));
			qualityCheckTask.set("sysbillid", task.get("sysbillid"));
			qualityCheckTask.set("orglongnumber", task.get("orglongnumber"));
			qualityCheckTask.set("unpassreasondesc",task.get("unpassreasondesc"));
			// 非自动处理的任务，整改人取原任务的处理人
			Boolean isAutoprocess = task.getBoolean("autoprocess");
			// A task that is not auto-processed copies its handler (personid) as the rectify
			// person. Auto-processed tasks leave reformperson unset.
			if(!isAutoprocess) {
				qualityCheckTask.set("reformperson", task.get("personid"));
			}
			qualityCheckTask.set("qualityresult", "");
			// autoprocessforcheck comes from the scheme's isautoprocess flag. It is separate from
			// the source task's autoprocess value copied above.
			qualityCheckTask.set("autoprocessforcheck", autoprocessforcheck);
			
			needSaveTasks.add(qualityCheckTask);
		}
		
		//保存需要生成的质检任务
		DynamicObject[] qualityCheckTaskArray = new DynamicObject[needSaveTasks.size()];
		needSaveTasks.toArray(qualityCheckTaskArray);

		// All tasks are saved in one call. The returned count is the length of the save result,
		// not the size of the list, so a null or empty result gives 0.
		Object[] saveRet = SaveServiceHelper.save(qualityCheckTaskArray);
		//保存成功
		if(saveRet != null && saveRet.length > 0){
			ret = saveRet.length;
			log.info(String.format("质检任务生成成功，共生成%s条质检任务", ret));
		}
		
		return ret;
	}
	
	//处理抽检出的任务
	public static void handleDispatcherTask(DynamicObject checkScheme, DynamicObject[] entities){
		//质检方案派发步骤
		String dismethod = checkScheme.getString("dismethod");
		// Only dismethod "1" triggers dispatch here; for any other method the tasks wait for
		// manual dispatch.
		if("1".equals(dismethod)){
			List<Object> libIds = new ArrayList<>(10);
			for(DynamicObject item : entities){
				libIds.add(item.get("id"));
			}
			
			TaskAutoDisTaskPro taskAutoDisTaskPro = new TaskAutoDisTaskPro();
			
			// The filter picks the tasks of the given libraries whose state is not
			// TO_BE_MANUAL_DIS. On the task creation path above, that means tasks created with
			// state TO_BE_DIS.
			QFilter filterSampleLibId = new QFilter("qualitysamplelibrary", "in", libIds);
			QFilter stateFil = new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
			
			taskAutoDisTaskPro.autdoDis(filterSampleLibId.and(stateFil), DisTaskSourceEnum.AUTO_DIS_2, false);
		}
	}
	
	//执行后操作
	private static void afterExcuteOperation(DynamicObject checkScheme, DynamicObject[] libEntities, int retCount){
		//判空
		if(libEntities == null || libEntities.length == 0){
			// Without a library there is nothing to delete or update.
			return;
		}
		//尚未生成任何质检任务
		if(retCount == 0){
			// A zero count means the run produced nothing usable. The tasks linked to the
			// libraries are deleted first, then the libraries, so no task is left pointing at a
			// removed library.
			List<Object> ids = new ArrayList<>(10);
			for(DynamicObject dy : libEntities){
				ids.add(dy.getPkValue());
			}
			QFilter filter = new QFilter("id", "in", ids);
			QFilter quaSamplFilter = new QFilter("qualitysamplelibrary", "in", ids);
			
			//删除分配任务
			DeleteServiceHelper.delete("task_task",new QFilter[] {quaSamplFilter});
			//删除已生成的抽检样本库
			DeleteServiceHelper.delete("task_qualitysamplelibrary",new QFilter[] {filter});
			log.info(String.format("质检任务生成0条，清除已生成的质检样板库：%s", ids));
		}else{
			//修改质检方案状态
			checkScheme.set("status", "C");
			SaveServiceHelper.save(new DynamicObject[] {checkScheme});
			
			//质检方案派发步骤
			String dismethod = checkScheme.getString("dismethod");
			//质检方案派发步骤为“系统自动派发”且不存在未分配任务时，质检样本库.状态为：已分配
			if("1".equals(dismethod)){
				// For automatic dispatch, a library moves to state "1" only when, at this moment,
				// none of its tasks still has pooltype TO_BE_DIS. Otherwise it keeps the TO_BE_DIS
				// state it was created with.
				for(DynamicObject dy : libEntities){
					Object id = dy.get("id");
					if(!isExistUndispatcheredTask(id)){
						dy.set("state", "1");
					}
					// Every library gets retCount as its total. With the single library made by
					// createQualitySampleLibrary, this is that library's own task count.
					dy.set("totalnum", retCount);
					dy.set("status", "C");
				}
			}else{
				for(DynamicObject dy : libEntities){
					dy.set("totalnum", retCount);
					dy.set("status", "C");
				}
			}
			SaveServiceHelper.save(libEntities);
		}
	}
	
	//获取单据满足过滤条件的任务
	public static List<DynamicObject> getNextValidTaskSet(DynamicObjectCollection nextDys, FilterObject filterObject, String formNumber){
		//判空
		List<DynamicObject> ret = new ArrayList<>();
		// Null or empty input returns an empty list without querying.
		if(nextDys == null || nextDys.size() == 0){
			return ret;
		}
		//单据过滤条件
		QFilter filter = filterObject == null ? null : filterObject.getQFilter();
		
		//单据ID与任务映射
		Map<Long, List<DynamicObject>> taskMap = new HashMap<>(16);
		//单据ID集合
		Set<Long> voucherIds = new HashSet<>();
		for(DynamicObject task : nextDys){
			//单据ID
			long billId = task.getLong("billid");
			voucherIds.add(billId);
			
			// Several tasks can share one bill, so tasks are grouped by billid. The bill ids also
			// become the query's id filter.
			List<DynamicObject> taskIdsForBill = taskMap.computeIfAbsent(billId, k -> new ArrayList<DynamicObject>(128));
			taskIdsForBill.add(task);
		}
		
		QFilter filterBillId = new QFilter("id", "in", voucherIds);
		// The scheme's bill filter, if any, is combined with the id filter, so the query returns
		// only bills that are both in the candidate set and matched by the filter.
		if(filter != null){
			filterBillId.and(filter);
		}

		//与单据交集的集合
		DynamicObjectCollection dyVoucherCol = QueryServiceHelper.query(formNumber, "id", filterBillId.toArray());
		if(dyVoucherCol == null || dyVoucherCol.size() == 0){
			return ret;
		}
		
		Long voucherId = 0L;
		List<DynamicObject> dyTask = null;
		// Each returned bill id pulls its task list out of the map, which adds it to the result at
		// most once. Example: tasks A and B on bill 10 and task C on bill 20; if the filter keeps
		// only bill 10, the result is [A, B].
		for(DynamicObject item : dyVoucherCol){
			//单据ID
			voucherId = item.getLong("id");
			dyTask = taskMap.remove(voucherId);
			if(dyTask != null){
				ret.addAll(dyTask);
			}
		}
		
		return ret;
	}
	
	//获取EAS单据满足过滤条件的任务
	public static List<DynamicObject> getEasValidTaskSet(DynamicObjectCollection easDyCols, FilterObject filterObject, String formNumber){
		//判空
		List<DynamicObject> ret = new ArrayList<>();
		if(easDyCols == null || easDyCols.size() == 0){
			return ret;
		}
		
		// These bills are read from each task's bizdata_tag JSON, not from a table. Each one is
		// deserialized into the formNumber entity type and tested against the filter in memory.
		for(DynamicObject easTask : easDyCols){
			//获取EAS中的单据数据
			String bizdata = easTask.getString("bizdata_tag");

			boolean isExist = false;
			try {
				// A new binder and serializer are built for every task, each using an empty object
				// of formNumber only to get its entity type.
				DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
						BusinessDataServiceHelper.newDynamicObject(formNumber).getDynamicObjectType());
				DcJsonSerializer jser = new DcJsonSerializer(binder);
				//数据获取
				DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
				//是否存在过滤条件
				isExist = isExistFilterToEas(filterObject, dataEntity);
				if(isExist){
					ret.add(easTask);
				}
			} catch (Exception e) {
				log.error(String.format("获取EAS存在单据的任务出错，错误信息：%s", e));
			}
		}
		
		return ret;
	}
	
	private static boolean isExistFilterToEas(FilterObject filterObject, DynamicObject dataEntity){
		//过滤对象为空
		if(filterObject == null){
			// With no filter, every bill matches.
			return true;
		}
		List<FilterRow> filterRow = filterObject.getFilterRows();
		// The QFilter's text is evaluated as a formula by FormulaEngine. Each filter field's value
		// is supplied in the map under its full field name.
		String filterStr = filterObject.getQFilter().toString();
		
		HashMap<String, Object> map = new HashMap<>();
		FilterField filterField = null;
		//值为一对多才需要该字段
		String entityKey = null;
		//列名
		String fieldname = null;
		String key = null;
		//保存EAS中单据与过滤条件对应值
		Object value = null;
		// An entry field has a value per entry row: the formula is run once per row index, with
		// row r of each entry field (null past its last row), and the bill matches when one run
		// holds, as a query on an entry field matches a bill when one of its rows does.
		int rowCount = 1;
		// rowCount starts at 1 and grows during the first pass to the largest entry size seen,
		// which adds further passes. Example: an entry with 3 rows gives passes r=0, 1 and 2; a
		// shorter entry contributes null past its last row, and a header field gives the same
		// value on every pass.
		for(int r=0;r<rowCount;r++){
			for(int i=0;i<filterRow.size();i++){
				filterField = filterRow.get(i).getFilterField();
				entityKey = filterField.getEntityKey();
				fieldname = filterField.getFieldName();
				key = filterField.getFullFieldName();
				//字段类型为一对多
				if(StringUtils.isNotBlank(entityKey)){
					DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection(entityKey);
					// An entry with no rows leaves rowCount at 1 and contributes null on that
					// single pass.
					rowCount = Math.max(rowCount, entities.size());
					value = r < entities.size() ? entities.get(r).get(fieldname) : null;
				}else{
					value = dataEntity.get(key);
				}
				map.put(key, value);
			}
			Object result = FormulaEngine.execExcelFormula(filterStr, map);
			// The formula result is cast to Boolean. Any other result type throws, and
			// getEasValidTaskSet's handler then drops that task. The first passing row ends the
			// search.
			if((Boolean)result){
				return true;
			}
		}
		return false;
	}
	
	//获取单据编码
	public static String getBillIDNumber(String formId){
		// 校验当前任务的表单是否存在
		QFilter filterbindbill = new QFilter("id", "=", formId);
		// formId is a bos_formmeta id. The form's number is returned, or null when no such form
		// exists.
		DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,number", new QFilter[] { filterbindbill });
		if (formMeta == null) {
			return null;
		}
		return formMeta.getString("number");
	}
	
	//获取单据实体字段"归属业务单据"
	public static DynamicObject getTaskBill(Object billTypeId) {
		// 获取单据类型ID
		if (billTypeId == null) {
			return null;
		}
		QFilter filterId = new QFilter("id", "=", billTypeId);
		String selectFields = "id, externalerp.id, bindbill.id";
		// Loads the task bill with its external ERP and bound-bill references. A null id returns
		// null without querying.
		return BusinessDataServiceHelper.loadSingle("task_taskbill", selectFields, new QFilter[] { filterId });
	}
	
	//获取单据实体字段"外围协同类型"
	public static DynamicObject getExtendErp(Object erpId) {
		// 获取外围协同类型ID
		if (erpId == null) {
			return null;
		}
		QFilter filterErpId = new QFilter("id", "=", erpId);
		// A null id returns null. Otherwise the record is loaded with only its id and number.
		return BusinessDataServiceHelper.loadSingle("bas_extenderp", "id, number", new QFilter[] { filterErpId });
	}
	
	//生成新的质检样本库(编码)
	private static String getQualitySampleLibraryNumber(String number) {
		// Precision is one second; for example, scheme "QC01" gives "QC01-" followed by
		// year-month-day and then hours, minutes and seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		String cruDate = sdf.format(new Date());
		return String.format("%s-%s", number,cruDate);
	}
	
	/**
	 * 计算完成时间
	 * @param checkScheme
	 * @param startDate
	 * @return
	 */
	public static Date getPlanFinishTime(DynamicObject checkScheme,Date startDate){
		// With no scheme or no taskduration, the start time itself is returned as the finish time.
		if(checkScheme==null || checkScheme.get("taskduration")==null){
			return startDate;
		}
		int plantTime = checkScheme.getInt("taskduration");
		//兜底
		Date planFinishDate = new Date(startDate.getTime()+3600000*plantTime);
		try{
			DynamicObject dySSCCenter = checkScheme.getDynamicObject("ssccenter");
			Long sscCenterId = dySSCCenter.getLong("id");
			// The work calendar is loaded for a window from the start time to one year later
			// (INITCALENDARYEARRANGE years).
			Calendar initCalendar = Calendar.getInstance();
			initCalendar.setTime(startDate);
			//设置终止年分为1年
			initCalendar.add(Calendar.YEAR, INITCALENDARYEARRANGE);
			Date initEndDate = initCalendar.getTime();
			CalWorkDateUtil workDateUtil = CalWorkDateUtil.getInstance(sscCenterId, startDate, initEndDate, "ssc");
			// The duration is passed in minutes of working time, for example 8 hours becomes 480.
			// The result therefore skips non-working periods of the service center's calendar.
			planFinishDate = workDateUtil.getNextWorkTime(workDateUtil.getDailyWorkPeriods(new SimpleJob(sscCenterId)), startDate, plantTime * 60);
		}catch(Exception e){
			// Any failure here, for example a scheme without an ssccenter, is logged and the
			// wall-clock fallback is kept.
			log.error("kd.ssc.task.common.QualityCheckSchemeUtil.getPlanFinishTime:获取计划完成时间失败",e);
		}
		return planFinishDate;
	}
	
	/**
	 * 设置开始检查时间
	 * @param disTask
	 * @param date
	 */
	public static void setStartTime(DynamicObject disTask, Date date) {
		// The start time is written only once. A library that is found and has no checkbegintime
		// gets it; one that already has a value is left as it is.
		QFilter qFilter =new QFilter("id", "=", disTask.getLong("qualitysamplelibrary.id"));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_qualitysamplelibrary", "checkscheme,checkbegintime,planFinishTime",new QFilter[]{qFilter});	
		if(dynamicObject!=null&&dynamicObject.get("checkbegintime")==null){
			// A fresh object holding only the id and checkbegintime is used for the update, so the
			// library's other columns are not written.
			DynamicObject dyo =BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
			dyo.set("id", disTask.getLong("qualitysamplelibrary.id"));
			dyo.set("checkbegintime", date);
			SaveServiceHelper.update(new DynamicObject[]{dyo});
		} else {
			return;
		}
	}

	/**
	 * 设置开始检查时间 批量
	 */
	public static void setStartTimeBatch(Map<DynamicObject, Date> setStartTimeMap) {
		// This follows setStartTime's rule, but runs one lookup per entry and a single update for
		// all libraries at the end. The update is called even when the list is empty.
		List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
		for (Map.Entry<DynamicObject, Date> entry : setStartTimeMap.entrySet()) {
			DynamicObject disTask = entry.getKey();
			Date date = entry.getValue();
			QFilter qFilter =new QFilter("id", "=", disTask.getLong("qualitysamplelibrary.id"));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_qualitysamplelibrary", "checkscheme,checkbegintime,planFinishTime",new QFilter[]{qFilter});
			if(dynamicObject!=null&&dynamicObject.get("checkbegintime")==null){
				DynamicObject dyo =BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
				dyo.set("id", disTask.getLong("qualitysamplelibrary.id"));
				dyo.set("checkbegintime", date);
				dynamicObjectList.add(dyo);
			}
		}
		SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 设置计划完成时间
	 */
	public static void setPlanEndTime(DynamicObject[] unDisTaskcol) {
		//要更新计划完成时间的质检任务集合
		Set<Object> unDisTaskDynaObjIdSet = new HashSet<>(); 
		//质检样本库ID和申请人(收单)处理时间对应
		HashMap<Object,Date> receivetimeMap = new HashMap<Object,Date>();
		for(DynamicObject unDisTaskDynaObj : unDisTaskcol){
			// Only tasks linked to a library (id > 0) are counted. Their ids form the set used
			// below to check that the batch covers the library.
			if(unDisTaskDynaObj.getLong("qualitysamplelibrary.id")>0){
				unDisTaskDynaObjIdSet.add(unDisTaskDynaObj.getPkValue());
				Date receiveTime = unDisTaskDynaObj.getDate("receivetime");
				if(receiveTime!=null){
					//防止为空
					if(receivetimeMap.get(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"))==null){
						receivetimeMap.put(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"), unDisTaskDynaObj.getDate("receivetime"));
					}else{
						Date curDate = receivetimeMap.get(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"));
						if(unDisTaskDynaObj.get("receivetime")!=null&&curDate.compareTo(unDisTaskDynaObj.getDate("receivetime"))<0){
							receivetimeMap.put(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"), unDisTaskDynaObj.getDate("receivetime"));
						}
					}
				}
			}
		}
		for(Map.Entry<Object, Date> entry : receivetimeMap.entrySet()){
			boolean planFinishTimeWriteFlag = true;
			//质检样本库ID
			QFilter idQFil = new QFilter("qualitysamplelibrary", "=", entry.getKey());
			//此质检样本库下的质检任务
			DynamicObject[] libEntities = BusinessDataServiceHelper.load("task_task","id,pooltype",new QFilter[]{idQFil});
			// The plan time is written only if every task of the library still in pooltype
			// TO_BE_DIS is part of this batch. One outside task with that pooltype blocks the
			// write.
			for (DynamicObject dy : libEntities){
				Object qualitystate = dy.get("pooltype");
				if(qualitystate != null && StringUtils.equals(qualitystate.toString(),TaskPoolTypeEnum.TO_BE_DIS.getValue())){
					if(!unDisTaskDynaObjIdSet.contains(dy.getPkValue())){
						planFinishTimeWriteFlag = false;
					}
				}
			}
			//获得当前质检方案
			if(planFinishTimeWriteFlag){
				//质检方案的质检任务时长
				DynamicObject checkScheme = getQualityCheckScheme(Long.parseLong(entry.getKey()+""));
				//质检任务已分配完毕，评估计划完成时间，并更新
				Date planFinishTime = getPlanFinishTime(checkScheme,entry.getValue());
				DynamicObject dyo =BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
				dyo.set("id", entry.getKey());
				dyo.set("planFinishTime", planFinishTime);
				SaveServiceHelper.update(new DynamicObject[]{dyo});
			}
		}
	}
	
	//转义搜索状态
	public static List<String> getQualityState(List<String> sampleLibState){
		// Maps library search states to task quality states. "1" expands to "1", "2" and "3"; "0",
		// "4" and "5" pass through; any other value is dropped. Example: ["1", "5"] becomes ["1",
		// "2", "3", "5"].
		List<String> ret = new ArrayList<>();
		//判空
		if(sampleLibState == null || sampleLibState.size() == 0){
			return ret;
		}
		
		for(String state : sampleLibState){
			//未分配
			if("0".equals(state)){
				ret.add("0");
			}else if("1".equals(state)){//已分配
				ret.add("1");
				ret.add("2");
				ret.add("3");
			}else if("5".equals(state)){//已关闭
				ret.add("5");
			}else if("4".equals(state)){//已完成
				ret.add("4");
			}
		}
		
		return ret;
	}
	
	/**
	 * 质检样本库写入质检状态时转换为任务池状态
	 * @param qualitySampLibState 质检样本库的状态
	 * @return poolType 任务池的状态
	 */
	public static String stateTransfer(String qualitySampLibState) {
		// Empty or unrecognised library states map to TO_BE_DIS. "1" maps to PROCESSING, and both
		// "4" and "5" map to COMPLETE.
		String poolType = TaskPoolTypeEnum.TO_BE_DIS.getValue();
		if (StringUtils.isEmpty(qualitySampLibState)) {
			return poolType;
		}
		
		switch (qualitySampLibState) {
			case "1":
				poolType = TaskPoolTypeEnum.PROCESSING.getValue();
				break;
			case"4":
				poolType = TaskPoolTypeEnum.COMPLETE.getValue();
				break;
			case "5":
				poolType = TaskPoolTypeEnum.COMPLETE.getValue();
				break;
			default:
				break;	
		}
		return poolType;
	}
	
	
	//查询没有完成的质检任务
	public static int getUnCompleteQualityCheckTask(long sampleLibId){
		// Counts every task_task row of the library; apart from the library id, no state filter is
		// applied. A null data set counts as 0.
		ORM orm = ORM.create();
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
		
		String selectFields = "id,qualitysamplelibrary,qualitystate";
		//获取当前质检样本库下未完成的质检任务
		DataSet unCompleteDataSet = orm.queryDataSet(
				"kd.ssc.task.common.QualityCheckSchemeUtil.getUnCompleteQualityCheckTask", 
				"task_task", 
				selectFields, 
				new QFilter[] {filterLibId});
		if(unCompleteDataSet == null){
			return 0;
		}
		
		return unCompleteDataSet.count("id", false);
	}
	
	//是否已经完成了质检
	public static boolean isCompleteQualityCheckLibrary(long sampleLibId){
		//质检样本Id
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
		
		// A library counts as complete once no task_task row refers to it.
		if (QueryServiceHelper.exists("task_task", new QFilter[] { filterLibId })) {
			return false;
		}
		return true;
	}
	
	//是否存在待分配的质检任务
	public static boolean isExistToDoQualityCheckTask(long sampleLibId){
		//质检样本Id
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
		//是否存在待办任务
		QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());

		// True when at least one task of the library still has pooltype TO_BE_DIS.
		if (QueryServiceHelper.exists("task_task", new QFilter[] { filterLibId, poolTypeFil })) {
			return true;
		}
		return false;
	}
	
	//是否存在处理中的任务或者任务历史
	public static boolean isExistProcessQualityCheckTask(long sampleLibId){
		//质检样本Id
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
		//是否存在处理中的任务
		QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());

		// True when the library has a task in PROCESSING, or any task_taskhistory row at all.
		if (QueryServiceHelper.exists("task_task", new QFilter[] { filterLibId, poolTypeFil })) {
			return true;
		}
		//是否存在历史任务
		if (QueryServiceHelper.exists("task_taskhistory", new QFilter[] { filterLibId })) {
			return true;
		}
		return false;
	}
	
	/**
	 * 处理一个批次后，将不再有待分配任务的质检样本库状态改为已分配
	 * @param successSampleLibIds
	 */
	public static void changeQualitySampleLib4DisTask(Set<Long> successSampleLibIds){
		//算法标识
		String algoKey = new StringBuilder().append(QualityCheckSchemeUtil.class).append(".changeQualitySampleLib()").toString(); 
		QFilter libIdFil = new QFilter("qualitysamplelibrary", "in", successSampleLibIds);
		QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
		//获取待办任务的任务的质检任务库
		DataSet resultData = QueryServiceHelper.queryDataSet(algoKey, "task_task", "id,qualitysamplelibrary", new QFilter[] { libIdFil, poolTypeFil }, null);
		Set<Long> libIds = new HashSet<>(8);
		// Collects the libraries that still have TO_BE_DIS tasks. These are then removed from the
		// caller's set, so the set passed in is changed and afterwards holds only the libraries
		// that were updated.
		for (Row row : resultData){
			libIds.add(row.getLong("qualitysamplelibrary"));
		}
		if (!libIds.isEmpty()){
			successSampleLibIds.removeAll(libIds);
		}
		//将质检单状态改为：已分配
		Map<Long, Map<String, Object>> changeInfo = new HashMap<>(8);
		// One shared change map with state "1" is used for every remaining id. An empty set makes
		// batchChangeQualitySampleLib return false without saving.
		Map<String, Object> changeData = new HashMap<>(1);
		changeData.put("state", "1");
		successSampleLibIds.forEach(p -> changeInfo.put(p, changeData));
		batchChangeQualitySampleLib(changeInfo);
	}
	
	/**
	 * 更新单个质检样本库的数据
	 * 
	 * @param sampleLibId
	 * @param changeData
	 * @return
	 */
	public static boolean changeQualitySampleLib(long sampleLibId,Map<String,Object> changeData){
		//入参校验
		if(sampleLibId==0||changeData==null){
			// An id of 0 or a null change map returns false without touching the database.
			return false;
		}
		
		Map<Long,Map<String,Object>> changeInfo = new HashMap<>(1);
		changeInfo.put(sampleLibId, changeData);
		return batchChangeQualitySampleLib(changeInfo);
	}
	
	/**
	 * 更新质检样本库的状态
	 * @param changeInfo 质检样本库ID以及需要更改的数据
	 * 
	 */
	public static boolean batchChangeQualitySampleLib(Map<Long, Map<String, Object>> changeInfo) {
		//入参校验
		if (changeInfo==null||CollectionUtils.isEmpty(changeInfo)){
			// Rules for each library: checkbegintime is set only when the library has none, so the
			// first start wins. checkcompletetime and state overwrite. addnum is added to
			// completednum and delnum is subtracted from totalnum. expirestate is written whenever
			// its key is present, even with a null value.
			return false;
		}
		//所有的样本库的ID
		Set<Long> sampleLibIds = changeInfo.keySet();
		//质检样本库
		QFilter fiterSampleLibId = new QFilter("id", "in", sampleLibIds);
		String selectFields = "id,number,planfinishtime,checkbegintime,checkcompletetime,state,totalnum,completednum,expirestate";
		//需要更改的质检样本库的字段
		DynamicObject[] sampleLibs = BusinessDataServiceHelper.load("task_qualitysamplelibrary", selectFields, new QFilter[]{fiterSampleLibId});
		//需要更改的字段和新值集合
		for (DynamicObject sampleLib : sampleLibs){
			Long sampleLibId = sampleLib.getLong("id");
			Map<String,Object> changeData = changeInfo.get(sampleLibId);
			// A library loaded without an entry in the change map is only logged. It is still
			// saved unchanged with the others below.
			if(changeData!=null&&!CollectionUtils.isEmpty(changeData)){
				Object checkbegintime = changeData.get("checkbegintime");
				Object checkcompletetime = changeData.get("checkcompletetime");
				Object state = changeData.get("state");
				//已完成增加数
				Object addnum = changeData.get("addnum");
				//总数减少数
				Object delnum = changeData.get("delnum");
	
				if (null != checkbegintime){
					Object begintime = sampleLib.get("checkbegintime");
					if(begintime == null){
						sampleLib.set("checkbegintime", checkbegintime);
					}
				}
				if (null != checkcompletetime){
					sampleLib.set("checkcompletetime", checkcompletetime);
				}
				if (null != state){
					sampleLib.set("state", state);
				}
				if (null != addnum){
					// addnum and delnum must be Integer values because of the casts. Example:
					// completednum 3 with addnum 2 becomes 5.
					sampleLib.set("completednum", sampleLib.getInt("completednum")+(Integer)addnum);
				}
				if (null != delnum){
					sampleLib.set("totalnum", sampleLib.getInt("totalnum")-(Integer)delnum);
				}
				//设置超期状态
				if (changeData.containsKey("expirestate")){
					sampleLib.set("expirestate", changeData.get("expirestate"));
				}
			} else {
				log.warn(String.format(".batchChangeQualitySampleLib().changeData = %s, sampleLibId = %s",changeData,sampleLibId));
			}
		}
		// Returns true when the save result is non-empty.
		Object[] ret = SaveServiceHelper.save(sampleLibs);
		if (ret != null && ret.length > 0){
			return true;
		}
		log.info("批量更新质检样本库状态失败");
		return false;
	}
	
	/**
	 * 改变质检样本库的状态
	 * @param libId
	 * @param delNum
	 * @return
	 */
	public static boolean changeQualitySampleLib(Long libId,int delNum){
		// The new state is recomputed from the current task rows by getLibState and is set only
		// when that method finds a match. The expiry state is always recomputed, and delnum lowers
		// totalnum.
		Map<String,Object> changeData = new HashMap<>(2);
		changeData.put("delnum", delNum);
		String newLibState = getLibState(libId);
		if (StringUtils.isNotEmpty(newLibState)){
			changeData.put("state", newLibState);
		}
		//设置质检样本库的超期状态
		changeData.put("expirestate", getLibExpireState(libId));
		// libId must be non-null because it is unboxed here.
		return changeQualitySampleLib(libId.longValue(), changeData);
	}
	
	/**
	 * 获取质检样本库中质检任务与历史任务的状态状态
	 * @param libId 质检样本库id
	 * @return newLibState 质检样本库新的状态编码 如"1"
	 */
	public static String getLibState(Long libId){
		//质检样本库ID
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
		//是否存在 ， 处理中，无异常，已暂停，停办过程中
		QFilter filterProcess = new QFilter("pooltype", "in", Arrays.asList(TaskPoolTypeEnum.PROCESSING.getValue(), "2", "3", "6"));
		//空字符串代表没有匹配的状态
		String newLibState = "";
		//已完成的待办任务 去到历史任务表去确认
		QFilter filterComplete = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
		//已关闭
		QFilter filterClose = new QFilter("qualitystate", "=", "5");
		//未派发
		QFilter filterUndistributed = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());

		// The checks run in order and the first match wins: any TO_BE_DIS task gives "0"; else a
		// task in any of the processing pool types gives "1"; else a completed history row gives
		// "4"; else a history row with qualitystate "5" gives "5"; else "". A library with both
		// completed and closed history rows therefore gets "4".
		if (QueryServiceHelper.exists("task_task", new QFilter[] { filterLibId, filterUndistributed })) {
			newLibState = "0";
			return newLibState;
		}
		else if (QueryServiceHelper.exists("task_task", new QFilter[] { filterLibId, filterProcess })) {
			newLibState = "1";
			return newLibState;
		}
		else if (QueryServiceHelper.exists("task_taskhistory", new QFilter[] {filterLibId,filterComplete})) {
			newLibState = "4";
			return newLibState;
		}
		else if (QueryServiceHelper.exists("task_taskhistory", new QFilter[] {filterLibId,filterClose})) {
			newLibState = "5";
			return newLibState;
		}
		return newLibState;
	}
	
	/**
	 * 获取质检样本库是否超期
	 * @param libId
	 * @return
	 */
	public static String getLibExpireState(Long libId){
		QFilter filterPoolType = new QFilter("pooltype", "in", Arrays.asList(TaskPoolTypeEnum.PROCESSING.getValue(),TaskPoolTypeEnum.COMPLETE.getValue()));
		//质检样本库ID
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
		//质检任务库是否超期
		QFilter filterExpireState = new QFilter("expirestate", "=", "2");
		String expireStateEnum;
		//质检任务库中有一条在已超期，整个质检样本库则为已超期
		if (QueryServiceHelper.exists("task_task", new QFilter[] { filterLibId, filterPoolType, filterExpireState }) || QueryServiceHelper.exists("task_taskhistory", new QFilter[] { filterLibId, filterPoolType, filterExpireState })) {
			expireStateEnum = "2";
		} else {
			expireStateEnum = "1";
		}
		return expireStateEnum;
	}
	/**
	 * 批量改变质检样本库的超期状态
	 * @param remainingTimeInfo
	 * @return
	 */
	public static boolean changeQualitySampleLib(Map<Long, RemainingTimeInfo> remainingTimeInfo){
		//如果传入的质检信息为空，则直接参数错误
		if(remainingTimeInfo == null || remainingTimeInfo.size() == 0){
			return false;
		}
		//用到的质检任务ID
		Set<Long> taskIds = new HashSet<>(8);
		// The map keys are task ids. Only tasks whose expire state is "2" are kept.
		remainingTimeInfo.forEach((key,value) -> {
			String expireState = value.getExpireState();
			if ("2".equals(expireState)){
				taskIds.add(key);
			}
		});
		
		//1.查询当前批次的质检样板库ID
		if(taskIds.size() == 0){
			// With no expired task, nothing is written and the method returns false.
			return false;
		}
		//查询条件
		QFilter idFil = new QFilter("id", "in", taskIds);
		DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "qualitysamplelibrary", new QFilter[] {idFil});
		Set<Long> sampleLibIds = new HashSet<>(8);
		// Each expired task is mapped to its library. This method only ever sets libraries to "2"
		// and never resets one to "1".
		tasks.forEach(p ->sampleLibIds.add(p.getLong("qualitysamplelibrary")));
		//2.更新质检样板库的超期状态
		QFilter sampleLibIdFil = new QFilter("id", "in", sampleLibIds);
		DynamicObject[] sampleLibs = BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id,expirestate", new QFilter[] {sampleLibIdFil});
		for (DynamicObject sampleLib : sampleLibs){
			sampleLib.set("expirestate", "2");
		}
		Object[] ret = SaveServiceHelper.save(sampleLibs);
		if(ret != null && ret.length > 0){
			log.info(String.format("成功更新样本库ID为%s的超期状态", sampleLibIds));
			return true;
		}
		return false;
	}
	/**
	 * 修改质检样本库下历史质检任务的质检状态
	 * @param sampleLibId  质检样本库ID
	 * @param changeData  需要变更的数据
	 * 如{"state":"1"}
	 * @return
	 */
	public static boolean changeQualityCheckHistoryTaskState(long sampleLibId,Map<String,Object> changeData){
		//判空
		if(sampleLibId==0||changeData==null){
			return false;
		}
		//要更改到的质检状态
		Object state = changeData.get("state");
		//质检样本库
		QFilter fiterSampleLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
		String selectFields = "id,qualitysamplelibrary,qualitystate";
		// Every history task of the library gets the value under the "state" key, or null when the
		// key is absent; all other keys in the change map are ignored. Returns true only when the
		// save result is non-empty.
		DynamicObject[] historyTasks = BusinessDataServiceHelper.load("task_taskhistory", selectFields, new QFilter[]{fiterSampleLibId});
		for (DynamicObject item : historyTasks){
			item.set("qualitystate", state);
		}
		Object[] ret = SaveServiceHelper.save(historyTasks);
		//更新成功
		if(ret != null && ret.length > 0){
			log.info(String.format("成功更质检任务样本库ID为%s状态,变更信息为：%s", sampleLibId, changeData));
			return true;
		}
		return false;
	}
	
	//是否存在未分配的任务
	public static boolean isExistUndispatcheredTask(List<Object> libraryIds){
		//质检库Id
		QFilter filderId = new QFilter("qualitysamplelibrary", "in", libraryIds);
		//未分配的单据
		QFilter filterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
		
		ORM orm = ORM.create();
			
		// True when any of the given libraries still has a task with pooltype TO_BE_DIS.
		if (orm.exists("task_task", new QFilter[] { filderId, filterPoolType })) {
			return true;
		}
		return false;
	}
	
	//是否存在未分配的任务
	public static boolean isExistUndispatcheredTask(Object libId){
		// The single-id form wraps the id in a one-element list and uses the list version.
		return isExistUndispatcheredTask(Collections.singletonList(libId));
	}
	
	//获取抽检是否成功
	public static int getDispatcherResult(Object[] selectedRowIds){
		//判空
		if(selectedRowIds == null || selectedRowIds.length == 0){
			return 0;
		}
		QFilter filterId = new QFilter("id", "in", selectedRowIds);
		// A task counts as dispatched when it has a handler (personid > 0). Example: 5 selected
		// and 5 dispatched gives 2, 3 of 5 gives 1, and none gives 0.
		QFilter filterPerson = new QFilter("personid", ">", 0);
		ORM orm = ORM.create();
		int count = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeUtil.getDispatcherResult", 
									"task_task", 
									"id", 
									new QFilter[] {filterId,filterPerson}).count("id", false);
		//成功
		if (count > 0 && count == selectedRowIds.length) {
			return 2;
		}else if (count > 0 && count < selectedRowIds.length) {//部分成功
			return 1;
		}else{//失败
			return 0;
		}
	}
	
	/**
	 * 获取质检方案已经抽取的任务，防止相同的任务被重复抽取
	 * 返回已经被抽取过的任务的源头任务id集合
	 **/
	public static Set<Long> getExtractedTaskByOtherSchemes(Long checkSchemeId){
		Set<Long> extractedTaskIds = new HashSet<>();
		//定义待取的质检样本库
		DynamicObject []sampleLibraries = null;
		QFilter[] filters = null;
		// With an id, only that scheme's libraries are loaded. With null, the filters stay null
		// and every library is loaded.
		if(checkSchemeId!=null){
			//剔除本方案之前的抽检任务
			filters = new QFilter("checkscheme", "=", checkSchemeId).toArray();
		}
		sampleLibraries = BusinessDataServiceHelper.load("task_qualitysamplelibrary","id",filters);
		if(sampleLibraries!=null&&sampleLibraries.length>0){
			List<Long> libIds = new ArrayList<>(10);
			for(DynamicObject object:sampleLibraries){
				libIds.add(object.getLong("id"));
			}
			QFilter filterLibId = new QFilter("qualitysamplelibrary", "in", libIds);		
			// Source ids come from both live tasks and history tasks. A source task sampled
			// earlier is found whether its quality task is still open or has moved to history.
			DynamicObject []tasks = BusinessDataServiceHelper.load("task_task","id,sourcetaskid",new QFilter[] { filterLibId });
			if(tasks!=null&&tasks.length>0){
				for(DynamicObject task:tasks){
					extractedTaskIds.add(task.getLong("sourcetaskid"));
				}
			}
			DynamicObject []historyTasks = BusinessDataServiceHelper.load("task_taskhistory","id,sourcetaskid",new QFilter[] { filterLibId });
			if(historyTasks!=null &&historyTasks.length>0){
				for(DynamicObject task:historyTasks){
					extractedTaskIds.add(task.getLong("sourcetaskid"));
				}
			}		
		}
		return extractedTaskIds;
	}
	
	//是否是有质检任务单据
	public static boolean isQualityCheckTask(Object[] selectedRowIds, String entityName){
		//任务ID
		QFilter filterId = new QFilter("id", "in", selectedRowIds);
		//质检任务单据库Id
		QFilter filterLibId = new QFilter("qualitysamplelibrary", ">", 0);
		
		ORM orm = ORM.create();
		
		// entityName chooses the table to search. The result is true when any selected row is
		// linked to a sample library.
		if (orm.exists(entityName, new QFilter[] { filterId, filterLibId })) {
			return true;
		}
		return false;
	}
	
	//根据质检方案ID获取至检样本库
	public static DynamicObject[] getSampleLibrarysBySchemeId(Object[] schemeIds){
		//判空
		if(schemeIds == null || schemeIds.length == 0){
			// Empty input returns null, not an empty array.
			return null;
		}
		//方案ID
		QFilter filterId = new QFilter("checkscheme", "in", schemeIds);
		String selectFields = "id,number,checkscheme,state";
		//获取质检样本库
		DynamicObject[] sampleLibraryArray = BusinessDataServiceHelper.load("task_qualitysamplelibrary", selectFields, new QFilter[] { filterId });
		return sampleLibraryArray;
	}

	//删除未分配的任务
	public static boolean deleteUnassignedTask(Object[] libIds){
		//判空
		if(libIds == null || libIds.length == 0){
			return false;
		}
		//质检库Id
		QFilter filterLibId = new QFilter("qualitysamplelibrary", "in", libIds);
		//未分配的单据
		QFilter filterUnassignedState = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
		
		// Only tasks still in pooltype TO_BE_DIS are deleted. Returns true when at least one row
		// was removed.
		int ret = DeleteServiceHelper.delete("task_task", new QFilter[] {filterLibId,filterUnassignedState});
		
		if(ret > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 获取质检任务单据中不合格的检查点
	 * @param quaCheckTaskID
	 * @param sampleLibraryId
	 * @return
	 */
	public static List<DynamicObject> getUnqualifiedCheckPoint(Long quaCheckTaskID, Long sampleLibraryId){
		List<DynamicObject> failPoints = new ArrayList<>(8);
		QFilter filterLibId = new QFilter("id", "=", sampleLibraryId);
		//查询质检单对应的质检样本库,本次提供两个字段，当前样本库即可知道是收单类型
		//还是智能收单类型
		DynamicObject sampleLibrary = QueryServiceHelper.queryOne("task_qualitysamplelibrary",
				"checkscheme,issmart,smartcheckscheme", new QFilter[] { filterLibId });
		if (sampleLibrary == null) {
			return failPoints;
		}
		// issmart decides whether the check points come from the smart scheme or the ordinary
		// scheme.
		boolean isSmart = sampleLibrary.getBoolean("issmart");
		Long schemeId = sampleLibrary.getLong("checkscheme");
		Long smartSchemeId = sampleLibrary.getLong("smartcheckscheme");
		
		// 获取质检方案下的检查点
		Map<Long, DynamicObject> checkPoints = getQuaCheckPointByScheme(isSmart, schemeId, smartSchemeId);
		if (checkPoints.isEmpty()) {
			return failPoints;
		}
		//查询最新的检查点记录
		Map<Long, DynamicObject> messageMap = getCheckPointRecordColOrderByTime(checkPoints.keySet(),
				quaCheckTaskID, Collections.singletonList("0"));
		//检查未通过的检查点
		for (Map.Entry<Long, DynamicObject> entry : checkPoints.entrySet()) {
			Long pointId = entry.getKey();
			// A point with no record also counts as failed, because isCheckSuccessPoints returns
			// false for null.
			if (!isCheckSuccessPoints(messageMap.get(pointId))) {
				failPoints.add(entry.getValue());
			}
		}
		return failPoints;
	}
	
	
	/**
	 * 根据质检方案或智能质检方案
	 * 返回该方案对应的检查点的集合
	 * @param isSmart
	 * @param schemeId
	 * @param smartSchemeId
	 * @return
	 */
	private static Map<Long,DynamicObject> getQuaCheckPointByScheme(boolean isSmart, Long schemeId, Long smartSchemeId){
		// 获取质检任务对应质检方案里的质检检查点
		Map<Long, DynamicObject> checkPoints = new HashMap<>(8);
		DynamicObjectCollection entries = null;
		if (isSmart) {
			// 加载智能质检方案数据
			QFilter filterSchemeId = new QFilter("id", "=", smartSchemeId);
			DynamicObject smartScheme = BusinessDataServiceHelper.loadSingle("task_smartcheckscheme",
					"cpentry.cpname,cpentry.cpdescription", new QFilter[] { filterSchemeId });
			if (smartScheme == null) {
				return checkPoints;
			}
			entries = smartScheme.getDynamicObjectCollection("cpentry");
		} else {
			// 加载质检方案数据
			QFilter filterSchemeId = new QFilter("id", "=", schemeId);
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle("task_qualitycheckscheme",
					"cpentry.cpname,cpentry.cpdescription", new QFilter[] { filterSchemeId });
			if (scheme == null) {
				return checkPoints;
			}
			entries = scheme.getDynamicObjectCollection("cpentry");
		}
		// 记录质检方案需要检查的检查点
		for (DynamicObject item : entries) {
			// The check point is read from the entry property at position 1. Entries where it is
			// null are skipped, and keying by id keeps a point that is listed twice only once.
			DynamicObject cp = item.getDynamicObject(1);
			if (cp != null) {
				checkPoints.put(cp.getLong("id"), cp);
			}
		}
		return checkPoints;
	}
	
	public static Map<Long, DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, long taskid, List<String> messageTypes){
		// The same query as the four-argument form, with no extra filter.
		return getCheckPointRecordColOrderByTime(pointIds, taskid, messageTypes, null);
	}
	/**
	 * 获取质检检查点的检查记录
	 * messageTypes 检查点的类型，插入暂存,暂存、删除暂存，退回
	 * @param pointIds
	 * @return
	 */
	public static Map<Long,DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, long taskid, List<String> messageTypes, QFilter otherFilter) {
		// 查询检查点是否被检查通过
		QFilter filterPoint = new QFilter("point", "in", pointIds);
		QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
		QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
		
		if(otherFilter != null){
			// The extra filter is joined to the point filter, so it narrows the same query.
			filterPoint.and(otherFilter);
		}
		
		DynamicObject[] checkRecords = BusinessDataServiceHelper.load("task_qualitymessagerecord",
				FIELD_QUALITYMESSAGERECORD,
				new QFilter[] { filterPoint, filterCheck, filterMessageType }, "entryentity.datetime desc");
		if(checkRecords == null || checkRecords.length == 0){
			return new HashMap<>();
		}
		
		Map<Long,DynamicObject> retMap = new HashMap<>();
		for(DynamicObject item : checkRecords){
			// Records are ordered by entry datetime, newest first, and the first record seen for
			// each point is the one kept.
			if(!retMap.containsKey(item.getLong("point"))){
				retMap.put(item.getLong("point"), item);
			}
		}
		return retMap;
	}
	
	/**
	 * 判定是否是检查成功的检查点
	 * @param checkPoint
	 * @return
	 */
	public static boolean isCheckSuccessPoints(DynamicObject checkPoint) {
		if (checkPoint == null) {
			return false;
		}
		boolean ischeckok = checkPoint.getBoolean("ischeckok");
		//复核方式
		String reviewmethod = checkPoint.getString("reviewmethod");
		//退回次数
		String rebackcount = checkPoint.getString("rebackcount");
		
		// Decision table: reviewmethod "4" with rebackcount "0" passes whatever ischeckok says.
		// Otherwise the point needs ischeckok true and either no reviewmethod, or reviewmethod "2"
		// with rebackcount "1". Example: ischeckok true with reviewmethod "1" returns false.
		if ("4".equals(reviewmethod) && "0".equalsIgnoreCase(rebackcount)){
			return true;
		}
		if(!ischeckok){
			return false;
		}
		if(StringUtils.isEmpty(reviewmethod)){
			return true;
		}
		if("2".equals(reviewmethod) && "1".equalsIgnoreCase(rebackcount)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断检查点是否通过整改，所谓通过整改
	 * 是指最初检查未通过，经过稽核组员的整改后通过
	 * @param checkPoint
	 * @return
	 */
	public static boolean isRectifyPassPoints(DynamicObject checkPoint){
		if(checkPoint == null){
			return false;
		}
		//复核方式
		String reviewmethod = checkPoint.getString("reviewmethod");
		//退回次数
		String rebackcount = checkPoint.getString("rebackcount");
		
		// Only reviewmethod "1" with rebackcount "1" counts; ischeckok is not read.
		if("1".equals(reviewmethod) && "1".equals(rebackcount)) {
			return true;
		}
		return false;
	}
	/**
	 * 获取质检样本库对应的方案
	 * @param libId
	 * @return
	 */
	public static DynamicObject getQualityCheckScheme(long libId){
		DynamicObject library = BusinessDataServiceHelper.loadSingle(Long.valueOf(libId), "task_qualitysamplelibrary");
		DynamicObject scheme;
		// A boolean's string form is never blank, so the choice rests on issmart alone. false
		// loads the ordinary scheme by checkscheme.id; true loads the smart scheme by
		// smartcheckscheme.id. The library must exist.
		if (StringUtils.isBlank(library.getBoolean("issmart")+"") || !library.getBoolean("issmart")) {
			scheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(library.getLong("checkscheme.id")),
					"task_qualitycheckscheme");
		} else {
			scheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(library.getLong("smartcheckscheme.id")),
					"task_smartcheckscheme");
		}
		return scheme;
	}
	
	/**
	 * 获取libId对应的质检方案
	 * @param libIds
	 * @return
	 */
	public static Map<Long, DynamicObject> getLibMapSchemeObject(Collection<Long> libIds){
		DynamicObject[] libraryList = BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id,issmart,checkscheme,smartcheckscheme", 
									new QFilter[] {new QFilter("id", "in",libIds)});
		
		// Libraries are split by issmart into maps from scheme id to library id. If two libraries
		// share a scheme, the later one replaces the earlier and only it gets an entry in the
		// result.
		Map<Long, Long> smartMapLibIds = new HashMap<>(libIds.size() / 2);
		Map<Long, Long> noSmartMapIds = new HashMap<>(libIds.size() / 2);
		for (DynamicObject library : libraryList) {
			if (!StringUtils.isBlank(library.getBoolean("issmart")+"") && library.getBoolean("issmart")) {
				smartMapLibIds.put(library.getLong("smartcheckscheme.id"),library.getLong("id"));
			}else {
				noSmartMapIds.put(library.getLong("checkscheme.id"),library.getLong("id"));
			}
		}
		
		Map<Long,DynamicObject> libMapScheme = new HashMap<>(libIds.size());
		
		// Both calls fill the same result map, keyed by library id.
		querySchemaIds(smartMapLibIds, libMapScheme, "task_smartcheckscheme");
		querySchemaIds(noSmartMapIds, libMapScheme, "task_qualitycheckscheme");
		return libMapScheme;
	}
	
	/**
	 * 查询质检方案数据
	 * @param schemeMapLibIds 保存 质检方案id--质检样本库id
	 * @param libMapScheme 保存 质检样本库id--质检方案dy 集合
	 * @param entityName 当前质检方案实体名称
	 */
	private static void querySchemaIds(Map<Long, Long> schemeMapLibIds, Map<Long, DynamicObject> libMapScheme, String entityName){
		if (schemeMapLibIds.isEmpty()) {
			return ;
		}
		// Schemes are loaded with the entity's full type. Each loaded scheme is matched back to
		// its library id through the map.
		DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeMapLibIds.keySet().toArray(),EntityMetadataCache.getDataEntityType(entityName));
		for (DynamicObject scheme : schemes) {
			long schemeId = scheme.getLong("id");
			Long libId = schemeMapLibIds.get(schemeId);
			libMapScheme.put(libId, scheme);
		}
	}
	/**
	 * 获取暂停原因
	 * @param taskId
	 * @return
	 */
	public static String getPauseType(Long taskId){
		//获取暂停记录的暂停类型
		QFilter filterId = new QFilter("qctaskid", "=", taskId);
		// An empty string is returned when no pause record exists, so getQualityCheckPageWhenPause
		// falls to its default.
		DynamicObject pauseRecord = BusinessDataServiceHelper.loadSingle("task_qcpauserecord", "orgtype",new QFilter[] { filterId });
		if(pauseRecord == null){
			return "";
		}
		return pauseRecord.getString("orgtype");
	}
	/**
	 * 获取质检任务暂停时所在的页面
	 * @param taskId
	 * @return
	 */
	public static String getQualityCheckPageWhenPause(Long taskId){
		String tagPage = null;
		//获取暂停类型(1 录入中 ，2 整改中，3 稽核中)
		String pauseType = getPauseType(taskId);
		// Pause types "1", "2" and "3" map to the check, rectify and review pages. Any other value
		// returns null.
		switch (pauseType) {
		case  "1" :tagPage = "task_quality_docheck"; break;
		case  "2" :tagPage = "task_quality_dorectify"; break;
		case  "3" :tagPage = "task_quality_doreview"; break;
		default:break;
		}
		return tagPage;
	}
	
	/**
	 * 根据质检样本库获取质检任务方案
	 * @param libid
	 * @return
	 */
	public static DynamicObject getQualityCheckSchemeByLibId(Long libid){
		//质检样本库
		QFilter idFilter = new QFilter("id", "=", libid);
		DynamicObject dyLibrary = BusinessDataServiceHelper.loadSingle("task_qualitysamplelibrary", "checkscheme",new QFilter[] {idFilter});
		if (dyLibrary == null) {
			return null;
		}
		// Only the ordinary checkscheme link is followed, and only isautoprocess and disrule are
		// loaded. Returns null when the library is missing.
		Object schemeId = dyLibrary.get("checkscheme.id");
		//质检方案
		QFilter schemeIdFilter = new QFilter("id", "=", schemeId);
		return BusinessDataServiceHelper.loadSingle("task_qualitycheckscheme", "isautoprocess,disrule",new QFilter[] {schemeIdFilter});
	}
	
	//获取检查点的ID与对象映射
	public static Map<Long, DynamicObject> getCheckPointMap(Set<Long> pointIds){
		Map<Long, DynamicObject> retMap = new HashMap<>();
		QFilter filter = new QFilter("id", "in", pointIds);
		DynamicObjectCollection ckPointCols = QueryServiceHelper.query("task_checkingpoint", 
																	"id,number,name,description,defcorrect",
																	new QFilter[] { filter });
		// No match returns an empty map; otherwise points are keyed by id.
		if(ckPointCols == null || ckPointCols.size() == 0){
			return retMap;
		}
		for(DynamicObject item : ckPointCols){
			retMap.put(item.getLong("id"), item);
		}
		return retMap;
	}
	
	//质检方案ID获取sscId
	public static Long getSSCIDByQualityScheme(Object qualitySchemeId){
		QFilter idFilter = new QFilter("id", "=", qualitySchemeId);
		DynamicObject dyScheme = QueryServiceHelper.queryOne("task_qualitycheckscheme", "ssccenter", idFilter.toArray());
		
		if(dyScheme != null){
			// Returns the scheme's service center id, or 0L when the scheme is not found.
			return dyScheme.getLong("ssccenter");
		}
		
		return 0L;
	}
	
	//删除检查点时判断是否再被使用
	public static boolean isUsedByCheckScheme(Long sscId, String number){
		// An empty number returns false. Otherwise the result is true when any scheme of that
		// center lists the point number in its entries.
		if(StringUtils.isEmpty(number)){
			return false;
		}
		
		QFilter sscFilter = new QFilter("ssccenter", "=", sscId);
		QFilter numberFilter = new QFilter("cpentry.cpnumber", "=", number);
		
		if(QueryServiceHelper.exists("task_qualitycheckscheme", new QFilter[] { sscFilter, numberFilter })){
			return true;
		}
		return false;
	}
	
	/**
	 * 每张单据只保留最新完成的任务
	 * @param tasks
	 * @param latest
	 * @return
	 */
	public static List<DynamicObject> getLatestTask(List<DynamicObject> tasks, boolean latest){
		// When latest is false, or the list is null or empty, the input is returned unchanged.
		if(!latest || tasks == null || tasks.isEmpty())
			return tasks;
		
		HashMap<Long, DynamicObject> billMap = new HashMap<>(tasks.size());
		
		long billId;
		// For each billid the task with the latest completetime is kept, and ties go to the larger
		// task id. Example: ids 5 and 8 with equal times keep 8. Tasks of a repeated bill need a
		// completetime, and the result order follows the map, not the input.
		for (DynamicObject task : tasks) {
			billId = task.getLong("billid");
			DynamicObject object = billMap.get(billId);
			if(object != null){
				Date t1 = object.getDate("completetime");
				Date t2 = task.getDate("completetime");
				// completetime相同的取任务id大的
				if(t2.after(t1)){
					billMap.put(billId, task);
				}else if(t2.equals(t1)){
					task = (object.getLong("id") > task.getLong("id") ? object : task);
					billMap.put(billId, task);
				}
			}else{
				billMap.put(billId, task);
			}
		}
		return new ArrayList<>(billMap.values());
	}
}
