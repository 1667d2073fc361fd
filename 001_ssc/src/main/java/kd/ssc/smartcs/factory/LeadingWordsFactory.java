/*
 * Builds leading-words metadata products: the no-argument overload makes an empty
 * LeadingWordsProduct, and the other passes the given input parameter to the LeadingWordsProduct
 * constructor.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.LeadingWordsProduct;

public class LeadingWordsFactory extends AbstractAIMetaFactory {
    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new LeadingWordsProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new LeadingWordsProduct(input);
    }
}
