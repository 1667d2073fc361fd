/*
 * Reads precomputed task indicator records with QueryServiceHelper and shapes them into maps and
 * DataSets for charts, per-person efficiency and sales rankings. getIndexData and getTaskCountSet
 * build the same scope filter: one shared service center, then either the single chosen group or,
 * for callers without full rights, only the groups the current user manages. getIndexChartData
 * takes the summed map from getIndexData and turns it into three seven-bucket series. The sale
 * methods read per-user values, ranking rows and daily counts, split by a quality flag.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.util.DateUtil;

/**
 * 任务指标数据工具类
 *
 */
public class TaskIndexDataUtil {

    /**
     * Used only to record query failures in getIndexData.
     */
    private static final Log log = LogFactory.getLog( TaskIndexDataUtil.class );
    

    /**
     * 根据作业组id获取对应的指标数据
     * @param groupId 作业组ID
     * @return
     */
    public static Map< String, Long > getIndexData(Long sscid, String groupId, boolean isSysAdminAndAllRight) {
        Map< String, Long > dataMap = new HashMap<>(  );
        String entityName = "task_indexdata_update";
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        // "-1" means no single group is chosen. In that case, when isSysAdminAndAllRight is true,
        // only the center filter applies, so rows from every group are summed together.
        if(groupId!=null && !"-1".equals(groupId)){//选中具体一个作业组
            // A non-numeric id makes parseLong throw here, outside the try block, so the error
            // reaches the caller.
            shareCenterFilter.and(new QFilter("usergroup.id", "=", Long.parseLong(groupId)));
        } else if (!isSysAdminAndAllRight) {
            // Drops rows whose group id is 0; the next filter narrows the result to groups the
            // current user manages.
            QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
            String currUserId = String.valueOf(RequestContext.get().getCurrUserId()); 
            //这里使用当前用户的管理的作业组
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(String.valueOf(sscid), currUserId);
            QFilter leaderGroupFilter2 = new QFilter("usergroup","in",manageGroupSet);
            shareCenterFilter.and(leaderGroupFilter);
            shareCenterFilter.and(leaderGroupFilter2);
        }

        // Any query or aggregation error is logged at info level and swallowed, so the caller gets
        // whatever was collected, possibly an empty map.
        try {
            DataSet dSet = QueryServiceHelper.queryDataSet( "TaskIndexDataUtil.getIndexData()", entityName, "id,propname,propvalue,sscid,usergroup", new QFilter[]{shareCenterFilter}, null );
            //分组求和
            dSet = dSet.select( new String[]{"id","propname","propvalue"} ).groupBy( new String[]{"propname"} ).sum( "propvalue" ).finish();
            dSet = dSet.select( new String[]{"propname","propvalue"} );
            for(Row row:dSet){
                // After grouping, each propname appears once, so no entry is overwritten.
                dataMap.put( row.getString("propname"), row.getLong( "propvalue" ) );
            }
        }catch (Exception e){
            log.info(e.getMessage());
        }

        return dataMap;
    }

