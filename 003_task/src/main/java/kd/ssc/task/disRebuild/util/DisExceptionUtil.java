/*
 * Records a task-distribution failure as a monitor exception. saveMonitorException loads the task
 * and asks findDisScenario which preset scenario the throwable maps to. It then checks that this
 * scenario is enabled and hands the task's ids to ExceptionSaveUtil, together with a JSON retry
 * descriptor from buildMonitorRetry and a localized label from buildBizAttribute. Every early
 * return leaves nothing saved.
 */
package kd.ssc.task.disRebuild.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.monitor.util.ExceptionSaveUtil;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;

/**
 * 分配异常记录工具类
 */
public class DisExceptionUtil {
    private static final Log log = LogFactory.getLog(DisExceptionUtil.class);
    private static final int LOG_LENGTH = 5000;

    /**
     * disType must be non-null, because getValue is called on it in the first log line and again
     * in buildMonitorRetry. The throwable is logged before any lookup, so it is kept in the log
     * even when saving stops early.
     */
    public static void saveMonitorException(Long taskId, DisTypeEnum disType, Throwable e) {
        log.info("分配异常,任务id:" + taskId + ",disType:" + disType.getValue(), e);
        // 构造监控信息
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        if (task == null) {
            log.error("异常的共享任务不存在,taskId：", taskId);
            return;
        }
        // 找寻对应预置异常场景
        Long scenarioId = findDisScenario(e);
        if (scenarioId == null || scenarioId == 0L) {
            log.error("找寻预置异常场景失败,scenarioId：", scenarioId);
            return;
        }
        QFilter idFilter = new QFilter("id", "=", scenarioId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The scenario must exist and be enabled; a disabled scenario ends the call without
        // recording anything.
        DynamicObject scenarioDefDo = BusinessDataServiceHelper.loadSingle("ssc_scenario_def", new QFilter[]{idFilter, enableFilter});
        if (scenarioDefDo == null) {
            return;
        }
        long sscId = task.getLong("sscid.id");
        long billTypeId = task.getLong("billtype.id");
        long taskTypeId = task.getLong("tasktypeid.id");
        String billId = task.getString("billid");
        String billNumber = task.getString("billnumber");

        // The retry descriptor points at Distribution.retryDistribution and stores the
        // distribution type alongside it.
        String monitorRetry = buildMonitorRetry("kd.ssc.task.disRebuild.engine.Distribution", "retryDistribution", disType);
        String bizAttribute = buildBizAttribute(disType);
        ExceptionSaveUtil.saveMonitorException(scenarioId, taskId, sscId, billTypeId, taskTypeId,
                billId, billNumber, e, monitorRetry, bizAttribute);
    }

    /***
     * 创建监控异常重试信息
     */
    public static String buildMonitorRetry(String className, String method, DisTypeEnum disType) {
        // Produces a JSON object with exactly three keys, className, method and disType, where
        // disType holds the enum's value rather than its name.
        java.util.Map<String, Object> param = new java.util.HashMap<String, Object>(16);
        param.put("className", className);
        param.put("method", method);
        param.put("disType", disType.getValue());
        return SerializationUtils.toJsonString(param);
    }

    /**
     * Returns null when disType is null or is a constant with no case here, so callers get no
     * label rather than an error.
     */
    public static String buildBizAttribute(DisTypeEnum disType) {
        String bizAttribute = null;
        if (disType != null) {
            switch (disType) {
                case AUTO_DIS:
                    bizAttribute = ResManager.loadKDString("自动分配", "DisExceptionUtil_0", "ssc-task-formplugin", new Object[0]);
                    break;
                case MANUAL_DIS:
                    bizAttribute = ResManager.loadKDString("手工分配与重分配", "DisExceptionUtil_1", "ssc-task-formplugin", new Object[0]);
                    break;
                case MANUAL_GET:
                    bizAttribute = ResManager.loadKDString("主动获取", "DisExceptionUtil_2", "ssc-task-formplugin", new Object[0]);
                    break;
                case NOPASS_DIS:
                    bizAttribute = ResManager.loadKDString("智能审核不通过转人工", "DisExceptionUtil_3", "ssc-task-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
        }
        return bizAttribute;
    }

    /**
     * Starts from the BIZERROR code and replaces it with the error code of a KDException. Codes
     * then map BIZERROR to 2, NOTMATCHED to 3 and SYNCHRONIZEDERROR to 4, and anything else,
     * including an empty code, falls back to 2. For example, a plain NullPointerException yields
     * 2, while a KDException carrying the NOTMATCHED code yields 3. The result is used as the id
     * of an ssc_scenario_def record.
     */
    public static Long findDisScenario(Throwable e) {
        String code = DisExceptionEnum.BIZERROR.getCode();
        if (e instanceof KDException) {
            code = ((KDException) e).getErrorCode().getCode();
        }
        Long scenarioId = 2L;
        if (StringUtils.isNotEmpty(code)) {
            if ((DisExceptionEnum.BIZERROR.getCode()).equals(code)) {
                scenarioId = 2L;
            } else if ((DisExceptionEnum.NOTMATCHED.getCode()).equals(code)) {
                scenarioId = 3L;
            } else if ((DisExceptionEnum.SYNCHRONIZEDERROR.getCode()).equals(code)) {
                scenarioId = 4L;
            }
        }
        return scenarioId;
    }

}
