/*
 * Builds a per-person task ranking report and serves the cached result to other callers. query
 * reads the receive-time bounds from the filter. With both bounds set and no org, bill type or
 * user group filter, it tries the precomputed task_counttask summary through fastQuery. Otherwise,
 * or when that summary returns nothing, query2 joins pending and completed tasks and groups them
 * per person. The sorted result, cut to the chosen length, is cached as JSON under the page ID,
 * and getRankID and getData read it back from there. init fills the shared userSet, which both
 * query paths use to restrict person IDs.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;

/**
 * 个人任务排行榜报表
 */
public class RptTaskPersonalRankPlugin extends AbstractReportListDataPlugin{

	
	/**
	 * Person IDs collected by init from user groups; each init call adds to it and nothing here
	 * clears it.
	 */
	private Set<Long> userSet=new HashSet<>();
	
	/**
	 * Sort order for the ranking, best first; query replaces it with the ascending form when the
	 * tail5 or tail10 option is chosen, and the replacement stays on this instance.
	 */
	private String[] orderys = {"rankcoefficient desc","taskcount desc","processingrankcoefficient desc"};
	
	/**
	 * Collects the users of every user group that is enabled, has status C and is not a robot
	 * group; both query paths call this before filtering on personid.
	 */
	private  void init(final ReportQueryParam param){
	
		QFilter enable=new QFilter("enable", "=","1");		
		QFilter status=new QFilter("status", "=","C");
		QFilter robotsFilter=new QFilter("isrobots", "=","0");
		DynamicObjectCollection dync = QueryServiceHelper.query(this.getClass().getName()+".users", "task_usergroup", "id,entryentity.userfield userid",
				new QFilter[] {enable,status,robotsFilter}, null);
		for(DynamicObject dyn:dync){
			this.userSet.add(dyn.getLong("userid"));
		}
		
	}
	

	// 执行查询
	@Override
	public DataSet query(ReportQueryParam param, Object object){
	
		
		DataSet unionData;
		
		//过滤条件
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		
		Date startDate = null;
		Date endDate = null;
		boolean hasDetailFilter = false;
		
		// A receivetime item with compare type ">=" sets the start and any other compare type sets
		// the end; org, bill type or user group filters force the detailed path.
		for (FilterItemInfo itemInfo:filterItems){
			String propName = itemInfo.getPropName();
			if ("receivetime".equalsIgnoreCase(propName)){
				if (">=".equalsIgnoreCase(itemInfo.getCompareType())){
					startDate = (Date)itemInfo.getDate();
				}else{
					endDate = (Date) itemInfo.getDate();
				}
			}else if ("org".equals(propName) || "billtypename".equals(propName) || "usergroup".equals(propName)){
				hasDetailFilter = true;
			}
		}
		
		
		if (startDate!=null && endDate!=null ){
			//处理时间区间完整的查询
			
			//判断查询日期字段是否满足规则
			DateRangeEnum dateRangeEnum = hasDetailFilter ? null : DateRangeUtil.getDateRangeEnum(startDate, endDate);
			
			// The summary table is used only when the range maps to a DateRangeEnum; a detail
			// filter skips it because fastQuery can filter only on share center and task type.
			if (dateRangeEnum!=null){
				unionData = fastQuery(param,dateRangeEnum);
			}else{
				unionData = query2(param,object);
			}
			
			// An empty summary result may mean it was never filled for that range, so the detailed
			// query is run instead.
			if (dateRangeEnum!=null && unionData.isEmpty()){
				unionData = query2(param,object);
			}
		}else{
			//处理时间区间不完整, 全部从任务表和任务历史记录中查询
			unionData = query2(param,object);
		}
		
		
		
		FilterInfo filterinfo=param.getFilter();
		//排行榜显示项
		FilterItemInfo ranktopInfo=filterinfo.getFilterItem("ranksel");
		if ("tail5".equals(ranktopInfo.getValue()) || "tail10".equals(ranktopInfo.getValue())){
			orderys = new String[]{"rankcoefficient asc","taskcount asc","processingrankcoefficient asc"};
		}
		DataSet aftSTUnionData = unionData.orderBy(orderys);
		
		//显示条数，-1 表示全部
		int i = -1;
		// top5 and tail5 keep 5 rows, top10 and tail10 keep 10, topAll keeps every row, and any
		// other value, null included, keeps 10.
		switch (ranktopInfo.getValue() ==null ? "" :ranktopInfo.getValue().toString()) {
		
			case "top5":{
				i = 5;
			}
			break;
			
			case "top10":{
				i = 10;
			}
			break;
			
			case "topAll":{
				i = -1;
			}
			break;
			
			case "tail5":{
				i = 5;
			}
			break;
			
			case "tail10":{
				i = 10;
			}
			break;
			
			default:{
				i = 10;
			}
		}
		
		
		//人员的个数
		int count = aftSTUnionData.copy().count("personid", false);
		
		
		// The count is taken on a copy before top, so it covers all ranked persons and not just
		// the rows shown.
		DataSet aftTpUnionData = i == -1 ? aftSTUnionData : aftSTUnionData.top(i);
		
		
		//缓存数据
		cacheData(param,aftTpUnionData.copy(),count);
		
		
		return aftTpUnionData;
	}
	
