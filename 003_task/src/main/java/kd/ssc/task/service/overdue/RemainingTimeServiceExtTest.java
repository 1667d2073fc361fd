/*
 * A test implementation of the remaining-time extension point. It logs the quality flag and call
 * source, performs no calculation and returns null, so it yields no per-task results and writes
 * nothing.
 */
package kd.ssc.task.service.overdue;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * 服务端扩展点：实现计算剩余时间与超期状态的服务
 */
public class RemainingTimeServiceExtTest implements IRemainingTimeService {
    private static final Log log = LogFactory.getLog(RemainingTimeServiceExtTest.class);


    @Override
    public Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData, boolean isQuality, String callSource,
                                                         Map<String, Object> paramMap) {
        log.info(String.format("计算剩余时间与超期状态start,isQuality:%s,callSource:%s", isQuality, callSource));
        // 测试专用，不进行实质计算
        log.info("计算剩余时间扩展点功能-测试插件执行成功：不进行实质性计算");

        log.info("计算剩余时间与超期状态end");
        return null;
    }
}
