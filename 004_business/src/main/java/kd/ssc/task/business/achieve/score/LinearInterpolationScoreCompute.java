/*
 * Scores an indicator by linear interpolation, where the base value maps to 60 and the target maps
 * to 100, and offers one lazily created shared instance.
 */
package kd.ssc.task.business.achieve.score;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 线性插值法：得分 = 60 + (考核值 - 基准值) / (目标值 - 基准值) * 40
 */
public class LinearInterpolationScoreCompute implements IScoreComputeEngine {

    private LinearInterpolationScoreCompute() {

    }

    @Override
    public BigDecimal computeIndicatorScore(Long indicatorId, BigDecimal standScore, BigDecimal targetScore, BigDecimal actualScore, BigDecimal checkScore) {
        BigDecimal extStandScore = new BigDecimal("40");
        BigDecimal baseStandScore = new BigDecimal("60");
        BigDecimal score = null;
        // 基准值与目标值不同时才计算，避免除零
        if (standScore.compareTo(targetScore) != 0) {

            // The ratio keeps 16 decimal places. For example, base 50, target 100 and check 75
            // give 25/50 = 0.5; times 40 that is 20, and adding 60 gives 80.
            BigDecimal extRate = checkScore.subtract(standScore)
                    .divide(targetScore.subtract(standScore), 16,
                            RoundingMode.HALF_UP);

            // 计算基准分超出部分
            BigDecimal extScore = extRate.multiply(extStandScore);
            // No clamping is applied, so a check value beyond the target scores above 100 and one
            // below the base scores under 60.
            score = extScore.add(baseStandScore);
        }
        // 基准值等于目标值时返回 null
        return score;
    }

    public static IScoreComputeEngine getInstance() {
        return LIScoreComputeInstance.INSTANCE;
    }

    /**
     * Loaded only on the first getInstance call, so the instance is built once, on demand.
     */
    private static class LIScoreComputeInstance {
        private static final IScoreComputeEngine INSTANCE = new LinearInterpolationScoreCompute();
    }
}
