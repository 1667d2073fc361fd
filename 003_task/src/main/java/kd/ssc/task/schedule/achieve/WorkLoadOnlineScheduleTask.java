/*
 * Rebuilds the previous day's online workload data for shared service staff by deleting that day's
 * workload and then saving it again. On any exception it first stores exception records through
 * saveWorkLoadExpInfo and then logs the failed date. The exception records cover each shared
 * service center with a work calendar on that day.
 */
package kd.ssc.task.schedule.achieve;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.achieve.AchieveDateUtil;
import kd.ssc.task.formplugin.pojo.achieve.AchieveExpEnum;
import kd.ssc.task.formplugin.pojo.achieve.AchieveExpInfo;
import kd.ssc.task.formplugin.util.AchieveUtil;
import kd.ssc.task.formplugin.util.WorkLoadOnlineRecountUtil;

/**
 * <p>
 *   共享人员线上工作量生成数据
 * </p>
 *
 */
public class WorkLoadOnlineScheduleTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(WorkLoadOnlineScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date beforeDay = AchieveDateUtil.getBeforeDay();
        try {
            // The delete must run before the save so that rerunning the job for the same day does
            // not leave the earlier workload rows next to the new ones.
            WorkLoadOnlineRecountUtil.deleteWorkLoadByDay(beforeDay,null);
            WorkLoadOnlineRecountUtil.saveWorkLoadBybeforeDay(beforeDay,null);
        } catch (Exception e){
            // The exception records are saved before logging, so a failure inside
            // saveWorkLoadExpInfo propagates out of execute and the error log line is never
            // written.
            saveWorkLoadExpInfo(e.getMessage(),beforeDay);
            log.error("共享人员线上工作量生成数据失败,失败日期：" + sdf.format(beforeDay),e);
        }
    }

    /**
     * Builds one exception record of the online workload type for each center that has a work
     * calendar on createDate, then saves them all in one call.
     */
    private void saveWorkLoadExpInfo(String erroMsg,Date createDate){
        List<AchieveExpInfo> infos = new ArrayList<>(16);
        List<Long> sscIds = AchieveUtil.getSscCenters();
        // Centers without a work calendar on the failed date are filtered out here and get no
        // record.
        List<Long> exitSscIds = AchieveUtil.getExistWorkCalendarSsc(sscIds,createDate);
        AchieveExpInfo achieveExpInfo ;
        for (Long sid : exitSscIds) {
            achieveExpInfo = AchieveUtil.buildAchieveExp(sid,AchieveExpEnum.SSC_WORKLOADONLINE.getValue(),"1",0,erroMsg,createDate,createDate);
            infos.add(achieveExpInfo);
        }
        AchieveUtil.saveAchieveExp(infos);
    }
}
