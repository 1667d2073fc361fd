/*
 * Maps a score computation type to the engine that turns an indicator value into a score, taking
 * each engine from its class's getInstance method; the private constructor keeps the factory
 * itself from being instantiated.
 */
package kd.ssc.task.business.achieve.factory;

import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.task.business.achieve.score.CustomScoreCompute;
import kd.ssc.task.business.achieve.score.DirectScoreCompute;
import kd.ssc.task.business.achieve.score.IScoreComputeEngine;
import kd.ssc.task.business.achieve.score.LinearInterpolationScoreCompute;
import kd.ssc.task.business.achieve.score.RatioScoreCompute;

public class ScoreComputeFactory {

    private ScoreComputeFactory() {
    }

    public static IScoreComputeEngine getScoreComputeInstance(ScoreComputeTypeEnum type) {
        switch (type) {
            case LINEAR_INTERPOLATION:
                return LinearInterpolationScoreCompute.getInstance();
            case RATIO:
                return RatioScoreCompute.getInstance();
            case DIRECT:
                return DirectScoreCompute.getInstance();
            case CUSTOM:
                return CustomScoreCompute.getInstance();
            // Any type not matched above yields null, which callers receive as it is.
            default:
                return null;
        }
    }
}
