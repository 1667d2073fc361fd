/*
 * Placeholder engine for basic-data factors: both the single and batch methods return null without
 * reading any of their inputs. The one instance is reached through getInstance.
 */
package kd.ssc.task.business.achieve.factor;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 基础资料类因子的计算引擎，当前不做计算，返回null
 */
public class BosFactorCompute implements IFactorComputeEngine {

    private BosFactorCompute() {
    }

    public static IFactorComputeEngine getInstance() {
        return BosFactorInstance.INSTANCE;
    }

    @Override
    public Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId, Date startDate, Date endDate) {
        return null;
    }

    @Override
    public Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        return null;
    }


    /**
     * 单例的持有者类，保证单例的延迟加载
     */
    private static class BosFactorInstance {
        /**
         * The holder class is initialized on the first getInstance call, so the instance is built
         * lazily and only once.
         */
        private static final IFactorComputeEngine INSTANCE = new BosFactorCompute();
    }
}
