/*
 * Scores an indicator as checkScore divided by targetScore times 100, the same arithmetic as the
 * direct engine, and offers a lazily created shared instance.
 */
package kd.ssc.task.business.achieve.score;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RatioScoreCompute implements IScoreComputeEngine {

    @Override
    public BigDecimal computeIndicatorScore(Long indicatorId, BigDecimal standScore, BigDecimal targetScore, BigDecimal actualScore, BigDecimal checkScore) {
        // For example, check 90 over target 120 is 0.75, which gives 75. A zero target makes
        // divide throw, and the result is not capped at 100.
        return checkScore.divide(targetScore, 16, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
    }

    public static IScoreComputeEngine getInstance() {
        return RatioScoreComputeInstance.INSTANCE;
    }

    /**
     * Holder class, so the shared instance is created on the first getInstance call.
     */
    private static class RatioScoreComputeInstance {
        private static final IScoreComputeEngine INSTANCE = new RatioScoreCompute();
    }
}
