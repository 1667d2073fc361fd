/*
 * Builds robot metadata products; both overloads create a RobotProduct through its no-argument
 * constructor, so the input argument of the second overload does not reach the product.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.RobotProduct;

public class RobotFactory extends AbstractAIMetaFactory {

    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new RobotProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new RobotProduct();
    }
}