    /**
     * 获取任务统计图表三组柱状图数据
     */
    public static List< Integer[] > getIndexChartData(Long sscid, String usergroupId, boolean isSysAdminAndAllRight) {
        List< Integer[] > chartDataList = new ArrayList<>(  );
        // Keys missing from the map leave their counters at 0, so each bucket still gets a number.
        Map< String, Long > dataMap = getIndexData(sscid, usergroupId, isSysAdminAndAllRight);

        int threeDays = 0;
        int sevenDays = 0;
        int tenthDays = 0;
        int fifthDays = 0;
        int twentyDays = 0;
        int monthDays = 0;
        int monthDaysUp = 0;

        int threeDaysOod = 0;
        int sevenDaysOod = 0;
        int tenthDaysOod = 0;
        int fifthDaysOod = 0;
        int twentyDaysOod = 0;
        int monthDaysOod = 0;
        int monthDaysUpOod = 0;

        if (dataMap.get( "chart_threedays" )!=null){
            // intValue keeps only the low 32 bits, so a sum beyond int range would come out wrong.
            threeDays = dataMap.get( "chart_threedays" ).intValue();
        }
        if (dataMap.get( "chart_sevendays" )!=null){
            sevenDays = dataMap.get( "chart_sevendays" ).intValue();
        }
        if (dataMap.get( "chart_tenthdays" )!=null){
            tenthDays = dataMap.get( "chart_tenthdays" ).intValue();
        }
        if (dataMap.get( "chart_fifthdays" )!=null){
            fifthDays = dataMap.get( "chart_fifthdays" ).intValue();
        }
        if (dataMap.get( "chart_twentydays" )!=null){
            twentyDays = dataMap.get( "chart_twentydays" ).intValue();
        }
        if (dataMap.get( "chart_monthdays" )!=null){
            monthDays = dataMap.get( "chart_monthdays" ).intValue();
        }
        if (dataMap.get( "chart_monthdaysup" )!=null){
            monthDaysUp = dataMap.get( "chart_monthdaysup" ).intValue();
        }
        if (dataMap.get( "chart_threedays_ood" )!=null){
            threeDaysOod = dataMap.get( "chart_threedays_ood" ).intValue();
        }
        if (dataMap.get( "chart_sevendays_ood" )!=null){
            sevenDaysOod = dataMap.get( "chart_sevendays_ood" ).intValue();
        }
        if (dataMap.get( "chart_tenthdays_ood" )!=null){
            tenthDaysOod = dataMap.get( "chart_tenthdays_ood" ).intValue();
        }
        if (dataMap.get( "chart_fifthdays_ood" )!=null){
            fifthDaysOod = dataMap.get( "chart_fifthdays_ood" ).intValue();
        }
        if (dataMap.get( "chart_twentydays_ood" )!=null){
            twentyDaysOod = dataMap.get( "chart_twentydays_ood" ).intValue();
        }
        if (dataMap.get( "chart_monthdays_ood" )!=null){
            monthDaysOod = dataMap.get( "chart_monthdays_ood" ).intValue();
        }
        if (dataMap.get( "chart_monthdaysup_ood" )!=null){
            monthDaysUpOod = dataMap.get( "chart_monthdaysup_ood" ).intValue();
        }

        // 作业总数
        chartDataList.add( new Integer[]{threeDays+threeDaysOod, sevenDays+sevenDaysOod, tenthDays+tenthDaysOod, fifthDays+fifthDaysOod, twentyDays+twentyDaysOod, monthDays+monthDaysOod, monthDaysUp+monthDaysUpOod } );
        // 超期作业
        chartDataList.add( new Integer[]{threeDaysOod, sevenDaysOod, tenthDaysOod, fifthDaysOod, twentyDaysOod, monthDaysOod, monthDaysUpOod } );
        // 未超期作业
        chartDataList.add( new Integer[]{threeDays, sevenDays, tenthDays, fifthDays, twentyDays, monthDays, monthDaysUp} );
        // The list order is total, overdue, not overdue, and every array keeps the same seven
        // buckets in the same order. Each total is the element-wise sum, e.g. threeDays 5 and
        // threeDaysOod 2 give 7 as the first total.
        return chartDataList;
    }



    /**
     *按照作业组获取作业数量、金额、平均等待时长（人效指标）
     * @param usergroupId
     * @return
     */
    public static DataSet getTaskCountSet(Long sscid, String usergroupId, boolean isSysAdminAndAllRight){
        String algoKey = "TaskIndexDataUtil.getTaskCountSet()";
        String entityName = "task_indexdata_update_ext";
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        if(usergroupId!=null && !"-1".equals(usergroupId)){//选中具体一个作业组
            shareCenterFilter.and(new QFilter("usergroup.id", "=", Long.parseLong(usergroupId)));
        } else if (!isSysAdminAndAllRight) {
            QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
            String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
            //这里使用当前用户的管理的作业组
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(String.valueOf(sscid), currUserId);
            QFilter leaderGroupFilter2 = new QFilter("usergroup","in",manageGroupSet);
            shareCenterFilter.and(leaderGroupFilter);
            shareCenterFilter.and(leaderGroupFilter2);
        }
        // user.id is aliased as personid so the rows can be grouped per person across all matched
        // groups.
        DataSet ds = QueryServiceHelper.queryDataSet( algoKey, entityName,
                "user.id as personid,taskcount,taskamount,costwaittime,taskefficiency",
                new QFilter[]{shareCenterFilter}, null );
        ds = ds.groupBy( new String[]{"personid"} ).sum( "taskcount" ).sum( "taskamount" ).sum( "costwaittime" )
                .finish();
        // Efficiency is recomputed from the summed amount divided by the summed wait time, not
        // taken from the stored per-row values. For example, amounts 100 and 200 with waits 10 and
        // 20 give 300/30 = 10.
        ds = ds.select( new String[]{"personid", "taskcount","taskamount","(taskamount/costwaittime) as taskefficiency"} );
        return ds;
    }

