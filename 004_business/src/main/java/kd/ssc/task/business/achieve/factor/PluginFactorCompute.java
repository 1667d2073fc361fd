/*
 * Computes factor values by delegating to a custom ICustomAchieveFactorPlugin whose class name is
 * stored on the factor. Each call reloads the factor, instantiates the class by reflection and
 * calls either its single or its batch method. The batch path tries the plugin's batch method
 * first. When that returns null, it falls back to calling the single method once per object.
 */
package kd.ssc.task.business.achieve.factor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.achieve.ICustomAchieveFactorPlugin;

/**
 * 处理自定义插件的计算因子
 */
public class PluginFactorCompute implements IFactorComputeEngine {

    /**
     * Error code used for every failure raised here: configuration, class loading and plugin calls
     * alike.
     */
    private static final String DATA_ERROR = "fi.ssc.factorDataError";
    private static final Log LOGGER = LogFactory.getLog(PluginFactorCompute.class);
    private static final String LOG_PREFIX = "-- ssc achieve EntityFactorCompute --";
    private static final String SSC_TASK_BUSINESS = "ssc-task-business";

    private PluginFactorCompute() {

    }

    public static IFactorComputeEngine getInstance() {
        return PluginFactorComputeInstance.INSTANCE;
    }

    @Override
    public Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId, Date startDate, Date endDate) {
        // Unlike the batch path, exceptions thrown by the plugin here reach the caller unwrapped.
        ICustomAchieveFactorPlugin customPlugin = getCustomPlugin(factorId);
        return customPlugin.getCustomAchieveFactor(mainOrgId, assessType, assessObjectId, startDate, endDate);
    }

    @Override
    public Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        ICustomAchieveFactorPlugin customPlugin = getCustomPlugin(factorId);
        Map<Long, Object> values;
        try {
            // Any exception from the batch method is logged and rethrown as a DATA_ERROR that
            // carries the plugin class name and the cause.
            values = customPlugin.getCustomAchieveFactorBatch(mainOrgId, assessType, assessObjectIds, startDate, endDate);
        } catch (Exception e) {
            LOGGER.error(LOG_PREFIX + "call custom factor compute plugin's method error,method name is getCustomAchieveFactorBatch.", e);
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("调用自定义因子计算插件%s的批处理方法发生异常。", "PluginFactorCompute_2", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code, customPlugin.getClass().getName(), e);
        }
        // A null return means the plugin offers no batch implementation. A non-null map is
        // returned as it is, even if it lacks some requested ids.
        if (values != null) {
            return values;
        }
        //实现不提供批处理方法，则通过循环的方式执行计算
        Map<Long, Object> result = new HashMap<>();
        // The first failing object aborts the whole batch, so no partial map is returned; an empty
        // id set yields an empty map.
        for (Long assessObj : assessObjectIds) {
            try {
                Object value = customPlugin.getCustomAchieveFactor(mainOrgId, assessType, assessObj, startDate, endDate);
                result.put(assessObj, value);
            } catch (Exception e) {
                LOGGER.error(LOG_PREFIX + "call custom factor compute plugin's method error,method name is getCustomAchieveFactor.", e);
                ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("调用自定义因子计算插件%s的因子计算方法发生异常。", "PluginFactorCompute_3", SSC_TASK_BUSINESS, new Object[0]));
                throw new KDException(code, customPlugin.getClass().getName(), e);
            }
        }
        return result;
    }

    /**
     * 根据因子id，获取自定义插件的实现类
     *
     * @param factorId 因子id
     * @return 自定义插件的实现类
     */
    private ICustomAchieveFactorPlugin getCustomPlugin(Long factorId) {
        //查询因子的配置信息
        String factorSelect = "id,javaplugin";
        // Each compute call loads the factor again and builds a fresh plugin instance; nothing is
        // cached between calls.
        DynamicObject factorDetailInfo = BusinessDataServiceHelper.loadSingle(factorId, "ssc_calculationfactor", factorSelect);
        if (factorDetailInfo == null) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("不存在该计算因子。", "EntityFactorCompute_0", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
        String javaPlugin = factorDetailInfo.getString("javaplugin");
        if (StringUtils.isEmpty(javaPlugin)) {
            ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("该计算因子插件实现类不存在。", "PluginFactorCompute_0", SSC_TASK_BUSINESS, new Object[0]));
            throw new KDException(code);
        }
        try {
            // The class name is trimmed before lookup. A missing class, a failing no-argument
            // constructor and a class that is not an ICustomAchieveFactorPlugin all land in the
            // catch, which raises a DATA_ERROR with the error's message.
            Class<?> aClass = Class.forName(javaPlugin.trim());
            return (ICustomAchieveFactorPlugin) aClass.newInstance();
        } catch (Throwable th) {
            LOGGER.error(LOG_PREFIX + "call achieve factor custom compute error.", th);
            ErrorCode code = new ErrorCode(DATA_ERROR, String.format(ResManager.loadKDString("调用该计算因子插件实现类失败：%s", "PluginFactorCompute_1", SSC_TASK_BUSINESS, new Object[0]), th.getMessage()));
            throw new KDException(code);
        }
    }

    /**
     * 单例的持有者类，保证单例的延迟加载
     */
    private static class PluginFactorComputeInstance {
        /**
         * Created once, when getInstance first initializes the holder class.
         */
        private static final IFactorComputeEngine INSTANCE = new PluginFactorCompute();
    }

}
