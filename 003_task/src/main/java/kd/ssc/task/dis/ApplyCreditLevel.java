/*
 * Decides whether a task's creator meets the credit-level filter of a distribution rule. The
 * constructor takes the tasks, and prepareData collects their creator ids and loads each creator's
 * credit level name into userCreditLevelMap. match then turns the filter JSON into a formula and
 * runs it against that creator's level. match depends on prepareData having run first: without it
 * the map stays empty and every filter with conditions fails. setPrintLog switches the diagnostic
 * messages on or off.
 */
package kd.ssc.task.dis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.util.RecordExceptionUtil;

public class ApplyCreditLevel {

	private DynamicObject[] unDisTaskcol = null;
	/**
	 * Maps a creator id to its credit level name; prepareData fills it and match reads it.
	 */
	private Map<Long, String> userCreditLevelMap = new HashMap<Long, String>(2);
	private static final Log log = LogFactory.getLog(ApplyCreditLevel.class);
	/**
	 * When false, logInfo drops every message.
	 */
	private boolean printLog;

	public ApplyCreditLevel(DynamicObject[] coll) {
		this.unDisTaskcol = coll;
	}

	public void prepareData() {
		if (unDisTaskcol == null) {
			logInfo("待分配任务为null，请传入正确的任务");
			return;
		}
		Set<Long> userIdSet = new HashSet<Long>(32);
		// Repeated creators collapse in the set, so each user is queried only once.
		for(DynamicObject task : unDisTaskcol){
			userIdSet.add(task.getLong("creator.id"));
		}
		if(userIdSet.isEmpty()){
			return;
		}
		userCreditLevelMap = buildUserCredMap(userIdSet);
	}

	private Map<Long, String> buildUserCredMap(Set<Long> userIdSet) {
		// 预查询用户信用等级
		Map<Long, String> userCreditLevelMap = new HashMap<Long, String>(2);
		QFilter[] qFilters = new QFilter[2];
		// Credit files with status D are left out of the lookup.
		qFilters[0] = new QFilter("status", QCP.not_equals, 'D');
		qFilters[1] = new QFilter("user", QCP.in, userIdSet);
		DynamicObject[] creditFiles = BusinessDataServiceHelper.load("task_creditfiles", "user.id" + "," + "creditlevel.name", qFilters);
		// If one user has several credit files, the one loaded last overwrites the earlier ones in
		// the map.
		for(DynamicObject creditFilte : creditFiles){
			userCreditLevelMap.put(creditFilte.getLong("user.id"), creditFilte.getString("creditlevel.name"));
		}
		return userCreditLevelMap;
	}
	public boolean match(DynamicObject task, String applyCreditFilter) {
		boolean matchresult = false;
		if (StringUtils.isEmpty(applyCreditFilter)) {
			logInfo("未设置信用等级自定义过滤条件;信用等级匹配成功");
			matchresult = true;
		} else {
			Map<String, Object> filters = SerializationUtils.fromJsonString(applyCreditFilter, HashMap.class);
			Object filterRow = filters.get("filterRow");
			// A filter whose filterRow list is missing or empty has no conditions, so it counts as
			// a match, the same as a blank filter.
			if (filterRow == null || ((List) filterRow).size() == 0) {
				logInfo("未设置信用等级自定义过滤条件;信用等级匹配成功");
				matchresult = true;
			} else {
				String creLevelName = userCreditLevelMap.get(task.getLong("creator.id"));
				logInfo("信用等级过滤条件为："+applyCreditFilter+";");
				logInfo("用户信用等级为："+creLevelName+";");

				// A creator without a credit file fails any filter that has conditions.
				if (StringUtils.isEmpty(creLevelName)) {
					logInfo("未找到用户信用等级，信用匹配失败");
					return matchresult;
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					// The formula reads the level under applycreditlevel.name, the field the
					// filter is built against in task_disrulef7creditlevel.
					map.put("applycreditlevel.name", creLevelName);
					String creFormula = getCreExpFormular(applyCreditFilter);
					// Starts as "false" so that a formula which throws leaves the task unmatched.
					Object result = "false";
					try {
						result = FormulaEngine.execExcelFormula(creFormula, map);
					} catch (FormulaException e) {
						// A parse failure is logged and stored in the exception table with the
						// task id and subject, and matching goes on as a failure instead of
						// throwing.
						log.error("任务分配规则解析失败:" + creFormula, e);
						// 记录至异常处理表 start
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("task_id", task.get("id"));
						param.put("task_subject", task.get("subject"));
						RecordExceptionUtil.saveRecordExcept("ssc", "kd.ssc.task.dis.ApplyCreditLevel.match()", param,
								"任务分配规则解析失败:" + creFormula, ExceptionUtil.getStackTrace(e));
						// 记录至异常处理表 end
					}
					// The result is compared as text, so only a value that prints as "true"
					// counts; for example Boolean.TRUE matches and "1" does not.
					if ("true".equals(result.toString())) {
						logInfo("信用等级匹配成功");
						matchresult = true;
					} else {
						logInfo("信用等级匹配失败");
					}
				}
			}
		}
		return matchresult;
	}


	/**
	 * Messages go to the error-level log, and only when printLog is set.
	 */
	private void logInfo(String msg) {
		if(printLog){
			log.error(msg);
		}
	}


	/**
	 * Builds the filter JSON into a filter object for task_disrulef7creditlevel, renders it as
	 * script text and returns the first script part. When the builder yields no filter object it
	 * returns "1 = 2", which never holds, so the task does not match.
	 */
	private String getCreExpFormular(String applyCreditFilter) {
		String creditFilterJson = applyCreditFilter;
		FilterCondition fc = SerializationUtils.fromJsonString(creditFilterJson, FilterCondition.class);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_disrulef7creditlevel");
		FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
		filterBuilder.buildFilter(false);
		FilterObject filterObject = filterBuilder.getFilterObject();
		if (filterObject == null) {
			return "1 = 2";
		}
		FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
		String[] filterScript = scriptBuilder.buildFilterScript(filterObject);
		return filterScript[0];
	}


	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}
	
	

}
