/*
 * Maps a factor type to the compute engine that evaluates factors of that type, returning whatever
 * each engine class hands out from its getInstance method.
 */
package kd.ssc.task.business.achieve.factory;

import kd.ssc.enums.achieve.FactorTypeEnum;
import kd.ssc.task.business.achieve.factor.BosFactorCompute;
import kd.ssc.task.business.achieve.factor.EntityFactorCompute;
import kd.ssc.task.business.achieve.factor.IFactorComputeEngine;
import kd.ssc.task.business.achieve.factor.PluginFactorCompute;

public class FactorComputeFactory {

    private FactorComputeFactory() {
    }


    public static IFactorComputeEngine getFactorComputeInstance(final FactorTypeEnum factorType) {
        switch (factorType) {
            case ENTITY_FACTOR:
                return EntityFactorCompute.getInstance();
            case PLUGIN_FACTOR:
                return PluginFactorCompute.getInstance();
            case BOS_FACTOR:
                return BosFactorCompute.getInstance();
            // Any constant without a case here yields null rather than an exception.
            default:
                return null;
        }
    }
}
