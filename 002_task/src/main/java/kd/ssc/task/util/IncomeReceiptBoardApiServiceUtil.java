/*
 * Builds the data for the income receipt board from task_incomereceipt. One query reads the
 * per-type rows for business types 0 to 6, and a second reads the summary rows for type 99. Both
 * results are merged into one map keyed by a tag name for each type. Each value is a map holding a
 * localized title and counts. If a query fails, the error is logged and the entries gathered so
 * far are returned instead of an exception.
 */
package kd.ssc.task.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class IncomeReceiptBoardApiServiceUtil {
    
    /**
     * Logs failures from both queries.
     */
    private static final Log log = LogFactory.getLog(IncomeReceiptBoardApiServiceUtil.class);
    
    private static final String TABLE_INCOMERECEIPT = "task_incomereceipt";
    
    /**
     * Passed to queryDataSet as the algorithm key of each query.
     */
    private static final String algoPrefix = "kd.ssc.task.util.IncomeReceiptBoardApiServiceUtil";
    
    public static Map<String,Map<String,Object>> getIncomeReceiptBoardData(){
        Map<String,Map<String,Object>> retMap = new HashMap<>();
        //根据周期分类分别查询完成率和状态，一次查询
        List<Integer> patBizTypes = Arrays.asList(0,1,2,3,4,5,6);
        //非周期性类型，在汇总中统计，一次查询
        Integer sumBizType = 99;
        //查询部分数据
        Map<String,Map<String,Object>> partMap = getPartRecordData(patBizTypes);
        //查询汇总数据
        Map<String,Map<String,Object>> sumMap = getSumRecordData(sumBizType);
        //汇总进行输出
        retMap.putAll(partMap);
        // Type 99 maps to a tag that none of types 0 to 6 use, so the summary entry never replaces
        // a per-type entry.
        retMap.putAll(sumMap);
        return retMap;
    }
    
    private static Map<String,Map<String,Object>> getPartRecordData(List<Integer> bizTypes){
        Map<String,Map<String,Object>> retMap = new HashMap<>();
        ORM orm = ORM.create();
        // qf 根据业务分类查询记录
        QFilter biztypeQF = new QFilter("biztype", "in", bizTypes);
        // qs 查询字段：id,业务分类,未创建数量,已完成数量,完成率
        String selectFields = "id,biztype,unvouchercount,voucheredcount,completionrate";
        DataSet retDs = null;
        try{
            retDs = orm.queryDataSet(algoPrefix, TABLE_INCOMERECEIPT, selectFields, new QFilter[] {biztypeQF});
            if(retDs == null){
                return retMap;
            }
            // Each row becomes one entry under its type's tag. A later row with the same business
            // type replaces an earlier one.
            for(Row row : retDs){
                Map<String,Object> dataMap = new HashMap<>();
                Integer biztype = row.getInteger("biztype");
                Integer unvouchercount = row.getInteger("unvouchercount");
                Integer voucheredcount = row.getInteger("voucheredcount");
                Integer completionrate = row.getInteger("completionrate");
                //往前端返回 业务分类名称 及 名称标识
                String tagName = getTagName(biztype);
                String bizTypeName = getBizTypeName(biztype);
                // Per-type entries use the key titleName, while the summary entry uses name.
                dataMap.put("titleName", bizTypeName);
                dataMap.put("unCreated", unvouchercount);
                dataMap.put("hasCreated", voucheredcount);
                dataMap.put("completedPer", completionrate);
                retMap.put(tagName, dataMap);
            }
        }
        catch(Exception e){
            log.error("kd.ssc.task.util.IncomeReceiptBoardApiServiceUtil.getPartRecordData",e);
            return retMap;
        }
        finally{
            if(retDs != null){
                retDs.close();
            }
        }
        return retMap;
    }
    
    private static Map<String,Map<String,Object>> getSumRecordData(Integer bizType){
        Map<String,Map<String,Object>> retMap = new HashMap<>();
        ORM orm = ORM.create();
        // qf 根据业务分类查询记录
        QFilter biztypeQF = new QFilter("biztype", "=", bizType);
        // qs 查询字段：id,周期类型,业务分类,未创建数量,已完成数量
        String selectFields = "id,periodtype,biztype,unvouchercount,voucheredcount";
        DataSet retDs = null;
        try{
            retDs = orm.queryDataSet(algoPrefix, TABLE_INCOMERECEIPT, selectFields, new QFilter[] {biztypeQF});
            if(retDs == null){
                return retMap;
            }
            //根据周期类型区分未创建和已创建数量
            String tagName = getTagName(bizType);
            String bizTypeName = getBizTypeName(bizType);
            Map<String,Object> dataMap = new HashMap<>();
            dataMap.put("name", bizTypeName);
            for(Row row: retDs){
                Integer periodtype = row.getInteger("periodtype");
                Integer voucheredcount = row.getInteger("voucheredcount");
                // Both counts come from the voucheredcount column. A row with periodtype 0 fills
                // unCreated and any other periodtype fills hasCreated, and later rows of the same
                // kind overwrite earlier ones.
                if(periodtype.intValue() == 0){
                    dataMap.put("unCreated", voucheredcount);
                }
                else{
                    dataMap.put("hasCreated", voucheredcount);
                }
            }
            retMap.put(tagName, dataMap);
        }
        catch(Exception e){
            log.error("kd.ssc.task.util.IncomeReceiptBoardApiServiceUtil.getSumRecordData",e);
            return retMap;
        }
        finally{
            if(retDs != null){
                retDs.close();
            }
        }
        return retMap;
    }
    
    /**
     * Returns null for any type other than 0 to 6 and 99.
     */
    private static String getBizTypeName(Integer bizType){
        String name = null;
        switch(bizType.intValue()){
            case 0:
                name = ResManager.loadKDString("直销收款处理情况", "IncomeReceiptBoardApiServiceUtil_0", "ssc-task-ext");
                break;
            case 1:
                name = ResManager.loadKDString("分销收款处理情况", "IncomeReceiptBoardApiServiceUtil_1", "ssc-task-ext");
                break;
            case 2:
                name = ResManager.loadKDString("税务收入处理情况", "IncomeReceiptBoardApiServiceUtil_2", "ssc-task-ext");
                break;
            case 3:
                name = ResManager.loadKDString("分销收入处理情况", "IncomeReceiptBoardApiServiceUtil_3", "ssc-task-ext");
                break;
            case 4:
                name = ResManager.loadKDString("出库单处理情况", "IncomeReceiptBoardApiServiceUtil_4", "ssc-task-ext");
                break;
            case 5:
                name = ResManager.loadKDString("入库单处理情况", "IncomeReceiptBoardApiServiceUtil_5", "ssc-task-ext");
                break;
            case 6:
                name = ResManager.loadKDString("应付单审核情况", "IncomeReceiptBoardApiServiceUtil_6", "ssc-task-ext");
                break;
            case 99:
                name = ResManager.loadKDString("累计完成量", "IncomeReceiptBoardApiServiceUtil_7", "ssc-task-ext");
                break;
        }
        return name;
    }
    
    /**
     * Returns null for unlisted types. Such a null key would be stored in the result map as is.
     */
    private static String getTagName(Integer bizType){
        String name = null;
        switch(bizType.intValue()){
            case 0:
                name = "straightObj";
                break;
            case 1:
                name = "fenxiaoInMObj";
                break;
            case 2:
                name = "inTaxObj";
                break;
            case 3:
                name = "fenxiaoInObj";
                break;
            case 4:
                name = "outStoreObj";
                break;
            case 5:
                name = "inStoreObj";
                break;
            case 6:
                name = "shouldPayObj";
                break;
            case 99:
                name = "addWorkObj";
                break;
        }
        return name;
    }
}
