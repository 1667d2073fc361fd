/*
 * Computes remaining time and overdue status for a batch of tasks and, depending on the call
 * source, writes the results back. calRemainingTime hands the task DataSet to a CalRemainingTime
 * engine, which fills a job map and a state-change map that its calculation then reads. The call
 * source picks the persistence step. Source "2" also passes the job map and the results to
 * savePriorityChangeRecord to log each job's time limit. The result map, keyed by job id, is
 * returned to the caller.
 */
package kd.ssc.task.service.overdue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

/**
 * 默认实现：计算剩余时间与超期状态的服务
 */
public class RemainingTimeServiceImpl implements IRemainingTimeService {

    private static final Log log = LogFactory.getLog(RemainingTimeServiceImpl.class);

    /***
     *
     * @param taskData 任务视图。参见CalRemainingTime.parseJobData
     * @param isQuality 是否质检任务
     * @param callSource 调用来源
     * @return RemainingTimeInfo Maps
     */
    @Override
    public Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData, boolean isQuality, String callSource,
            Map<String, Object> paramMap) {
        log.info(String.format("计算剩余时间与超期状态start,isQuality:%s,callSource:%s",isQuality,callSource));
        // 待计算服务的任务<jobId,SimpleJob>
        Map<Long, SimpleJob> simpleJobMap = new HashMap<>(16);
        // 待计算服务的子任务状态改变时间点记录<jobId, List<SimpleJobStateTime>>
        Map<Long, List<SimpleJobStateTime>> simpleJobStateChangeMap = new HashMap<>(16);
        // 计算规则引擎
        CalRemainingTime cal = new CalRemainingTime();
        // parseJobData fills both empty maps from taskData, so it must run before
        // getReminderTimeMap reads them; the job map is reused later by savePriorityChangeRecord.
        cal.parseJobData(simpleJobMap, simpleJobStateChangeMap, taskData, isQuality);
        // 执行计算
        Map<Long, RemainingTimeInfo> remainingTimeInfoMap = cal.getReminderTimeMap(simpleJobMap, simpleJobStateChangeMap);
        // A null or empty call source skips every write and only returns the computed map;
        // unrecognised values reach the default branch with the same effect.
        if (StringUtils.isNotEmpty(callSource)) {
            // 更新到数据库中
            // 由调用参数决定启用哪一个
            switch (callSource) {
                // Source 1 writes through updateToDB and, for quality-check tasks, also updates
                // the quality sample library from the same results.
                case "1": {
                    cal.updateToDB(remainingTimeInfoMap);
                    if (isQuality) {
                        // 质检任务时，更新质检样本库数据
                        QualityCheckSchemeUtil.changeQualitySampleLib(remainingTimeInfoMap);
                    }
                    break;
                }
                // Source 2 writes the same way, then logs one priority change record per job.
                case "2": {
                    cal.updateToDB(remainingTimeInfoMap);
                    //保存变更日志
                    savePriorityChangeRecord(simpleJobMap, remainingTimeInfoMap);
                    break;
                }
                // Source 3 writes through updateToDB2 and then continues into case 4, whose break
                // ends the switch, so nothing more runs.
                case "3": {
                    cal.updateToDB2(remainingTimeInfoMap);
                }
                case "4": {
                    //直接返回结果，无需任何操作
                    break;
                }
                default:
                    break;
            }
        }
        log.info("计算剩余时间与超期状态end");
        return remainingTimeInfoMap;
    }

    // 保存优先级改变记录
    public void savePriorityChangeRecord(Map<Long, SimpleJob> simpleJobMap, Map<Long, RemainingTimeInfo> remainingTimeInfoMap) {
        // A null job map saves nothing; otherwise one task_prioritychangerecord is built per job,
        // stamped with the current time, and all are saved in a single batch.
        if (simpleJobMap != null) {
            log.info("保存优先级改变日志start");
            List<DynamicObject> changeRecordList = new ArrayList<>(8);
            for (Entry<Long, SimpleJob> entry : simpleJobMap.entrySet()) {
                Long jobId = entry.getKey();
                SimpleJob row = entry.getValue();
                BigDecimal remainTime = null;
                BigDecimal taskDuration = row.getTaskduration();
                // A job with no entry in the result map keeps its task duration as the recorded
                // limit.
                RemainingTimeInfo info = remainingTimeInfoMap.get(jobId);
                if (null != info) {
                    remainTime = info.getReminderTime();
                }
                // 如果剩余时长小于初始化的时长，则将剩余时长赋值作为优先级记录的关键字段
                if (remainTime != null && remainTime.compareTo(taskDuration) < 0) {
                    // For example, duration 8 with remaining 3 records 3, while remaining 10 keeps
                    // 8.
                    taskDuration = remainTime;
                }
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("task_prioritychangerecord");
                obj.set("job", jobId);
                obj.set("changetime", new Date());
                obj.set("limittime", taskDuration);
                changeRecordList.add(obj);
            }
            // Skips the save when the job map was empty.
            if (CollectionUtils.isNotEmpty(changeRecordList)) {
                SaveServiceHelper.save(changeRecordList.toArray(new DynamicObject[0]));
            }

            log.info("保存优先级改变日志end");
        }
    }
}
