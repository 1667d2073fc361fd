/*
 * Creates shared-service tasks from EAS data by extending CreateTask4ExternalSystem.
 * afterPrepareTaskData copies the EAS assignment and process instance ids from the taskId
 * parameter into the inherited fields. getBaseData turns an EAS value map into a local base data
 * object. Users, orgs and persons go through the system integration mapping. Several task_
 * entities are looked up by easid, and a new record is inserted when none exists. Two kd_ entities
 * are resolved only through the er_relationtotrdsystem mapping. getInternalData resolves an
 * external id through bas_datamapping, choosing among several matches.
 */
package kd.ssc.task.eas;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.api.DataMappingService;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.task.create.CreateTask4ExternalSystem;
import kd.ssc.task.eas.bill.EASTaskBillHandler;

public class EasCreateTaskImpl extends CreateTask4ExternalSystem {
	private static final Log log = LogFactory.getLog(EasCreateTaskImpl.class);
	/**
	 * Loaded when each instance is built, so constructing this class needs a bas_easconfig record.
	 */
	protected EASConfig eas = EASConfig.getConfig();

	@Override
	protected boolean beforeSaveTask(DynamicObject task) {
		return super.beforeSaveTask(task);
	}

	@Override
	protected void afterPrepareTaskData() {
		super.afterPrepareTaskData();
		
		// When present, taskId must be a map with assignId and procinstId; a missing key just
		// leaves the matching field null.
		Object taskId = this.param.get("taskId");
		if (taskId!=null) {
			Map<String,String> taskMap = (Map<String,String>)taskId;
			super.assignID = taskMap.get("assignId");
			super.procinstID = taskMap.get("procinstId");
		}
	}

