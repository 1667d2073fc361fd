/*
 * Reads rows of the task_temporaryamount entity that match the report's filter items, one row per
 * entry line, ordered by completetime descending. It then groups them on the bill and task
 * columns, sums the three entry amounts, and returns the grouped DataSet to the report. getFilters
 * maps each report filter property onto a field of the entity. Name-based filters are first turned
 * into id lists by RptQualityCheckCommon and then applied with "in". If an Exception is thrown, it
 * is logged and the method returns null.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 核定金额查询
 */
public class RptReductionAccountQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log log = LogFactory.getLog(RptReductionAccountQueryPlugin.class);
	private static final String ENTITY_TEMPORARYAMOUNT = "task_temporaryamount";
	/**
	 * Entry fields are aliased to bare names so that groupBy and sum can refer to them, and org is
	 * aliased as orgname to match selectFields. Each entry line gives one row, so a bill with
	 * three entries arrives here as three rows.
	 */
	private static final String FIELD_TEMPORARYAMOUNT = "id,taskid,billid,billno,formnumber,org as orgname,ssccenter,"
			+ "billtype,requestperson,auditperson,loccur,"
			+ "completetime,entryentity.amountcount as amountcount, entryentity.approvedcount as approvedcount,"
			+ "entryentity.reductionamount as reductionamount ";

	/**
	 * Grouping keys; completetime is queried and sorted on but is not a key, so it does not appear
	 * in the grouped output.
	 */
	private static String[] selectFields = { "id", "taskid", "billid", "billno", "formnumber", "orgname", "ssccenter",
			"billtype", "requestperson", "auditperson", "loccur" };

	@Override
	public DataSet query(ReportQueryParam param, Object arg) throws Throwable {
		DataSet dsRet = null;
		DataSet dsTemp = null;
		try {
			ORM orm = ORM.create();
			QFilter[] filters = getFilters(param);
			dsTemp = orm.queryDataSet(
					"kd.ssc.task.formplugin.rpt.RptReductionAccountQueryPlugin.query",
					ENTITY_TEMPORARYAMOUNT,
					FIELD_TEMPORARYAMOUNT,
					filters, "completetime desc");
			// Collapses the per-entry rows into one row per distinct key combination, for example
			// two entries with amountcount 100 and 50 become one row with 150.
			dsTemp = dsTemp.groupBy(selectFields)
				  .sum("amountcount", "amountcount")
				  .sum("approvedcount", "approvedcount")
				  .sum("reductionamount", "reductionamount")
				  .finish();
			// Fixes the output columns and their order: the grouping keys followed by the three
			// sums.
			dsRet =dsTemp.select(new String[] { "id", "taskid", "billid", "billno", "formnumber", "orgname", "ssccenter",
				"billtype", "requestperson", "auditperson", "loccur","amountcount","approvedcount","reductionamount" });
		} catch (Exception e) {
			log.error("kd.ssc.task.formplugin.rpt.RptReductionAccountQueryPlugin.query核定金额查询异常",e);
		} finally {
			if (dsTemp != null) {
				dsTemp.close();
			}
		}
		// Null here means the query or grouping threw an exception that was logged above.
		return dsRet;
	}

	/**
	 * Filter items whose property name matches none of the branches create no new QFilter of their
	 * own; an empty filter list gives an empty array.
	 */
	private QFilter[] getFilters(ReportQueryParam param) {
		List<QFilter> qfList = new ArrayList<QFilter>();
		QFilter qFilter = null;
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			// The first three property names are matched case-sensitively, the remaining ones with
			// equalsIgnoreCase.
			if ("sharecenter.id".equals(propName)) {
				qFilter = new QFilter("ssccenter.id", itemInfo.getCompareType(), itemInfo.getValue());
			} else if ("completetime".equals(propName)) {
				qFilter = new QFilter("completetime", itemInfo.getCompareType(), itemInfo.getValue());
			} else if ("billtypename.id".equals(propName)) {
				qFilter = new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue());
			} else if ("org.name".equalsIgnoreCase(propName)) {
				// The user's compare type and value are applied to organisation names by the
				// helper, and the matching ids are then filtered with "in".
				List<Long> ids = RptQualityCheckCommon.getOrgIdFromName(itemInfo.getCompareType(), itemInfo.getValue());
				qFilter = new QFilter("org.id", "in", ids);
			} else if ("org.id".equalsIgnoreCase(propName)) {
				qFilter = new QFilter("org.id", itemInfo.getCompareType(), itemInfo.getValue());
			} else if ("billnumber".equalsIgnoreCase(propName)) {
				qFilter = new QFilter("billno", itemInfo.getCompareType(), itemInfo.getValue());
			} else if ("requestpersonid.name".equalsIgnoreCase(propName)) {
				List<Long> ids = RptQualityCheckCommon.getUserIdFromName(itemInfo.getCompareType(),
						itemInfo.getValue());
				qFilter = new QFilter("requestperson.id", "in", ids);
			} else if ("auditpersonid.name".equalsIgnoreCase(propName)) {
				List<Long> ids = RptQualityCheckCommon.getUserIdFromName(itemInfo.getCompareType(),
						itemInfo.getValue());
				qFilter = new QFilter("auditperson.id", "in", ids);
			} else if ("sharecenter.name".equalsIgnoreCase(propName)) {
				List<Long> ids = RptQualityCheckCommon.getOrgIdFromName(itemInfo.getCompareType(), itemInfo.getValue());
				qFilter = new QFilter("ssccenter.id", "in", ids);
			} else if ("billtypename.name".equalsIgnoreCase(propName)) {
				List<Long> ids = RptQualityCheckCommon.getBillTypeFromName(itemInfo.getCompareType(),
						itemInfo.getValue());
				qFilter = new QFilter("billtype.id", "in", ids);
			}

			if (qFilter != null) {
				qfList.add(qFilter);
			}
		}
		// Each collected filter becomes one element of the array passed to queryDataSet.
		return qfList.toArray(new QFilter[qfList.size()]);
	}

}