	//缓存数据
	private void cacheData(final ReportQueryParam param, DataSet aftSTUnionData, int count){
		
		

		FilterInfo filterinfo=param.getFilter();
		FilterItemInfo pageIDInfo=filterinfo.getFilterItem("pageID");
				
		
		List<Map<String, String>> queryResult = new ArrayList<>();
		
		Map<String, String> countMap = new HashMap<>();
		countMap.put("count", count+"");
		queryResult.add(countMap);
		
		// The try block closes the copied DataSet once its rows have been read.
		try (DataSet ds = aftSTUnionData) {
			for (Row row : ds) {
				Map<String, String> map = new HashMap<>();
				map.put("personid", row.getString("personid"));
				map.put("name", row.getString("name"));
				map.put("processing", row.getString("processing"));
				map.put("allocated", row.getString("allocated"));
				map.put("taskcount", row.getString("taskcount"));
				map.put("rankcoefficient", row.getString("rankcoefficient"));
				map.put("processingrankcoefficient", row.getString("processingrankcoefficient"));
				queryResult.add(map);
			}
		}
		
		String pageID=pageIDInfo.getValue()==null ? "":pageIDInfo.getValue().toString();
				
		// With no page ID nothing is cached; otherwise the old entry is removed and the new JSON
		// written under the same key.
		if (!StringUtils.isEmpty(pageID)){
			SscDistributeCache.remove(pageID);
			SscDistributeCache.put(pageID,SerializationUtils.toJsonString(queryResult));
		}
		
	}
	
	
	/**
	 * Returns the cached list for the page ID, or an empty list when the ID is empty or the cache
	 * holds no entries.
	 */
	private List<Map<String, String>> getCacheData(String pageID){
		
		if (!StringUtils.isEmpty(pageID)){
			String queryResultStr = SscDistributeCache.get(pageID);
			
			List<?> queryResultList  = SerializationUtils.fromJsonStringToList(queryResultStr,Map.class);
			if (queryResultList!=null && !queryResultList.isEmpty()){
				return (List<Map<String, String>>)queryResultList;
			}else{
				return new ArrayList<>();
			}
		}else{
			return new ArrayList<>();
		}
		
	}
	
