package kd.ssc.smartcs.factory;

import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;

/**
 * description: 抽象工厂，生成抽象产品元数据对象
 */
public abstract class AbstractAIMetaFactory {

    /**
     * 初始化元数据
     */
    public abstract AbstractAIMetaProduct makeMeta();

    /**
     * 操作元数据
     */
    public abstract AbstractAIMetaProduct makeMeta(AbstractAIMetaParameter input);
}
