/*
 * Decides whether the business bill behind a task satisfies a JSON filter rule. prepareData loads
 * every task_taskbill record into a map keyed by id. match, matchBill and isAllowAnyApplier look
 * up that map by the task's bill type id, so prepareData must run before any of them. match
 * accepts an empty rule outright; otherwise it either hands the rule to the formula engine when
 * the "fastMatch" task parameter is "true", or builds a QFilter from the rule and queries the
 * bill's bound entity.
 */
package kd.ssc.task.dis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.formula.TaskFormulaEngine;

public class BillCusFilter {

	/**
	 * Filled only by prepareData; a bill type id missing from it makes the later getString or
	 * getBoolean lookups fail.
	 */
	private Map<Long, DynamicObject> billTypeMap = new HashMap<Long, DynamicObject>();
	private static final Log log = LogFactory.getLog(BillCusFilter.class);
	private boolean printLog;


	public void prepareData() {
		billTypeMap = buildTypeMap();
	}

	public boolean match(DynamicObject task, String filterrulejson, Long ruleId) {
		long taskId = task.getLong("id");
		String billId = task.getString("billid");
		String logKeyInfo = taskId+":"+billId+":"+ruleId;
		// A rule whose JSON starts with an empty filterRow array has no conditions, so it is
		// treated like no rule at all.
		if (StringUtils.isEmpty(filterrulejson) || filterrulejson.startsWith("{\"filterRow\":[]")) {
			logInfo("未设置单据自定义过滤条件;业务单据过滤匹配成功"+logKeyInfo);
			return true;
		} else {
			String fastMatch = TaskParamHelper.getTaskParamByName("fastMatch");
			boolean matched=false;
			// Only the exact string "true" selects the engine path; any other value, including
			// null, uses matchBill.
			if("true".equals(fastMatch)){
				String billEntity = billTypeMap.get(task.getLong("billtype.id")).getString("bindbill.number");
				logInfo("快速匹配"+logKeyInfo);
				matched = TaskFormulaEngine.fastMatchByEngine(billId, filterrulejson, billEntity);
			}else{

				matched = matchBill(task, filterrulejson);
			}
			if(matched){
				logInfo("匹配成功"+logKeyInfo);
			}else{
				logInfo("匹配失败"+logKeyInfo);
			}
			return matched;
		}
	}

	private boolean matchBill(DynamicObject task, String filterrulejson){
		long billType = task.getLong("billtype.id");
		String metaNum = billTypeMap.get(billType).getString("bindbill.number");
		long billId_l=0L;
		QFilter idFilters;
		String billId_s = task.getString("billid");
		// A numeric bill id such as "123" is compared as the long 123; a non-numeric one such as
		// "A1" is compared as the raw string.
		try{
			billId_l =Long.parseLong(billId_s);
			idFilters = new QFilter("id", QCP.equals, billId_l);
		}catch(NumberFormatException e){
			idFilters = new QFilter("id", QCP.equals, billId_s);

		}
	
		QFilter billFilter = getBillFilter(metaNum, filterrulejson);
		if (billFilter != null) {
			idFilters.and(billFilter);
		}
		// Only the id field is loaded; the bill matches when at least one row passes both the id
		// filter and the rule filter.
		DynamicObject[] billIDAfterFilDyObj = BusinessDataServiceHelper.load(metaNum, "id", idFilters.toArray());
		return billIDAfterFilDyObj!=null&&billIDAfterFilDyObj.length>0;
	}

	private void logInfo(String msg) {
		if(printLog){
			// Messages are written at error level, and only when setPrintLog(true) has been
			// called.
			log.error(msg);
		}
	}

	public static QFilter getBillFilter(String metaNum, String filterrulejson) {
		QFilter billruleFilter = null;
		// A blank rule returns null, which leaves matchBill filtering on the id alone.
		if (!StringUtils.isBlank(filterrulejson) ) {
			FilterCondition fc = SerializationUtils.fromJsonString(filterrulejson, FilterCondition.class);

				MainEntityType entityType = EntityMetadataCache.getDataEntityType(metaNum);
				FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
				filterBuilder.buildFilter(false);
				FilterObject filterObject = filterBuilder.getFilterObject();
				// As on the credit-level path, a null filter object leaves the rule filter empty.
				if (filterObject != null) {
					billruleFilter = filterObject.getQFilter();
				}
			
		}
		return billruleFilter;
	}


	private Map<Long, DynamicObject> buildTypeMap() {
		// 预处理单据类型绑定的单据
		DynamicObject[] billTypeDyObjs = BusinessDataServiceHelper.load("task_taskbill", "bindbill.number,allowanyapplier", null);
		// Each whole record is kept as the value, so callers can read bindbill.number and
		// allowanyapplier from it.
		Map<Long, DynamicObject> typeCollect = Arrays.stream(billTypeDyObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		return typeCollect;
	}


	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}


	public boolean isAllowAnyApplier(Long billTypeId) {
		// Needs prepareData to have run and the id to be present in the map.
		return billTypeMap.get(billTypeId).getBoolean("allowanyapplier");
	}
	
	
	
}
