/*
 * Builds area metadata products: the no-argument overload makes an empty AreaProduct, and the
 * other passes the given input parameter to the AreaProduct constructor.
 */
package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.AreaProduct;

public class AreaFactory extends AbstractAIMetaFactory {
    @Override
    public AbstractAIMetaProduct makeMeta() {
        return new AreaProduct();
    }

    @Override
    public AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input) {
        return new AreaProduct(input);
    }
}
