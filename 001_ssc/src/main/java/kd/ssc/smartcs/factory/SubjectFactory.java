/*
 * Builds subject metadata products: the no-argument overload makes a SubjectProduct with no input,
 * and the other passes the given parameter to the SubjectProduct constructor.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.SubjectProduct;

public class SubjectFactory extends AbstractAIMetaFactory {
    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new SubjectProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new SubjectProduct(input);
    }
}
