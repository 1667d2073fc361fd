/*
 * Declares the single operation that each scoring algorithm implements, which maps an indicator's
 * base, target, actual and check values to a score.
 */
package kd.ssc.task.business.achieve.score;

import java.math.BigDecimal;

/**
 * 指标计算得分接口，不同计算算法实现
 */
public interface IScoreComputeEngine {

    BigDecimal computeIndicatorScore(Long indicatorId, BigDecimal standScore,
                                     BigDecimal targetScore, BigDecimal actualScore, BigDecimal checkScore);
}
