/*
 * Rebuilds the previous day's on-duty time data for shared service staff by deleting that day's
 * rows and then saving new ones. If either step throws, it logs the failed date and saves one
 * exception record for each shared service center that has a work calendar on that day. The record
 * is tagged with the on-duty time exception type.
 */
package kd.ssc.task.schedule.achieve;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * <p>
 *   共享人员在岗时间生成数据
 * </p>
 */
@SuppressWarnings("all")
public class OnDutyTimeScheduleTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(OnDutyTimeScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date beforeDay = AchieveDateUtil.getBeforeDay();
        try {
            // Deleting before saving means a rerun for the same day replaces the day's data
            // instead of adding a second copy, as far as deleteDate clears what saveUserTime
            // writes.
            AchieveUtil.deleteDate(Collections.singletonList(beforeDay),null);
            AchieveUtil.saveUserTime(beforeDay,null);
        }catch (Exception e){
            log.error("共享人员在岗时间生成数据失败,失败日期：" + sdf.format(beforeDay),e);

            List<AchieveExpInfo> infos = new ArrayList<>(16);
            List<Long> sscIds = AchieveUtil.getSscCenters();
            // Only centers returned here get an exception record; if none qualify, an empty list
            // is passed to saveAchieveExp.
            List<Long> exitSscIds = AchieveUtil.getExistWorkCalendarSsc(sscIds,beforeDay);
            AchieveExpInfo achieveExpInfo ;
            for (Long sid : exitSscIds) {
                // The failed day is passed as both date arguments, and the exception message
                // becomes the record's text.
                achieveExpInfo = AchieveUtil.buildAchieveExp(sid, AchieveExpEnum.SSC_USERONDUTYTIME.getValue(),"1",0,e.getMessage(),beforeDay,beforeDay);
                infos.add(achieveExpInfo);
            }
            AchieveUtil.saveAchieveExp(infos);
        }

    }
}