	/**
	 * Returns null for unknown entity keys, for failed system-data lookups, and when a kd_ lookup
	 * finds nothing. task_ entities are created the first time they are seen, so they resolve to a
	 * non-null object.
	 */
	public DynamicObject getBaseData(ORM orm, String entityKey, Map<String, Object> orginValue) {
		// 系统基础数据
		if ("bos_org".equals(entityKey) || "bos_user".equals(entityKey) || "bos_person".equals(entityKey) ) {
			try{
				// Looks up the internal record for the EAS id under external system id 1; a null
				// or empty result means no mapping.
				Map<String, String> innerOrgMap = SysIntegrationServiceHelper.getInternalData(1l, entityKey,
						orginValue.get("id").toString(), null, null);
				if (innerOrgMap == null || innerOrgMap.size() <= 0) {
					return null;
				}
				// The mapping lookup uses bos_person, but the returned object is built as
				// bos_user.
				if ("bos_person".equals(entityKey)){//映射成员是使用bos_person,但是处理成bos_user
					entityKey = "bos_user";
				}
				
				// Only id, number and name are set; the object is built in memory and not saved.
				DynamicObject org = orm.newDynamicObject(entityKey);
				org.set("id", innerOrgMap.get("id"));
				org.set("number", innerOrgMap.get("number"));
				org.set("name", innerOrgMap.get("name"));
				return org;
			}catch(Exception e){
				BizLog.log(e.getMessage());
			}
			return null;
		}else if("task_expensetype".equals(entityKey)) {
			// Looks up by easid first, so a later call with the same EAS id returns the stored row
			// instead of inserting.
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				DynamicObject ep = orm.newDynamicObject("task_expensetype");
				ep.set("easid", orginValue.get("id"));
				ep.set("name", orginValue.get("name"));
				ep.set("number", orginValue.get("number"));
				ep.set("company", orginValue.get("company"));
				// New records are stored with status C and enabled. The generated primary key is
				// copied back as id, so the returned object refers to the inserted row.
				ep.set("status", "C");
				ep.set("enable", "1");
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}else if("task_project".equals(entityKey)) {
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				DynamicObject ep = orm.newDynamicObject("task_project");
				ep.set("easid", orginValue.get("id"));
				ep.set("name", orginValue.get("name"));
				ep.set("number", orginValue.get("number"));
				ep.set("status", "C");
				ep.set("enable", "1");
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}else if("task_producttype".equals(entityKey)) {
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				DynamicObject ep = orm.newDynamicObject("task_producttype");
				ep.set("easid", orginValue.get("id"));
				ep.set("name", orginValue.get("name"));
				ep.set("number", orginValue.get("number"));
				ep.set("status", "C");
				ep.set("enable", "1");
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}else if("kd_projectteamdata".equals(entityKey)) {
			//先去单据的单据头中取出此单号对应的单据内码
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				//如果在基础资料单据中没有找到，则去映射关系表中找是否有映射关系，如果有，则去基础资料单据中查找。
				Long pk = EASUtil.getIErpDataId("kd_projectteamdata", (String)orginValue.get("id"));
				baseData = orm.getById("kd_projectteamdata",pk);
				if(baseData != null) {
					return baseData;
				}
			}
		}else if("kd_producttype".equals(entityKey)) {
			//产品类型
			Long pk = EASUtil.getIErpDataId("kd_producttype", (String)orginValue.get("id"));
			DynamicObject baseData = orm.getById("kd_producttype",pk);
			if(baseData != null) {
				return baseData;
			}
		}else if("task_loan".equals(entityKey)) {
			// Loans are keyed by the EAS sourcebillid rather than id.
			QFilter filter = new QFilter("easid","=",orginValue.get("sourcebillid"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				DynamicObject ep = orm.newDynamicObject("task_loan");
				// applier comes from the inherited task-creation state; the other loan fields are
				// filled from the EAS map by EASTaskBillHandler.
				ep.set("applier", applier);
				ep.set("sourcetype", "0");
				EASTaskBillHandler.fillLoanProperty(ep,orginValue);
				ep.set("easid", orginValue.get("sourcebillid"));
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}else if("task_paymethod".equals(entityKey)) {
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				DynamicObject ep = orm.newDynamicObject("task_paymethod");
				ep.set("easid", orginValue.get("id"));
				ep.set("name", orginValue.get("name"));
				ep.set("number", orginValue.get("number"));
				ep.set("status", "C");
				ep.set("state", "1");//启用状态
				ep.set("default", "0");//默认,否
				ep.set("enable", "1");
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}else if("task_businesstypes".equals(entityKey)) {
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			// Queries only the id, then loadSingle loads the full object for the first match.
			DynamicObjectCollection dataColl = QueryServiceHelper.query("ssc."+entityKey,entityKey,"id",new QFilter[] {filter},null);
			if(dataColl != null && dataColl.size()>0) {
				return BusinessDataServiceHelper.loadSingle(dataColl.get(0).get("id"), entityKey);
			}else {
				DynamicObject ep = orm.newDynamicObject("task_businesstypes");
				ep.set("easid", orginValue.get("id"));
				ep.set("name", orginValue.get("name"));
				ep.set("number", orginValue.get("number"));
				ep.set("status", "C");
				ep.set("enable", "1");
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}else if("task_bgitem".equals(entityKey)) {
			QFilter filter = new QFilter("easid","=",orginValue.get("id"));
			DynamicObject baseData = orm.queryOne(entityKey, new QFilter[] { filter });
			if(baseData != null) {
				return baseData;
			}else {
				DynamicObject ep = orm.newDynamicObject("task_bgitem");
				ep.set("easid", orginValue.get("id"));
				ep.set("name", orginValue.get("name"));
				ep.set("number", orginValue.get("number"));
				ep.set("enable", orginValue.get("iseffective"));//有效
				ep.set("bgname", orginValue.get("bgtitemname"));//预算项目名称
				ep.set("bgnumber", orginValue.get("bgtitemnum"));//预算项目编码
				ep.set("status", "C");
				// This second enable assignment replaces the iseffective value set above, so the
				// stored record is enabled whatever that value was.
				ep.set("enable", "1");
				Object pk = orm.insert(ep);
				ep.set("id", pk);
				return ep;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads up to 10 bas_datamapping rows for the data type and external id. With more than one
	 * row, the first row whose name equals extname wins; otherwise the first row is used. E.g.
	 * rows A (name x, extname y) and B (name z, extname z) give B; if neither matches, A. Returns
	 * the chosen row's id, number and name, or null when no row is found.
	 */
	public Map<String, String> getInternalData(Long externalSysID, String dataTypeNumber, String id) {
		Map<String, String> internalData = new HashMap<String, String>();
		DynamicObject dataType = null;
		DynamicObject info = null;
		dataType = DataMappingService.getDataType(externalSysID, dataTypeNumber);
		ORM orm = ORM.create();
		DynamicObject datamapping = null;

		String selectFields = "*";
		
		String orderBys = "";
		int top = 10;

		// getDataType must find the data type; a null result throws NullPointerException here.
		QFilter datatypeFilter = new QFilter("datatype.id", "=", dataType.getPkValue());
		QFilter idFilter = new QFilter("extdataid", "=", id);

		QFilter[] filters = new QFilter[] { datatypeFilter, idFilter };

		DynamicObjectCollection datamappingList = orm.query("bas_datamapping", selectFields, filters, orderBys,
				top);

		if (datamappingList != null && datamappingList.size() > 0) {

			if (datamappingList.size() > 1) {
				for (Iterator<DynamicObject> iterator = datamappingList.iterator(); iterator.hasNext();) {
					info = (DynamicObject) iterator.next();

					if (info.getString("name").equals(info.getString("extname"))) {
						datamapping = info;
						break;
					}
				}
			}
			
			if(datamapping == null) {
				datamapping = (DynamicObject)datamappingList.get(0);
			}
		}

		if (datamapping != null) {
			internalData.put("id", datamapping.getString("dataid"));
			internalData.put("number", datamapping.getString("number"));
			internalData.put("name", datamapping.getString("name"));

			return internalData;
		}

		return null;

	}
}