	//返回数据给头像展示
	public Map<Long, Double> getRankID(String pageID){
		Map<Long, Double> rankList = new LinkedHashMap<>(16);
		List<Map<String, String>> queryResultList = getCacheData(pageID);
		
		Map<String,String> countMap = queryResultList.get(0);

		int count = Integer.parseInt(countMap.get("count"));
		// The count entry is removed so the loop sees only person rows.
		queryResultList.remove(0);
		
		int size = count>5 ? count:5;
		rankList.put(-1L, (double)size);
		int personTaskCountSize = queryResultList.size();
		for (int i = 0; i < personTaskCountSize; i++) {
			Map<String,String> map = queryResultList.get(i);
			rankList.put(Long.valueOf(map.get("personid")), Double.valueOf(map.get("rankcoefficient")));
		}

		return rankList;
	}
	
	
	/**
	 * Maps each cached person name to the value of column col; "0" or an empty value becomes 0.0,
	 * and any failure, including a bad number, returns an empty map.
	 */
	Map<String, Double> getData(String pageID, String col){
		Map<String, Double> map1 = new LinkedHashMap<>();
		try {
			List<Map<String, String>> queryResultList = getCacheData(pageID);
			// Drops the leading count entry written by cacheData.
			queryResultList.remove(0);
			for(Map<String,String> map:queryResultList){
				String dataStr = map.get(col);
				Double data;
				if ("0".equals(dataStr) || StringUtils.isEmpty(dataStr)){
					data = 0.0;
				}else{
					data = Double.valueOf(dataStr);
				}
				
				map1.put(map.get("name"), data);
			}
			
			return map1;
		} catch (Throwable e) {
			return new HashMap<>();
		}
		
	}
	
	
	//使用预先计算的各项统计表进行快速查询
	private DataSet fastQuery(ReportQueryParam param,DateRangeEnum dateRangeEnum){
		DataSet dataSet;
		
		//查询条件
		ArrayList<QFilter> qFilters = new ArrayList<>();
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		for (FilterItemInfo itemInfo:filterItems){
			String propName = itemInfo.getPropName();
			if ("sharecenter.id".equalsIgnoreCase(propName)){
				QFilter qFilter = new QFilter("sscid", itemInfo.getCompareType(), itemInfo.getValue());
				qFilters.add(qFilter);
			}else if ("tasktype.id".equalsIgnoreCase(propName)){
				QFilter qFilter = new QFilter("tasktypeid", itemInfo.getCompareType(), itemInfo.getValue());
				qFilters.add(qFilter);
			}
		}
		
		// The summary rows are keyed by the integer value of the date range enum.
		qFilters.add(new QFilter("daterange", "=", Integer.valueOf(dateRangeEnum.getValue())));
		this.init(param);
		qFilters.add(new QFilter("personid","in",this.userSet));
		//返回取值
		dataSet = QueryServiceHelper.queryDataSet("task_task_personalrankhis", "task_counttask", "personid, personid.name as name, "
				+ "rankcoefficient, processingrankcoefficient, taskcount, processing, allocated", qFilters.toArray(new QFilter[0]), null);
		
		//分组汇总
		dataSet = dataSet.groupBy(new String[]{"personid","name"}).sum("rankcoefficient")
		.sum("processingrankcoefficient").sum("taskcount").sum("processing").sum("allocated").finish();
		
		return dataSet;
	}
	
	
	// 查询报表
	private DataSet query2(ReportQueryParam param,Object object){
		
		this.init(param);
		
		DataSet finishedData  = null;
		DataSet processingData = null;
		DataSet unionData = null;

		//计算“已分配”的取数条件，为空时全部计入
		String caseFilter = getRecvTimeCaseFilter(param);
		// 取待处理任务
		// 得到查询的字段、过滤条件等
		processingData = getProcessingData(param,object);
		// 取已完成任务
		// 得到查询的字段、过滤条件等
		finishedData = getFinishedData(param,object); 

		

		// 合并数据
		unionData = processingData.union(finishedData);
		
		
		//按人员分组汇总
		String[] groupBy = getGroupBy(param);
		

		GroupbyDataSet gbs = unionData.groupBy(groupBy)
				.sum("cast(case when pooltype = '1' then 1 else 0 end as integer)", "processing");
				// An empty condition means no receive-time filter was given, so every row is meant
				// to count as allocated.
				if (StringUtils.isEmpty(caseFilter)){
					gbs.sum("1", "allocated");
				}else{
					gbs = gbs.sum("cast(case when " + caseFilter + " then 1 else 0 end as integer)", "allocated");
				}
				gbs = gbs.sum("cast(case when pooltype = '2' then 1 else 0 end as integer)", "taskcount")
				.sum("cast(case when pooltype = '2' then coefficient else 0 end as double)", "rankcoefficient")
				.sum("cast(case when pooltype = '1' then coefficient else 0 end as double)", "processingrankcoefficient");
		
		unionData = gbs.finish();
		
		return unionData;
	}
	
	/**
	 * Joins the receive-time conditions with " and " into one SQL-like expression, or an empty
	 * string when there are none.
	 */
	private String getRecvTimeCaseFilter(ReportQueryParam param){
		List<String> recvTimeList = getReceiveTimeFilter(param);
		StringBuilder buf = new StringBuilder();
		int size = recvTimeList.size();
		for(int j = 0; j < size; j++){
			buf.append(recvTimeList.get(j));
			if (j < size-1){
				buf.append(" and ");
			}
		}
		String caseFilter = buf.toString();
		return caseFilter;
	}
	
	
	/**
	 * Turns each receivetime filter item into an integer comparison on year*10000+month*100+day,
	 * so only the day matters, not the time of day. For example, day 5 of month 3 adds 305 to the
	 * year times 10000. The compare type from the filter is placed between the two sides.
	 */
	private List<String> getReceiveTimeFilter(ReportQueryParam param){
		List<String> recvTimeList = new ArrayList<>();
		// 获取过滤信息
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();

		for (FilterItemInfo itemInfo : filterItems) {
			// 获取分录对象的属性名
			String propName = itemInfo.getPropName();
			
			// 接收时间必须按照前台的输入取数
			if ("receivetime".equals(propName)) {
				Date recTimeFiltDate = (Date) itemInfo.getValue();
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(recTimeFiltDate);
				int recTimeFiltInt = calendar.get(Calendar.YEAR)*10000 + (calendar.get(Calendar.MONTH)+1)*100 + calendar.get(Calendar.DAY_OF_MONTH);
				
				String recvTimeFiltContStr = "cast(year(receivetime) as integer)*10000+cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer)"+itemInfo.getCompareType()+recTimeFiltInt;
				recvTimeList.add(recvTimeFiltContStr);
			}
		}
		
		return recvTimeList;
	}
	