    /**
     * 获取销售任务个人指标数据
     * @param userid 业务处理人
     * @return
     */
    public static Map< String, Long > getSaleIndexData(Long userid, Long sscid) {

        Map< String, Long > dataMap = new HashMap<>(  );
        String entityName = "task_saleindexdata_update";
        QFilter shareCenterFilter = new QFilter("user.id", "=", userid);
        QFilter sscFilter = new QFilter("sscid", "=", sscid);
        // The two filters are passed as separate array entries, so a row must match both the user
        // and the center.
        DataSet dSet = QueryServiceHelper.queryDataSet( "TaskIndexDataUtil.getIndexData()", entityName, "id,propname,propvalue,user", new QFilter[]{shareCenterFilter,sscFilter}, null );
        // The finally block closes the DataSet whether reading succeeds or fails.
        try{
            for(Row row:dSet){
                // If a propname occurs in more than one row, the last row read replaces the
                // earlier value.
                dataMap.put( row.getString("propname"), row.getLong( "propvalue" ) );
            }
        }finally {
            if (dSet != null) {
                dSet.close();
            }
        }


        return dataMap;
    }

    /**
     * 获取销售任务排名数据
     * @param filters 过滤条件
     * @param isQuality 是否质检信息
     * @return
     */
    public static DataSet getSaleIndexRankData(List<QFilter> filters, boolean isQuality) {
        String entityName = "task_saleindexdata_update";
        // The flag chooses between quality ranking rows and plain ranking rows.
        QFilter propNameFilter = new QFilter("propname", "=", isQuality ? "sale_ranking_quality" : "sale_ranking");
        // The caller's list is changed only for this query; the propname filter is taken out again
        // right after it.
        filters.add(propNameFilter);
        DataSet dSet = null;
        dSet = QueryServiceHelper.queryDataSet( "TaskIndexDataUtil.getIndexData()", entityName, "propvalue as count,user personid", filters.toArray(new QFilter[0]), null );
        filters.remove(propNameFilter);
        // Sorts by count with the highest first, so the first row is the top-ranked person.
        return dSet.orderBy(new String[]{ "count desc" });
    }

    public static DataSet getTaskNumDaily(Map<String, Object> dateMap, Long userID, Long sscId, boolean isQuality) throws KDException {

        Date startDate = null;
        Date endDate = null;
        try {
            // 给过滤条件的天加上对应的时分秒
            startDate = DateUtil.getCurDateForm((Date) dateMap.get("startDate"), true );
            endDate = DateUtil.getCurDateForm((Date) dateMap.get("endDate"),false);
        } catch(Exception e1){
            // Any failure while reading or adjusting the dates, such as a value that is not a
            // Date, is rethrown as a KDException.
            throw new KDException( BosErrorCode.fulltextException, new Object[]{e1} );
        }
        String algoKey = "TaskIndexDataUtil.getPersonTaskNumDaily()";
        String entityName = "task_saleindex_avgdaily";
        // Both bounds are inclusive, so records dated on the start day and on the end day are both
        // included.
        QFilter timeFilter = QFilter.of( "date >= ? and date <= ?", new Object[]{startDate,endDate} );
        QFilter sscFilter = new QFilter("sscid", "=", sscId);
        QFilter isQuaFilter = null;
        QFilter[] qFilters = null;
        if (isQuality){
            // The flag is compared as the char '1' or '0', not as a boolean.
            isQuaFilter = new QFilter("isquality", "=", '1');
        }else{
            isQuaFilter = new QFilter("isquality", "=", '0');
        }
        // A null userID leaves out the user filter, so rows for every user in the center within
        // the date range are returned.
        if (userID ==null){
            qFilters = new QFilter[]{timeFilter, isQuaFilter, sscFilter};
        }else {
            QFilter userFilter = new QFilter( "user", "=", userID );
            qFilters = new QFilter[]{userFilter, timeFilter, isQuaFilter,sscFilter};
        }
        return QueryServiceHelper.queryDataSet( algoKey, entityName, "id,user,normalnum,expirenum,date", qFilters,
                null );
    }


}
