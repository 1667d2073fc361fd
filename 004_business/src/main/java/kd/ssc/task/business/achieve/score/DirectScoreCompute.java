/*
 * Scores an indicator as the check value's percentage of the target value, ignoring the other
 * inputs, and offers a lazily created shared instance.
 */
package kd.ssc.task.business.achieve.score;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DirectScoreCompute implements IScoreComputeEngine {

    public DirectScoreCompute() {

    }

    @Override
    public BigDecimal computeIndicatorScore(Long indicatorId, BigDecimal standScore, BigDecimal targetScore, BigDecimal actualScore, BigDecimal checkScore) {
        // The quotient keeps 16 decimal places before scaling: check 45 over target 60 gives 0.75,
        // and times 100 that is 75. A zero target makes divide throw ArithmeticException.
        return checkScore.divide(targetScore, 16, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
    }

    public static DirectScoreCompute getInstance() {
        return DirectScoreComputeInstance.INSTANCE;
    }

    private static class DirectScoreComputeInstance {
        private static final DirectScoreCompute INSTANCE = new DirectScoreCompute();
    }
}
