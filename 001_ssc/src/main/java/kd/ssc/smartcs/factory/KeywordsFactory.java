/*
 * Builds keyword metadata products: the no-argument overload makes an empty KeywordsProduct, and
 * the other passes the given input parameter to the KeywordsProduct constructor.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.KeywordsProduct;

public class KeywordsFactory extends AbstractAIMetaFactory {
    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new KeywordsProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new KeywordsProduct(input);
    }
}
