/*
 * Builds one DataSet of task-level features for tasks whose bill type is bound to one of the given
 * bill numbers. getData reads the matching task history rows and collects their creator, auditor,
 * bill and bill type ids. It then widens each row through a chain of left joins: auditor post and
 * department, creator organisation pattern, credit value, history counts, quality counts, repulse
 * records and the reform person. It finishes with per-bill amount totals and entry counts from
 * getEntityCount, and item names from getEntityItems. getEntityItems goes through
 * getHandleItemDataSet, which deletes and re-saves rows in ssc_intelligent_tmp before reading them
 * back, so building the item column writes to the database.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.enums.TaskStateEnum;

public class IntelligentDataUtil {
	private static final Log log = LogFactory.getLog(IntelligentDataUtil.class);
	private static final String TASK_TASKHISTORY = "task_taskhistory";
	private static final String BOS_USER = "bos_user";
	private static final String BOS_ORG = "bos_org";
	private static final String TASK_TASKBILL = "task_taskbill";
	private static final String TASK_CREDITFILES = "task_creditfiles";
	private static final String TASK_TASKTYPE = "task_tasktype";
	private static final String TASK_STATECHANGEHIS = "task_statechangehis";
	private static final String SSC_INTELLIGENT_TMP = "ssc_intelligent_tmp";
	/**
	 * These four bill entity keys serve both as switch labels when bill ids are sorted by bound
	 * bill number and as the entities queried for amounts, entry counts and item names.
	 */
	private static final String tripreqbill = "er_tripreqbill";
	private static final String dailyloanbill = "er_dailyloanbill";
	private static final String dailyreimbursebill = "er_dailyreimbursebill";
	private static final String tripreimbursebill = "er_tripreimbursebill";

	/**
	 * Algo key prefix for every queryDataSet call; each call appends the entity key, so several
	 * queries on the same entity share one key, e.g. the class name followed by task_taskhistory.
	 */
	private static String algoKeyStr = IntelligentDataUtil.class.getName();

	/**
	 * Returns null when no task history row matches, because all enrichment runs inside the
	 * non-empty branch. If an exception is thrown, it is logged and whatever resultDs held at that
	 * moment is returned, which is null if the failure came before step 4.
	 */
	public static DataSet getData(List<Long> taskIds, String[] billTypeNumbers) {
		DataSet ds = null;
		DataSet resultDs = null;
		try {
			// Resolves task bill type ids whose bound bill number is in billTypeNumbers; an empty
			// result leaves billTypes empty, and the IN filter built from it then decides which
			// task rows survive.
			DynamicObjectCollection coll = QueryServiceHelper.query(TASK_TASKBILL, "id",
					new QFilter[] {new QFilter("bindbill.number", "in", billTypeNumbers)});
			List<Object> billTypes = new ArrayList<>(50);
			if (coll != null && coll.size() > 0) {
				for (DynamicObject billtypeObj : coll) {
					billTypes.add(billtypeObj.get("id"));
				}
			}

			//1.根据taskID获取相关信息
			//处理人岗位类型与岗位名称
			//创建人所在所在单位以及单位类型、任务单据类型
			String selectFields = "id as taskid,billnumber,autoprocess as isverifybill,month(taskcreatetime) as createmonth,"
					+ "tasktypeid.name as tasktype,billtype,billtype.name as billtypename,"
					+ "usergroup as auditorgroup,usergroup.name as usergroupname,billid,creator,"
					+ "personid as auditor,sscid";
			// Tasks must be in taskIds and also carry one of the resolved bill types, so a task id
			// of another bill type is dropped here.
			QFilter filter = new QFilter("id", "in", taskIds);
			filter.and("billtype.id", "in", billTypes);
			// Null order is passed to every query in this method, so no query here sorts its rows.
			String orderBys = null;
			// This DataSet is closed in the finally block; it is reassigned at the auditor join,
			// so the joined set is the one closed.
			ds = QueryServiceHelper.queryDataSet(algoKeyStr + TASK_TASKHISTORY, TASK_TASKHISTORY, selectFields,
					new QFilter[] {filter}, orderBys);

			// These lists keep one entry per task row, duplicates included, and are later used as
			// IN values for user, credit and history lookups.
			List<Long> creatorList = new ArrayList<>(50);
			List<Long> auditorList = new ArrayList<>(50);
			List<Long> billList = new ArrayList<>(50);
			List<Long> billtypeList = new ArrayList<>(50);
			List<Object> taskIdList = new ArrayList<>(50);
			// Maps bill id to the task's bill type id; if two tasks share a bill id, the later
			// row's bill type wins. The classification loop uses this map to match each bill to
			// its bound bill number.
			Map<Long, Object> map = new HashMap<>(50);// billID -- billType
			if (!ds.isEmpty()) {
				// Rows are read from a copy so that ds itself is still available for the left join
				// with the auditor data.
				DataSet dsTmp = ds.copy();
				for (Row row : dsTmp) {
					creatorList.add(row.getLong("creator"));
					auditorList.add(row.getLong("auditor"));
					billList.add(row.getLong("billid"));
					billtypeList.add(row.getLong("billtype"));
					taskIdList.add(row.get("taskid"));
					map.put(row.getLong("billid"), row.get("billtype"));
				}

				// 2.根据creatorList查询创建人所在组织与组织类型
				List creatorOrgIds = UserServiceHelper.getUserMainOrgIds(creatorList);
				String creatorFields = "id ,entryentity.dpt as dptid";
				QFilter creatorFilter = new QFilter("id", "in", creatorList);
				// Only non-part-time job entries are kept, so each creator row carries the
				// department of a non-part-time post.
				creatorFilter.and(new QFilter("entryentity.ispartjob", "=", Boolean.FALSE));
				DataSet creatorDs = QueryServiceHelper.queryDataSet(algoKeyStr + BOS_USER, BOS_USER, creatorFields,
						new QFilter[] {creatorFilter}, orderBys);

				String orgtypeFields = "id , orgpattern,orgpattern.name as orgpatternname";
				QFilter orgtypeFilter = new QFilter("id", "in", creatorOrgIds);
				DataSet orgtypeDs = QueryServiceHelper.queryDataSet(algoKeyStr + BOS_ORG, BOS_ORG, orgtypeFields,
						new QFilter[] {orgtypeFilter}, orderBys);
				// Inner join: a creator whose department is not among the queried organisations
				// has no row in tmpDs, so org, orgtype and orgpatternname stay null for that
				// creator's tasks after the later left join.
				DataSet tmpDs = creatorDs.join(orgtypeDs).on("dptid", "id")
						.select(new String[] {"id", "dptid"}, new String[] {"orgpattern", "orgpatternname"}).finish();

				// 3.根据auditorList查询处理人岗位代码、组织架构编码、岗位名称
				List auditorOrgIds = UserServiceHelper.getUserMainOrgIds(auditorList);
				String auditorFields = "id ,entryentity.dpt as dptid,entryentity.position as position,entryentity.dpt.name as dptname";
				QFilter auditorFilter = new QFilter("id", "in", auditorList);
				// entryentity.dpt in org and entryentity.ispartjob == false
				auditorFilter.and(new QFilter("entryentity.dpt", "in", auditorOrgIds));
				auditorFilter.and(new QFilter("entryentity.ispartjob", "=", Boolean.FALSE));
				DataSet auditorDs = QueryServiceHelper.queryDataSet(algoKeyStr + BOS_USER, BOS_USER, auditorFields,
						new QFilter[] {auditorFilter}, orderBys);

				// Left join keeps every task row; an auditor with no matching entry yields null
				// position and dptname.
				ds = ds.leftJoin(auditorDs).on("auditor", "id")
						.select(
								new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
										"billtype", "billtypename", "auditorgroup", "usergroupname", "creator",
										"auditor", "sscid", "billid"},
								new String[] {"position", "dptname"})
						.finish();

				// 4.处理创建人对应的组织，以及查询创建人的所属组织
				resultDs = ds
						.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
								"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
								"creator", "auditor", "sscid", "billid"});
				// Adds the creator's department as org and its pattern as orgtype, keyed by
				// creator user id.
				resultDs = resultDs.leftJoin(tmpDs).on("creator", "id")
						.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
								"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
								"creator", "auditor", "sscid", "billid"},
								new String[] {"dptid as org", "orgpattern as orgtype", "orgpatternname"})
						.finish();

				// 5.查询创建人诚信档案上的信用分
				String creditFields = "id ,user ,creditvalue";
				QFilter creditFilter = new QFilter("user", "in", creatorList);
				DataSet creditDs = QueryServiceHelper.queryDataSet(algoKeyStr + TASK_CREDITFILES, TASK_CREDITFILES,
						creditFields, new QFilter[] {creditFilter}, orderBys);
				// Credit value comes from the credit file whose user is the creator; creators
				// without one get null. sscid is not carried past this select.
				resultDs = resultDs.leftJoin(creditDs).on("creator", "user")
						.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
								"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
								"org", "orgtype", "orgpatternname", "creator", "auditor", "billid"},
								new String[] {"creditvalue"})
						.finish();

				// 6.查询创建人的任务数据，按creator分组
				String ctaskFields = " id ,creator";
				QFilter ctaskFilter = new QFilter("creator", "in", creatorList);
				DataSet ctaskDs = QueryServiceHelper.queryDataSet(algoKeyStr + TASK_TASKHISTORY, TASK_TASKHISTORY,
						ctaskFields, new QFilter[] {ctaskFilter}, orderBys);
				GroupbyDataSet ctaskGroupByDs = ctaskDs.groupBy(new String[] {"creator"});
				ctaskGroupByDs.count("creatortaskhiscount");
				DataSet ctaskgbDs = ctaskGroupByDs.finish();
				resultDs = resultDs.leftJoin(ctaskgbDs).on("creator", "creator")
						.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
								"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
								"org", "orgtype", "orgpatternname", "creditvalue", "creator", "auditor",
								"billid"},
								new String[] {"creatortaskhiscount"})
						.finish();

				// 7.查询处理人的任务数据，按auditor分组
				String ataskFields = " id ,personid as auditor";
				QFilter ataskFilter = new QFilter("personid", "in", auditorList);
				DataSet ataskDs = QueryServiceHelper.queryDataSet(algoKeyStr + TASK_TASKHISTORY, TASK_TASKHISTORY,
						ataskFields, new QFilter[] {ataskFilter}, orderBys);
				GroupbyDataSet ataskGroupByDs = ataskDs.groupBy(new String[] {"auditor"});
				ataskGroupByDs.count("auditortaskhiscount");
				DataSet ataskgbDs = ataskGroupByDs.finish();
				resultDs = resultDs.leftJoin(ataskgbDs).on("auditor", "auditor")
						.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
								"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
								"org", "orgtype", "orgpatternname", "creditvalue", "creatortaskhiscount", "creator",
								"auditor", "billid"},
								new String[] {"auditortaskhiscount"})
						.finish();

				// 8.查询处理人过往完成状态的任务数据
				long taskTypeId = 0;

				DynamicObject obj = QueryServiceHelper.queryOne(TASK_TASKTYPE, "id",
						new QFilter[] {new QFilter("qualityjudge", "=", "1")});
				if (obj != null)
					taskTypeId = obj.getLong("id");

				String ataskQualityFields = " id ,qualitystate,personid as auditor";
				// The set removes duplicate auditors so each is queried once even when they handle
				// several tasks.
				Set<Long> auditorSet = new HashSet<>(auditorList);
				DataSet qualityResultDs = null;
				for (Long userId : auditorSet) {
					// 每个处理人单独建立过滤条件
					QFilter ataskQualityFilter = new QFilter("tasktypeid", "=", taskTypeId);
					ataskQualityFilter.and("personid", "in", userId);
					// At most 50 rows are taken per auditor; no order is given, so which 50 is
					// left to the query.
					DataSet ataskQualityDs = QueryServiceHelper
							.queryDataSet(algoKeyStr + TASK_TASKHISTORY, TASK_TASKHISTORY, ataskQualityFields,
									new QFilter[] {ataskQualityFilter}, orderBys)
							.top(50);
					// The rows are needed twice, once for the overall count and once after the
					// state filter, so the overall count runs on a copy.
					DataSet ataskQualityCopyDs = ataskQualityDs.copy();
					GroupbyDataSet ataskQualityGroupByDs = ataskQualityCopyDs.groupBy(new String[] {"auditor"});
					ataskQualityGroupByDs.count("total");
					DataSet ataskQualitygbDs = ataskQualityGroupByDs.finish();
					// Rows with qualitystate '4' or '5' are counted as complete. Counting happens
					// on the same rows as total, so for example 50 rows with 38 in those states
					// give total 50 and completetotal 38.
					DataSet qualityDs = ataskQualityDs.filter("qualitystate in ('4','5')");
					GroupbyDataSet qualityGroupByDs = qualityDs.groupBy(new String[] {"auditor"});
					qualityGroupByDs.count("completetotal");
					DataSet qualitygbDs = qualityGroupByDs.finish();
					// Inner join: an auditor with no row in state 4 or 5 has no completetotal
					// group and drops out here, so both total and completetotal end up null for
					// that auditor's tasks.
					DataSet qualityTmpDs = ataskQualitygbDs.join(qualitygbDs).on("auditor", "auditor")
							.select(new String[] {"auditor", "total"}, new String[] {"completetotal"}).finish();
					// Per-auditor results are stacked with union, the first one becoming the
					// starting set.
					if (qualityResultDs != null) {
						qualityResultDs = qualityResultDs.union(qualityTmpDs);
					} else {
						qualityResultDs = qualityTmpDs;
					}
				}
				// Adds completetotal and total per auditor to every task row of that auditor.
				resultDs = resultDs.leftJoin(qualityResultDs).on("auditor", "auditor").select(new String[] {"taskid",
						"billnumber", "isverifybill", "createmonth", "tasktype", "billtype", "billtypename",
						"auditorgroup", "usergroupname", "position", "dptname", "org", "orgtype", "orgpatternname",
						"creditvalue", "creatortaskhiscount", "auditortaskhiscount", "creator", "auditor",
						"billid"}, new String[] {"completetotal", "total"}).finish();

				// 9.查询单据在任务下是否被打回过
				String isPendingRepulseFields = "id ,newjobstate,jobid as taskid";
				QFilter isPendingRepulseFilter = new QFilter("jobid", "in", taskIdList);
				isPendingRepulseFilter.and("newjobstate", "=", TaskStateEnum.PAUSE.getValue());// 已打回
				DataSet isPendingRepulseDs = QueryServiceHelper.queryDataSet(algoKeyStr + TASK_STATECHANGEHIS,
						TASK_STATECHANGEHIS, isPendingRepulseFields, new QFilter[] {isPendingRepulseFilter}, orderBys);
				GroupbyDataSet isPendingRepulseGbDs = isPendingRepulseDs.groupBy(new String[] {"taskid"});
				isPendingRepulseGbDs.count("ispendingrepulserecord");
				DataSet isPendingRepulseResultDs = isPendingRepulseGbDs.finish();
				resultDs = resultDs.leftJoin(isPendingRepulseResultDs).on("taskid", "taskid")
						.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
								"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
								"org", "orgtype", "orgpatternname", "creditvalue", "creatortaskhiscount",
								"auditortaskhiscount", "completetotal", "total", "creator", "auditor",
								"billid"},
								new String[] {"ispendingrepulserecord"})
						.finish();

				// 10.是否是反审核后的单据rectification
				// reformperson != null
				String isRectificationFields = "id , reformperson";
				// Reads reformperson for each task id; billid is not carried past this join.
				QFilter isRectificationFilter = new QFilter("id", "in", taskIdList);
				DataSet isRectificationDs = QueryServiceHelper.queryDataSet(algoKeyStr + TASK_TASKHISTORY,
						TASK_TASKHISTORY, isRectificationFields, new QFilter[] {isRectificationFilter}, orderBys);
				resultDs = resultDs.leftJoin(isRectificationDs).on("taskid", "id").select(new String[] {"taskid",
						"billnumber", "isverifybill", "createmonth", "tasktype", "billtype", "billtypename",
						"auditorgroup", "usergroupname", "position", "dptname", "org", "orgtype", "orgpatternname",
						"creditvalue", "creatortaskhiscount", "auditortaskhiscount", "ispendingrepulserecord",
						"completetotal", "total", "creator", "auditor"}, new String[] {
								"reformperson"})
						.finish();

				// 按单类型区分billid
				String billtypeFields = "id ,bindbill.id as bid,bindbill.number as bnumber";
				QFilter billtypeFilter = new QFilter("id", "in", billtypeList);
				DynamicObjectCollection billtypeColl = QueryServiceHelper.query(TASK_TASKBILL, billtypeFields,
						new QFilter[] {billtypeFilter}, orderBys);
				// With no bill type rows the result is returned without the totalmoney,
				// detailscount and items columns added below.
				if (billtypeColl == null || billtypeColl.size() <= 0) {
					return resultDs;
				}

				// Bill ids are sorted into lists per bound bill number so each bill entity can be
				// queried with its own amount and entry fields.
				List<Long> tripreqbills = new ArrayList<>(50);
				List<Long> dailyloanbills = new ArrayList<>(50);
				List<Long> dailyreimbursebills = new ArrayList<>(50);
				List<Long> tripreimbursebills = new ArrayList<>(50);
				List<Long> market_account_bills = new ArrayList<>(50);
				List<Long> channel_account_bills = new ArrayList<>(50);
				List<Long> paymentbills = new ArrayList<>(50);
				// For each bill id, every bill type row is scanned and the id is added when the
				// task's bill type equals that row's id, so a bill id appearing in two tasks is
				// added twice.
				for (Long id : billList) {
					for (DynamicObject billMateObj : billtypeColl) {
						String billtypeNumber = billMateObj.getString("bnumber");
						if (map.get(id).equals(billMateObj.get("id"))) {
							switch (billtypeNumber) {
							case tripreqbill:
								tripreqbills.add(id);
								break;
							case dailyloanbill:
								dailyloanbills.add(id);
								break;
							case dailyreimbursebill:
								dailyreimbursebills.add(id);
								break;
							case tripreimbursebill:
								tripreimbursebills.add(id);
								break;
							// Bills bound to any other number get no amount, entry count or items
							// and end up with nulls in those columns.
							default:
								break;
							}
						}
					}
				}

				// 单据金额汇总
				DataSet MoneyDs = null;

				// Each bill's amount is the sum of its entry amounts grouped by id and billno;
				// e.g. a trip request with payment entries of 300 and 200 gives total 500.
				String tripreqbillFields = " id ,billno,caspayentry.dpamt as money";
				QFilter tripreqbillFilter = new QFilter("id", "in", tripreqbills);
				DataSet tripreqbillDs = QueryServiceHelper.queryDataSet(algoKeyStr + tripreqbill, tripreqbill,
						tripreqbillFields, new QFilter[] {tripreqbillFilter}, orderBys);
				GroupbyDataSet tripreqbillGbDs = tripreqbillDs.groupBy(new String[] {"id", "billno"});
				tripreqbillGbDs = tripreqbillGbDs.sum("money", "total");
				DataSet tripreqbillResultDs = tripreqbillGbDs.finish();
				// The first result found becomes the base set and later results are appended with
				// union, so the four kinds end up in one id, billno, total set.
				if (MoneyDs == null) {
					MoneyDs = tripreqbillResultDs;
				} else if (tripreqbillResultDs != null) {
					MoneyDs = MoneyDs.union(tripreqbillResultDs);
				}

				// Daily loan amounts come from expense entry amounts.
				String dailyloanbillFields = " id ,billno,expenseentryentity.expenseamount as money ";
				QFilter dailyloanbillFilter = new QFilter("id", "in", dailyloanbills);
				DataSet dailyloanbillDs = QueryServiceHelper.queryDataSet(algoKeyStr + dailyloanbill, dailyloanbill,
						dailyloanbillFields, new QFilter[] {dailyloanbillFilter}, orderBys);
				GroupbyDataSet dailyloanbillGbDs = dailyloanbillDs.groupBy(new String[] {"id", "billno"});
				dailyloanbillGbDs = dailyloanbillGbDs.sum("money", "total");
				DataSet dailyloanbillResultDs = dailyloanbillGbDs.finish();
				if (MoneyDs == null) {
					MoneyDs = dailyloanbillResultDs;
				} else if (dailyloanbillResultDs != null) {
					MoneyDs = MoneyDs.union(dailyloanbillResultDs);
				}

				// Daily reimbursement amounts also come from expense entry amounts.
				String dailyreimbursebillFields = " id ,billno,expenseentryentity.expenseamount as money";
				QFilter dailyreimbursebillFilter = new QFilter("id", "in", dailyreimbursebills);
				DataSet dailyreimbursebillDs = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
						dailyreimbursebill, dailyreimbursebillFields, new QFilter[] {dailyreimbursebillFilter},
						orderBys);
				GroupbyDataSet dailyreimbursebillGbDs = dailyreimbursebillDs.groupBy(new String[] {"id", "billno"});
				dailyreimbursebillGbDs = dailyreimbursebillGbDs.sum("money", "total");
				DataSet dailyreimbursebillResultDs = dailyreimbursebillGbDs.finish();
				if (MoneyDs == null) {
					MoneyDs = dailyreimbursebillResultDs;
				} else if (dailyreimbursebillResultDs != null) {
					MoneyDs = MoneyDs.union(dailyreimbursebillResultDs);
				}

				// Trip reimbursement amounts come from the invoice item excluded amount.
				String tripreimbursebillFields = " id ,billno,invoiceitementry.excludeamount as money";
				QFilter tripreimbursebillFilter = new QFilter("id", "in", tripreimbursebills);
				DataSet tripreimbursebillDs = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
						tripreimbursebill, tripreimbursebillFields, new QFilter[] {tripreimbursebillFilter}, orderBys);
				GroupbyDataSet tripreimbursebillGbDs = tripreimbursebillDs.groupBy(new String[] {"id", "billno"});
				tripreimbursebillGbDs = tripreimbursebillGbDs.sum("money", "total");
				DataSet tripreimbursebillResultDs = tripreimbursebillGbDs.finish();
				if (MoneyDs == null) {
					MoneyDs = tripreimbursebillResultDs;
				} else if (tripreimbursebillResultDs != null) {
					MoneyDs = MoneyDs.union(tripreimbursebillResultDs);
				}

				// 表体条目处理，按billnumber与billno关联单据总金额（多行总金额）
				if (MoneyDs != null) {
					// The match is task billnumber to bill billno, not bill id; the bill's total
					// is renamed totalmoney so it does not collide with the quality total column.
					resultDs = resultDs.leftJoin(MoneyDs).on("billnumber", "billno")
							.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
									"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
									"org", "orgtype", "orgpatternname", "creditvalue", "creatortaskhiscount",
									"auditortaskhiscount", "ispendingrepulserecord", "completetotal", "total",
									"reformperson", "creator", "auditor"}, new String[] {"total as totalmoney"})
							.finish();
				} else {
					// Adds an empty totalmoney column so the output keeps the same columns when no
					// amount set exists.
					resultDs.addField("totalmoney",null);
				}
				
				// Entry counts per billno are joined the same way and exposed as detailscount.
				DataSet countDs = getEntityCount(tripreqbills, dailyloanbills, dailyreimbursebills, tripreimbursebills, 
						market_account_bills, channel_account_bills, paymentbills);
				if (countDs != null) {
					resultDs = resultDs.leftJoin(countDs).on("billnumber", "billno")
							.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
									"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
									"org", "orgtype", "orgpatternname", "creditvalue", "creatortaskhiscount",
									"auditortaskhiscount", "ispendingrepulserecord","totalmoney", "completetotal", "total",
									"reformperson", "creator", "auditor"}, new String[] {"entrycounts as detailscount"})
							.finish();
				} else {
					// Adds an empty detailscount column when no count set is returned.
					resultDs.addField("detailscount",null);
				}

				// Item names joined per billno; building them saves rows to the temporary entity
				// as a side effect.
				DataSet itemDs = getEntityItems(tripreqbills, dailyloanbills, dailyreimbursebills, tripreimbursebills,
						market_account_bills, channel_account_bills, paymentbills);
				if (itemDs != null) {
					resultDs = resultDs.leftJoin(itemDs).on("billnumber", "billno")
							.select(new String[] {"taskid", "billnumber", "isverifybill", "createmonth", "tasktype",
									"billtype", "billtypename", "auditorgroup", "usergroupname", "position", "dptname",
									"org", "orgtype", "orgpatternname", "creditvalue", "creatortaskhiscount",
									"auditortaskhiscount", "ispendingrepulserecord","totalmoney", "detailscount", "completetotal", "total",
									"reformperson", "creator", "auditor"}, new String[] {"itemtext as items"})
							.finish();
				} else {
					// Adds an empty items column when no item set is returned.
					resultDs.addField("items",null);
				}
			}
		} catch (Exception e) {
			// Only the message is logged, and the caller receives resultDs as it stood when the
			// exception was raised.
			log.info(e.getMessage());
			e.getMessage();
		} finally {
			if (ds != null)
				ds.close();
		}

		return resultDs;
	}

	// 通过billno统计实体总数
	public static DataSet getEntityCount(List<Long> tripreqbills, List<Long> dailyloanbills, List<Long> dailyreimbursebills,
			List<Long> tripreimbursebills, List<Long> market_account_bills, List<Long> channel_account_bills,
			List<Long> paymentbills){
		// Each bill kind is queried once per entry table; selecting an entry field gives one row
		// per entry, so grouping by id and billno counts that bill's rows in that table.
		String orderBys = null;
		DataSet bill_1 = null;
		String tripreqbillFields_1 = " id ,billno,tripentry.travelers";
		QFilter tripreqbillFilter_1 = new QFilter("id", "in", tripreqbills);
		DataSet tripreqbillDs_1 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreqbill, tripreqbill,
				tripreqbillFields_1, new QFilter[] {tripreqbillFilter_1}, orderBys);
		// Trip requests are measured over three entry tables: traveller, account and payment
		// entries.
		DataSet tripreqbillResultDs_1 = tripreqbillDs_1.groupBy(new String[] {"id", "billno"}).count("entrycount")
				.finish();

		String tripreqbillFields_2 = " id ,billno,accountentry.payertype";
		QFilter tripreqbillFilter_2 = new QFilter("id", "in", tripreqbills);
		DataSet tripreqbillDs_2 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreqbill, tripreqbill,
				tripreqbillFields_2, new QFilter[] {tripreqbillFilter_2}, orderBys);
		DataSet tripreqbillResultDs_2 = tripreqbillDs_2.groupBy(new String[] {"id", "billno"}).count("entrycount")
				.finish();

		String tripreqbillFields_3 = " id ,billno,caspayentry.dpamt";
		QFilter tripreqbillFilter_3 = new QFilter("id", "in", tripreqbills);
		DataSet tripreqbillDs_3 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreqbill, tripreqbill,
				tripreqbillFields_3, new QFilter[] {tripreqbillFilter_3}, orderBys);
		DataSet tripreqbillResultDs_3 = tripreqbillDs_3.groupBy(new String[] {"id", "billno"}).count("entrycount")
				.finish();

		// The three per-table results are stacked, and the regroup by billno counts stacked rows,
		// not the summed entrycount values; e.g. a bill with 4, 1 and 2 entries in the three
		// tables gives three rows and entrycounts 3.
		bill_1 = tripreqbillResultDs_1.union(tripreqbillResultDs_2, tripreqbillResultDs_3);
		bill_1 = bill_1.groupBy(new String[] {"billno"}).count("entrycounts").finish();

		// The trip request result is the base set that the other bill kinds are appended to.
		DataSet ds = bill_1;

		DataSet bill_2 = null;
		// Daily loans are measured over expense, account and payment entries.
		String dailyloanbillFields_1 = " id ,billno,expenseentryentity.expenseamount";
		QFilter dailyloanbillFilter_1 = new QFilter("id", "in", dailyloanbills);
		DataSet dailyloanbillDs_1 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyloanbill, dailyloanbill,
				dailyloanbillFields_1, new QFilter[] {dailyloanbillFilter_1}, orderBys);
		DataSet dailyloanbillResultDs_1 = dailyloanbillDs_1.groupBy(new String[] {"id", "billno"}).count("entrycount")
				.finish();

		String dailyloanbillFields_2 = " id ,billno,accountentry.payertype";
		QFilter dailyloanbillFilter_2 = new QFilter("id", "in", dailyloanbills);
		DataSet dailyloanbillDs_2 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyloanbill, dailyloanbill,
				dailyloanbillFields_2, new QFilter[] {dailyloanbillFilter_2}, orderBys);
		DataSet dailyloanbillResultDs_2 = dailyloanbillDs_2.groupBy(new String[] {"id", "billno"}).count("entrycount")
				.finish();

		String dailyloanbillFields_3 = " id ,billno,caspayentry.targetsettletype";
		QFilter dailyloanbillFilter_3 = new QFilter("id", "in", dailyloanbills);
		DataSet dailyloanbillDs_3 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyloanbill, dailyloanbill,
				dailyloanbillFields_3, new QFilter[] {dailyloanbillFilter_3}, orderBys);
		DataSet dailyloanbillResultDs_3 = dailyloanbillDs_3.groupBy(new String[] {"id", "billno"}).count("entrycount")
				.finish();

		bill_2 = dailyloanbillResultDs_1.union(dailyloanbillResultDs_2, dailyloanbillResultDs_3);
		bill_2 = bill_2.groupBy(new String[] {"billno"}).count("entrycounts").finish();

		// Appends daily loan counts to the base set.
		if (bill_2 != null) {
			ds = ds.union(bill_2);
		}

		DataSet bill_3 = null;
		// Daily reimbursements use seven entry tables: expense, invoice, loan write-off,
		// application write-off, account, payment and invoice item entries.
		String dailyreimbursebillFields_1 = " id ,billno,expenseentryentity.expenseamount";
		QFilter dailyreimbursebillFilter_1 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_1 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_1, new QFilter[] {dailyreimbursebillFilter_1},
				orderBys);
		DataSet dailyreimbursebillResultDs_1 = dailyreimbursebillDs_1.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		String dailyreimbursebillFields_2 = " id ,billno,invoiceentry.invoicetype";
		QFilter dailyreimbursebillFilter_2 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_2 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_2, new QFilter[] {dailyreimbursebillFilter_2},
				orderBys);
		DataSet dailyreimbursebillResultDs_2 = dailyreimbursebillDs_2.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		String dailyreimbursebillFields_3 = " id ,billno,writeoffmoney.loanbillnov1";
		QFilter dailyreimbursebillFilter_3 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_3 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_3, new QFilter[] {dailyreimbursebillFilter_3},
				orderBys);
		DataSet dailyreimbursebillResultDs_3 = dailyreimbursebillDs_3.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		String dailyreimbursebillFields_4 = " id ,billno,writeoffapply.applybillno";
		QFilter dailyreimbursebillFilter_4 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_4 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_4, new QFilter[] {dailyreimbursebillFilter_4},
				orderBys);
		DataSet dailyreimbursebillResultDs_4 = dailyreimbursebillDs_4.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		String dailyreimbursebillFields_5 = " id ,billno,accountentry.paymode";
		QFilter dailyreimbursebillFilter_5 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_5 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_5, new QFilter[] {dailyreimbursebillFilter_5},
				orderBys);
		DataSet dailyreimbursebillResultDs_5 = dailyreimbursebillDs_5.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		String dailyreimbursebillFields_6 = " id ,billno,caspayentry.targetsettletype";
		QFilter dailyreimbursebillFilter_6 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_6 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_6, new QFilter[] {dailyreimbursebillFilter_6},
				orderBys);
		DataSet dailyreimbursebillResultDs_6 = dailyreimbursebillDs_6.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		String dailyreimbursebillFields_7 = " id ,billno,invoiceitementry.itementryid";
		QFilter dailyreimbursebillFilter_7 = new QFilter("id", "in", dailyreimbursebills);
		DataSet dailyreimbursebillDs_7 = QueryServiceHelper.queryDataSet(algoKeyStr + dailyreimbursebill,
				dailyreimbursebill, dailyreimbursebillFields_7, new QFilter[] {dailyreimbursebillFilter_7},
				orderBys);
		DataSet dailyreimbursebillResultDs_7 = dailyreimbursebillDs_7.groupBy(new String[] {"id", "billno"})
				.count("entrycount").finish();

		// Seven per-table results are stacked before the regroup, so entrycounts for a daily
		// reimbursement bill is at most 7 when each bill number belongs to one id.
		bill_3 = dailyreimbursebillResultDs_1.union(dailyreimbursebillResultDs_2, dailyreimbursebillResultDs_3,
				dailyreimbursebillResultDs_4, dailyreimbursebillResultDs_5, dailyreimbursebillResultDs_6,
				dailyreimbursebillResultDs_7);
		bill_3 = bill_3.groupBy(new String[] {"billno"}).count("entrycounts").finish();

		if (bill_3 != null) {
			ds = ds.union(bill_3);
		}

		DataSet bill_4 = null;
		// Trip reimbursements use six entry tables; their per-table count column is named
		// entrycounts rather than entrycount.
		String tripreimbursebillFields_1 = " id ,billno,tripentry.travelers";
		QFilter tripreimbursebillFilter_1 = new QFilter("id", "in", tripreimbursebills);
		DataSet tripreimbursebillDs_1 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
				tripreimbursebill, tripreimbursebillFields_1, new QFilter[] {tripreimbursebillFilter_1},
				orderBys);
		DataSet tripreimbursebillResultDs_1 = tripreimbursebillDs_1.groupBy(new String[] {"id", "billno"})
				.count("entrycounts").finish();

		String tripreimbursebillFields_2 = " id ,billno,invoiceentry.invoicetype";
		QFilter tripreimbursebillFilter_2 = new QFilter("id", "in", tripreimbursebills);
		DataSet tripreimbursebillDs_2 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
				tripreimbursebill, tripreimbursebillFields_2, new QFilter[] {tripreimbursebillFilter_2},
				orderBys);
		DataSet tripreimbursebillResultDs_2 = tripreimbursebillDs_2.groupBy(new String[] {"id", "billno"})
				.count("entrycounts").finish();

		String tripreimbursebillFields_3 = " id ,billno,clearloanentry.loanbizdate";
		QFilter tripreimbursebillFilter_3 = new QFilter("id", "in", tripreimbursebills);
		DataSet tripreimbursebillDs_3 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
				tripreimbursebill, tripreimbursebillFields_3, new QFilter[] {tripreimbursebillFilter_3},
				orderBys);
		DataSet tripreimbursebillResultDs_3 = tripreimbursebillDs_3.groupBy(new String[] {"id", "billno"})
				.count("entrycounts").finish();

		String tripreimbursebillFields_4 = " id ,billno,accountentry.payertype ";
		QFilter tripreimbursebillFilter_4 = new QFilter("id", "in", tripreimbursebills);
		DataSet tripreimbursebillDs_4 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
				tripreimbursebill, tripreimbursebillFields_4, new QFilter[] {tripreimbursebillFilter_4},
				orderBys);
		DataSet tripreimbursebillResultDs_4 = tripreimbursebillDs_4.groupBy(new String[] {"id", "billno"})
				.count("entrycounts").finish();

		String tripreimbursebillFields_5 = " id ,billno,caspayentry.targetbillno ";
		QFilter tripreimbursebillFilter_5 = new QFilter("id", "in", tripreimbursebills);
		DataSet tripreimbursebillDs_5 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
				tripreimbursebill, tripreimbursebillFields_5, new QFilter[] {tripreimbursebillFilter_5},
				orderBys);
		DataSet tripreimbursebillResultDs_5 = tripreimbursebillDs_5.groupBy(new String[] {"id", "billno"})
				.count("entrycounts").finish();

		String tripreimbursebillFields_6 = " id ,billno,invoiceitementry.itementryid";
		QFilter tripreimbursebillFilter_6 = new QFilter("id", "in", tripreimbursebills);
		DataSet tripreimbursebillDs_6 = QueryServiceHelper.queryDataSet(algoKeyStr + tripreimbursebill,
				tripreimbursebill, tripreimbursebillFields_6, new QFilter[] {tripreimbursebillFilter_6},
				orderBys);
		DataSet tripreimbursebillResultDs_6 = tripreimbursebillDs_6.groupBy(new String[] {"id", "billno"})
				.count("entrycounts").finish();

		bill_4 = tripreimbursebillResultDs_1.union(tripreimbursebillResultDs_2, tripreimbursebillResultDs_3,
				tripreimbursebillResultDs_4, tripreimbursebillResultDs_5, tripreimbursebillResultDs_6);
		// Regrouped by billno, so a trip reimbursement bill number yields at most 6 when it
		// belongs to one id.
		bill_4 = bill_4.groupBy(new String[] {"billno"}).count("entrycounts").finish();

		if (bill_4 != null) {
			ds = ds.union(bill_4);
		}

		// Returns billno and entrycounts rows for the four bill kinds; getData joins them on
		// billnumber.
		return ds;
	}
	
	// 通过billno统计条目
	public static DataSet getEntityItems(List<Long> tripreqbills, List<Long> dailyloanbills, List<Long> dailyreimbursebills,
			List<Long> tripreimbursebills, List<Long> market_account_bills, List<Long> channel_account_bills,
			List<Long> paymentbills) {
		DataSet ds = null;
		String orderBys = null;
		String selectFields_2 = "id,billno,expenseentryentity.expenseitem.name as item";
		// Daily loan items come from the expense item name on each expense entry.
		DataSet bill_2 = getHandleItemDataSet(selectFields_2, dailyloanbills, dailyloanbill);
		if (bill_2 != null) {
			ds =  bill_2;
		}
		String selectFields_3 = "id,billno,expenseentryentity.expenseitem.name as item";
		// Daily reimbursement items use the same expense entry path as daily loans.
		DataSet bill_3 = getHandleItemDataSet(selectFields_3, dailyreimbursebills, dailyreimbursebill);
		// Whichever of the results is non-null first becomes the base, and later non-null ones are
		// appended with union.
		if (ds == null) {
			ds =  bill_3;
		} else if (bill_3 != null) {
			ds = ds.union(bill_3);
		}
		String selectFields_4 = "id,billno,clearloanentry.sourceexpenseitem.name as item";
		// Trip reimbursement items come from the source expense item on loan clearing entries.
		DataSet bill_4 = getHandleItemDataSet(selectFields_4, tripreimbursebills, tripreimbursebill);
		if (ds == null) {
			ds =  bill_4;
		} else if (bill_4 != null) {
			ds = ds.union(bill_4);
		}
		
		// Returns null only when every helper call returned null.
		return ds;
	}
	
	/**
	 * Concatenates item names per billno, replaces the temporary rows for billIds with one row per
	 * billno, then reads id, billid, billno and itemtext back from that entity. The temporary rows
	 * are written only when the query finds bills; the read-back runs either way, so it can also
	 * return rows stored by an earlier call.
	 */
	public static DataSet getHandleItemDataSet(String field, List<Long> billIds,String entityName) {
		DataSet ds = null;
		QFilter filter = new QFilter("id", "in", billIds);
		String tmpField = "id,billid,billno,itemtext";
		// The field is an entry subfield, so the collection holds one row per entry of each bill.
		DynamicObjectCollection coll =  QueryServiceHelper.query(entityName, field, new QFilter[] {filter});
		if (coll != null && coll.size() > 0) {
			Map<String, String> billnoItemMap = new HashMap<>();
			Map<String, Long> billnoBillIdMap = new HashMap<>();
			for (DynamicObject item : coll) {
				String billno = item.getString("billno");
				Long billId = item.getLong("id");
				String itemName = item.getString("item");
				// Names are joined with ";" in query order, e.g. entries named Meals and Taxi give
				// "Meals;Taxi"; a null name is appended as the text "null" by Java string
				// concatenation.
				String oldItem = billnoItemMap.get(billno);
				String newItem = null;
				if (oldItem != null) {
					newItem = oldItem + ";" + itemName;
				} else {
					newItem = itemName;
				}
				billnoItemMap.put(billno, newItem);
				// Keeps the first id seen for each billno as the billid written to the temporary
				// row.
				if (!billnoBillIdMap.containsKey(billno)) {
					billnoBillIdMap.put(billno, billId);
				}
			}

			QFilter dfilter = new QFilter("billid", "in", billIds);
			// Existing temporary rows for these bill ids are found first, with at most
			// billIds.size() keys fetched.
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys(SSC_INTELLIGENT_TMP,
					new QFilter[] {dfilter}, null, billIds.size());
			// 先删除，再插入
			BusinessDataServiceHelper.delete(
					BusinessDataServiceHelper.newDynamicObject(SSC_INTELLIGENT_TMP).getDataEntityType(),
					pks.toArray());
			List<DynamicObject> items = new ArrayList<DynamicObject>(50);
			for (Map.Entry<String, String> entry : billnoItemMap.entrySet()) {
				DynamicObject itemObj = BusinessDataServiceHelper.newDynamicObject(SSC_INTELLIGENT_TMP);
				itemObj.set("billno", entry.getKey());
				itemObj.set("itemtext", entry.getValue());
				itemObj.set("billid", billnoBillIdMap.get(entry.getKey()));
				items.add(itemObj);
			}
			// All new temporary rows are saved in one call.
			SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
		}

		// 查询临时表
		QFilter entryFilter = new QFilter("billid", "in", billIds);
		ds = QueryServiceHelper.queryDataSet(algoKeyStr + SSC_INTELLIGENT_TMP, SSC_INTELLIGENT_TMP, tmpField,
				new QFilter[] {entryFilter}, null);
		return ds;
	}
}
