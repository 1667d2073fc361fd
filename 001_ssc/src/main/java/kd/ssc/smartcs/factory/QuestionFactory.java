/*
 * Builds question metadata products: the no-argument overload makes a QuestionProduct with no
 * input, and the other passes the given parameter to the QuestionProduct constructor.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.QuestionProduct;

public class QuestionFactory extends AbstractAIMetaFactory {
    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new QuestionProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new QuestionProduct(input);
    }
}
