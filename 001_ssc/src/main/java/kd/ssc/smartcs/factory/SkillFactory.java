/*
 * Builds skill metadata products: the no-argument overload makes a SkillProduct with no input, and
 * the other passes the given parameter to the SkillProduct constructor.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.SkillProduct;

public class SkillFactory extends AbstractAIMetaFactory {

    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new SkillProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new SkillProduct(input);
    }
}
