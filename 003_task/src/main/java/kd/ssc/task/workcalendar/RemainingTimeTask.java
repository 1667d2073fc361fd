/*
 * Scheduled job that recomputes remaining time for every task in the processing pool, in two
 * passes: first tasks outside the quality-check sample library, then quality-check tasks, each
 * queried newest-received first. IDs from each query are streamed into one shared list and handed
 * to CalRemainingTime in batches of at most 1000, with any remainder flushed after the loop. The
 * list is cleared between passes, and each pass logs its start time and elapsed milliseconds.
 */
package kd.ssc.task.workcalendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.common.workcalendar.CalRemainingTime;

public class RemainingTimeTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RemainingTimeTask.class);
    
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The "_1" and "_2" suffixes give the two queries distinct algorithm keys.
        String algoKey = RemainingTimeTask.class + ".execute()";
        String entityName = "task_task";
        String selectFields = "id";
        String orderBy = "receivetime desc";
        // 只取处理中的任务
        QFilter processFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        // 除质检任务外的任务
        QFilter notQuaCheckTaskFil = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        
        // 质检任务
        QFilter quaCheckTaskFil = new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue());
        
        // 除质检任务外的任务
        DataSet notQuaCheckTaskIDs =
                QueryServiceHelper.queryDataSet(algoKey + "_1", entityName, selectFields,
                        new QFilter[] {processFilter, notQuaCheckTaskFil}, orderBy);
        
        // 质检任务
        DataSet quaCheckTaskIDs =
                QueryServiceHelper.queryDataSet(algoKey + "_2", entityName, selectFields,
                        new QFilter[] {processFilter, quaCheckTaskFil}, orderBy);
        
        CalRemainingTime cal = new CalRemainingTime();
        
        List<Long> idList = new ArrayList<Long>();
        
        log.info("开始计算非质检任务剩余时间，time: " + new Date());
        long begin = System.currentTimeMillis();
        
        for (Row row : notQuaCheckTaskIDs) {
            
            idList.add(row.getLong("id"));
            
            // The list is cleared after every flush, so this fires exactly when it reaches 1000
            // IDs; 2,500 rows become calls with 1000 and 1000 here, then 500 at the remainder
            // flush below.
            if (idList.size() % 1000 == 0) {
                
                cal.calRemainingTime(idList, "1");
                
                idList.clear();
                
            }
            
        }
        
        if (idList.size() > 0) {
            
            cal.calRemainingTime(idList, "1");
            
        }
        
        long end = System.currentTimeMillis();
        
        log.info("计算非质检任务剩余时间结束，计算过程耗时：" + (end - begin));
        
        // The remainder flush does not clear the list, so without this the last non-quality-check
        // IDs would be carried into the first quality-check batch.
        idList.clear();
        
        log.info("开始计算质检任务剩余时间，time: " + new Date());
        begin = System.currentTimeMillis();
        
        for (Row row : quaCheckTaskIDs) {
            
            idList.add(row.getLong("id"));
            
            // Same batching as the first pass, but routed to the quality-check calculation.
            if (idList.size() % 1000 == 0) {
                
                cal.calRemainTimeOfQuaCheckTask(idList);
                
                idList.clear();
            }
            
        }
        
        if (idList.size() > 0) {
            
            cal.calRemainTimeOfQuaCheckTask(idList);
            
        }
        
        end = System.currentTimeMillis();
        
        log.info("计算质检任务剩余时间结束，计算过程耗时：" + (end - begin));
    }
}
