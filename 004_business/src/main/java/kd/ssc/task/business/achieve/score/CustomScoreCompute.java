/*
 * Provides one shared score engine, created lazily through a holder class; its indicator score
 * method ignores every argument it receives.
 */
package kd.ssc.task.business.achieve.score;

import java.math.BigDecimal;

public class CustomScoreCompute implements IScoreComputeEngine {

    /**
     * Private, so getInstance is the only way to obtain this engine.
     */
    private CustomScoreCompute() {

    }


    // 自定义公式得分计算尚未实现，始终返回 null
    @Override
    public BigDecimal computeIndicatorScore(Long indicatorId, BigDecimal standScore, BigDecimal targetScore, BigDecimal actualScore, BigDecimal checkScore) {
        return null;
    }

    public static IScoreComputeEngine getInstance() {
        return CustomScoreComputeInstance.INSTANCE;
    }

    /**
     * The JVM initializes this holder on the first getInstance call, which creates the instance
     * once without explicit locking.
     */
    private static class CustomScoreComputeInstance {
        private static final IScoreComputeEngine INSTANCE = new CustomScoreCompute();
    }
}