	//取已完成任务
	private DataSet getFinishedData(ReportQueryParam param,Object object){

		ORM orm = ORM.create();
		DataSet ds = null;
		String fields = getFields(param);
		QFilter[] finishFilters = getFilters(param,"finish");

		ds = orm.queryDataSet("task_task_personalrankhis", "task_taskhistory", fields, finishFilters);
		
		
		return ds;
	}
	
	
	// 取待处理任务
	private DataSet getProcessingData(ReportQueryParam param,Object object) {

		ORM orm = ORM.create();
		DataSet ds = null;
		String fields = getFields(param);
		QFilter[] processingFilters = getFilters(param,"processing");

		ds = orm.queryDataSet("ssc.task.RptTaskPersonalRankPlugin.getProcessingData", "task_task", fields, processingFilters);
		
		return ds;
	}
	
	
	private String[] getGroupBy(ReportQueryParam param){
		String[] groupBy = null;
		groupBy = new String[]{"personid","name"};
		
		return groupBy;
	}
	
	//字段 
	private String getFields(ReportQueryParam param){
		
		// Both task sources are read with the same columns so their rows can be put together with
		// union.
		String selectField = "personid,personid.name as name, pooltype, coefficient, receivetime";

		return selectField;
	}

	
	
	
	// 过滤条件
	private  QFilter[] getFilters(ReportQueryParam param,String flag) {
		List<QFilter> qfList = new ArrayList<>();
		QFilter qFilter = null;
		
		QFilter notQuaCheckTask=new QFilter("qualitysamplelibrary","=",TaskFilterEnum.NOTQUACHECKTASK); //排除质检子任务
		QFilter notAutoProcess=new QFilter("autoprocess","=","0"); //排除自动处理任务
		
		qfList.add(notQuaCheckTask);
		qfList.add(notAutoProcess);
		
		// 获取过滤信息
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();

		for (FilterItemInfo itemInfo : filterItems) {
			// 获取分录对象的属性名
			String propName = itemInfo.getPropName();
			
			// 接收时间
			if ("receivetime".equals(propName)) {
				// With the "processing" flag neither time branch applies, so pending tasks are not
				// limited by date.
				if ("allocatedDoing".equals(flag) || "allocatedDone".equals(flag)) {
					qFilter = new QFilter("receivetime", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				
				if ("finish".equals(flag)) {
					qFilter = new QFilter("completetime", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				
			}else if ("sharecenter.id".equals(propName)) {
				qFilter = new QFilter("sscid",  itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			}else if ("tasktype.id".equals(propName)) {
				qFilter = new QFilter("tasktypeid",  itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			}else if ("usergroup".equals(propName)) {
				qFilter = new QFilter("personid","in",this.getUsersByUserGroupId((Long)itemInfo.getValue()));
				qfList.add(qFilter);
			}else if ("org".equals(propName)) {
				qFilter = new QFilter("orgid",  itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			}else if ("billtypename".equals(propName)) {
				qFilter = new QFilter("billtype",  itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			}
		}
		
		
		if ("processing".equals(flag) || "allocatedDoing".equals(flag)) {
			qFilter = new QFilter("pooltype", "=", "1");
			qfList.add(qFilter);
		}
		
		// Completed rows must be in pool type 2 with ishandled 0.
		if ("finish".equals(flag) || "allocatedDone".equals(flag)) {
			qFilter = new QFilter("pooltype", "=", "2");
			QFilter  ishandledFilter = new QFilter("ishandled", "=", "0");
			
			qfList.add(qFilter);
			qfList.add(ishandledFilter);
			
		}
		qFilter = new QFilter("personid","in",this.userSet);
		qfList.add(qFilter);

		return qfList.toArray( new QFilter[qfList.size()] );
	}
	
	/**
	 * Loads the user IDs of one enabled user group with status C; unlike init, robot groups are
	 * not excluded here.
	 */
	private Set<Long> getUsersByUserGroupId(Long usergroupid){
		Set<Long> users=new HashSet<>();
		
		QFilter enable=new QFilter("enable", "=","1");		
		QFilter status=new QFilter("status", "=","C");
		QFilter groupid=new QFilter("id", "=",usergroupid);
		DynamicObjectCollection dync = QueryServiceHelper.query(this.getClass().getName()+".users", "task_usergroup", "id,entryentity.userfield userid",
				new QFilter[] {enable,status,groupid}, null);
		for(DynamicObject dyn:dync){
			users.add(dyn.getLong("userid"));
		}
		return users;
	}

}
